package com.zalratec.pip.utils;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.net.URISyntaxException;

public class FileUtils {

    /**
     * Resolves a content, file or document Uri to a file path. Returns null when the Uri is of a
     * supported kind but names no local file (for example a document on a secondary volume).
     *
     * @throws URISyntaxException when the Uri has no scheme or an unsupported one
     */
    public static String getPath(Context context, Uri uri) throws URISyntaxException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
            return getDocumentPath(context, uri);
        }
        String scheme = uri.getScheme();
        if ("content".equalsIgnoreCase(scheme)) {
            return UriUtils.getDataColumn(context, uri, null, null);
        } else if ("file".equalsIgnoreCase(scheme)) {
            return uri.getPath();
        }
        throw new URISyntaxException(uri.toString(), "Unsupported Uri");
    }

    private static String getDocumentPath(Context context, Uri uri) {
        String docId = DocumentsContract.getDocumentId(uri);
        if (UriUtils.isExternalStorageDocument(uri)) {
            // "primary:DCIM/a.jpg" -> <external storage>/DCIM/a.jpg
            String[] split = docId.split(":", 2);
            if (split.length == 2 && "primary".equalsIgnoreCase(split[0])) {
                return Environment.getExternalStorageDirectory() + "/" + split[1];
            }
        } else if (UriUtils.isDownloadsDocument(uri)) {
            return getDownloadsPath(context, uri);
        } else if (UriUtils.isMediaDocument(uri)) {
            // "image:42" -> row 42 of the images table
            String[] split = docId.split(":", 2);
            if (split.length < 2) {
                return null;
            }
            Uri contentUri;
            if ("image".equals(split[0])) {
                contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            } else if ("video".equals(split[0])) {
                contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            } else if ("audio".equals(split[0])) {
                contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            } else {
                return null;
            }
            return UriUtils.getDataColumn(context, contentUri, "_id=?", new String[]{split[1]});
        }
        return null;
    }

    /**
     * The file path of a Downloads document. A numeric id names a row of public_downloads; newer
     * providers may give the path itself as "raw:/storage/...", or an id such as "msf:12" that
     * resolves to no path (null).
     */
    public static String getDownloadsPath(Context context, Uri uri) {
        String docId = DocumentsContract.getDocumentId(uri);
        if (docId.startsWith("raw:")) {
            return docId.substring("raw:".length());
        }
        try {
            Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
            return UriUtils.getDataColumn(context, contentUri, null, null);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
