/*
 * Adapts VideoModel items to item_gallery rows on top of a multi-selection library base class,
 * filling each row through GalleryViewHolder.bind. A tap shows the row as pressed, waits 200 ms,
 * clears the press and then hands the row's adapter position to the VideoSelectListener. The
 * listener field is read only when the delayed callback fires, so a listener set later with
 * setListener is the one that receives the position.
 */
package com.dallavan.videoeditorv2.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dallavan.videoeditorv2.listener.VideoSelectListener;
import com.dallavan.videoeditorv2.model.VideoModel;
import com.editor.video.vishimi.std.R;

public class GalleryAdapter extends com.yalantis.multiselection.lib.a.b<VideoModel, RecyclerView.ViewHolder> {

    private Context context;
    private VideoSelectListener listener;

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createItemViewHolder in this class only builds GalleryViewHolder
        // instances.
        bindViewHolder((GalleryViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    public GalleryAdapter(Context context, VideoSelectListener listener) {
        super(VideoModel.class);
        this.context = context;
        this.listener = listener;
    }

    public GalleryViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_gallery, parent, false);
        return new GalleryViewHolder(v);
    }

    public void bindViewHolder(@NonNull final GalleryViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        VideoModel model = d(position);
        GalleryViewHolder.bind(context, holder, model);
        // The click listener is replaced on every bind so that it captures the holder now showing
        // this row, not one from before recycling.
        holder.itemView.setOnClickListener(v -> onItemPressed(holder, v));
    }

    private void onItemPressed(@NonNull final GalleryViewHolder holder, View v) {
        v.setPressed(true);
        // The 200 ms delay keeps the pressed highlight visible before the selection callback runs.
        v.postDelayed(() -> onItemReleased(v, holder), 200);
    }

    private void onItemReleased(View v, @NonNull final GalleryViewHolder holder) {
        v.setPressed(false);
        // The position is read after the delay, so it follows any move made meanwhile; if the row
        // was removed it is RecyclerView.NO_POSITION (-1), and that is passed on as is.
        listener.onGalleryFileSelectListener(holder.getAdapterPosition());
    }

    public void setListener(VideoSelectListener listener) {
        this.listener = listener;
    }
}
