/*
 * Binds each saved video to a row and decides per position whether a date header shows, by
 * comparing its day with the previous item's. Selection state is split between each VideoModel's
 * checked flag and the VideoListFragment2 fields selectionMode and allSelected. The adapter reads
 * these fields when binding and writes them when a box changes. Rows pick up a change of
 * selectionMode only when they are rebound. Taps, long presses and more-button taps go to the
 * listener with the holder's current adapter position.
 */
package com.dallavan.videoeditorv2.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dallavan.videoeditorv2.fragment.VideoListFragment2;
import com.dallavan.videoeditorv2.model.VideoModel;
import com.dallavan.videoeditorv2.utils.FileUtils;
import com.editor.video.vishimi.std.R;

import java.util.List;

/**
 * Lists saved videos with a date header above the first row of each day. Check boxes replace the
 * more button while the fragment is in selection mode.
 */
public class StudioVideoAdapter extends RecyclerView.Adapter<StudioVideoAdapter.StudioVideoViewHolder> {

    /**
     * Marks a row that shows the date header; onCreateViewHolder ignores the type and inflates the
     * same layout for both.
     */
    private static final int ITEM_TYPE_VIEW = 0;
    private static final int ITEM_TYPE_VIEW_TIME = 1;

    /**
     * Held by reference; onCheckChanged writes checked flags straight into these items, so the
     * caller's list sees them.
     */
    private List<VideoModel> videoList;
    private final OnStudioVideoActionListener listener;
    private final VideoListFragment2 selectionState;
    private final boolean multiSelect;

    public StudioVideoAdapter(List<VideoModel> videos, OnStudioVideoActionListener listener, VideoListFragment2 selectionState, boolean multiSelect) {
        this.videoList = videos;
        this.listener = listener;
        this.selectionState = selectionState;
        this.multiSelect = multiSelect;
    }

    public void setData(List<VideoModel> videoList) {
        this.videoList = videoList;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public StudioVideoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_studio_video, parent, false);
        return new StudioVideoViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull StudioVideoViewHolder holder, int position) {
        VideoModel video = videoList.get(position);
        // In selection mode a state change here reaches onCheckChanged, which updates the fragment.
        holder.checkBox.setChecked(video.isChecked());
        holder.nameText.setText(video.getName());
        holder.timeText.setText(FileUtils.formatDate(video.getDate(), "yyyy/MM/dd HH:mm:ss"));
        // Duration and size share one text view; Long.parseLong throws NumberFormatException if
        // the stored duration is not a number.
        holder.dateText.setText(FileUtils.formatSize(video.getSize())
                + "  " + FileUtils.formatDuration(Long.parseLong(video.getDuration())));
        Glide.with(holder.itemView.getContext()).load(video.getPath()).into(holder.thumbView);

        // Set on every bind because holders are recycled between positions and may still carry the
        // other mode's visibility.
        if (selectionState.selectionMode) {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.moreView.setVisibility(View.GONE);
        } else {
            holder.checkBox.setVisibility(View.GONE);
            holder.moreView.setVisibility(View.VISIBLE);
        }

        if (getItemViewType(position) == ITEM_TYPE_VIEW) {
            holder.firstItemText.setVisibility(View.VISIBLE);
            holder.firstItemText.setText(FileUtils.formatDate(video.getDate(), "yyyy/MM/dd"));
        } else {
            holder.firstItemText.setVisibility(View.GONE);
        }
    }

    // The first item of each day carries the date header (days since the epoch, in either order)
    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return ITEM_TYPE_VIEW;
        }
        // A day is 86,400,000 ms, and integer division counts whole UTC days since the epoch. For
        // example, dates 90,000,000 and 170,000,000 both give day 1, so the second row has no
        // header, while 180,000,000 gives day 2 and shows one. The boundary is UTC midnight.
        long day = Long.parseLong(videoList.get(position).getDate()) / (1000 * 60 * 60 * 24);
        long dayBefore = Long.parseLong(videoList.get(position - 1).getDate()) / (1000 * 60 * 60 * 24);
        return dayBefore != day ? ITEM_TYPE_VIEW : ITEM_TYPE_VIEW_TIME;
    }

    @Override
    public int getItemCount() {
        return videoList.size();
    }

    public class StudioVideoViewHolder extends RecyclerView.ViewHolder {
        private TextView nameText;
        private TextView timeText;
        private TextView dateText;
        private ImageView thumbView;
        private ImageView moreView;
        private CheckBox checkBox;
        private TextView firstItemText;

        public StudioVideoViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.tv_name);
            timeText = itemView.findViewById(R.id.tv_time);
            dateText = itemView.findViewById(R.id.tv_date_time);
            thumbView = itemView.findViewById(R.id.iv_thumb);
            moreView = itemView.findViewById(R.id.iv_more);
            checkBox = itemView.findViewById(R.id.checkbox);
            firstItemText = itemView.findViewById(R.id.tv_first_item);

            // Listeners are attached once per holder and look up getAdapterPosition when they
            // fire, so they follow the row the holder currently shows.
            checkBox.setOnCheckedChangeListener((cb, isChecked) -> onCheckChanged(cb, isChecked));
            itemView.setOnClickListener(v -> onRowClick(v));
            itemView.setOnLongClickListener(v -> listener.onItemLongClick(getAdapterPosition()));
            moreView.setOnClickListener(v -> listener.onMoreClick(getAdapterPosition()));
        }

        /**
         * Ignored outside selection mode. allSelected turns true when every video is checked and
         * false on any uncheck.
         */
        private void onCheckChanged(CompoundButton cb, boolean isChecked) {
            if (selectionState.selectionMode) {
                videoList.get(getAdapterPosition()).setChecked(isChecked);
                // The loop has no early exit, so a single unchecked item anywhere leaves allTrue
                // false.
                boolean allTrue = true;
                for (VideoModel item : videoList) {
                    if (!item.isChecked()) {
                        allTrue = false;
                    }
                }
                selectionState.allSelected = allTrue;
                // Called after allSelected is written, so the fragment reads the updated value.
                selectionState.onItemCheckChanged(checkBox, getAdapterPosition());
            }
        }

        // In selection mode a tap flips the check box; otherwise it is an item click.
        private void onRowClick(View v) {
            if (selectionState.selectionMode) {
                // setChecked fires onCheckChanged, which stores the flag in the model and notifies
                // the fragment.
                checkBox.setChecked(!checkBox.isChecked());
            } else {
                listener.onItemClick(getAdapterPosition());
            }
        }
    }

    public interface OnStudioVideoActionListener {
        void onItemClick(int position);

        /**
         * The result is returned to the view's long-click handling, where true consumes the press.
         */
        boolean onItemLongClick(int position);

        void onMoreClick(int position);
    }
}
