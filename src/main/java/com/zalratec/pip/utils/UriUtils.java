/*
 * Helpers for turning provider Uris into file paths. Three checks match a Uri's authority against
 * the external storage, downloads and media document providers, and getDataColumn queries a
 * content Uri for its _data column.
 */
package com.zalratec.pip.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class UriUtils {

    private static final String DATA_COLUMN = "_data";

    public static boolean isExternalStorageDocument(Uri uri) {
        // Calling equals on the constant makes a Uri with a null authority give false rather than
        // throw.
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    /**
     * Returns the "_data" column (the file path) of the first row the query gives, or null when
     * there is no row or no such column.
     */
    public static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        try {
            // The projection asks only for _data; selectionArgs fill the "?" placeholders in
            // selection, and both may be null.
            cursor = context.getContentResolver().query(uri, new String[]{DATA_COLUMN}, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                // getColumnIndex returns -1 when the provider does not expose the column, which
                // falls through to null.
                int index = cursor.getColumnIndex(DATA_COLUMN);
                if (index >= 0) {
                    return cursor.getString(index);
                }
            }
            return null;
        } finally {
            // The cursor is closed in finally, including when the value is returned from inside
            // the try.
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
