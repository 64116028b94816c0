/*
 * Shows the image files kept in the app's folder on external storage as a two-column grid, newest
 * first, with a native ad slot when a network is available. onCreate, onResume and a RESULT_OK
 * from the photo viewer each load the file list and then call setupGrid, which builds a fresh
 * adapter from it. The activity shares photoFiles, adapter and the inherited nativeAd between
 * these paths, and setupGrid must only run after photoFiles is set.
 */
package com.zalratec.pip.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;
import com.google.android.gms.ads.AdView;
import com.zalratec.pip.adapter.PhotoAdapter;
import com.zalratec.pip.listener.OnPhotoClickListener;
import com.zalratec.pip.utils.ClickCounter;
import com.zalratec.pip.utils.ConnectionUtils;
import com.zalratec.pip.utils.CrashHandler;
import com.pipcamera.alphaphoto.pipcamera_collagemaker.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MyCreatePhotosActivity extends BaseActivity {
    PhotoAdapter adapter = null;

    class PhotoClickListener implements OnPhotoClickListener {
        public void onPhotoClick(final String path) {
            // The viewer opens only from the ClickCounter callback, so ClickCounter decides
            // whether this click reaches openPhotoView; path is final so the anonymous callback
            // can capture it.
            ClickCounter.countClick("PREF_ON_PHOTO_VIEW_CLICKS", 2, new ClickCounter.Callback() {
                public void onCounted() {
                    openPhotoView(path);
                }
            });
        }
    }

    class PhotoSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
        // View type 1 takes the full row of the two-column grid
        public int getSpanSize(int position) {
            return adapter.getItemViewType(position) != 1 ? 1 : 2;
        }
    }

    RecyclerView recyclerView;
    ArrayList<File> photoFiles;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_photos_pip);
        // Replaces the process-wide default handler each time this activity is created.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        setupBannerAd((AdView) findViewById(R.id.adView));
        // Hidden at first; updateEmptyState picks the visible view once the grid is built.
        findViewById(R.id.relDataNotFound).setVisibility(View.GONE);
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onBackPressed();
            }
        });
        this.recyclerView = (RecyclerView) findViewById(R.id.recyclerMyPhotos);
        // Must come before setupGrid, which reads photoFiles.
        this.photoFiles = loadPhotoFiles();
        setupGrid();
    }

    private void setupGrid() {
        // Runs before the adapter is built so the adapter gets the new, still-loading ad; when
        // offline the field keeps whatever it already held.
        loadNativeAd();
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 2);
        gridLayoutManager.setSpanSizeLookup(new PhotoSpanSizeLookup());
        this.recyclerView.setLayoutManager(gridLayoutManager);
        ArrayList<File> gridItems = new ArrayList<>();
        // Example: photos A,B,C,D become A,B,null,C,D; with two photos or fewer i never reaches 2,
        // so no slot is added.
        if (ConnectionUtils.isNetworkAvailable(this)) {
            for (int i = 0; i < this.photoFiles.size(); i++) {
                // Empty slot at position 2 is left for the native ad
                if (i == 2) {
                    gridItems.add(null);
                }
                gridItems.add(this.photoFiles.get(i));
            }
        } else {
            gridItems.addAll(this.photoFiles);
        }
        // gridItems is a separate list from photoFiles and may hold the null ad slot.
        this.adapter = new PhotoAdapter(this, gridItems, new PhotoClickListener(), this.nativeAd);
        this.recyclerView.setAdapter(this.adapter);
        updateEmptyState();
    }

    private void refreshAdapter() {
        // Only redraws current items; files are not reloaded and the ad slot is not re-inserted.
        this.adapter.notifyDataSetChanged();
        updateEmptyState();
    }

    private void updateEmptyState() {
        // Judged from photoFiles, not the adapter's list, so the null ad slot never counts as a
        // photo.
        if (this.photoFiles.size() > 0) {
            this.recyclerView.setVisibility(View.VISIBLE);
            findViewById(R.id.relDataNotFound).setVisibility(View.GONE);
            return;
        }
        this.recyclerView.setVisibility(View.GONE);
        findViewById(R.id.relDataNotFound).setVisibility(View.VISIBLE);
    }

    public void openPhotoView(String path) {
        Intent intent = new Intent(this, PhotoViewActivity.class);
        intent.putExtra("uriImage", path);
        // Request code 1 is the one onActivityResult checks.
        startActivityForResult(intent, 1);
        overridePendingTransition(R.anim.enter, R.anim.exit);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only on RESULT_OK are the files reloaded and the grid and ad rebuilt.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            this.photoFiles = loadPhotoFiles();
            setupGrid();
        }
    }

    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }

    protected void onResume() {
        ArrayList<File> currentFiles = loadPhotoFiles();
        // Any change in the files or their order rebuilds the grid, also when the count stays.
        if (!this.photoFiles.equals(currentFiles)) {
            this.photoFiles = currentFiles;
            setupGrid();
        }
        super.onResume();
    }

    public void loadNativeAd() {
        if (ConnectionUtils.isNetworkAvailable(this)) {
            this.nativeAd = new NativeAd(this, getString(R.string.fb_native_ads_id));
            this.nativeAd.setAdListener(new NativeAdListener() {
                public void onError(Ad ad, AdError error) {
                    Log.d("onError", ad + " " + error.getErrorCode() + " " + error.getErrorMessage());
                }

                public void onAdLoaded(Ad ad) {
                    // The identity check ignores a late callback from an ad that a later setupGrid
                    // has already replaced.
                    if (nativeAd != null && nativeAd == ad && adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }

                public void onAdClicked(Ad ad) {
                }

                public void onLoggingImpression(Ad ad) {
                }

                public void onMediaDownloaded(Ad ad) {
                }
            });
            this.nativeAd.loadAd();
        }
    }

    public ArrayList<File> loadPhotoFiles() {
        ArrayList<File> photos = new ArrayList<>();
        File directory = new File(Environment.getExternalStorageDirectory().toString() + getString(R.string.app_folder));
        // listFiles can also return null, for example on an I/O error, hence the null check below.
        File[] files = directory.exists() ? directory.listFiles() : null;
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    // The temporary click file is removed instead of listed
                    if (file.getPath().contains(getString(R.string.app_click_file) + ".png")) {
                        file.delete();
                    } else {
                        photos.add(file);
                    }
                }
            }
        }
        // Newest files first
        Collections.sort(photos, new Comparator<File>() {
            public int compare(File file1, File file2) {
                // Returns only the sign instead of casting the long difference to int, which could
                // overflow. Example: file1 at 1000 and file2 at 5000 give 4000, so 1 is returned
                // and file1 is sorted after the newer file2.
                long ageDifference = file2.lastModified() - file1.lastModified();
                if (ageDifference > 0) {
                    return 1;
                }
                return ageDifference == 0 ? 0 : -1;
            }
        });
        // Asks the media scanner to scan the folder on every load, including loads from onResume.
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(directory)));
        return photos;
    }
}
