/*
 * Shows a plain list of music files, one item_music row per MusicModel with its name, formatted
 * duration and a Glide thumbnail loaded from the file path. A row tap passes the current adapter
 * position to MusicItemListener; no selection state is kept. setMusicList replaces the list
 * reference and redraws all rows.
 */
package com.dallavan.videoeditorv2.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dallavan.videoeditorv2.model.MusicModel;
import com.dallavan.videoeditorv2.utils.FileUtils;
import com.editor.video.vishimi.std.R;

import java.io.File;
import java.util.List;

public class MusicAdapter extends RecyclerView.Adapter<MusicAdapter.MusicViewHolder> {

    private Context context;
    /**
     * Held by reference: the caller's list is used as is, and later changes to it appear only
     * after a notify, e.g. through setMusicList.
     */
    private List<MusicModel> musicList;
    private final MusicItemListener listener;

    public void setMusicList(List<MusicModel> musicList) {
        this.musicList = musicList;
        notifyDataSetChanged();
    }

    public MusicAdapter(Context context, List<MusicModel> musics, MusicItemListener listener) {
        super();
        this.context = context;
        this.musicList = musics;
        this.listener = listener;

    }

    @NonNull
    @Override
    public MusicViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_music, parent, false);
        return new MusicViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull final MusicViewHolder holder, int position) {
        final MusicModel music = musicList.get(position);
        holder.nameText.setText(music.getName());
        holder.timeText.setText(FileUtils.formatDuration(music.getDuration()));

        // The path is turned into a file Uri for Glide; a null path makes new File throw
        // NullPointerException.
        Glide.with(context).load(Uri.fromFile(new File(music.getPath()))).into(holder.thumbView);
    }

    public class MusicViewHolder extends RecyclerView.ViewHolder {
        private TextView nameText;
        private TextView timeText;
        private ImageView thumbView;

        public MusicViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.tv_name);
            timeText = itemView.findViewById(R.id.tv_time);
            thumbView = itemView.findViewById(R.id.iv_thumb);

            // Wired once per holder; the position is read at click time, so a recycled holder
            // reports the row it now shows.
            itemView.setOnClickListener(v -> this.onRowClick(v));
        }

        private void onRowClick(View v) {
            listener.onItemClick(getAdapterPosition());
        }

    }

    public interface MusicItemListener {
        void onItemClick(int position);
    }

    @Override
    public int getItemCount() {
        return musicList.size();
    }
}
