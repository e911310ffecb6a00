/*
 * Two stateless static helpers: one turns HTML into styled text, the other turns a byte count into
 * a short size string.
 */
package com.selsaria.atpexplore;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;

import java.text.DecimalFormat;

/**
 * Small helpers shared by the dialogs and the file list.
 */
public class MyUtils {

    private MyUtils() {}

    /**
     * Turns an HTML string into styled text, on any API level.
     */
    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html) {
        // API 24 and later take a mode flag; older levels only have the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        }
        return Html.fromHtml(html);
    }

    /**
     * Gives a size such as "512 B", "1.5 kB" or "2 MB", in steps of 1024.
     */
    public static String readableFileSize(long size) {
        // Zero and negative sizes give "0 B" straight away, which also keeps log10 away from zero.
        if (size <= 0) return "0 B";
        final String[] units = {"B", "kB", "MB", "GB", "TB"};
        // group is the whole power of 1024 below the size. For 3,000,000 the ratio is 2.15, cut to
        // 2, and 3,000,000 / 1024² ≈ 2.86 prints as "2.9 MB"; 1023 gives group 0 and "1,023 B".
        int group = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, group)) + " " + units[group];
    }
}
