/*
 * Shows one saved image, whose location arrives as the string extra "uriImage", in a zoomable view
 * under a banner ad, and offers back, share and delete actions. Share passes the parsed Uri to
 * ConnectionUtils.shareImage. Delete asks for confirmation in a dialog and then removes the file
 * named by the same extra, read as a plain path. The one extra is therefore used both as a Uri and
 * as a File path. A successful delete returns RESULT_OK to the caller and closes the screen.
 */
package com.zalratec.pip.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.zalratec.pip.custom.TouchImageView;
import com.zalratec.pip.utils.ConnectionUtils;
import com.zalratec.pip.utils.CrashHandler;
import com.pipcamera.alphaphoto.pipcamera_collagemaker.R;

import java.io.File;

public class PhotoViewActivity extends ToolsActivity {

    /**
     * Parsed once in onCreate and used for display and sharing; the delete path reads the raw
     * extra again instead.
     */
    Uri imageUri;
    TouchImageView photoView;


    @Override
    public void onBackPressed()
    {
         finish();
         // Called right after finish so the slide animation replaces the default exit transition.
         overridePendingTransition(R.anim.left_to_right,R.anim.right_to_left);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_view);
        // Replaces the process-wide default handler for every thread, each time this screen is
        // created.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        setupBannerAd((AdView) findViewById(R.id.adView));

        photoView = (TouchImageView) findViewById(R.id.iv_create_image);
        // The extra must be present, because Uri.parse throws on a null string.
        imageUri = Uri.parse(getIntent().getStringExtra("uriImage"));
        photoView.setImageURI(imageUri);

        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        findViewById(R.id.iv_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ConnectionUtils.shareImage(PhotoViewActivity.this, getString(R.string.txt_app_share_info), imageUri);
            }
        });

        findViewById(R.id.iv_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog dialog = new Dialog(PhotoViewActivity.this);
                dialog.setContentView(R.layout.delete_dialog_view);
                // The dialog takes 90% of the screen width, for example 1080 px * 0.90 = 972 px,
                // and wraps its content vertically.
                int width = (int)(getResources().getDisplayMetrics().widthPixels*0.90);
                int height = ViewGroup.LayoutParams.WRAP_CONTENT;
                dialog.getWindow().setLayout(width, height);
                dialog.findViewById(R.id.tvYes).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        File file = new File(getIntent().getStringExtra("uriImage"));
                        // A file that can't be deleted, or an extra that is no plain path, leaves
                        // the photo and this screen as they are.
                        if (!file.delete()) return;
                        Toast.makeText(PhotoViewActivity.this, getString(R.string.txt_file_delete_successfully),Toast.LENGTH_SHORT).show();

                        Intent intent = new Intent();
                        // RESULT_OK with an empty Intent tells the caller that the file was
                        // deleted; no data is attached.
                        setResult(Activity.RESULT_OK, intent);
                        // Unlike back, this exit keeps the default transition, and setResult must
                        // come first so the caller sees RESULT_OK.
                        finish();
                    }
                });
                dialog.findViewById(R.id.tvNo).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });
    }
}
