package com.dallavan.videoeditorv2.fragment;

import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dallavan.videoeditorv2.adapter.MusicAdapter;
import com.dallavan.videoeditorv2.model.MusicModel;
import com.dallavan.videoeditorv2.repository.AudioRepository;
import com.editor.video.vishimi.std.R;

import java.util.List;

/**
 * Lists the device's audio. A pick sends "choose_music", under the app's signature permission,
 * with the ffmpeg command that converts the audio into the cache folder ("command") and the
 * converted file's path ("path_music"); the editor runs the command and plays the result. Then
 * the picker closes.
 */
public class MusicPickerFragment extends BaseFragment {
    /**
     * The adapter receives this same list, so a tapped position indexes straight into it.
     */
    private List<MusicModel> musicList;

    public static MusicPickerFragment newInstance() {
        return new MusicPickerFragment();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_music_picker;
    }

    @Override
    public void setupViews() {
        musicList = AudioRepository.getInstance().getAudioList(getContext());
        RecyclerView recyclerView = findView(R.id.recycle_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(new MusicAdapter(getContext(), musicList, this::onMusicPicked));
        // The "no music" text shows only when the device has no audio to list.
        findView(R.id.tv_no_music).setVisibility(musicList.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void initToolbar() {
        super.initToolbar();
        getToolbar().setTitle(getString(R.string.choose_music));
        getToolbar().setNavigationIcon(R.drawable.ic_back);
        getToolbar().setNavigationOnClickListener(view -> getFragmentManager().popBackStack());
    }

    private void onMusicPicked(int position) {
        MusicModel music = musicList.get(position);
        // The timestamp gives each pick its own file in the cache folder, so an earlier conversion
        // is never overwritten.
        String pathMusic = getContext().getCacheDir().getAbsolutePath() + "/music_" + System.currentTimeMillis() + ".m4a";
        // -y lets ffmpeg overwrite without a prompt. -vn drops any video stream, such as cover
        // art, so only the audio is encoded, as 192 kb/s AAC.
        String[] command = {"-y", "-i", music.getPath(), "-vn", "-c:a", "aac", "-b:a", "192k", pathMusic};
        Intent intent = new Intent("choose_music");
        intent.putExtra("command", command);
        intent.putExtra("path_music", pathMusic);
        // Only receivers that hold the app's CHOOSE_MUSIC permission get the command and the path.
        getContext().sendBroadcast(intent, getContext().getPackageName() + ".permission.CHOOSE_MUSIC");
        // The picker closes right after sending, so the editor must run the command itself.
        getFragmentManager().popBackStack();
    }
}
