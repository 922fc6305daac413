package com.dallavan.videoeditorv2;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;

import com.dallavan.videoeditorv2.activity.MainActivity;
import com.dallavan.videoeditorv2.database.AudioDatabase;
import com.dallavan.videoeditorv2.host.Device;
import com.editor.video.vishimi.std.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Drives the app as a user would: puts media on the device, starts MainActivity, taps and waits. */
public final class Ui {
    private Ui() {
    }

    /** A new device holding the given files, and MainActivity started on it. */
    public static MainActivity start(File... media) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Clears the database singleton so this start builds a new one on the current application
        // instead of reusing one from an earlier test.
        ReflectionHelpers.setStaticField(AudioDatabase.class, "instance", null);
        Device.install(context);
        for (File file : media) {
            Device.put(context, file);
        }
        // setup() takes the activity through create, start and resume, and idle() then runs what
        // those steps posted to the main looper.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /**
     * Starts a reload with the AsyncTask's background part held back, runs that part alone and checks that the
     * screen's list field still holds what it showed: the list may change only once the result reaches the main thread.
     */
    public static void assertListKeptByBackgroundPart(Runnable reload, Fragment screen, String listField) {
        // This is a copy, so a reload that changes the same list object in place still differs
        // from this snapshot.
        List<?> shown = new ArrayList<>((List<?>) ReflectionHelpers.getField(screen, listField));
        List<Runnable> held = new ArrayList<>();
        // Background parts go into held instead of running, so the reload returns with only its
        // main-thread part done.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        reload.run();
        // The normal executor is restored before the held parts run, so work they start is not
        // held too.
        ShadowPausedAsyncTask.reset();
        // These run on the test thread and the main looper is not idled afterwards, so any result
        // they post to the main thread is still pending at the check.
        held.forEach(Runnable::run);
        assertEquals(shown, ReflectionHelpers.getField(screen, listField));
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (ffmpeg and other background work finish on real threads). */
    public static void waitFor(BooleanSupplier condition, long timeoutMs) {
        // The deadline is checked only after the condition, so a condition that becomes true on
        // the last pass still passes.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            SystemClock.sleep(50);
        }
    }

    /** The screen on top of the activity's container. */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T top(MainActivity activity) {
        // The cast is unchecked: a screen of another type fails with ClassCastException where the
        // caller assigns it.
        return (T) activity.getSupportFragmentManager().findFragmentById(R.id.view_container);
    }

    public static void click(Fragment screen, int id) {
        // This fails with NullPointerException if the screen has no view yet or the id is not in
        // it.
        screen.getView().findViewById(id).performClick();
        idle();
    }

    /** Taps a toolbar menu item. */
    public static void menu(MainActivity activity, int id) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(id, 0);
        idle();
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
