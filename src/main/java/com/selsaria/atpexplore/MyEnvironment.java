/*
 * Writes a one-shot report of storage state and directory locations to Logcat under a single tag,
 * for inspecting a device's file layout. Apart from the storage state and the start and end
 * markers, nothing is logged unless external storage is mounted. Calls that exist only on newer
 * API levels are guarded by SDK_INT checks, so older devices skip them instead of failing.
 */
package com.selsaria.atpexplore;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.util.Arrays;

public class MyEnvironment {
    /**
     * The private constructor leaves the static dump method as the way to use the class.
     */
    private MyEnvironment(Context context) {}

    public static void dump(Context context) {
        String TAG = "AK: ENV_DUMP";
        Log.i(TAG, "========= Environment Dump =========");
        Log.i(TAG, "ExternalStorageState() : " + Environment.getExternalStorageState());
        // When storage is not mounted, the log holds only the header, the state line and the end
        // marker.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Log.i(TAG, "DataDirectory() : " +
                    Environment.getDataDirectory().getPath());
            Log.i(TAG, "DownloadCacheDirectory() : "+
                    Environment.getDownloadCacheDirectory().getPath());
            Log.i(TAG, "ExternalStorageDirectory() : "+
                    Environment.getExternalStorageDirectory().getPath());
            Log.i(TAG, "RootDirectory() : "+
                    Environment.getRootDirectory().getPath());
            Log.i(TAG, "isExternalStorageEmulated() : "
                    + Environment.isExternalStorageEmulated());
            Log.i(TAG, "isExternalStorageRemovable() : "
                    + Environment.isExternalStorageRemovable());

            Log.i(TAG, "--Context directories--");
            // These are the app's private internal directories, which need no external storage.
            Log.i(TAG, "getCacheDir(): " + context.getCacheDir());
            Log.i(TAG, "getFilesDir(): " + context.getFilesDir());
            Log.i(TAG, " Current Build.VERSION.SDK_INT : " + Build.VERSION.SDK_INT);
            Log.i(TAG, "  ==Requires Lollipop (21)==");
            // getCodeCacheDir and getDataDir are only called on the API levels printed in the
            // marker lines, and skipped below them.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Log.i(TAG, "getCodeCacheDir(): " + context.getCodeCacheDir());
            }
            Log.i(TAG, "  ==Requires Nougat (24)==");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Log.i(TAG, "getDataDir(): " + context.getDataDir());
            }

            Log.i(TAG, "--Context external directories--");
            // If external storage cannot be used these calls can return null, which string
            // concatenation prints as "null".
            Log.i(TAG, "getExternalCacheDir(): " + context.getExternalCacheDir());
            Log.i(TAG, "getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS): " +
                    context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS));
            // A name that is not one of the standard directory constants is accepted and gives a
            // subdirectory of the app's external files area.
            Log.i(TAG, "getExternalFilesDir(archiveviewer): " +
                    context.getExternalFilesDir("archiveviewer"));
            Log.i(TAG, "  ==Requires KitKat (19)==");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Arrays.toString lists one cache directory for each storage volume the device
                // reports.
                Log.i(TAG, "getExternalCacheDirs(): " +
                        Arrays.toString(context.getExternalCacheDirs()));
            }

            Log.i(TAG, "--ExternalStoragePublicDirectory()--");
            // The shared public media folders are logged by their constant name and resolved path,
            // whether or not the folder exists yet.
            Log.i(TAG, Environment.DIRECTORY_ALARMS + " : "
                    + Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_ALARMS).getPath());
            Log.i(TAG, Environment.DIRECTORY_DCIM + " : " +
                    Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_DCIM).getPath());
            Log.i(TAG, Environment.DIRECTORY_DOCUMENTS + " : " +
                    Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_DOCUMENTS).getPath());
            Log.i(TAG, Environment.DIRECTORY_DOWNLOADS + " : " +
                    Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_DOWNLOADS).getPath());
            Log.i(TAG, Environment.DIRECTORY_MOVIES + " : " +
                    Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_MOVIES).getPath());
            Log.i(TAG, Environment.DIRECTORY_MUSIC + " : " +
                    Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_MUSIC).getPath());
            Log.i(TAG, Environment.DIRECTORY_NOTIFICATIONS + " : " +
                    Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_NOTIFICATIONS).getPath());
            Log.i(TAG, Environment.DIRECTORY_PICTURES + " : " +
                    Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES).getPath());
            Log.i(TAG, Environment.DIRECTORY_PODCASTS + " : " +
                    Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PODCASTS).getPath());
            Log.i(TAG, Environment.DIRECTORY_RINGTONES + " : " +
                    Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_RINGTONES).getPath());
        }
        Log.i(TAG, "========= END Environment Dump =========");
    }
}
