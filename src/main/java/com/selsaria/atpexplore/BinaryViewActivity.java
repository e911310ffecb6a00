/*
 * Shows the bytes of the file named by the launching intent's data URI, as plain text or as hex
 * with ASCII. onCreate sets up the toolbar, the parent-path label and a RecyclerView backed by
 * BinaryViewAdapter with no data yet, then starts a BinaryViewLoader whose byte array
 * onLoadFinished hands to the adapter. onResume restores the hex and line-number flags from
 * activity preferences and recomputes the bytes per row, and onPause saves the flags. The menu
 * toggles both modes; a hex toggle keeps the same byte at the top of the screen.
 */
package com.selsaria.atpexplore;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

public class BinaryViewActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<byte[]> {
    private static final String TAG = "AK: BinaryViewActivity";

    // Identifies preference name
    private final String pref_KEY_SHOW_HEX = "showHex";
    /**
     * Preference keys read in restore and written in save; the two must stay identical.
     */
    private final String pref_KEY_SHOW_LINE_NUMBERS = "showLineNumbers";

    /**
     * Null when the intent carries no URI, and mCurrentPath is then the empty string.
     */
    private File mFile;

    private Uri mUri;

    private TextView mTvNoFiles;

    private TextView mTvPath;

    private String mCurrentPath;

    protected RecyclerView mRecyclerView;

    protected BinaryViewAdapter mBinaryViewAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_binary_view);

        // Retrieve intent info
        Intent intent = getIntent();
        mUri = intent.getData();
        if (mUri != null) {
            mCurrentPath = mUri.getPath();
            mFile = new File(mCurrentPath);
        } else {
            mCurrentPath = "";
            mFile = null;
        }

        // Set toolbar and init values
        Toolbar myToolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        ImageView vSortByIv = myToolbar.findViewById(R.id.sort_by_iv);
        vSortByIv.setVisibility(View.GONE);
        TextView vSortByTv = myToolbar.findViewById(R.id.sort_by_tv);
        vSortByTv.setVisibility(View.GONE);
        TextView toolbarTitle = myToolbar.findViewById(R.id.toolbar_title);
        if (mFile != null) {
            toolbarTitle.setText(mFile.getName());
        }

        mTvNoFiles = findViewById(R.id.tvHexViewNoFiles);

        mTvPath = findViewById(R.id.tvHexViewPath);
        // Trims the external storage root from the parent path, so a parent of
        // "/storage/emulated/0/Download" under root "/storage/emulated/0" shows as "/Download".
        String p = Environment.getExternalStorageDirectory().getPath();
        String d = mFile != null ? mFile.getParent() : null;
        if (d != null && d.startsWith(p))
            d = d.substring(p.length());  // remove the initial public storage path
        mTvPath.setText(d);

        // Only these two cases set the message text; it becomes visible only once onLoadFinished
        // gets null or empty data.
        if (mFile == null) {
            mTvNoFiles.setText("Invalid file.");
        } else if (!mFile.canRead()) {
            mTvNoFiles.setText("Protected file.");
        }

        // Setup recyclerview for binary display
        mRecyclerView = findViewById(R.id.hexview_recycler);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts with null data and its row width is not set until restore runs in
        // onResume.
        mBinaryViewAdapter = new BinaryViewAdapter(this,null);
        mRecyclerView.setAdapter(mBinaryViewAdapter);

        // Set up the loader
        LoaderManager loaderManager = getSupportLoaderManager();
        final int LOADER_ID = 0;
        Loader<byte[]> loader = loaderManager.initLoader(LOADER_ID, null, this);
        // initLoader alone does not start loading, because BinaryViewLoader does not override
        // onStartLoading, so forceLoad starts the background read.
        loader.forceLoad();
    }

    @Override
    protected void onResume() {
        super.onResume();
        restore();
    }

    @Override
    protected void onPause() {
        super.onPause();
        save();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_binary_view, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem item = menu.findItem(R.id.toggleHexMode);
        if (item != null && mBinaryViewAdapter != null) {
            // Each title and icon names the mode a tap switches to, not the current one.
            if (mBinaryViewAdapter.getShowHex()) {
                item.setTitle("Text Mode");
                item.setIcon(R.drawable.ic_format_align_justify_black_24dp);
            } else {
                item.setTitle("Hex Mode");
                item.setIcon(R.drawable.ic_apps_black_24dp);
            }
        }

        item = menu.findItem(R.id.toggleShowNumbers);
        if (item != null && mBinaryViewAdapter != null) {
            if (mBinaryViewAdapter.getShowLineNumbers()) {
                item.setTitle("Hide Line #'s");
                item.setIcon(R.drawable.ic_format_list_bulleted_black_24dp);
            } else {
                item.setTitle("Show Line #'s");
                item.setIcon(R.drawable.ic_format_list_numbered_black_24dp);
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int id = item.getItemId();

        if (id == R.id.toggleHexMode) {
            // The top byte is read before the toggle because toggling changes the bytes per row.
            // For example, top row 5 at 40 bytes per row is byte 200; in hex mode at 10 bytes per
            // row it becomes row 20.
            int topByte = getScrollTopByte();
            mBinaryViewAdapter.toggleShowHex();
            // Makes the menu be prepared again, so onPrepareOptionsMenu refreshes the titles and
            // icons.
            invalidateOptionsMenu();
            setScrollTopByte(topByte);
        } else if (id == R.id.toggleShowNumbers) {
            // Unlike the hex toggle, this keeps no scroll position, so the top row index stays
            // while its bytes shift.
            mBinaryViewAdapter.toggleShowLineNumbers();
            invalidateOptionsMenu();
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public Loader<byte[]> onCreateLoader(int id, Bundle args) {
        // An empty path from a missing URI yields null or empty data, which shows the no-files
        // message.
        return new BinaryViewLoader(this,mCurrentPath);
    }

    @Override
    public void onLoadFinished(Loader<byte[]> loader, byte[] data) {
        // Null comes from a loader read error, and a zero length comes from an empty file; both
        // show the message.
        if (data == null || data.length == 0) {
            mTvNoFiles.setVisibility(View.VISIBLE);
        } else {
            mTvNoFiles.setVisibility(View.INVISIBLE);
        }
        mBinaryViewAdapter.setData(data);
        mBinaryViewAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<byte[]> loader) {
    }

    protected int getScrollTopByte() {
        final LinearLayoutManager layoutManager =
                (LinearLayoutManager) mRecyclerView.getLayoutManager();
        int topByte = 0;
        if (layoutManager != null) {
            // The first visible row times the row width gives the first byte shown, or 0 when
            // there is no layout manager.
            final int topRow = layoutManager.findFirstVisibleItemPosition();
            final int bytesInRow = mBinaryViewAdapter.getBytesInRow();
            topByte = topRow * bytesInRow;
        }
        return topByte;
    }

    /**
     * Restores previous instance state items.
     */
    private void restore() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        // Both flags default to false, so the first launch is text mode without offsets.
        mBinaryViewAdapter.setShowHex(settings.getBoolean(pref_KEY_SHOW_HEX, false));
        mBinaryViewAdapter.setShowLineNumbers(settings.getBoolean(pref_KEY_SHOW_LINE_NUMBERS, false));

        // The row width depends on both flags, so it must be recomputed after they are set.
        mBinaryViewAdapter.setBytesInRow();
        mBinaryViewAdapter.notifyDataSetChanged();
    }

    /**
     * Stores activity state in case needs to be restarted.
     */
    private void save() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(pref_KEY_SHOW_HEX, mBinaryViewAdapter.getShowHex());
        editor.putBoolean(pref_KEY_SHOW_LINE_NUMBERS, mBinaryViewAdapter.getShowLineNumbers());
        // commit writes synchronously, so the flags are stored before the activity can be killed
        // after pausing.
        editor.commit();
    }

    protected void setScrollTopByte(int topByte) {
        final LinearLayoutManager layoutManager =
                (LinearLayoutManager) mRecyclerView.getLayoutManager();
        if (layoutManager != null) {
            final int bytesInRow = mBinaryViewAdapter.getBytesInRow();
            // Integer division selects the row that contains topByte, and offset 0 puts that row
            // at the top edge.
            int topRow = topByte / bytesInRow;
            layoutManager.scrollToPositionWithOffset(topRow, 0);
        }
    }
}
