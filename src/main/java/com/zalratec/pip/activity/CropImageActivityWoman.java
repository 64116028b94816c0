package com.zalratec.pip.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.zalratec.pip.custom.CropView;
import com.zalratec.pip.utils.BitmapUtils;
import com.pipcamera.alphaphoto.pipcamera_collagemaker.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Crop screen. It shows the picture from the "sourceUri" extra with a movable, resizable crop
 * rectangle. Crop saves the cropped part as a PNG in the app folder and returns RESULT_OK with its
 * file Uri in the "croppedUri" extra and no data Uri; Cancel, Back, or a picture that cannot be
 * read return RESULT_CANCELED.
 */
public class CropImageActivityWoman extends AppCompatActivity implements View.OnClickListener {
    private static final String EXTRA_SOURCE_URI = "sourceUri";
    private static final String EXTRA_CROPPED_URI = "croppedUri";
    // The decoded picture is down-sampled until its longer side is at most this.
    private static final int MAX_SIDE = 2048;

    private CropView cropView;
    private Bitmap sourceBitmap;

    public static Intent createIntent(Context context, Uri sourceUri) {
        Intent intent = new Intent(context, CropImageActivityWoman.class);
        intent.putExtra(EXTRA_SOURCE_URI, sourceUri);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_image);

        Uri sourceUri = getIntent().getParcelableExtra(EXTRA_SOURCE_URI);
        sourceBitmap = sourceUri == null ? null : decodeBitmap(sourceUri);
        if (sourceBitmap == null) {
            cancel();
            return;
        }
        cropView = (CropView) findViewById(R.id.cropView);
        cropView.setImageBitmap(sourceBitmap);
        findViewById(R.id.btnCropCancel).setOnClickListener(this);
        findViewById(R.id.btnCropDone).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnCropDone:
                cropAndFinish();
                break;
            case R.id.btnCropCancel:
                cancel();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        cancel();
    }

    private void cancel() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * On a write failure the screen stays open with a message, so the user can retry or cancel.
     */
    private void cropAndFinish() {
        Rect rect = cropView.getCropRect();
        if (rect.isEmpty()) {
            return;
        }
        Bitmap cropped = Bitmap.createBitmap(sourceBitmap, rect.left, rect.top, rect.width(), rect.height());
        File folder = new File(Environment.getExternalStorageDirectory() + getString(R.string.app_folder));
        if (!folder.exists()) {
            folder.mkdirs();
        }
        File file = new File(folder, "crop_" + System.currentTimeMillis() + ".png");
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                cropped.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Toast.makeText(this, "" + e.getMessage(), Toast.LENGTH_SHORT).show();
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_CROPPED_URI, Uri.fromFile(file)));
        finish();
    }

    /**
     * Reads the size first, then decodes with the power-of-two sample size that brings the longer
     * side to MAX_SIDE or below; e.g. 4000x3000 decodes at 1/2, 2000x1500. Null if unreadable.
     */
    private Bitmap decodeBitmap(Uri uri) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            decodeStream(uri, options);
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                return null;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = BitmapUtils.getSampleSize(options, MAX_SIDE);
            return decodeStream(uri, options);
        } catch (IOException | SecurityException e) {
            return null;
        }
    }

    private Bitmap decodeStream(Uri uri, BitmapFactory.Options options) throws IOException {
        InputStream in = getContentResolver().openInputStream(uri);
        if (in == null) {
            return null;
        }
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }
}
