/*
 * Checks BinaryViewActivity under Robolectric: how many rows a file fills, what text and hex modes
 * show, that the chosen mode and offset column carry over to a new activity, and the messages for
 * a missing or empty file. Each activity is opened with a VIEW intent and settled before its rows
 * are read.
 */
package com.selsaria.atpexplore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class BinaryViewTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * setup takes the activity through create, start and resume, and settling follows before any
     * view is read.
     */
    private static ActivityController<BinaryViewActivity> open(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(uri);
        ActivityController<BinaryViewActivity> controller =
                Robolectric.buildActivity(BinaryViewActivity.class, intent).setup();
        TestUtil.settle(controller.get());
        return controller;
    }

    private static View row(BinaryViewActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.hexview_recycler);
        // Scrolling first gives the row a view, since findViewHolderForAdapterPosition returns
        // null for a position that has none.
        list.scrollToPosition(position);
        TestUtil.settle(activity);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String hex(BinaryViewActivity activity, int position) {
        return ((TextView) row(activity, position).findViewById(R.id.tvHex)).getText().toString();
    }

    @Test
    public void showsTextRowsThenHexWithAsciiAndOffsetsKeptAcrossRestarts() throws Exception {
        File file = new File(tmp.getRoot(), "data.bin");
        byte[] bytes = new byte[1000];
        // Repeats the four bytes that the hex assertions show as 41 42 0A FF, so the 1000 bytes
        // hold 250 copies.
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) ("AB\n\u00ff".charAt(i % 4));
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        ActivityController<BinaryViewActivity> controller = open(Uri.fromFile(file));
        BinaryViewActivity activity = controller.get();
        BinaryViewAdapter adapter = activity.mBinaryViewAdapter;
        int width = adapter.getBytesInRow();
        assertTrue(width > 4);
        // The row count is the ceiling of 1000 / width, for example width 40 gives 25 rows.
        assertEquals((1000 + width - 1) / width, adapter.getItemCount());
        // In text mode the newline and 0xFF show as dots, and the ASCII column is hidden.
        assertTrue(hex(activity, 0).startsWith("AB..AB.."));
        assertEquals(View.GONE, row(activity, 0).findViewById(R.id.tvAscii).getVisibility());

        shadowOf(activity).clickMenuItem(R.id.toggleHexMode);
        shadowOf(activity).clickMenuItem(R.id.toggleShowNumbers);
        int hexWidth = adapter.getBytesInRow();
        // The expected width leaves 7 characters for the offset and its space, and 4 for each byte
        // (hex pair, space and ASCII character): width 40 gives (40 − 7) / 4 = 8 bytes.
        assertEquals((width - 7) / 4, hexWidth);
        // Row 1 starts at byte index hexWidth, printed as six hex digits.
        assertTrue(hex(activity, 1).startsWith(String.format("%06X ", hexWidth)));
        assertTrue(hex(activity, 0).startsWith("000000 41 42 0A FF 41 42"));
        assertTrue(((TextView) row(activity, 0).findViewById(R.id.tvAscii)).getText().toString()
                .startsWith("AB..AB.."));

        // The second open is a new activity on the same file, so the hex width and offset column
        // have to carry over from the first.
        controller.pause().stop().destroy();
        BinaryViewActivity again = open(Uri.fromFile(file)).get();
        assertEquals(hexWidth, again.mBinaryViewAdapter.getBytesInRow());
        assertTrue(hex(again, 0).startsWith("000000 41 42"));
    }

    @Test
    public void tellsOfAnInvalidOrEmptyFile() throws Exception {
        // A null URI shows the invalid-file message.
        BinaryViewActivity invalid = open(null).get();
        TextView message = invalid.findViewById(R.id.tvHexViewNoFiles);
        assertEquals("Invalid file.", message.getText().toString());
        assertEquals(View.VISIBLE, message.getVisibility());

        File empty = tmp.newFile("empty.bin");
        BinaryViewActivity activity = open(Uri.fromFile(empty)).get();
        message = activity.findViewById(R.id.tvHexViewNoFiles);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals("Empty file.", message.getText().toString());
        // An empty file gives no rows and its own message.
        assertEquals(0, activity.mBinaryViewAdapter.getItemCount());

        // Up leads back to the list, the parent that the manifest names.
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        assertEquals(MainActivity.class.getName(),
                activity.getSupportParentActivityIntent().getComponent().getClassName());
    }
}
