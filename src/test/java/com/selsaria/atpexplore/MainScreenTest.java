package com.selsaria.atpexplore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static void menu(MainActivity activity, int id) {
        shadowOf(activity).clickMenuItem(id);
        TestUtil.settle(activity);
    }

    private static View dialogView(MainActivity activity, String tag) {
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag))
                .getDialog().getWindow().getDecorView();
    }

    /** Sets the options through OptionsDlg as a user would. */
    private static void options(MainActivity activity, boolean root, boolean hidden,
                                boolean viewer, boolean editor) {
        menu(activity, R.id.menu_main_options);
        View dialog = dialogView(activity, "OptionsDialog");
        ((SwitchCompat) dialog.findViewById(R.id.options_show_root)).setChecked(root);
        ((SwitchCompat) dialog.findViewById(R.id.options_show_hidden)).setChecked(hidden);
        ((SwitchCompat) dialog.findViewById(R.id.options_use_viewer)).setChecked(viewer);
        ((SwitchCompat) dialog.findViewById(R.id.options_use_editor)).setChecked(editor);
        dialog.findViewById(R.id.btnOptions).performClick();
        TestUtil.settle(activity);
    }

    private static void select(MainActivity activity, int... positions) {
        TestUtil.row(activity, positions[0]).performLongClick();
        for (int i = 1; i < positions.length; i++) {
            TestUtil.row(activity, positions[i]).performClick();
        }
    }

    @Test
    public void sortByNameDateSizeAndOrderIsKept() throws Exception {
        File home = tmp.newFolder("home");
        TestUtil.write(new File(home, "a.txt"), "aaa").setLastModified(3000000000L);
        TestUtil.write(new File(home, "b.txt"), "b").setLastModified(1000000000L);
        TestUtil.write(new File(home, "c.txt"), "cc").setLastModified(2000000000L);
        new File(home, "zdir").mkdir();
        ActivityController<MainActivity> controller = TestUtil.startMain(home);
        MainActivity activity = controller.get();
        TextView sortBy = activity.findViewById(R.id.sort_by_tv);
        assertEquals("Name", sortBy.getText());
        assertEquals(Arrays.asList("zdir", "a.txt", "b.txt", "c.txt"), TestUtil.names(activity));

        sortBy.performClick();
        TestUtil.settle(activity);
        assertEquals("Date", sortBy.getText());
        assertEquals(Arrays.asList("zdir", "b.txt", "c.txt", "a.txt"), TestUtil.names(activity));

        sortBy.performClick();
        activity.findViewById(R.id.sort_by_iv).performClick();
        TestUtil.settle(activity);
        assertEquals("Size", sortBy.getText());
        assertEquals(Arrays.asList("zdir", "a.txt", "c.txt", "b.txt"), TestUtil.names(activity));

        controller.pause().stop().destroy();
        MainActivity again = TestUtil.startMain(home).get();
        assertEquals("Size", ((TextView) again.findViewById(R.id.sort_by_tv)).getText());
        assertEquals(Arrays.asList("zdir", "a.txt", "c.txt", "b.txt"), TestUtil.names(again));
        sortBy = again.findViewById(R.id.sort_by_tv);
        sortBy.performClick();
        assertEquals("Name", sortBy.getText());
    }

    @Test
    public void hiddenFilesAndRootOptionsChangeTheListAndAreKept() throws Exception {
        File home = tmp.newFolder("home");
        TestUtil.write(new File(home, ".hidden"), "h");
        TestUtil.write(new File(home, "shown"), "s");
        ActivityController<MainActivity> controller = TestUtil.startMain(home);
        MainActivity activity = controller.get();
        assertEquals(Arrays.asList("shown"), TestUtil.names(activity));

        options(activity, false, true, false, false);
        assertEquals(Arrays.asList(".hidden", "shown"), TestUtil.names(activity));
        controller.pause().stop().destroy();

        activity = TestUtil.startMain(home).get();
        assertEquals(Arrays.asList(".hidden", "shown"), TestUtil.names(activity));
        options(activity, true, true, false, false);
        assertEquals("/", ((TextView) activity.findViewById(R.id.toolbar_title)).getText());
        assertEquals(Arrays.asList(new File("/").list()).size(),
                TestUtil.list(activity).getAdapter().getItemCount());
        options(activity, false, true, false, false);
        assertEquals("home", ((TextView) activity.findViewById(R.id.toolbar_title)).getText());
    }

    @Test
    public void tapOpensEachFileWhereTheOptionsSay() throws Exception {
        File home = tmp.newFolder("home");
        TestUtil.write(new File(home, "data.bin"), "\u0000\u0001");
        TestUtil.write(new File(home, "notes.txt"), "text");
        TestUtil.write(new File(home, "safe.atp0"), "atp0....");
        MainActivity activity = TestUtil.startMain(home).get();

        TestUtil.row(activity, 1).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(new File(home, "notes.txt")), view.getData());
        assertEquals("text/plain", view.getType());

        TestUtil.row(activity, 2).performClick();
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditorActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, editor.getAction());
        assertEquals(MyMime.MIMETYPE_ATP_ENCRYPTED, editor.getType());

        options(activity, false, false, true, true);
        TestUtil.row(activity, 1).performClick();
        assertEquals(EditorActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        TestUtil.row(activity, 0).performClick();
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(BinaryViewActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(Uri.fromFile(new File(home, "data.bin")), viewer.getData());
    }

    @Test
    public void selectCopyAndPasteRenamesOnAClash() throws Exception {
        File home = tmp.newFolder("home");
        TestUtil.write(new File(home, "a.txt"), "new a");
        TestUtil.write(new File(home, "b.txt"), "b");
        TestUtil.write(new File(home, "dst/a.txt"), "old a");
        MainActivity activity = TestUtil.startMain(home).get();

        select(activity, 1, 2);
        assertEquals(MainActivity.Mode.EDIT_SELECT, activity.mMode);
        assertEquals(View.VISIBLE, TestUtil.row(activity, 1).findViewById(R.id.edit_select).getVisibility());
        menu(activity, R.id.menu_main_copy);
        assertEquals(MainActivity.Mode.BROWSE, activity.mMode);

        TestUtil.row(activity, 0).performClick();
        TestUtil.settle(activity);
        menu(activity, R.id.menu_main_paste);
        View dialog = dialogView(activity, "MoveCopyDialog");
        assertEquals("2 Files selected.",
                ((TextView) dialog.findViewById(R.id.tvMCSummary)).getText().toString());
        dialog.findViewById(R.id.moveOrCopy).performClick();
        Dialog exists = ShadowDialog.getLatestDialog();
        assertEquals("Destination Exists",
                ((TextView) exists.findViewById(R.id.tvTitle)).getText().toString());
        exists.findViewById(R.id.exists_rename).performClick();
        TestUtil.settle(activity);

        assertEquals(Arrays.asList("a(1).txt", "a.txt", "b.txt"), TestUtil.names(activity));
        assertEquals("new a", TestUtil.read(new File(home, "dst/a(1).txt")));
        assertEquals("old a", TestUtil.read(new File(home, "dst/a.txt")));
        assertTrue(new File(home, "a.txt").exists());
    }

    @Test
    public void selectMoveAndPasteMovesFilesAndFolders() throws Exception {
        File home = tmp.newFolder("home");
        TestUtil.write(new File(home, "box/inside.txt"), "in");
        TestUtil.write(new File(home, "c.txt"), "c");
        new File(home, "dst").mkdir();
        MainActivity activity = TestUtil.startMain(home).get();

        select(activity, 0, 2);
        menu(activity, R.id.menu_main_move);
        TestUtil.row(activity, 1).performClick();
        TestUtil.settle(activity);
        menu(activity, R.id.menu_main_paste);
        dialogView(activity, "MoveCopyDialog").findViewById(R.id.moveOrCopy).performClick();
        TestUtil.settle(activity);

        assertEquals(Arrays.asList("box", "c.txt"), TestUtil.names(activity));
        assertEquals("in", TestUtil.read(new File(home, "dst/box/inside.txt")));
        assertFalse(new File(home, "box").exists());
        assertFalse(new File(home, "c.txt").exists());
    }

    @Test
    public void pasteOverAFolderOfTheSameNameReportsTheFailure() throws Exception {
        File home = tmp.newFolder("home");
        TestUtil.write(new File(home, "dst/notes/inside.txt"), "folder");
        TestUtil.write(new File(home, "notes"), "file");
        MainActivity activity = TestUtil.startMain(home).get();

        for (int copyOrMove : new int[]{R.id.menu_main_copy, R.id.menu_main_move}) {
            select(activity, 1);
            menu(activity, copyOrMove);
            TestUtil.row(activity, 0).performClick();
            TestUtil.settle(activity);
            menu(activity, R.id.menu_main_paste);
            View dialog = dialogView(activity, "MoveCopyDialog");
            dialog.findViewById(R.id.moveOrCopy).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.exists_replace).performClick();
            TestUtil.settle(activity);
            assertTrue(((TextView) dialog.findViewById(R.id.tvMCError)).getText().toString()
                    .endsWith(":\nnotes\n"));
            dialog.findViewById(R.id.cancel).performClick();
            activity.onBackPressed();
            TestUtil.settle(activity);
        }
        assertEquals("file", TestUtil.read(new File(home, "notes")));
        assertEquals("folder", TestUtil.read(new File(home, "dst/notes/inside.txt")));
    }

    @Test
    public void selectDeleteRemovesFilesAndFolders() throws Exception {
        File home = tmp.newFolder("home");
        TestUtil.write(new File(home, "full/deep/f.txt"), "f");
        TestUtil.write(new File(home, "keep.txt"), "k");
        TestUtil.write(new File(home, "gone.txt"), "g");
        MainActivity activity = TestUtil.startMain(home).get();

        select(activity, 0, 1);
        menu(activity, R.id.menu_main_delete);
        assertEquals(Arrays.asList("keep.txt"), TestUtil.names(activity));
        assertFalse(new File(home, "full").exists());
        assertEquals(MainActivity.Mode.BROWSE, activity.mMode);

        select(activity, 0);
        activity.onBackPressed();
        assertEquals(MainActivity.Mode.BROWSE, activity.mMode);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void newFileStartsTheEditorOnTheCurrentFolder() throws Exception {
        File home = tmp.newFolder("home");
        MainActivity activity = TestUtil.startMain(home).get();
        menu(activity, R.id.menu_main_new_file);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.intent.action.CREATE_DOCUMENT", intent.getAction());
        assertEquals(EditorActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(Uri.fromFile(home), intent.getData());
        assertEquals("text/plain", intent.getType());
    }

    @Test
    public void folderInfoShowsTheTotals() throws Exception {
        File home = tmp.newFolder("home");
        TestUtil.write(new File(home, "a/one.txt"), "12345");
        TestUtil.write(new File(home, "b/c/two.txt"), "123");
        new File(home, "empty").mkdir();
        MainActivity activity = TestUtil.startMain(home).get();
        menu(activity, R.id.menu_main_folder_info);
        shadowOf(Looper.getMainLooper()).idle();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        JSONObject totals = new JSONObject(message.getText().toString());
        assertEquals(4, totals.getInt("subFolderCount"));
        assertEquals(2, totals.getInt("fileCount"));
        assertEquals(8, totals.getLong("fileBytes"));
        assertEquals(3, totals.getInt("depth"));
    }

    @Test
    public void atpFilesCopiesAWholeTree() throws Exception {
        File src = tmp.newFolder("src");
        TestUtil.write(new File(src, "top.txt"), "top");
        TestUtil.write(new File(src, "sub/deeper/leaf.txt"), "leaf");
        new File(src, "sub/empty").mkdirs();
        File target = tmp.newFolder("target");

        assertTrue(AtpFiles.copy(src, target, null));
        assertEquals("top", TestUtil.read(new File(target, "src/top.txt")));
        assertEquals("leaf", TestUtil.read(new File(target, "src/sub/deeper/leaf.txt")));
        assertTrue(new File(target, "src/sub/empty").isDirectory());
        assertTrue(new File(src, "top.txt").exists());
        assertFalse(AtpFiles.copy(new File(src, "top.txt"), target, null));
        new File(target, "again/src/top.txt").mkdirs();
        assertFalse(AtpFiles.copy(src, new File(target, "again"), null));
    }

}
