package com.dallavan.videoeditorv2.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.editor.video.vishimi.std.R;

/**
 * A screen of the app: its view comes from getLayoutResId(); once it exists, setupViews() runs and
 * then initToolbar(), which subclasses extend to set up the activity's shared toolbar (not for
 * pages of a parent fragment). Screens are shown in the activity's view_container and kept on the
 * back stack.
 */
public abstract class BaseFragment extends Fragment {
    private View rootView;
    /**
     * True only between onPause and onResume. It is false before the first resume.
     */
    private boolean paused;

    protected abstract int getLayoutResId();

    public abstract void setupViews();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the view to the container.
        rootView = inflater.inflate(getLayoutResId(), container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // setupViews runs first, so an initToolbar override can use the views it found.
        setupViews();
        // Pages inside another fragment (its ViewPager) leave the toolbar to that fragment
        if (getParentFragment() == null) {
            initToolbar();
        }
    }

    /**
     * Resets the toolbar: no menu, no navigation icon, no menu-item listener.
     */
    public void initToolbar() {
        // getToolbar needs the fragment attached, since getActivity() is null otherwise.
        Toolbar toolbar = getToolbar();
        toolbar.getMenu().clear();
        toolbar.setNavigationIcon(null);
        toolbar.setOnMenuItemClickListener(null);
    }

    public Toolbar getToolbar() {
        return getActivity().findViewById(R.id.toolbar);
    }

    public <T extends View> T findView(int id) {
        return rootView.findViewById(id);
    }

    /**
     * Same as addFragment.
     */
    public void openFragment(Fragment fragment) {
        addFragment(fragment);
    }

    /**
     * With add, the screen below stays in the container with its view. Going back shows it again
     * without onViewCreated, which is why MainActivity sets the toolbar up on back stack changes.
     */
    public void addFragment(Fragment fragment) {
        getActivity().getSupportFragmentManager().beginTransaction()
                .add(R.id.view_container, fragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * With replace, the current screen loses its view. Going back creates it again and runs
     * setupViews and initToolbar.
     */
    public void replaceFragment(Fragment fragment) {
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.view_container, fragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Same as replaceFragment.
     */
    public void replaceFragmentCommit(Fragment fragment) {
        replaceFragment(fragment);
    }

    public boolean isPaused() {
        return paused;
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }
}
