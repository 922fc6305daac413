/*
 * Builds the same item_gallery rows and handles taps in the same delayed way as GalleryAdapter,
 * but on the untyped multi-selection base class, so each item is cast to VideoModel before
 * binding. A tap presses the row for 200 ms, then logs and reports its adapter position to
 * whichever VideoSelectListener is set when the delay ends.
 */
package com.dallavan.videoeditorv2.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dallavan.videoeditorv2.listener.VideoSelectListener;
import com.dallavan.videoeditorv2.model.VideoModel;
import com.editor.video.vishimi.std.R;

import org.jetbrains.annotations.NotNull;

public class GallerySelectAdapter extends com.yalantis.multiselection.lib.a.c {

    private Context context;
    private VideoSelectListener listener;

    @Override
    public void onBindViewHolder(@NotNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createItemViewHolder here only returns GalleryViewHolder.
        bindViewHolder((GalleryViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    public GallerySelectAdapter(Context context, VideoSelectListener listener) {
        super();
        this.context = context;
        this.listener = listener;
    }

    public GalleryViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_gallery, parent, false);
        return new GalleryViewHolder(v);
    }

    public void bindViewHolder(@NotNull final GalleryViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        // The cast is needed because the base class is used without type arguments; an item of any
        // other type throws ClassCastException here.
        VideoModel model = (VideoModel) b(position);
        GalleryViewHolder.bind(context, holder, model);
        holder.itemView.setOnClickListener(v -> onItemPressed(holder, v));
    }

    private void onItemPressed(@NotNull final GalleryViewHolder holder, View v) {
        v.setPressed(true);
        // The 200 ms delay keeps the pressed highlight visible before the selection callback runs.
        v.postDelayed(() -> onItemReleased(v, holder), 200);
    }

    private void onItemReleased(View v, @NotNull final GalleryViewHolder holder) {
        v.setPressed(false);
        Log.e("xxx", " index  " + holder.getAdapterPosition());
        // For a row removed during the delay this is RecyclerView.NO_POSITION (-1), which the
        // listener receives unchanged.
        listener.onGalleryFileSelectListener(holder.getAdapterPosition());
    }

    public void setListener(VideoSelectListener listener) {
        this.listener = listener;
    }
}
