/*
 * Robolectric tests of EditorActivity, which is opened by an Intent carrying a file URI and a MIME
 * type. Helpers open the editor, find a dialog fragment's view by tag, type into PromptPWDialog
 * and wait for it to finish, and fill in SaveAsDialog. The tests cover read-only viewing and
 * editing, and Save and Save As with clashes and failures. They also cover encrypted files opened
 * with wrong and right passwords, closing on cancel or on unreadable input, and search steps and a
 * query kept across recreate.
 */
package com.selsaria.atpexplore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The activity is set up, then the main looper is idled so work posted during start has run
     * before the caller looks at views or dialogs.
     */
    private static ActivityController<EditorActivity> open(String action, File file, String type) {
        Intent intent = new Intent(action);
        intent.setDataAndType(Uri.fromFile(file), type);
        ActivityController<EditorActivity> controller =
                Robolectric.buildActivity(EditorActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static EditText text(EditorActivity activity) {
        return activity.findViewById(R.id.editorText);
    }

    private static View dialog(EditorActivity activity, String tag) {
        // Fragment transactions run later on the main looper; without idling, findFragmentByTag
        // can return null and getView would then throw.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    /** Types a password into the open password dialog and waits for its task to end. */
    private static View password(EditorActivity activity, String password) {
        final View dialog = dialog(activity, "PromptPWDialog");
        ((EditText) dialog.findViewById(R.id.pw)).setText(password);
        dialog.findViewById(R.id.ppwPositive).performClick();
        // Two outcomes end the wait. Either Cancel is enabled while the dialog stays open, as
        // after a wrong password, or the dialog is removed, as after a right one.
        TestUtil.waitUntil(() -> dialog.findViewById(R.id.ppwCancel).isEnabled()
                || activity.getSupportFragmentManager().findFragmentByTag("PromptPWDialog") == null);
        // Another idle lets results posted back to the activity, such as the decrypted text, reach
        // the views before the caller checks them.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private static void saveAs(EditorActivity activity, String name, boolean encrypt,
                               boolean replace) {
        // The name is given without an extension. The switches choose encryption and whether an
        // existing file may be overwritten; for example, copy becomes copy.txt and an encrypted
        // diary becomes diary.atp0.
        shadowOf(activity).clickMenuItem(R.id.menu_editor_save_as);
        View dialog = dialog(activity, "SaveAsDialog");
        ((EditText) dialog.findViewById(R.id.save_as_filename)).setText(name);
        ((SwitchCompat) dialog.findViewById(R.id.save_as_encrypt)).setChecked(encrypt);
        ((SwitchCompat) dialog.findViewById(R.id.save_as_replace)).setChecked(replace);
        dialog.findViewById(R.id.btnSaveAs).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }


    @Test
    public void viewEditWithBackThenSave() throws Exception {
        // The file has a CRLF line end and no final newline; the editor shows LF ends plus a
        // closing newline, so one, CRLF, two reads as one\ntwo\n.
        File file = TestUtil.write(new File(tmp.getRoot(), "notes.txt"), "one\r\ntwo");
        EditorActivity activity = open(Intent.ACTION_VIEW, file, "text/plain").get();
        EditText editText = text(activity);
        assertEquals("one\ntwo\n", editText.getText().toString());
        assertEquals("notes.txt",
                ((TextView) activity.findViewById(R.id.toolbar_title)).getText());
        // A null key listener means read-only. VIEW opens that way, and the readOnly menu item
        // turns editing on.
        assertNull(editText.getKeyListener());

        shadowOf(activity).clickMenuItem(R.id.menu_editor_readOnly);
        assertNotNull(editText.getKeyListener());
        editText.append("three\n");
        // Back handled before the IME returns the text to read-only but keeps what was typed, so
        // the save below still writes three.
        editText.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertNull(editText.getKeyListener());

        shadowOf(activity).clickMenuItem(R.id.menu_editor_save);
        // The saved file holds the shown text, so the CRLF of the original is now LF.
        assertEquals("one\ntwo\nthree\n", TestUtil.read(file));
    }

    @Test
    public void saveAsWritesANewFileAndRefusesAnExistingOneUnlessReplace() throws Exception {
        File file = TestUtil.write(new File(tmp.getRoot(), "notes.txt"), "text");
        TestUtil.write(new File(tmp.getRoot(), "taken.txt"), "old");
        // EDIT opens the text editable at once.
        EditorActivity activity = open(Intent.ACTION_EDIT, file, "text/plain").get();
        assertNotNull(text(activity).getKeyListener());

        saveAs(activity, "copy", false, false);
        assertEquals("text\n", TestUtil.read(new File(tmp.getRoot(), "copy.txt")));
        // After Save As, the toolbar names the new file, not the one opened.
        assertEquals("copy.txt",
                ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());

        saveAs(activity, "taken", false, false);
        View dialog = dialog(activity, "SaveAsDialog");
        // A clashing name leaves the dialog open with a message and writes nothing. Turning
        // replace on and saving again overwrites taken.txt.
        assertEquals("File exists.\nUse switch to replace.",
                ((TextView) dialog.findViewById(R.id.tvSaveAsMessage)).getText().toString());
        assertEquals("old", TestUtil.read(new File(tmp.getRoot(), "taken.txt")));
        ((SwitchCompat) dialog.findViewById(R.id.save_as_replace)).setChecked(true);
        dialog.findViewById(R.id.btnSaveAs).performClick();
        assertEquals("text\n", TestUtil.read(new File(tmp.getRoot(), "taken.txt")));

        // A write that fails, here into a folder removed meanwhile, keeps the current file.
        File gone = TestUtil.write(new File(tmp.getRoot(), "gone/draft.txt"), "draft");
        EditorActivity lost = open(Intent.ACTION_EDIT, gone, "text/plain").get();
        assertTrue(gone.delete() && gone.getParentFile().delete());
        saveAs(lost, "draft2", false, false);
        // The failure is shown as a toast beginning with Save failed.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Save failed"));
        assertEquals("draft.txt",
                ((TextView) lost.findViewById(R.id.toolbar_title)).getText().toString());
    }

    @Test
    public void encryptedSaveThenReopenWithWrongAndRightPassword() throws Exception {
        File plain = TestUtil.write(new File(tmp.getRoot(), "diary.txt"), "dear diary");
        EditorActivity writer = open(Intent.ACTION_EDIT, plain, "text/plain").get();
        saveAs(writer, "diary", true, false);
        password(writer, "s3cret");
        // The encrypted save gets the .atp0 extension, FileTypeTest reads its type as ATP0, and
        // the plain words do not appear in its bytes.
        File secret = new File(tmp.getRoot(), "diary.atp0");
        assertNull(writer.getSupportFragmentManager().findFragmentByTag("PromptPWDialog"));
        assertEquals("ATP0", new FileTypeTest().getFileType(secret));
        assertFalse(TestUtil.read(secret).contains("diary"));
        assertEquals("diary.atp0",
                ((TextView) writer.findViewById(R.id.toolbar_title)).getText().toString());

        EditorActivity reader = open(Intent.ACTION_VIEW, secret, MyMime.MIMETYPE_ATP_ENCRYPTED).get();
        // With the encrypted type, the password is asked for before any text is shown. A wrong one
        // keeps the dialog open with an error and leaves the editor empty, and a second try with
        // the right one loads the text.
        View dialog = password(reader, "wrong");
        assertEquals("Incorrect password.",
                ((TextView) dialog.findViewById(R.id.tvError)).getText().toString());
        assertEquals("", text(reader).getText().toString());
        password(reader, "s3cret");
        // Decrypted text gets the same closing newline as plain files.
        assertEquals("dear diary\n", text(reader).getText().toString());

        // Save keeps the file encrypted, asking for the password again (offered filled in).
        shadowOf(reader).clickMenuItem(R.id.menu_editor_readOnly);
        text(reader).append("more\n");
        shadowOf(reader).clickMenuItem(R.id.menu_editor_save);
        password(reader, "s3cret");
        // A new activity opening the file shows the appended line, so Save wrote the encrypted
        // file again.
        ActivityController<EditorActivity> controller =
                open(Intent.ACTION_VIEW, secret, MyMime.MIMETYPE_ATP_ENCRYPTED);
        password(controller.get(), "s3cret");
        assertEquals("dear diary\nmore\n", text(controller.get()).getText().toString());

        // Rotating keeps the edits and asks for no password.
        text(controller.get()).append("unsaved\n");
        // The unsaved line is not in the file, so after recreate it must come from the activity
        // itself.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(controller.get().getSupportFragmentManager()
                .findFragmentByTag("PromptPWDialog"));
        assertEquals("dear diary\nmore\nunsaved\n", text(controller.get()).getText().toString());
    }

    @Test
    public void cancellingThePasswordOrAnUnreadableFileClosesTheEditor() throws Exception {
        // The content is just atp0 under the encrypted type, so the password dialog still appears,
        // and Cancel on it finishes the activity.
        File secret = TestUtil.write(new File(tmp.getRoot(), "x.atp0"), "atp0");
        EditorActivity activity = open(Intent.ACTION_VIEW, secret, MyMime.MIMETYPE_ATP_ENCRYPTED).get();
        dialog(activity, "PromptPWDialog").findViewById(R.id.ppwCancel).performClick();
        assertTrue(activity.isFinishing());

        File folder = tmp.newFolder("folder.txt");
        // A folder named like a text file cannot be read, so the editor finishes at once and
        // toasts the name.
        assertTrue(open(Intent.ACTION_EDIT, folder, "text/plain").get().isFinishing());
        assertEquals("Cannot read folder.txt", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchHighlightsAndStepsThroughMatchesAndIsKeptOnRecreate() throws Exception {
        // The text holds apple twice in lower case and Apple and APPLE once each, so a
        // case-sensitive search finds 2 and an ignore-case search finds 4.
        File file = TestUtil.write(new File(tmp.getRoot(), "fruit.txt"),
                "apple pie\nApple tart\napple juice\nAPPLE\n");
        ActivityController<EditorActivity> controller = open(Intent.ACTION_VIEW, file, "text/plain");
        EditorActivity activity = controller.get();
        SearchView search = searchView(activity);
        search.findViewById(R.id.search_button).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.search_nav_layout).getVisibility());

        TextView stats = activity.findViewById(R.id.search_nav_stats);
        search.setQuery("ap", false);
        // Stats read current/total. The query ap gives 0/0 even though it begins every match,
        // while apple gives 1/2.
        assertEquals("0/0", stats.getText().toString());
        search.setQuery("apple", false);
        assertEquals("1/2", stats.getText().toString());
        activity.findViewById(R.id.search_nav_next).performClick();
        assertEquals("2/2", stats.getText().toString());
        // Next from the last match wraps to the first, and Prev from the first wraps to the last.
        activity.findViewById(R.id.search_nav_next).performClick();
        assertEquals("1/2", stats.getText().toString());
        activity.findViewById(R.id.search_nav_prev).performClick();
        assertEquals("2/2", stats.getText().toString());
        activity.findViewById(R.id.search_nav_first).performClick();
        assertEquals("1/2", stats.getText().toString());

        ((CheckBox) activity.findViewById(R.id.search_nav_ignore_case)).setChecked(true);
        // Ignore case is checked before the query is submitted again, and Last then lands on match
        // 4 of 4.
        search.setQuery("apple", true);
        activity.findViewById(R.id.search_nav_last).performClick();
        assertEquals("4/4", stats.getText().toString());

        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // The rebuilt SearchView gets the last query back.
        assertEquals("apple", searchView(controller.get()).getQuery().toString());
    }

    private static SearchView searchView(EditorActivity activity) {
        Toolbar toolbar = activity.findViewById(R.id.my_toolbar);
        // The SearchView is the action view of the editor_search item in the toolbar's menu, not a
        // view in the layout.
        return (SearchView) toolbar.getMenu().findItem(R.id.editor_search).getActionView();
    }
}
