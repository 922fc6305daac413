/*
 * Backs a reorderable list of videos: each item_sort_audio row shows name, size and duration, and
 * touching its thumbnail starts a drag through StartDragListener. As ItemTouchListener it applies
 * moves and dismissals straight to the list it was given, passes the whole list to
 * SortChangeListener, then notifies the view. The list is changed in place, so the caller's list
 * object is reordered too.
 */
package com.dallavan.videoeditorv2.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallavan.videoeditorv2.listener.ItemTouchListener;
import com.dallavan.videoeditorv2.listener.SortChangeListener;
import com.dallavan.videoeditorv2.model.VideoModel;
import com.dallavan.videoeditorv2.utils.FileUtils;
import com.editor.video.vishimi.std.R;

import java.util.Collections;
import java.util.List;

public class SortAdapter extends RecyclerView.Adapter<SortAdapter.SortViewHolder> implements ItemTouchListener {
    private Context context;
    private List<VideoModel> videos;

    private SortChangeListener sortChangeListener;
    private StartDragListener listener;

    public SortAdapter(List<VideoModel> videos, Context context, StartDragListener listener, SortChangeListener sortChangeListener) {
        this.videos = videos;
        this.context = context;
        this.listener = listener;
        this.sortChangeListener = sortChangeListener;
    }

    @NonNull
    @Override
    public SortViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sort_audio, null);
        return new SortViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull final SortViewHolder holder, int position) {
        final VideoModel video = videos.get(position);
        holder.nameText.setText(video.getName());
        holder.sizeText.setText(FileUtils.formatSize(video.getSize()));
        // Duration is stored as a string and parsed first; a non-numeric value throws
        // NumberFormatException during binding.
        holder.durationText.setText(FileUtils.formatDuration(Long.parseLong(video.getDuration())));

        // The touch listener is set on each bind so it captures this holder, and it returns false
        // so the touch event is not consumed.
        holder.thumbView.setOnTouchListener((view, event) -> {

            if (MotionEventCompat.
                    getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                // ACTION_DOWN alone starts the drag, so dragging by the thumbnail begins at the
                // first touch without a long press.
                listener.onStartDrag(holder);
            }
            return false;
        });
    }


    @Override
    public int getItemCount() {
        return videos.size();
    }

    @Override
    public void onItemDismiss(int position) {
        // The list is changed first, then the listener gets the whole list, and only then is the
        // view told which row left.
        videos.remove(position);
        sortChangeListener.onSortChanged(videos);
        notifyItemRemoved(position);
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Only the two entries trade places: on [A, B, C] one call (0, 2) gives [C, B, A], while
        // calls (0, 1) then (1, 2) give [B, C, A].
        Collections.swap(videos, fromPosition, toPosition);
        sortChangeListener.onSortChanged(videos);
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    public class SortViewHolder extends RecyclerView.ViewHolder {
        private ImageView thumbView;
        private TextView nameText;
        private TextView sizeText;
        private TextView durationText;


        public SortViewHolder(View itemView) {
            super(itemView);
            thumbView = itemView.findViewById(R.id.iv_sort);
            nameText = itemView.findViewById(R.id.name_song);
            // The size is shown in the view with id name_artist.
            sizeText = itemView.findViewById(R.id.name_artist);
            durationText = itemView.findViewById(R.id.duration);
        }
    }

    public interface StartDragListener {

        /**
         * Called when a view is requesting a start of a drag.
         *
         * @param viewHolder The holder of the view to drag.
         */
        void onStartDrag(RecyclerView.ViewHolder viewHolder);

    }
}
