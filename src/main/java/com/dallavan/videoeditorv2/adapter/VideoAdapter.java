/*
 * Binds device videos to rows and reports row actions. Each bind reads the model at the position,
 * formats size and duration through FileUtils and loads the thumbnail from the file path with
 * Glide. It also re-attaches the three listeners, which send the holder's adapter position at
 * click time rather than the position it was bound at.
 */
package com.dallavan.videoeditorv2.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dallavan.videoeditorv2.model.VideoModel;
import com.dallavan.videoeditorv2.utils.FileUtils;
import com.editor.video.vishimi.std.R;

import java.util.List;

/**
 * Device video rows: thumbnail, name, size and duration. The list passed in is kept, not copied,
 * so callers that refill it in place only need notifyDataSetChanged. The more button shows only
 * when showMore is true.
 */
public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.VideoViewHolder> {
    private List<VideoModel> videos;
    private OnVideoActionListener listener;
    /**
     * Used for inflating rows and for Glide instead of the parent's context.
     */
    private Context context;
    private boolean showMore;

    public VideoAdapter(List<VideoModel> videos, OnVideoActionListener listener, Context context, boolean showMore) {
        this.videos = videos;
        this.listener = listener;
        this.context = context;
        this.showMore = showMore;
    }

    /**
     * Swaps the list reference and redraws every row.
     */
    public void setVideos(List<VideoModel> videos) {
        this.videos = videos;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public VideoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_video, parent, false);
        return new VideoViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull final VideoViewHolder holder, int position) {
        VideoModel video = videos.get(position);
        holder.nameText.setText(video.getName());
        holder.sizeText.setText(FileUtils.formatSize(video.getSize()));
        // Long.parseLong throws NumberFormatException if the duration string is not numeric.
        holder.durationText.setText(FileUtils.formatDuration(Long.parseLong(video.getDuration())));
        Glide.with(context).load(video.getPath()).into(holder.thumbView);
        // Reset on every bind since recycled holders keep their last visibility; a GONE view
        // receives no clicks.
        holder.moreView.setVisibility(showMore ? View.VISIBLE : View.GONE);
        // The listeners are replaced on each bind, so a recycled holder never reports through one
        // set for its previous position.
        holder.itemView.setOnClickListener(v -> listener.onItemClick(holder.getAdapterPosition()));
        holder.itemView.setOnLongClickListener(v -> listener.onItemLongClick(holder.getAdapterPosition()));
        holder.moreView.setOnClickListener(v -> listener.onMoreClick(holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }

    public class VideoViewHolder extends RecyclerView.ViewHolder {
        private ImageView thumbView;
        private TextView nameText;
        private TextView sizeText;
        private TextView durationText;
        private ImageView moreView;

        public VideoViewHolder(View itemView) {
            super(itemView);
            thumbView = itemView.findViewById(R.id.iv_thumb);
            nameText = itemView.findViewById(R.id.tv_name);
            sizeText = itemView.findViewById(R.id.tv_size);
            durationText = itemView.findViewById(R.id.tv_duration);
            moreView = itemView.findViewById(R.id.iv_more);
        }
    }

    public interface OnVideoActionListener {
        void onItemClick(int position);

        /**
         * The returned value is what the view's long-click handler returns: true consumes the
         * press.
         */
        boolean onItemLongClick(int position);

        void onMoreClick(int position);
    }
}
