/*
 * Shows a two-column grid of frames listed by the server, inserts native-ad placeholder items
 * between them, and downloads a chosen frame's icon, frame and mask images to external storage
 * before opening it in PIPCamActivity. onCreate calls loadFrames only when a network is available.
 * Its success callback builds frames, then displayFrames with placeholders, and wires the adapter,
 * whose positions index displayFrames. A tap on a frame whose three files exist opens it through
 * ClickCounter; any other tap goes to showFrameDetails, which starts a chain of four AsyncTasks,
 * each saving one image and then starting the next. nativeAd, adContainer, baseUrl, setupBannerAd
 * and scanMediaFile are inherited.
 */
package com.zalratec.pip.activity;

import cz.msebera.android.httpclient.Header;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdIconView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.zalratec.pip.adapter.StickerAdAdapter;
import com.zalratec.pip.api.FrameResponseParser;
import com.zalratec.pip.api.NetworkRequestHelper;
import com.zalratec.pip.model.FrameItem;
import com.zalratec.pip.model.FrameResponse;
import com.zalratec.pip.utils.CacheManager;
import com.zalratec.pip.utils.ClickCounter;
import com.zalratec.pip.utils.ConnectionUtils;
import com.zalratec.pip.utils.CrashHandler;
import com.zalratec.pip.utils.FrameCountStore;
import com.pipcamera.alphaphoto.pipcamera_collagemaker.R;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Framers Class to more Frame download and display list them into recyclerview Grid
 */
public class MoreFramesActivity extends ToolsActivity {

    /**
     * Frames parsed from the server response in response order, minus entries whose icon URL does
     * not reduce to a number; it holds no ad placeholders, so updateEmptyState counts only real
     * frames.
     */
    List<FrameItem> frames;
    /**
     * The list the adapter shows: frames plus ad placeholder items when online. Every adapter,
     * click and download-chain position indexes this list, not frames.
     */
    List<FrameItem> displayFrames;
    /**
     * Created only when the network was available in onCreate, which is also the only place in
     * this class that calls loadFrames, so the callbacks that dismiss it find it set.
     */
    ProgressDialog progressDialog;
    RecyclerView framesRecycler;
    /**
     * Bottom drawer that shows the icon of the frame being downloaded; showFrameDetails slides it
     * up and closeButton slides it down.
     */
    private RelativeLayout drawerLayout;
    ImageView frameImage, closeButton;
    Animation slideUpAnimation, slideDownAnimation;
    /**
     * Hidden when a download starts and shown by the last download task; its visibility is the
     * flag that lets a tap on frameImage open the frame.
     */
    TextView completedText;
    AVLoadingIndicatorView loadingIndicator;
    LinearLayout nativeAdContainer;
    /**
     * Null until the frame list loads, which onAdLoaded checks before refreshing it.
     */
    StickerAdAdapter adapter = null;
    /**
     * Starts as an empty response so the field is not null before the server answers; onSuccess
     * replaces it.
     */
    FrameResponse frameResponse = new FrameResponse();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_frames_photo_pip);
        // Replaces the process-wide default handler for uncaught exceptions, on every thread, with
        // CrashHandler.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(MoreFramesActivity.this));

        drawerLayout = (RelativeLayout) findViewById(R.id.rel_drawerlayout);
        frameImage = (ImageView) findViewById(R.id.iv_frame);
        closeButton = (ImageView) findViewById(R.id.iv_close);
        completedText = (TextView) findViewById(R.id.tv_completed);
        loadingIndicator = (AVLoadingIndicatorView) findViewById(R.id.avi);
        nativeAdContainer = (LinearLayout) findViewById(R.id.native_ad_container);

        setupBannerAd((AdView) findViewById(R.id.adView));
        // loadNativeAd does nothing offline, which leaves nativeAd unset for the adapter built
        // later.
        loadNativeAd();

        // Hidden at start; shown again below when offline, or by updateEmptyState when the
        // response yields no usable frames.
        findViewById(R.id.relDataNotFound).setVisibility(View.GONE);
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        framesRecycler = (RecyclerView) findViewById(R.id.recyclerFrames);
        // Gives the recycler a manager before data arrives; onSuccess replaces it with one that
        // lets ad rows span both columns.
        framesRecycler.setLayoutManager(new GridLayoutManager(this, 2));


        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                slideDownAnimation= AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down);
                drawerLayout.startAnimation(slideDownAnimation);
                drawerLayout.setVisibility(View.GONE);
            }
        });

        // Offline, no request is sent and no dialog is made: the grid is hidden and the not-found
        // view is shown, and onResume does not retry later.
        if (ConnectionUtils.isNetworkAvailable(this)) {
            progressDialog = new ProgressDialog(this, R.style.AppCompatAlertDialogStyle);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(getString(R.string.txt_loading_frames));
            progressDialog.show();
            // Not cancelable, so the user waits until one of the request callbacks dismisses it.
            progressDialog.setCancelable(false);

            loadFrames(MoreFramesActivity.this);
        } else {
            framesRecycler.setVisibility(View.GONE);
            findViewById(R.id.relDataNotFound).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // Closes the screen with the custom slide transition instead of the default back handling.
        finish();
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }

    /**
     * Requests the frame list and, on success, builds both lists, the adapter and its tap
     * handling; the given activity is used for the request and for the failure toast.
     */
    public void loadFrames(final Activity activity) {
        NetworkRequestHelper.fetchFrames(R.string.internet_connection_error_text, activity, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject error) {
                super.onFailure(statusCode, headers, throwable, error);
                // Prefixing with "" turns a null error body into the text "null" instead of
                // failing.
                Toast.makeText(activity, "" + error, Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject frameData) {
                super.onSuccess(statusCode, headers, frameData);
                progressDialog.dismiss();

                frameResponse = FrameResponseParser.parse(frameData);

                // Serializes the parsed response with Gson and stores the JSON text in
                // CacheManager under the key "MoreFrameData".
                Gson gson = new Gson();
                String frameResponseJson = gson.toJson(frameResponse);

                CacheManager.getInstance().putString("MoreFrameData", frameResponseJson);

                // The count is stored before the loop, which then runs up to the stored value;
                // entries skipped below still count toward it.
                FrameCountStore.setFrameCount(frameResponse.getIconUrls().size());
                frames = new ArrayList<FrameItem>();
                for (int i = 0; i < FrameCountStore.getFrameCount(); i++) {
                    String iconName = frameResponse.getIconUrls().get(i);
                    // Reduces the icon URL to its numeric id, e.g. baseUrl +
                    // "/PIPOnline/icon/iOnline12.jpg" becomes "12"; a URL with another host or
                    // path keeps its text and fails parseInt.
                    iconName = iconName.replace(baseUrl + "/PIPOnline/icon/iOnline", "").replace(".jpg", "");
                    try {
                        // A non-numeric remainder throws NumberFormatException, and that entry is
                        // left out of frames without any message.
                        int frameId = Integer.parseInt(iconName);
                        FrameItem tempFrameItem = new FrameItem();
                        // All three asset URLs are rebuilt from the id, so for id 12 they end in
                        // iOnline12.jpg, onlineMask12.png and onlineFrame12.png; the response
                        // supplies only the icon URLs read here.
                        tempFrameItem.setIconUrl(baseUrl + "/PIPOnline/icon/iOnline" + frameId + ".jpg");
                        tempFrameItem.setMaskUrl(baseUrl + "/PIPOnline/mask/onlineMask" + frameId + ".png");
                        tempFrameItem.setFrameUrl(baseUrl + "/PIPOnline/frame/onlineFrame" + frameId + ".png");

                        // Marks frames whose three files are already on external storage from an
                        // earlier download.
                        if (isFrameDownloaded(i, tempFrameItem)) {
                            tempFrameItem.setDownloaded(true);
                        } else
                            tempFrameItem.setDownloaded(false);
                        frames.add(tempFrameItem);

                    } catch (NumberFormatException exception) {
                    }
                }

                displayFrames = new ArrayList<FrameItem>();
                if (ConnectionUtils.isNetworkAvailable(MoreFramesActivity.this)) {
                    // Placeholders go before frames indexes 2, 8, 14 and so on, counted over
                    // frames, not displayFrames. With 10 frames the list becomes f0, f1, ad, f2 to
                    // f7, ad, f8, f9, so the ads sit at display positions 2 and 9. Offline, no
                    // placeholders are added.
                    int adAtPosition = 2;
                    for (int i = 0; i < frames.size(); i++) {
                        if (adAtPosition == i) {
                            FrameItem frameItem = new FrameItem();
                            // A placeholder is a FrameItem with an empty icon URL and no other
                            // field set.
                            frameItem.setIconUrl("");
                            adAtPosition += 6;
                            displayFrames.add(frameItem);
                        }
                        displayFrames.add(frames.get(i));
                    }
                } else
                    displayFrames.addAll(frames);

                // nativeAd is null here when the device was offline during onCreate, because
                // loadNativeAd creates it only when connected.
                adapter = new StickerAdAdapter(MoreFramesActivity.this, displayFrames, nativeAd);
                // Built anew on each success; the span lookup asks the adapter for the view type
                // at each position.
                GridLayoutManager layoutManager = new GridLayoutManager(MoreFramesActivity.this, 2);
                layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        // ad items take the full row
                        if (adapter.getItemViewType(position) == 1)
                            return 2;
                        else
                            return 1;
                    }
                });

                framesRecycler.setLayoutManager(layoutManager);
                adapter.setItemClickListener(new StickerAdAdapter.ItemClickListener() {
                    @Override
                    public void onItemClick(View view, final int position) {
                        // Checks the tapped item's files on disk at tap time, so a frame
                        // downloaded earlier in this session takes this branch.
                        if (isFrameDownloaded(position, displayFrames.get(position))) {
                            // The launch happens only from onCounted.
                            ClickCounter.countClick("PREF_ON_FRAME_CLICK_CLICKS", 2, new ClickCounter.Callback() {
                                @Override
                                public void onCounted() {
                                    // Re-reads the id from the icon URL, e.g. ".../iOnline12.jpg"
                                    // gives 12 and the extra "onlineFrame12", the file name
                                    // FrameDownloadTask saves.
                                    String iconName = displayFrames.get(position).getIconUrl();
                                    iconName = iconName.replace(baseUrl + "/PIPOnline/icon/iOnline", "").replace(".jpg", "");
                                    try {
                                        int frameId = Integer.parseInt(iconName);

                                        String fromMain = getString(R.string.txt_more_frames);
                                        Intent intent = new Intent(MoreFramesActivity.this, PIPCamActivity.class);
                                        intent.putExtra("FromMain", fromMain);
                                        intent.putExtra("Internet", "ON");

                                        intent.putExtra("shortingPositionByName", "onlineFrame" + frameId);
                                        startActivity(intent);
                                        overridePendingTransition(R.anim.enter, R.anim.exit);
                                    } catch (NumberFormatException exception) {
                                    }
                                }
                            });
                        } else {
                            // Set before the id is parsed, so even a tap that parses to nothing
                            // moves selectedPosition, and a chain still running for an earlier row
                            // will then not show completedText.
                            selectedPosition = position;
                            String iconName = displayFrames.get(position).getIconUrl();
                            iconName = iconName.replace(baseUrl + "/PIPOnline/icon/iOnline", "").replace(".jpg", "");
                            try {
                                // An icon URL that does not reduce to a number, an empty one
                                // included, makes parseInt throw; the tap then opens no drawer and
                                // starts no download.
                                int frameId = Integer.parseInt(iconName);
                                showFrameDetails(position, displayFrames.get(position).getIconUrl(), displayFrames.get(position).getMaskUrl(), displayFrames.get(position).getFrameUrl(), frameId);
                            } catch (NumberFormatException exception) {
                            }
                        }
                    }
                });

                // Set after the layout manager and click listener are in place, so the first
                // layout pass already uses full-width ad rows.
                framesRecycler.setAdapter(adapter);

                updateEmptyState();
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // Runs after every outcome, including the failure and success overloads not
                // overridden here, such as a non-JSON error body or a JSON array.
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Shows the grid when at least one frame parsed and the not-found view otherwise; placeholders
     * alone never count as data.
     */
    private void updateEmptyState(){
        if (frames.size() > 0){
            framesRecycler.setVisibility(View.VISIBLE);
            findViewById(R.id.relDataNotFound).setVisibility(View.GONE);
        }
        else{
            framesRecycler.setVisibility(View.GONE);
            findViewById(R.id.relDataNotFound).setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only when the icon, frame and mask files named after the item's URLs all exist in their
     * three app folders on external storage. Each name is its URL with baseUrl, the folder path
     * and the extension removed: for id 12 these are iOnline12, onlineFrame12 and onlineMask12,
     * the names the download tasks write.
     */
    public boolean isFrameDownloaded(int position, FrameItem frameItem) {
        String iconName = frameItem.getIconUrl();
        iconName = iconName.replace(baseUrl + "/PIPOnline/icon/", "").replace(".jpg", "");
        // IconDownloadTask writes this file last in the chain, so a first download that stops at
        // the frame or mask step leaves it missing and this check false.
        File file = new File(Environment.getExternalStorageDirectory().toString() + getString(R.string.app_folder_icon), iconName);
        if (file.exists()) {
            iconName = frameItem.getFrameUrl();
            iconName = iconName.replace(baseUrl + "/PIPOnline/frame/", "").replace(".png", "");
            file = new File(Environment.getExternalStorageDirectory().toString() + getString(R.string.app_folder_frame), iconName);
            if (file.exists()) {
                iconName = frameItem.getMaskUrl();
                iconName = iconName.replace(baseUrl + "/PIPOnline/mask/", "").replace(".png", "");
                file = new File(Environment.getExternalStorageDirectory().toString() + getString(R.string.app_folder_mask), iconName);
                if (file.exists()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Display position of the last tapped row whose files were missing; IconDownloadTask compares
     * its own position with it before showing completedText.
     */
    int selectedPosition;

    /**
     * Opens the bottom drawer with the frame's icon and starts the download chain; frameId is
     * captured for the launch intent that a tap on the drawer image sends once the chain finishes.
     */
    public void showFrameDetails(final int position, String iconUrl, String maskUrl, final String frameUrl, final int frameId) {
        completedText.setVisibility(View.INVISIBLE);

        // Glide loads the icon for display only; the stored copies come from the download tasks.
        Glide.with(this).asBitmap().load(iconUrl).into(frameImage);

        // The listener is replaced on every call, so it always launches the frame last shown in
        // the drawer.
        frameImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (completedText.getVisibility() == View.VISIBLE) {
                    // Closes the drawer through the close button's own handler, then posts the
                    // launch 600 ms later instead of starting it at once.
                    closeButton.performClick();

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            String fromMain = getString(R.string.txt_more_frames);
                            Intent intent = new Intent(MoreFramesActivity.this, PIPCamActivity.class);
                            intent.putExtra("FromMain", fromMain);
                            intent.putExtra("Internet", "ON");
                            intent.putExtra("shortingPositionByName", "onlineFrame" + frameId);
                            startActivity(intent);
                            overridePendingTransition(R.anim.enter, R.anim.exit);
                        }
                    }, 600);
                }
            }
        });

        loadingIndicator.setVisibility(View.VISIBLE);
        loadingIndicator.show();
        slideUpAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up);
        drawerLayout.startAnimation(slideUpAnimation);
        drawerLayout.setVisibility(View.VISIBLE);

        // The empty array only fills the raw AsyncTask signature; each task reads its URL from its
        // own fields.
        new TimestampedIconDownloadTask(position, iconUrl, maskUrl, frameUrl, frameId).execute(new String[0]);
    }

    /**
     * First of four chained tasks: saves a copy of the icon under a timestamped name, then starts
     * FrameDownloadTask. AsyncTask is used raw, so parameters and results are Object and are cast
     * back.
     */
    private class TimestampedIconDownloadTask extends AsyncTask {
        int position;
        String iconUrl, maskUrl, frameUrl;
        int frameId;

        public TimestampedIconDownloadTask(int position, String iconUrl, String maskUrl, String frameUrl, int frameId) {
            this.position = position;
            this.iconUrl = iconUrl;
            this.maskUrl = maskUrl;
            this.frameUrl = frameUrl;
            this.frameId = frameId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // The cast holds because showFrameDetails and each earlier task pass a String[];
            // downloadBitmap does not read it.
            return downloadBitmap((String[]) objects);
        }

        /**
         * Returns null when the URL cannot be opened or the data is not an image; saveBitmap then
         * fails on the null and the chain ends.
         */
        protected Bitmap downloadBitmap(String... strings) {
            Bitmap bmp = null;
            try {
                URL url_value = new URL(iconUrl);
                bmp = decodeAndClose(url_value.openStream());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bmp;
        }

        @Override
        protected void onPostExecute(Object object) {
            // Runs on the main thread, so the file write and the start of the next task both
            // happen on the UI thread.
            saveBitmap((Bitmap) object);
        }

        protected void saveBitmap(Bitmap bitmap) {
            // A folder other than the ones isFrameDownloaded checks, so this copy never makes a
            // frame count as downloaded.
            File downloadFolder = new File(Environment.getExternalStorageDirectory().toString() + getString(R.string.app_folder_icon_time));
            if (!downloadFolder.exists()) {
                downloadFolder.mkdirs();
            }

            // A new name on each run, e.g. for id 12: the current milliseconds, "_", the
            // app_file_icons string, then "iOnline12"; repeated taps add files instead of
            // overwriting.
            String fileName = System.currentTimeMillis() + "_" + getString(R.string.app_file_icons) + "iOnline" + frameId;
            File myFile = new File(downloadFolder, fileName);

            try {
                // Opening the stream creates the file, so a null bitmap or a write error leaves an
                // empty file for abandonDownload to delete.
                FileOutputStream fos = new FileOutputStream(myFile);
                try {
                    // A null bitmap throws NullPointerException here; the finally still closes the
                    // stream and the outer catch reports the failure, which stops the chain.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.flush();
                } finally {
                    fos.close();
                }
                // scanMediaFile receives the folder path, not the file path.
                scanMediaFile(MoreFramesActivity.this, downloadFolder.getAbsolutePath());

                // The next step starts only after this file is written; any failure above skips
                // it.
                new FrameDownloadTask(position, iconUrl, maskUrl, frameUrl, frameId).execute(new String[0]);
            } catch (Exception e) {
                abandonDownload(myFile);
                Toast.makeText(MoreFramesActivity.this, ""+ e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Second task: downloads the frame image, saves it as PNG under onlineFrame plus the id, then
     * starts MaskDownloadTask.
     */
    private class FrameDownloadTask extends AsyncTask {
        int position;
        String iconUrl, maskUrl, frameUrl;
        int frameId;

        public FrameDownloadTask(int position, String iconUrl, String maskUrl, String frameUrl, int frameId) {
            this.position = position;
            this.iconUrl = iconUrl;
            this.maskUrl = maskUrl;
            this.frameUrl = frameUrl;
            this.frameId = frameId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // As in the first task, the URL comes from the frameUrl field, not from the passed
            // array.
            return downloadBitmap((String[]) objects);
        }

        protected Bitmap downloadBitmap(String... strings) {
            Bitmap bmp = null;
            try {
                URL url_value = new URL(frameUrl);
                bmp = decodeAndClose(url_value.openStream());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bmp;
        }

        @Override
        protected void onPostExecute(Object object) {
            saveBitmap((Bitmap) object);
        }

        protected void saveBitmap(Bitmap bitmap) {
            File downloadFolder = new File(Environment.getExternalStorageDirectory().toString() + getString(R.string.app_folder_frame));
            if (!downloadFolder.exists()) {
                downloadFolder.mkdirs();
            }

            // A fixed name per id, so a repeated download overwrites the earlier file; it is the
            // name isFrameDownloaded and the launch extra use.
            String fileName = "onlineFrame" + frameId;
            File myFile = new File(downloadFolder, fileName);

            try {
                FileOutputStream fos = new FileOutputStream(myFile);
                try {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.flush();
                } finally {
                    fos.close();
                }
                scanMediaFile(MoreFramesActivity.this, downloadFolder.getAbsolutePath());

                // Passes every URL along, since the later tasks still need the mask and icon URLs.
                new MaskDownloadTask(position, iconUrl, maskUrl, frameUrl, frameId).execute(new String[0]);
            } catch (Exception e) {
                abandonDownload(myFile);
                Toast.makeText(MoreFramesActivity.this, ""+ e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Third task: saves the mask as PNG under onlineMask plus the id, then starts
     * IconDownloadTask.
     */
    private class MaskDownloadTask extends AsyncTask {
        int position;
        String iconUrl, maskUrl, frameUrl;
        int frameId;

        public MaskDownloadTask(int position, String iconUrl, String maskUrl, String frameUrl, int frameId) {
            this.position = position;
            this.iconUrl = iconUrl;
            this.maskUrl = maskUrl;
            this.frameUrl = frameUrl;
            this.frameId = frameId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return downloadBitmap((String[]) objects);
        }

        protected Bitmap downloadBitmap(String... strings) {
            Bitmap bmp = null;
            try {
                URL url_value = new URL(maskUrl);
                bmp = decodeAndClose(url_value.openStream());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bmp;
        }

        @Override
        protected void onPostExecute(Object object) {
            saveBitmap((Bitmap) object);
        }

        protected void saveBitmap(Bitmap bitmap) {
            File downloadFolder = new File(Environment.getExternalStorageDirectory().toString() + getString(R.string.app_folder_mask));
            if (!downloadFolder.exists()) {
                downloadFolder.mkdirs();
            }

            // Matches the mask name isFrameDownloaded looks for.
            String fileName = "onlineMask" + frameId;
            File myFile = new File(downloadFolder, fileName);

            try {
                FileOutputStream fos = new FileOutputStream(myFile);
                try {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.flush();
                } finally {
                    fos.close();
                }

                new IconDownloadTask(position, iconUrl, maskUrl, frameUrl, frameId).execute(new String[0]);
            } catch (Exception e) {
                abandonDownload(myFile);
                Toast.makeText(MoreFramesActivity.this, ""+ e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Last task: saves the icon into the folder isFrameDownloaded checks first, then stops the
     * loader and updates the row; its success is the point at which the frame counts as
     * downloaded.
     */
    private class IconDownloadTask extends AsyncTask {
        int position;
        String iconUrl, maskUrl, frameUrl;
        int frameId;

        public IconDownloadTask(int position, String iconUrl, String maskUrl, String frameUrl, int frameId) {
            this.position = position;
            this.iconUrl = iconUrl;
            this.maskUrl = maskUrl;
            this.frameUrl = frameUrl;
            this.frameId = frameId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return downloadBitmap((String[]) objects);
        }

        protected Bitmap downloadBitmap(String... strings) {
            Bitmap bmp = null;
            try {
                URL url_value = new URL(iconUrl);
                bmp = decodeAndClose(url_value.openStream());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bmp;
        }

        @Override
        protected void onPostExecute(Object object) {
            saveBitmap((Bitmap) object);
        }

        protected void saveBitmap(Bitmap bitmap) {
            File downloadFolder = new File(Environment.getExternalStorageDirectory().toString() + getString(R.string.app_folder_icon));
            if (!downloadFolder.exists()) {
                downloadFolder.mkdirs();
            }

            // For ".../PIPOnline/icon/iOnline12.jpg" this gives "iOnline12", the same reduction
            // isFrameDownloaded applies.
            String fileName = iconUrl.replace(baseUrl + "/PIPOnline/icon/", "").replace(".jpg", "");
            File myFile = new File(downloadFolder, fileName);

            try {
                FileOutputStream fos = new FileOutputStream(myFile);
                try {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.flush();
                } finally {
                    fos.close();
                }
                // Only this last step hides the loader on success; every step hides it on failure
                // through abandonDownload.
                loadingIndicator.hide();
                loadingIndicator.setVisibility(View.GONE);
                scanMediaFile(MoreFramesActivity.this, downloadFolder.getAbsolutePath());
                // The row updated is this chain's own. selectedPosition holds the last tapped row,
                // whose chain may still be running.
                displayFrames.get(position).setDownloaded(true);
                // Redraws only this row so it can show its new downloaded state.
                adapter.notifyItemChanged(position);
                // Showing completedText is what enables the tap-to-open handler on frameImage, so
                // only the chain of the frame the drawer shows may show it.
                if (position == selectedPosition)
                    completedText.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                abandonDownload(myFile);
                Toast.makeText(MoreFramesActivity.this, ""+ e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Decodes the image a download stream carries, and closes the stream.
     */
    private static Bitmap decodeAndClose(InputStream in) throws IOException {
        try {
            // decodeStream returns null for data it cannot decode, which the callers pass on as a
            // failed download; the stream is closed in both cases.
            return BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
    }

    /**
     * A failed download leaves no empty file behind and stops the loader.
     */
    private void abandonDownload(File file) {
        // If the stream could not be opened, no file was created, and delete just returns false.
        file.delete();
        loadingIndicator.hide();
        loadingIndicator.setVisibility(View.GONE);
    }

    /**
     * Fills an inflated ad layout from the loaded native ad and registers it for clicks and
     * impressions. Only the title and the call-to-action button are clickable views; the media and
     * icon views go to the SDK as separate arguments.
     */
    private void renderNativeAd(NativeAd nativeAd) {
        // Drops any earlier view registration before this layout is bound.
        nativeAd.unregisterView();
        LayoutInflater inflater = LayoutInflater.from(this);

        // Inflated with attachToRoot false and then added explicitly, so adContainer refers to the
        // ad layout itself, not its parent.
        adContainer = (LinearLayout) inflater.inflate(R.layout.fb_native_ads_main, nativeAdContainer, false);
        nativeAdContainer.addView(adContainer);

        LinearLayout adChoicesContainer = ((LinearLayout) findViewById(R.id.ad_choices_container));
        AdChoicesView adChoicesView = new AdChoicesView(this, nativeAd, true);
        adChoicesContainer.addView(adChoicesView, 0);

        AdIconView nativeAdIcon = (AdIconView) adContainer.findViewById(R.id.native_ad_icon);
        TextView nativeAdTitle = (TextView) adContainer.findViewById(R.id.native_ad_title);
        MediaView nativeAdMedia = (MediaView) adContainer.findViewById(R.id.native_ad_media);
        TextView nativeAdSocialContext = (TextView) adContainer.findViewById(R.id.native_ad_social_context);
        TextView nativeAdBody = (TextView) adContainer.findViewById(R.id.native_ad_body);
        TextView sponsoredLabel = (TextView) adContainer.findViewById(R.id.native_ad_sponsored_label);
        Button nativeAdCallToAction = (Button) adContainer.findViewById(R.id.native_ad_call_to_action);
        nativeAdTitle.setText(nativeAd.getAdvertiserName());
        nativeAdBody.setText(nativeAd.getAdBodyText());
        nativeAdSocialContext.setText(nativeAd.getAdSocialContext());
        // INVISIBLE keeps the button's space in the layout when the ad has no call to action.
        nativeAdCallToAction.setVisibility(nativeAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
        nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
        sponsoredLabel.setText(nativeAd.getSponsoredTranslation());

        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(nativeAdTitle);
        clickableViews.add(nativeAdCallToAction);

        nativeAd.registerViewForInteraction(adContainer, nativeAdMedia, nativeAdIcon, clickableViews);
    }

    /**
     * Loads the native ad only when connected. Offline, nativeAd is not created here.
     */
    public void loadNativeAd() {
        if (ConnectionUtils.isNetworkAvailable(this)) {
            nativeAd = new NativeAd(this, getString(R.string.fb_native_ads_id));
            nativeAd.setAdListener(new NativeAdListener() {
                @Override
                public void onAdLoaded(Ad ad) {
                    // Ignores callbacks for any ad object other than the current nativeAd.
                    if (nativeAd == null || nativeAd != ad) {
                        return;
                    }
                    // The ad and the frame list load independently; when the adapter already
                    // exists, it is refreshed so its rows bind again now that the ad has loaded.
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                    renderNativeAd(nativeAd);
                }

                @Override
                public void onError(Ad ad, AdError error) {
                    Log.d("onError", ad + " " + error.getErrorCode() + " " + error.getErrorMessage());
                    // On failure only the container is hidden; the placeholders in displayFrames
                    // stay in the grid.
                    nativeAdContainer.setVisibility(View.GONE);
                }

                @Override
                public void onAdClicked(Ad ad) {

                }

                @Override
                public void onLoggingImpression(Ad ad) {

                }

                @Override
                public void onMediaDownloaded(Ad ad) {

                }

            });
            // Starts the asynchronous load; results arrive through the listener above.
            nativeAd.loadAd();
        }
    }

}
