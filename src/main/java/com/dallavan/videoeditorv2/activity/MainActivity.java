/*
 * Hosts the app's fragment screens. onCreate sets up preferences before the layout and the ad
 * manager. It adds the home screen only on a fresh start and re-runs the top screen's toolbar
 * setup on each back stack change, so the shared toolbar matches the screen now on top.
 * Interstitial requests are throttled by a counter that lives as long as this activity instance.
 */
package com.dallavan.videoeditorv2.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.dallavan.core.InterstitialAdManager;
import com.dallavan.videoeditorv2.fragment.BaseFragment;
import com.dallavan.videoeditorv2.fragment.HomeFragment;
import com.dallavan.videoeditorv2.utils.AppPreferences;
import com.editor.video.vishimi.std.R;

/**
 * The only activity: a toolbar shared by every screen and the container the fragments replace.
 */
public class MainActivity extends AppCompatActivity {
    private InterstitialAdManager adManager;
    /**
     * Advances only on requests made with always false, because || skips the increment when always
     * is true.
     */
    private int adRequests = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before any screen exists, since screens and AudioDatabase.query read
        // AppPreferences.getInstance().
        AppPreferences.init(this);
        setContentView(R.layout.activity_main);
        adManager = new InterstitialAdManager(this);
        getSupportFragmentManager().addOnBackStackChangedListener(this::restoreToolbar);
        // After a recreation the fragment manager restores the screens itself, so adding the home
        // screen again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.view_container, HomeFragment.newInstance())
                    .commit();
        }
    }

    /**
     * With true the ad is always shown, with false on every other request.
     */
    public void showInterstitialAd(boolean always) {
        // Worked example with always false: counter 0 is shown, 1 is skipped, 2 is shown; a call
        // with always true leaves the counter where it is.
        if (always || adRequests++ % 2 == 0) {
            adManager.show();
        }
    }

    private void restoreToolbar() {
        Fragment top = getSupportFragmentManager().findFragmentById(R.id.view_container);
        // A fragment whose view does not exist yet is skipped; its own onViewCreated calls
        // initToolbar later.
        if (top instanceof BaseFragment && top.getView() != null) {
            ((BaseFragment) top).initToolbar();
        }
    }
}
