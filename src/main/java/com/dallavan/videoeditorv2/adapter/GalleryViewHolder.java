/*
 * Caches the views of one item_gallery row and fills them in the static bind, which both gallery
 * adapters call with their own context and model.
 */
package com.dallavan.videoeditorv2.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dallavan.videoeditorv2.model.VideoModel;
import com.dallavan.videoeditorv2.utils.FileUtils;
import com.editor.video.vishimi.std.R;

public class GalleryViewHolder extends RecyclerView.ViewHolder {
    TextView nameView;
    ImageView thumbView;
    TextView sizeView;
    TextView dateView;

    public GalleryViewHolder(View view) {
        super(view);

        nameView = view.findViewById(R.id.name);
        thumbView = view.findViewById(R.id.avatar);
        sizeView = view.findViewById(R.id.size);
        dateView = view.findViewById(R.id.dateCreate);
    }

    public static void bind(final Context context, GalleryViewHolder holder, VideoModel modelGallery) {
        holder.nameView.setText(modelGallery.getName());
        // The duration string is parsed to a long first; a null or non-numeric value throws
        // NumberFormatException out of bind. Size, file info and duration share the one size view,
        // two spaces apart.
        holder.sizeView.setText(FileUtils.formatSize(modelGallery.getSize()) + "  " + FileUtils.getFileInfo(modelGallery.getPath()) + "  "
                + FileUtils.formatDuration(Long.parseLong(modelGallery.getDuration())));
        Glide.with(context).load(modelGallery.getPath()).into(holder.thumbView);
    }
}
