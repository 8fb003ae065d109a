package com.neusoft.libuicustom.utils;

import android.webkit.MimeTypeMap;

import java.util.Locale;

public class MimeTypeUtils {

    /**
     * The MIME type of a file from its extension, e.g. "a.PDF" gives "application/pdf"; the
     * wildcard type when the name has no extension or the extension is unknown.
     */
    public static String getMimeType(String fileName) {
        String type = null;
        int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
        if (dot >= 0) {
            String extension = fileName.substring(dot + 1).toLowerCase(Locale.US);
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type != null ? type : "*/*";
    }

}
