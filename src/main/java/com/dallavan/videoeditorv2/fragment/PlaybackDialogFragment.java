/*
 * Plays one audio file in a dialog. withMusic must supply the model before the view is built,
 * because onCreateView reads its name and path at once. onCreateView creates and prepares a
 * MediaPlayer and then starts it through togglePlay, which switches between playing and paused and
 * keeps the button icon in step. When the track ends the icon resets, and dismissing the dialog
 * releases the player.
 */
package com.dallavan.videoeditorv2.fragment;

import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallavan.videoeditorv2.model.MusicModel;
import com.editor.video.vishimi.std.R;

import java.io.IOException;

/**
 * Plays a saved audio file in a small dialog with its name and a play/pause button. The player
 * starts when the dialog opens and is released when it is dismissed.
 */
public class PlaybackDialogFragment extends DialogFragment {
    /**
     * Set by withMusic; onCreateView reads it, so it must be set before the dialog is shown.
     */
    private MusicModel musicModel;
    private MediaPlayer mediaPlayer;
    private ImageView playButton;

    public PlaybackDialogFragment withMusic(MusicModel musicModel) {
        this.musicModel = musicModel;
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_playback, container, false);
        ((TextView) view.findViewById(R.id.tv_playback_name)).setText(musicModel.getName());
        playButton = view.findViewById(R.id.iv_playback_play);
        playButton.setOnClickListener(v -> togglePlay());
        mediaPlayer = new MediaPlayer();
        // A finished track leaves the player not playing, so the icon goes back to play and the
        // next tap goes through the start branch of togglePlay.
        mediaPlayer.setOnCompletionListener(mp -> playButton.setImageResource(R.drawable.ic_play));
        try {
            mediaPlayer.setDataSource(musicModel.getPath());
            mediaPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // This first call finds the new player not playing, so playback starts as soon as the
        // dialog opens.
        togglePlay();
        return view;
    }

    private void togglePlay() {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            playButton.setImageResource(R.drawable.ic_play);
        } else {
            mediaPlayer.start();
            playButton.setImageResource(R.drawable.ic_pause);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The player holds native resources and must not be used after release, so nothing touches
        // it once the dialog is gone.
        mediaPlayer.release();
    }
}
