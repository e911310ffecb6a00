/*
 * Runs MainActivity under Robolectric, through TestUtil, on a single folder, then reports its file
 * list both as text and as an image.
 */
package com.selsaria.atpexplore;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app on the folder given as -Dfolder=PATH (its external storage), prints the names in
 * the list and writes target/screenshot.png. Not a test: run it with -Dtest=AppLauncher.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        // Without -Dfolder, the current working directory is used, made absolute for the printed
        // path.
        File folder = new File(System.getProperty("folder", ".")).getAbsoluteFile();
        MainActivity activity = TestUtil.startMain(folder).get();
        System.out.println("Folder: " + folder);
        for (String name : TestUtil.names(activity)) {
            System.out.println("  " + name);
        }
        // Scrolls to the top and lets layout settle, so the picture starts at the first row.
        TestUtil.list(activity).scrollToPosition(0);
        TestUtil.settle(activity);
        // The decor view is drawn into a bitmap of its own size; native graphics mode makes that
        // drawing produce real pixels.
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
