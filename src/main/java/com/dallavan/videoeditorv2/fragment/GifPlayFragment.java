/*
 * Shows one GIF full-screen: setupViews reads a parcelable GifModel from the arguments under
 * "action_show_gif", decodes the file at its path into a GifDrawable for the GifImageView, and
 * turns on the window's full-screen flag, which onDestroy clears again. initToolbar titles the
 * toolbar with the model's name, and the back arrow pops the back stack.
 */
package com.dallavan.videoeditorv2.fragment;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.dallavan.videoeditorv2.model.GifModel;
import com.editor.video.vishimi.std.R;

import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class GifPlayFragment extends BaseFragment {
    private GifModel gifModel;

    public static GifPlayFragment newInstance(Bundle bundle) {
        GifPlayFragment fragment = new GifPlayFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void initToolbar() {
        super.initToolbar();
        getToolbar().getMenu().clear();
        getToolbar().setNavigationIcon(R.drawable.ic_back);
        getToolbar().setNavigationOnClickListener(view -> onBackClick(view));
        // Reads gifModel, which setupViews assigns, so setupViews must have run before this line.
        getToolbar().setTitle(gifModel.getName());
    }

    private void onBackClick(View view) {
        getFragmentManager().popBackStack();
    }

    @Override
    public void setupViews() {
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        gifModel = getArguments().getParcelable("action_show_gif");
        GifImageView gifView = findView(com.editor.video.vishimi.std.R.id.iv_gif);
        try {
            // If the file can't be read, the IOException is only printed and the view is left with
            // no image.
            gifView.setImageDrawable(new GifDrawable(gifModel.getPath()));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // Undoes the flag set in setupViews so the screens shown after this one are not
        // full-screen.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onDestroy();
    }

    @Override
    protected int getLayoutResId() {
        return com.editor.video.vishimi.std.R.layout.fragment_play_gif;
    }
}
