/*
 * Robolectric tests of the folder browser in MainActivity. Each test builds a small tree in a
 * temporary folder and starts the activity on it. The tests check the list order and row contents,
 * the storage permission request, entering folders, and returning through Back or the history bar
 * with the scroll position restored. They also check that the history survives a restart and that
 * an environment dump is written to the log at start. Two helpers read a row's icon resource and
 * the first visible list position.
 */
package com.selsaria.atpexplore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    /**
     * Each test gets a new folder that the rule deletes afterwards, so every tree starts empty.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void listsFoldersFirstByNameThenFiles() throws Exception {
        // Mixed-case names exercise the sort. The expected order Alpha, zeta, A.txt, b.txt means
        // case is ignored and both folders come before both files.
        File home = tmp.newFolder("home");
        TestUtil.write(new File(home, "b.txt"), "b");
        TestUtil.write(new File(home, "A.txt"), "a");
        new File(home, "zeta").mkdir();
        new File(home, "Alpha").mkdir();
        MainActivity activity = TestUtil.startMain(home).get();

        assertEquals(Arrays.asList("Alpha", "zeta", "A.txt", "b.txt"), TestUtil.names(activity));
        // The toolbar shows only the current folder's name, not the full temporary path.
        assertEquals("home", ((TextView) activity.findViewById(R.id.toolbar_title)).getText());
        // Row 2 is A.txt, written with the single character a, so its size reads 1 B.
        TextView size = TestUtil.row(activity, 2).findViewById(R.id.tvSize);
        assertEquals("1 B", size.getText().toString());
    }

    @Test
    public void rowsShowFolderIconsAndImageThumbnails() throws Exception {
        File home = tmp.newFolder("home");
        // The folders sort as full then void, so row 0 is the folder holding a file and row 1 is
        // the empty one; the two expect different icons.
        TestUtil.write(new File(home, "full/f.txt"), "f");
        new File(home, "void").mkdir();
        File photo = new File(home, "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A real 20 by 10 PNG gives the thumbnail a 2:1 shape that the check below can
            // recognise.
            Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MainActivity activity = TestUtil.startMain(home).get();
        assertEquals(R.drawable.ic_folder_full, icon(activity, 0));
        assertEquals(R.drawable.ic_folder_graphite, icon(activity, 1));
        // GlideApp shows the picture itself, as wide as it is (twice as wide as high).
        ImageView image = TestUtil.row(activity, 2).findViewById(R.id.imageView);
        // The picture arrives later than the row, so the test waits for a drawable with the 2:1
        // ratio before asserting.
        TestUtil.waitUntil(() -> image.getDrawable() != null
                && image.getDrawable().getIntrinsicWidth() == 2 * image.getDrawable().getIntrinsicHeight());
        assertEquals(2 * image.getDrawable().getIntrinsicHeight(), image.getDrawable().getIntrinsicWidth());
    }

    @Test
    public void asksForStoragePermissionAndLoadsOnceGranted() throws Exception {
        File home = tmp.newFolder("home");
        TestUtil.write(new File(home, "a.txt"), "a");
        ShadowEnvironment.setExternalStorageDirectory(home.toPath());
        // Built without startMain, the activity asks for WRITE_EXTERNAL_STORAGE and lists nothing
        // until the permission is granted.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestUtil.settle(activity);
        assertEquals(0, TestUtil.list(activity).getAdapter().getItemCount());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // The grant is sent back under the request code the activity used; after that the list is
        // loaded from the external storage directory set above.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        TestUtil.settle(activity);
        assertEquals(Arrays.asList("a.txt"), TestUtil.names(activity));
    }

    @Test
    public void enterFolderThenBackAndHistoryButtonReturnToKeptPosition() throws Exception {
        File home = tmp.newFolder("home");
        // Thirty folders d10 to d39 fill the list; row 20 is d30, the only one that holds a
        // subfolder.
        for (int i = 10; i < 40; i++) new File(home, "d" + i).mkdir();
        TestUtil.write(new File(home, "d30/inner/f.txt"), "x");
        MainActivity activity = TestUtil.startMain(home).get();
        LinearLayout bar = activity.findViewById(R.id.history_bar);

        TestUtil.row(activity, 20).performClick();
        TestUtil.settle(activity);
        assertEquals(Arrays.asList("inner"), TestUtil.names(activity));
        // After one step in, the bar holds three children. The first child's HistoryBtnTagData
        // keeps the first visible position of home, and that position must be above zero for the
        // restore check to mean anything.
        assertEquals(3, bar.getChildCount());
        int kept = ((HistoryBtnTagData) bar.getChildAt(0).getTag()).firstPosition;
        assertTrue(kept > 0);

        // Back shrinks the bar to one child, lists all 30 folders again and scrolls to the kept
        // position.
        activity.onBackPressed();
        TestUtil.settle(activity);
        assertEquals(1, bar.getChildCount());
        assertEquals(30, TestUtil.list(activity).getAdapter().getItemCount());
        assertEquals(kept, firstVisible(activity));

        TestUtil.row(activity, 20).performClick();
        TestUtil.settle(activity);
        TestUtil.row(activity, 0).performClick();
        TestUtil.settle(activity);
        // Going two levels deep, d30 then inner, gives five children; child 2 is the d30 button,
        // and clicking it trims the bar back to three.
        assertEquals(5, bar.getChildCount());
        bar.getChildAt(2).performClick();
        TestUtil.settle(activity);
        assertEquals(3, bar.getChildCount());
        assertEquals(Arrays.asList("inner"), TestUtil.names(activity));
    }

    @Test
    public void historyBarSurvivesRestart() throws Exception {
        File home = tmp.newFolder("home");
        new File(home, "docs/letters").mkdirs();
        ActivityController<MainActivity> controller = TestUtil.startMain(home);
        TestUtil.row(controller.get(), 0).performClick();
        TestUtil.settle(controller.get());
        // The first activity is fully destroyed, so whatever the second one shows must have been
        // stored outside it.
        controller.pause().stop().destroy();

        MainActivity again = TestUtil.startMain(home).get();
        LinearLayout bar = again.findViewById(R.id.history_bar);
        assertEquals(3, bar.getChildCount());
        // Child 2 is the button of the folder entered, here docs.
        assertEquals("docs", ((TextView) bar.getChildAt(2)).getText());
        assertEquals(Arrays.asList("letters"), TestUtil.names(again));
        // Back works from the restored history too, leaving letters for docs.
        again.onBackPressed();
        TestUtil.settle(again);
        assertEquals(Arrays.asList("docs"), TestUtil.names(again));
    }

    @Test
    public void startDumpsTheEnvironmentToTheLog() throws Exception {
        File home = tmp.newFolder("home");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TestUtil.startMain(home);
        // Every line logged under tag AK: ENV_DUMP must be INFO; they are joined with newlines so
        // the start marker, the external storage line and the end marker can be checked.
        StringBuilder log = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AK: ENV_DUMP")) {
            assertEquals(Log.INFO, item.type);
            log.append(item.msg).append('\n');
        }
        assertTrue(log.toString().startsWith("========= Environment Dump ========="));
        assertTrue(log.toString().contains("ExternalStorageDirectory() : " + home.getPath()));
        assertTrue(log.toString().endsWith("========= END Environment Dump =========\n"));
    }

    /**
     * Robolectric's shadow records which resource a drawable was created from, so icons are
     * compared as resource ids.
     */
    private static int icon(MainActivity activity, int position) {
        ImageView image = TestUtil.row(activity, position).findViewById(R.id.imageView);
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    private static int firstVisible(MainActivity activity) {
        // Idling the main looper first lets pending layout and scroll work run before the position
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((LinearLayoutManager) TestUtil.list(activity).getLayoutManager())
                .findFirstVisibleItemPosition();
    }
}
