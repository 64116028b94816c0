package com.zalratec.pip.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class ConnectionUtils {

    private static final String TAG = "ConnectionUtils";

    /**
     * The authority of the app's FileProvider, as the manifest declares it.
     */
    public static final String FILE_PROVIDER_AUTHORITY = "com.pipcamera.alphaphoto.pipcamera_collagemaker.provider";

    /**
     * True when the device has an active network that is connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Opens the system chooser to send the image with the given text. A Uri without a scheme is
     * taken as a plain file path and handed on as a content Uri of the app's FileProvider.
     */
    public static void shareImage(Activity activity, String shareText, Uri image) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        if (image != null) {
            Uri stream = image;
            if (image.getScheme() == null) {
                stream = FileProvider.getUriForFile(activity, FILE_PROVIDER_AUTHORITY, new File(image.toString()));
            }
            intent.putExtra(Intent.EXTRA_STREAM, stream);
        }
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(Intent.createChooser(intent, "Share via"));
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "No activity to share with", e);
        }
    }

    /**
     * Returns the rotation in degrees (0, 90, 180 or 270) recorded in the EXIF orientation of the
     * picture at the Uri's path, or 0 when it cannot be read.
     */
    public static int getExifRotation(Context context, Uri uri) {
        if (uri == null || uri.getPath() == null) {
            return 0;
        }
        try {
            ExifInterface exif = new ExifInterface(uri.getPath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            Log.w(TAG, "Cannot read EXIF of " + uri, e);
            return 0;
        }
    }
}
