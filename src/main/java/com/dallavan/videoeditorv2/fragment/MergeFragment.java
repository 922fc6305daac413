package com.dallavan.videoeditorv2.fragment;

import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.MenuItem;

import com.dallavan.videoeditorv2.adapter.SortAdapter;
import com.dallavan.videoeditorv2.listener.ItemTouchListener;
import com.dallavan.videoeditorv2.listener.SortChangeListener;
import com.dallavan.videoeditorv2.model.VideoModel;
import com.dallavan.videoeditorv2.utils.toast.ToastUtils;
import com.editor.video.vishimi.std.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The videos chosen in VideoSelectFragment, in merge order: drag a row's handle to move it, swipe
 * it away to leave it out. Save asks for a name and joins them with ffmpeg's concat filter, every
 * video scaled and padded to the first one's size, into the save folder.
 */
public class MergeFragment extends SaveVideoFragment implements SortAdapter.StartDragListener, SortChangeListener {
    /**
     * Replaced by the adapter's list on every move or removal.
     */
    private List<VideoModel> videos;
    // Total length in ms of the videos in the list, for the progress bar.
    private long duration;
    private ItemTouchHelper touchHelper;
    private String resolution;

    public static MergeFragment newInstance(Bundle args) {
        MergeFragment fragment = new MergeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_merge;
    }

    @Override
    public void setupViews() {
        // The caller's total is used until the first move or removal, when onSortChanged sums it
        // again.
        videos = getArguments().getParcelableArrayList("list_video");
        duration = getArguments().getLong("duration_video_merger");
        SortAdapter adapter = new SortAdapter(videos, getContext(), this, this);
        RecyclerView recyclerView = findView(R.id.rv_merge);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        // The adapter is the ItemTouchListener; moves and swipes go to it.
        touchHelper = new ItemTouchHelper(new SortTouchCallback(adapter));
        touchHelper.attachToRecyclerView(recyclerView);
    }

    @Override
    protected int getTitleResId() {
        return R.string.merge_video;
    }

    @Override
    protected boolean onSaveMenuClick(MenuItem item) {
        // Merging needs at least two videos, and swipes can take the list below that.
        if (videos.size() < 2) {
            ToastUtils.makeText(getContext(), getString(R.string.you_need_to_have), ToastUtils.LENGTH_SHORT_FLAG, 0).show();
            return true;
        }
        // A default name from the current time. Locale.US keeps the digits ASCII.
        String name = "Merge_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(System.currentTimeMillis());
        showSaveDialog(name);
        return true;
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        touchHelper.startDrag(viewHolder);
    }

    @Override
    public void onSortChanged(List<VideoModel> list) {
        videos = list;
        duration = 0;
        for (VideoModel model : list) {
            // Every duration must be a whole number in ms, or Long.parseLong throws.
            duration += Long.parseLong(model.getDuration());
        }
    }

    /**
     * -i for each video, then one filter graph: every video scaled to fit the first one's size,
     * padded to it and given square pixels, then all video and audio streams joined in order.
     * The output is written at 30 fps, since joined videos of different frame rates have none.
     */
    @Override
    protected String[] buildCommand(String output) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // The first video in the current order sets the output frame size.
        retriever.setDataSource(videos.get(0).getPath());
        String w = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        String h = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        // A failing release is only logged, since the size has already been read.
        try {
            retriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Kept for getOutputResolution, e.g. "1280x720".
        resolution = w + "x" + h;
        List<String> command = new ArrayList<>();
        StringBuilder filter = new StringBuilder();
        StringBuilder inputs = new StringBuilder();
        for (int i = 0; i < videos.size(); i++) {
            command.add("-i");
            command.add(videos.get(i).getPath());
            // For two videos at 1280x720 this gives
            // "[0:v]scale=1280:720:force_original_aspect_ratio=decrease,pad=1280:720:(ow-iw)/2:(oh-ih)/2,setsar=1[v0];"
            // and the same for [1:v] into [v1]. The padding centres each frame.
            filter.append("[").append(i).append(":v]scale=").append(w).append(":").append(h)
                    .append(":force_original_aspect_ratio=decrease,pad=").append(w).append(":").append(h)
                    .append(":(ow-iw)/2:(oh-ih)/2,setsar=1[v").append(i).append("];");
            // concat wants each segment's video and then its audio, in segment order. Every input
            // needs an audio stream, or [i:a] matches nothing and ffmpeg fails.
            inputs.append("[v").append(i).append("][").append(i).append(":a]");
        }
        // With two videos this appends "[v0][0:a][v1][1:a]concat=n=2:v=1:a=1[v][a]".
        filter.append(inputs).append("concat=n=").append(videos.size()).append(":v=1:a=1[v][a]");
        command.add("-filter_complex");
        command.add(filter.toString());
        // Only the joined streams go into the output.
        command.add("-map");
        command.add("[v]");
        command.add("-map");
        command.add("[a]");
        command.add("-r");
        command.add("30");
        // The encoder preset trades file size for speed.
        command.add("-preset");
        command.add("ultrafast");
        command.add(output);
        return command.toArray(new String[0]);
    }

    @Override
    protected long getOutputDuration() {
        return duration;
    }

    @Override
    protected String getOutputResolution(String ffmpegOutput) {
        // The ffmpeg output is not read; the size is the first video's, set in buildCommand.
        return resolution;
    }

    /**
     * Up/down drags move a row (started from its handle, not by long press); a sideways swipe
     * removes it. Both go to the adapter, which tells onSortChanged.
     */
    private static class SortTouchCallback extends ItemTouchHelper.SimpleCallback {
        private final ItemTouchListener listener;

        SortTouchCallback(ItemTouchListener listener) {
            // Drags move up and down; swipes go left or right.
            super(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
            this.listener = listener;
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return false;
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
            // Returns whatever the adapter reports about the move.
            return listener.onItemMove(from.getAdapterPosition(), to.getAdapterPosition());
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            listener.onItemDismiss(viewHolder.getAdapterPosition());
        }
    }
}
