/*
 * Picks a MIME type for a file, first from its extension through Android's MimeTypeMap plus two
 * extra extensions. If that finds nothing and guessing is allowed, it inspects the file's content
 * through FileTypeTest, and otherwise it falls back to application/octet-stream.
 */
package com.selsaria.atpexplore;

import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;

public class MyMime {
    private final String TAG = "AK: MyMime";
    private final String DEFAULT_MIME_TYPE = "application/octet-stream";
    public static final String MIMETYPE_ATP_ENCRYPTED = "application/x-atp-encrypted";

    private MimeTypeMap mMap;

    public MyMime() {
        mMap = MimeTypeMap.getSingleton();
    }

    public String getMimeType(File file, boolean guess) {
        String name = file.getName();
        // The extension is the text after the last dot, lowercased, so "Photo.JPG" looks up "jpg";
        // a name with no dot skips the lookup.
        int pos = name.lastIndexOf(".");
        if (pos >= 0 && pos < name.length()) {
            String ext = name.substring(pos + 1).toLowerCase();
            String mime_type = mMap.getMimeTypeFromExtension(ext);
            if (mime_type != null) {
                return mime_type;
            }
            else if (ext.equals("7z")) {
                return "application/x-7z-compressed";
            }
            else if (ext.equals("atp0")) {
                return MIMETYPE_ATP_ENCRYPTED;
            }
        }

        if (guess) {
            // Only non-empty, readable files are inspected; an IOException leaves "UNKNOWN", which
            // matches no case and falls through to the default.
            if (file.length() > 0 && file.canRead()) {
                FileTypeTest ftt = new FileTypeTest();
                String ftt_type = "UNKNOWN";
                try { ftt_type = ftt.getFileType(file); } catch (IOException e) {}
                if (ftt_type.equals("PDF"))
                    return "application/pdf";
                else if (ftt_type.equals("ZIP"))
                    return "application/zip";
                else if (ftt_type.equals("TXT"))
                    return "text/plain";
                else if (ftt_type.equals("ATP0"))
                    return MIMETYPE_ATP_ENCRYPTED;
            }
        }

        //Default
        return DEFAULT_MIME_TYPE;
    }

}
