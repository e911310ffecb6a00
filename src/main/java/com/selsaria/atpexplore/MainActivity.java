/*
 * Shows one folder at a time. load sets mCurrent and restarts a FileLoader, and onLoadFinished
 * turns its result into unselected rows and scrolls to the position kept in mCurrent. The history
 * bar decides which folder is current: it grows when a folder row is clicked and shrinks on Back,
 * and it is saved in onPause along with the sort and options. A long click switches to
 * EDIT_SELECT, where clicks toggle rows and the menu offers Copy, Move, Delete and Done. Copy or
 * Move keeps the selected paths, so that Paste, back in browse mode, can hand them to
 * MoveCopyDialog.
 */
package com.selsaria.atpexplore;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: browses folders through the history bar and the file list, and reaches the options,
 * the editor, the viewer and the move / copy / delete jobs from its toolbar and menu.
 */
public class MainActivity extends AppCompatActivity implements
        LoaderManager.LoaderCallbacks<List<File>>,
        RecyclerClickListener,
        HistoryBtnSelectListener,
        OptionsDlg.OptionsDialogListener {

    private static final String TAG = "AK: MainActivity";

    public enum SortBy {Name, Date, Size}
    public enum SortOrder {Ascending, Descending}
    /**
     * In BROWSE a click opens a file or folder; in EDIT_SELECT it toggles the row and the menu
     * changes.
     */
    public enum Mode {BROWSE, EDIT_SELECT}

    private static final int LOADER_ID = 0;
    /**
     * Matched in onRequestPermissionsResult so the first folder loads once write access is
     * granted.
     */
    private static final int REQUEST_STORAGE = 1;

    private static final String KEY_SORT_BY = "sortBy";
    private static final String KEY_SORT_ORDER = "sortOrder";
    private static final String KEY_SHOW_HIDDEN = "showHidden";
    private static final String KEY_USE_VIEWER = "useViewer";
    private static final String KEY_USE_EDITOR = "useEditor";

    /**
     * Not saved, so every new activity starts in BROWSE.
     */
    Mode mMode = Mode.BROWSE;

    private SortBy mSortBy;
    private SortOrder mSortOrder;
    private boolean mShowHidden;
    private boolean mUseViewer;
    private boolean mUseEditor;

    private HistoryBtnBarMgr mHistoryBar;
    private RecyclerView mRecyclerView;
    private FileArrayAdapter mAdapter;
    /**
     * The adapter holds this same list object, so it is cleared and refilled in place rather than
     * replaced.
     */
    private List<FileListItem> mFileList = new ArrayList<>();
    private TextView mToolbarTitle;
    private TextView mSortByTv;
    private ImageView mSortByIv;
    private MyMime mMyMime = new MyMime();

    /** The folder shown, and where its list scrolls to once loaded. */
    private HistoryBtnTagData mCurrent;

    /** Paths kept by Copy or Move until Paste. */
    private ArrayList<String> mPastePaths;
    private MoveCopyDialog.MoveCopyType mPasteType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        MyEnvironment.dump(this);

        Toolbar myToolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        mToolbarTitle = myToolbar.findViewById(R.id.toolbar_title);
        mSortByTv = myToolbar.findViewById(R.id.sort_by_tv);
        mSortByIv = myToolbar.findViewById(R.id.sort_by_iv);
        mSortByTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps by ordinal (Name → Date → Size → Name) and reloads so the new order shows.
                mSortBy = SortBy.values()[(mSortBy.ordinal() + 1) % SortBy.values().length];
                onSortChanged();
            }
        });
        mSortByIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSortOrder = mSortOrder == SortOrder.Ascending ?
                        SortOrder.Descending : SortOrder.Ascending;
                onSortChanged();
            }
        });

        mRecyclerView = findViewById(R.id.file_list);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new FileArrayAdapter(this, mFileList);
        mRecyclerView.setAdapter(mAdapter);

        mHistoryBar = findViewById(R.id.history_bar);
        mHistoryBar.setHistoryBtnClickListener(this);
        // Restored before getLastButtonData below reads the last button.
        mHistoryBar.restore();

        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        // Stored as enum names and turned back by valueOf; a first run falls back to Name and
        // Ascending.
        mSortBy = SortBy.valueOf(settings.getString(KEY_SORT_BY, SortBy.Name.name()));
        mSortOrder = SortOrder.valueOf(settings.getString(KEY_SORT_ORDER,
                SortOrder.Ascending.name()));
        mShowHidden = settings.getBoolean(KEY_SHOW_HIDDEN, false);
        mUseViewer = settings.getBoolean(KEY_USE_VIEWER, false);
        mUseEditor = settings.getBoolean(KEY_USE_EDITOR, false);
        showSort();

        mCurrent = mHistoryBar.getLastButtonData();
        // Without storage permission nothing loads yet; onRequestPermissionsResult loads mCurrent
        // once the user grants it, and a refusal leaves the list empty.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            load(mCurrent);
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_STORAGE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            load(mCurrent);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mHistoryBar.save();
        // commit writes the settings synchronously, unlike apply.
        getPreferences(MODE_PRIVATE).edit()
                .putString(KEY_SORT_BY, mSortBy.name())
                .putString(KEY_SORT_ORDER, mSortOrder.name())
                .putBoolean(KEY_SHOW_HIDDEN, mShowHidden)
                .putBoolean(KEY_USE_VIEWER, mUseViewer)
                .putBoolean(KEY_USE_EDITOR, mUseEditor)
                .commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Select mode shows only the actions on the selection. Browse mode shows the folder
        // actions, plus Paste only while paths from Copy or Move are waiting.
        boolean select = mMode == Mode.EDIT_SELECT;
        menu.findItem(R.id.menu_main_copy).setVisible(select);
        menu.findItem(R.id.menu_main_move).setVisible(select);
        menu.findItem(R.id.menu_main_delete).setVisible(select);
        menu.findItem(R.id.menu_main_done).setVisible(select);
        menu.findItem(R.id.menu_main_paste).setVisible(!select && mPastePaths != null);
        menu.findItem(R.id.menu_main_new_file).setVisible(!select);
        menu.findItem(R.id.menu_main_folder_info).setVisible(!select);
        menu.findItem(R.id.menu_main_options).setVisible(!select);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        File dir = new File(mCurrent.path);
        switch (item.getItemId()) {
            case R.id.menu_main_copy:
            case R.id.menu_main_move:
                // Copy and Move only record the kind of job and the selected paths; nothing
                // happens to the files until Paste opens the dialog in whatever folder is current
                // at that time.
                mPasteType = item.getItemId() == R.id.menu_main_copy ?
                        MoveCopyDialog.MoveCopyType.COPY : MoveCopyDialog.MoveCopyType.MOVE;
                mPastePaths = new ArrayList<>();
                for (FileListItem fileItem : mFileList) {
                    if (fileItem.getSelected()) mPastePaths.add(fileItem.getFile().getPath());
                }
                // Leaving select mode refreshes the menu, and that is what makes Paste appear.
                leaveSelectMode();
                return true;
            case R.id.menu_main_paste:
                // The dialog empties the list it is given, so it gets a copy.
                MoveCopyDialog.newInstance(mPasteType, mCurrent.path,
                        new ArrayList<>(mPastePaths)).show(getSupportFragmentManager(),
                        "MoveCopyDialog");
                return true;
            case R.id.menu_main_delete:
                // A file that fails to delete is logged and the loop goes on with the rest; the
                // reload then shows what is left.
                for (FileListItem fileItem : mFileList) {
                    try {
                        if (fileItem.getSelected()) AtpFiles.delete(fileItem.getFile());
                    } catch (IOException e) {
                        Log.e(TAG, "delete: " + e);
                    }
                }
                leaveSelectMode();
                load(mCurrent);
                return true;
            case R.id.menu_main_done:
                leaveSelectMode();
                return true;
            case R.id.menu_main_new_file:
                // An explicit intent to EditorActivity that carries the current folder as a file
                // URI, with text/plain as its type.
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT, null, this,
                        EditorActivity.class);
                intent.setDataAndType(Uri.fromFile(dir), "text/plain");
                startActivity(intent);
                return true;
            case R.id.menu_main_folder_info:
                new AlertDialog.Builder(this)
                        .setTitle(dir.getName())
                        .setMessage(new FolderDump().parseFolder(dir))
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
                return true;
            case R.id.menu_main_options:
                OptionsDlgItems items = new OptionsDlgItems();
                // The dialog starts from the current values; its result comes back in
                // onOptionsDialogSuccess or onOptionsDialogCancel.
                items.setShowRoot(mHistoryBar.isHomeRoot());
                items.setShowHidden(mShowHidden);
                items.setUseViewer(mUseViewer);
                items.setUseEditor(mUseEditor);
                OptionsDlg.newInstance(items).show(getSupportFragmentManager(), "OptionsDialog");
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onOptionsDialogSuccess(OptionsDlg dialog, OptionsDlgItems items) {
        mShowHidden = items.getShowHidden();
        mUseViewer = items.getUseViewer();
        mUseEditor = items.getUseEditor();
        // The history source is swapped only when the root option changed, and then mCurrent moves
        // to the new bar's last folder. The reload always runs, so a change to the hidden-files
        // option shows as well.
        if (items.getShowRoot() != mHistoryBar.isHomeRoot()) {
            mHistoryBar.setHistorySourceId(items.getShowRoot() ?
                    HistoryBtnBarMgr.HISTORY_SOURCE_ROOT : HistoryBtnBarMgr.HISTORY_SOURCE_STORAGE);
            mCurrent = mHistoryBar.getLastButtonData();
        }
        load(mCurrent);
    }

    @Override
    public void onOptionsDialogCancel(OptionsDlg dialog) {}

    public void onMoveCopyDialogOk() {
        // Clearing the paths hides Paste again; a cancel keeps them, so Paste can be tried again.
        mPastePaths = null;
        invalidateOptionsMenu();
        load(mCurrent);
    }

    public void onMoveCopyDialogCancel() {
        load(mCurrent);
    }

    @Override
    public void onClick(View view, int position) {
        FileListItem item = mFileList.get(position);
        // In select mode a click toggles only this row and opens nothing.
        if (mMode == Mode.EDIT_SELECT) {
            item.toggleSelected();
            mAdapter.notifyItemChanged(position);
            return;
        }
        File file = item.getFile();
        if (file.isDirectory()) {
            // Keep where this folder's list is, for when it is shown again.
            LinearLayoutManager lm = (LinearLayoutManager) mRecyclerView.getLayoutManager();
            mCurrent.firstPosition = lm.findFirstVisibleItemPosition();
            View top = lm.findViewByPosition(mCurrent.firstPosition);
            // The offset is the top of the first visible row minus the list's top padding, which
            // is the form scrollToPositionWithOffset takes back in onLoadFinished; if that row has
            // no view, the offset is 0.
            mCurrent.offset = top == null ? 0 : top.getTop() - mRecyclerView.getPaddingTop();
            // The new folder's button becomes the last one, and its data is what gets loaded.
            mHistoryBar.addFolderBtn(file);
            load(mHistoryBar.getLastButtonData());
        } else {
            openFile(file);
        }
    }

    @Override
    public void onLongClick(View view, int position) {
        if (mMode != Mode.EDIT_SELECT) {
            // Only the first long click switches mode and refreshes the menu; later ones only mark
            // rows.
            mMode = Mode.EDIT_SELECT;
            invalidateOptionsMenu();
        }
        // Unlike onClick, which toggles, this calls setSelected and then redraws the whole list.
        mFileList.get(position).setSelected();
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onHistoryBtnClick(HistoryBtnTagData tag) {
        load(tag);
    }

    @Override
    public void onBackPressed() {
        // Back first leaves select mode; only in browse mode does it walk the history.
        if (mMode == Mode.EDIT_SELECT) {
            leaveSelectMode();
            return;
        }
        HistoryBtnTagData tag = mHistoryBar.stepBack();
        // When stepBack gives null, the default Back handling runs instead of a load.
        if (tag == null) {
            super.onBackPressed();
        } else {
            load(tag);
        }
    }

    private void openFile(File file) {
        String type = mMyMime.getMimeType(file, true);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), type);
        // Encrypted files always go to the editor, whatever mUseEditor says, while text goes there
        // only with the editor option. With the viewer option every other file opens in
        // BinaryViewActivity; without it, the system chooser offers the apps for that type.
        if (type.equals(MyMime.MIMETYPE_ATP_ENCRYPTED)
                || (mUseEditor && type.startsWith("text/"))) {
            intent.setClass(this, EditorActivity.class);
        } else if (mUseViewer) {
            intent.setClass(this, BinaryViewActivity.class);
        } else {
            intent = Intent.createChooser(intent, "Open with");
        }
        startActivity(intent);
    }

    private void leaveSelectMode() {
        // Clears every row's mark, so nothing stays selected into a later select mode.
        for (FileListItem item : mFileList) item.clearSelected();
        mMode = Mode.BROWSE;
        mAdapter.notifyDataSetChanged();
        invalidateOptionsMenu();
    }

    private void onSortChanged() {
        showSort();
        load(mCurrent);
    }

    private void showSort() {
        mSortByTv.setText(mSortBy.name());
        mSortByIv.setImageResource(mSortOrder == SortOrder.Ascending ?
                R.drawable.ic_sort_ascending : R.drawable.ic_sort_descending);
    }

    /** Lists the tag's folder, then scrolls to the tag's position. */
    private void load(HistoryBtnTagData tag) {
        // mCurrent must be set before the loader restarts, because onCreateLoader reads its path.
        mCurrent = tag;
        File dir = new File(tag.path);
        // A path whose name part is empty, such as "/", shows the whole path as the title.
        mToolbarTitle.setText(dir.getName().isEmpty() ? tag.path : dir.getName());
        // restartLoader replaces any earlier loader so its result is not delivered, and forceLoad
        // starts the new load at once.
        getSupportLoaderManager().restartLoader(LOADER_ID, null, this).forceLoad();
    }

    @Override
    public Loader<List<File>> onCreateLoader(int id, Bundle args) {
        // Takes the folder, hidden-files option and sort as they are when the load starts, so any
        // later change needs a new load.
        return new FileLoader(this, mCurrent.path, mShowHidden, mSortBy, mSortOrder);
    }

    @Override
    public void onLoadFinished(Loader<List<File>> loader, List<File> files) {
        mFileList.clear();
        // Every reload starts with no row selected.
        for (File file : files) mFileList.add(new FileListItem(file, false));
        mAdapter.notifyDataSetChanged();
        ((LinearLayoutManager) mRecyclerView.getLayoutManager())
                .scrollToPositionWithOffset(mCurrent.firstPosition, mCurrent.offset);
    }

    @Override
    public void onLoaderReset(Loader<List<File>> loader) {}
}
