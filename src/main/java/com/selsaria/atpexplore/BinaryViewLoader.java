package com.selsaria.atpexplore;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Implements a Loader to read binary data from a file and load
 * into a byte array. This Loader only processes the first
 * 1 megabyte (1024 * 1024) of data in the file.
 */
public class BinaryViewLoader extends AsyncTaskLoader<byte[]> {

    /** Maximum number of bytes will be loaded into memory */
    private final long MAX_BYTES = 1024 * 1024;
    /** Input file to read data from */
    private File mInputFile;

    /**
     * Constructs a new BinaryViewLoader with the specified context
     * @param context context to use for reading the file.
     * @param filePath the full path to the input file to read.
     */
    public BinaryViewLoader(Context context, String filePath) {
        super(context);
        mInputFile = new File(filePath);
    }

    /**
     * Loads data from input file, up to MAX_BYTES, into a byte array and returns
     * the array.
     */
    @Override
    public byte[] loadInBackground() {
        // File.length returns 0 for a missing file, which yields an empty array. The 1 MiB cap
        // keeps the cast to int in range.
        long len = mInputFile.length();
        if (len > MAX_BYTES) {
            len = MAX_BYTES;
        }
        byte[] bytes = new byte[(int) len];
        BufferedInputStream buf = null;
        try {
            buf = new BufferedInputStream(new FileInputStream(mInputFile));
            buf.read(bytes, 0, bytes.length);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // Returning null tells onLoadFinished to show the no-files message.
            bytes = null;
        } catch (IOException e) {
            e.printStackTrace();
            bytes = null;
        } finally {
            try { if (buf != null) buf.close(); } catch (IOException e) { e.printStackTrace(); }
        }
        return bytes;
    }
}
