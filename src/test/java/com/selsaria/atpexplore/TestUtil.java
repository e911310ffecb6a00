/*
 * Robolectric helpers that start MainActivity on a test-made storage folder and read what its file
 * list shows. startMain sets the shadow storage and write permission before the activity is built,
 * then calls settle, which uses waitUntil to run the main looper until loaders finish. row and
 * names read rows of the file_list RecyclerView, and read and write make or check the files.
 */
package com.selsaria.atpexplore;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts the app on a storage folder of the test's making and reads what it shows. */
final class TestUtil {

    private TestUtil() {}

    static ActivityController<MainActivity> startMain(File storage) {
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        settle(controller.get());
        return controller;
    }

    /** Runs the main looper until the activity's loaders have delivered, then lays out. */
    static void settle(FragmentActivity activity) {
        waitUntil(() -> !activity.getSupportLoaderManager().hasRunningLoaders());
        // Extra looper time after the loaders finish lets the delivered results reach the views.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    static void waitUntil(BooleanSupplier done) {
        // Gives up after 1000 rounds, about five seconds of real sleep, and returns without
        // failing even if done never holds.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                // The real sleep gives background loader threads time to run, which idling the
                // looper alone does not.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static RecyclerView list(Activity activity) {
        return activity.findViewById(R.id.file_list);
    }

    /** The row at a position, laid out after a scroll to it. */
    static View row(Activity activity, int position) {
        RecyclerView list = list(activity);
        // A RecyclerView only binds rows near the visible area, so without the scroll the view
        // holder lookup below can return null.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static List<String> names(Activity activity) {
        List<String> names = new ArrayList<>();
        // Every row is scrolled to in turn, so the list holds all names, not just the visible
        // ones.
        for (int i = 0; i < list(activity).getAdapter().getItemCount(); i++) {
            names.add(((TextView) row(activity, i).findViewById(R.id.tvName)).getText().toString());
        }
        return names;
    }

    static String read(File file) throws IOException {
        // Reading here and writing in write both use the platform default charset, so text
        // round-trips unchanged.
        return new String(Files.readAllBytes(file.toPath()));
    }

    static File write(File file, String text) throws IOException {
        // Missing parent folders are created first, and the mkdirs result is ignored.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes());
        }
        return file;
    }
}
