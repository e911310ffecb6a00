package com.selsaria.atpexplore;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Provides an adapter for displaying binary data in hex format with ascii equivalents, or in basic
 * text format.
 */
public class BinaryViewAdapter extends RecyclerView.Adapter<BinaryViewAdapter.ViewHolder> {

    /** Log tag */
    private static final String TAG = "AK: BinaryViewAdapter";

    /** Reference to our attached activity */
    private BinaryViewActivity mActivity;

    /** Array to lookup hex values */
    private final static char[] hexArray = "0123456789ABCDEF".toCharArray();

    /** Binary File data to process */
    private byte[] mData;

    /** toggles between hex display and basic text display */
    public boolean mShowHex = false;

    /**
     * When true, each row is prefixed by its file offset, which costs 7 characters of row width in
     * setBytesInRow.
     */
    public boolean mShowLineNumbers = false;

    /** Number of bytes to display in each row */
    private int mBytesInRow;

    /**
     * Provide a reference to the views for each data item
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        /** DataView TextView for binary data in hex format */
        private final TextView tvHex;

        /** Text view for ascii equivalent to hex binary data */
        private final TextView tvAscii;

        /**
         * Constructor
         * @param v the View instance
         */
        public ViewHolder(View v) {
            super(v);

            tvHex = v.findViewById(R.id.tvHex);
            tvAscii = v.findViewById(R.id.tvAscii);
        }

        /** Return the tvHex variable */
        public TextView getTvHex() {
            return tvHex;
        }

        /** Return the tvAscii variable */
        public TextView getTvAscii() {
            return tvAscii;
        }
    }

    /**
     * Constructs a binary view adapter to the given context, with the specified data. Initializes
     * object to display basic text view.
     * @param activity the activity view
     * @param data the binary data to display
     */
    public BinaryViewAdapter(BinaryViewActivity activity, byte[] data) {
        mActivity = activity;
        mData = data;
        // This is overwritten by restore() with the saved preference in onResume.
        mShowHex = false;   // start in text mode
    }

    /**
     * Create a new view, which defines the UI of the list item.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Create a new view
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.binary_view_row, viewGroup, false);

        return new ViewHolder(v);
    }

    /**
     * Replace the contents of a view (invoked by the layout manager)
     */
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {

        // Set up constants and local variables
        int fileOffset = position * mBytesInRow;
        int rowBytes = mBytesInRow;
        if (fileOffset + rowBytes > mData.length) {
            rowBytes = mData.length - fileOffset;
        }
        TextView hex = viewHolder.getTvHex();
        TextView ascii = viewHolder.getTvAscii();
        if (mShowHex) {
            ascii.setVisibility(View.VISIBLE);
        } else {
            ascii.setVisibility(View.GONE);
        }

        StringBuilder strHex = new StringBuilder();
        if (mShowLineNumbers) {
            // Six hex digits and a space make the 7 characters reserved in setBytesInRow. The
            // loader caps data at 0x100000 bytes, so six digits always suffice.
            strHex.append(String.format("%06X ", fileOffset));
        }
        StringBuilder strAscii = new StringBuilder();
        int c = 0;                      // Initialize column count to zero (0-based counter)
        // Stops at the row width or at the end of data, so the last row may be shorter. For
        // example, 100 bytes at 16 per row gives a last row of bytes 96 to 99.
        while (c < mBytesInRow && fileOffset + c < mData.length) {
            // Masking turns the signed byte into 0 to 255, keeping the hexArray indices in range.
            // For example, byte -1 becomes 255 and prints as "FF".
            int v = mData[fileOffset + c] & 0xff;
            if (mShowHex) {
                // High nibble, then low nibble. For example, 0x4A prints as '4' then 'A'.
                strHex.append(hexArray[v >>> 4]);
                strHex.append(hexArray[v & 0xf]);
                if (c < mBytesInRow - 1) {
                    strHex.append(" ");      // append space for all but last bytesInRow
                }
                // Only printable ASCII, 0x20 to 0x7E, is shown as itself. Control bytes, DEL and
                // bytes of 0x80 and above show as '.'.
                if (v < ' ' || v >= 0x7f) {
                    strAscii.append('.');
                } else {
                    strAscii.append((char) v);
                }
            } else {
                if (v < ' ' || v >= 0x7f) {
                    strHex.append('.');
                } else {
                    strHex.append((char) v);
                }
            }
            c++;
        }

        hex.setText(strHex.toString());
        if (mShowHex) {
            ascii.setText(strAscii.toString());
        }
    }

    /**
     * Returns the number of bytes to show in each row.
     * @return int number of bytes in each row.
     */
    public int getBytesInRow() {
        return mBytesInRow;
    }

    /**
     * Returns the number of items (rows) to display in the RecyclerView.
     */
    @Override
    public int getItemCount() {
        int numItems;
        if (mData == null || mData.length == 0) {
            numItems = 0;
        } else {
            // Ceiling division, so a partial final row still counts. For example, 100 bytes at 16
            // per row gives 6 full rows plus 1.
            numItems = mData.length / mBytesInRow;
            if (mData.length % mBytesInRow > 0) {
                ++numItems;
            }
        }
        return numItems;
    }

    /**
     * returns value of mShowHex. Will be used to determine view type.
     * @return boolean value containing true if we are in hex mode, false, if we are in text mode.
     */
    public boolean getShowHex() {
        return mShowHex;
    }

    /**
     * Returns value of mShowLineNumbers, which determines if we are showing line offset values or
     * not.
     * @return boolean value with value of mShowLineNumbers
     */
    public boolean getShowLineNumbers() {
        return mShowLineNumbers;
    }

    /**
     * Updates the number of bytes to show in each row.
     */
    public void setBytesInRow() {
        // Get device specifications
        DisplayMetrics displayMetrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        // Get view layout values
        Context ctx = mActivity.getBaseContext();
        int resId = R.layout.binary_view_row;
        // This view is inflated only to read its text paint and is never attached.
        View vTemp = LayoutInflater.from(ctx).inflate(resId, null, false);
        TextView tv = vTemp.findViewById(R.id.tvAscii);
        TextPaint tp = tv.getPaint();
        // The width of one 'W' is used as the width of every character cell.
        int fc = (int) tp.measureText("W");
        int padding = (int) mActivity.getResources().getDimension(R.dimen.view_padding_horizontal);
        // calculate the number of bytes to show in a row
        int bytesInRow = (width - 2 * padding) / fc;
        if (mShowLineNumbers) {
            bytesInRow -= 7;                     // Account for length of filepointer address
        }
        if (mShowHex) {
            // Each byte takes 4 characters in hex mode: two digits and a space in the hex column,
            // plus one ASCII character.
            bytesInRow = bytesInRow / 4;
        }
        mBytesInRow = bytesInRow;
    }

    /**
     * Sets the data to the source binary file, to be displayed by this activity.
     * @param data the binary file data to display
     */
    public void setData(byte[] data) {
        mData = data;
    }

    /**
     * Sets mShowHex value.
     * @param showHex boolean value to set mShowHex with
     */
    public void setShowHex(boolean showHex) {
        mShowHex = showHex;
    }

    /**
     * Sets mShowLineNumbers value.
     * @param showLineNumbers boolean value with 'true'
     * to show line numbers, 'false' otherwise.
     */
    public void setShowLineNumbers(boolean showLineNumbers) {
        mShowLineNumbers = showLineNumbers;
    }

    /**
     * Toggles between hex or basic text view mode for the hex display
     */
    public void toggleShowHex() {
        mShowHex = !mShowHex;
        // Row width depends on both flags, so it must be recomputed before the rows are rebound.
        setBytesInRow();
        notifyDataSetChanged();
    }

    /**
     * Toggles between showing line numbers or not
     */
    public void toggleShowLineNumbers() {
        mShowLineNumbers = !mShowLineNumbers;
        // Offsets take 7 characters, so the row width must be recomputed before the rows are
        // rebound.
        setBytesInRow();
        notifyDataSetChanged();
    }
}
