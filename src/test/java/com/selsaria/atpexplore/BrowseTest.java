package com.selsaria.atpexplore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void listsFoldersFirstByNameThenFiles() throws Exception {
        File home = tmp.newFolder("home");
        TestUtil.write(new File(home, "b.txt"), "b");
        TestUtil.write(new File(home, "A.txt"), "a");
        new File(home, "zeta").mkdir();
        new File(home, "Alpha").mkdir();
        MainActivity activity = TestUtil.startMain(home).get();

        assertEquals(Arrays.asList("Alpha", "zeta", "A.txt", "b.txt"), TestUtil.names(activity));
        assertEquals("home", ((TextView) activity.findViewById(R.id.toolbar_title)).getText());
        TextView size = TestUtil.row(activity, 2).findViewById(R.id.tvSize);
        assertEquals("1 B", size.getText().toString());
    }

    @Test
    public void enterFolderThenBackAndHistoryButtonReturnToKeptPosition() throws Exception {
        File home = tmp.newFolder("home");
        for (int i = 10; i < 40; i++) new File(home, "d" + i).mkdir();
        TestUtil.write(new File(home, "d30/inner/f.txt"), "x");
        MainActivity activity = TestUtil.startMain(home).get();
        LinearLayout bar = activity.findViewById(R.id.history_bar);

        TestUtil.row(activity, 20).performClick();
        TestUtil.settle(activity);
        assertEquals(Arrays.asList("inner"), TestUtil.names(activity));
        assertEquals(3, bar.getChildCount());
        int kept = ((HistoryBtnTagData) bar.getChildAt(0).getTag()).firstPosition;
        assertTrue(kept > 0);

        activity.onBackPressed();
        TestUtil.settle(activity);
        assertEquals(1, bar.getChildCount());
        assertEquals(30, TestUtil.list(activity).getAdapter().getItemCount());
        assertEquals(kept, firstVisible(activity));

        TestUtil.row(activity, 20).performClick();
        TestUtil.settle(activity);
        TestUtil.row(activity, 0).performClick();
        TestUtil.settle(activity);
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
        controller.pause().stop().destroy();

        MainActivity again = TestUtil.startMain(home).get();
        LinearLayout bar = again.findViewById(R.id.history_bar);
        assertEquals(3, bar.getChildCount());
        assertEquals("docs", ((TextView) bar.getChildAt(2)).getText());
        assertEquals(Arrays.asList("letters"), TestUtil.names(again));
        again.onBackPressed();
        TestUtil.settle(again);
        assertEquals(Arrays.asList("docs"), TestUtil.names(again));
    }

    @Test
    public void startDumpsTheEnvironmentToTheLog() throws Exception {
        File home = tmp.newFolder("home");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TestUtil.startMain(home);
        StringBuilder log = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AK: ENV_DUMP")) {
            assertEquals(Log.INFO, item.type);
            log.append(item.msg).append('\n');
        }
        assertTrue(log.toString().startsWith("========= Environment Dump ========="));
        assertTrue(log.toString().contains("ExternalStorageDirectory() : " + home.getPath()));
        assertTrue(log.toString().endsWith("========= END Environment Dump =========\n"));
    }

    private static int firstVisible(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((LinearLayoutManager) TestUtil.list(activity).getLayoutManager())
                .findFirstVisibleItemPosition();
    }
}
