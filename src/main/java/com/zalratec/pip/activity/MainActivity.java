/*
 * Hosts the home screen. onCreate wires buttons, a horizontal category list and an endlessly
 * scrolling trending carousel. Most camera and frame actions record a tag in fromMainTag before
 * starting the next screen. Actions that need camera or storage go through a permission helper
 * that either proceeds at once or requests permissions with a distinct request code, and
 * onRequestPermissionsResult resumes the matching action for that code. Gallery picks return to
 * onActivityResult, which resolves a file path with getPathFromUri, starts a crop, and sends the
 * crop result on to the sticker-making screen.
 */
package com.zalratec.pip.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.zalratec.pip.adapter.CategoryAdapter;
import com.zalratec.pip.listener.BackgroundSelectListener;
import com.zalratec.pip.listener.TrendingSelectListener;
import com.zalratec.pip.rate.AdConfig;
import com.zalratec.pip.rate.AdListener;
import com.zalratec.pip.rate.RateUtils;
import com.zalratec.pip.trending.TrendingAdapter;
import com.zalratec.pip.trending.TrendingItem;
import com.zalratec.pip.utils.CacheManager;
import com.zalratec.pip.utils.ClickCounter;
import com.zalratec.pip.utils.ConnectionUtils;
import com.zalratec.pip.utils.CrashHandler;
import com.zalratec.pip.utils.FileUtils;
import com.zalratec.pip.utils.PathUtils;
import com.zalratec.pip.utils.UriUtils;
import com.pipcamera.alphaphoto.pipcamera_collagemaker.R;
import com.yarolegovich.discretescrollview.DSVOrientation;
import com.yarolegovich.discretescrollview.DiscreteScrollView;
import com.yarolegovich.discretescrollview.InfiniteScrollAdapter;
import com.yarolegovich.discretescrollview.transform.ScaleTransformer;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements OnItemChangedListener so the carousel reports which item is centred and
 * currentPosition can follow it.
 */
public class MainActivity extends ToolsActivity implements DiscreteScrollView.OnItemChangedListener {
    /**
     * Filesystem path resolved from the most recent picked or cropped URI. It is used as a
     * validity check before cropping and as the path handed to the sticker screen.
     */
    public String selectedImagePath;
    /**
     * URI of the last picked image; startImageCrop crops this URI, not selectedImagePath.
     */
    public Uri photoUri;
    RelativeLayout mainLayout;
    RecyclerView categoryRecycler;
    public String lastImagePath;
    /**
     * Evaluated once when the activity object is built; getPathFromUri treats URIs as document
     * URIs only when it is true.
     */
    final boolean isKitKatOrLater =  Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    /**
     * Request code for the crop screen; onActivityResult recognises the crop result by this value
     * together with a croppedUri extra.
     */
    int cropRequestCode = 4398;
    /**
     * Label of the entry point last used, sent to the next screen as the FromMain extra. Handlers
     * overwrite it before launching, and permission callbacks reuse whatever value was set before
     * the request.
     */
    String fromMainTag = "";
    @Override
    public void onCurrentItemChanged(@Nullable RecyclerView.ViewHolder viewHolder, int adapterPosition) {
        // The carousel reports positions in its wrapping adapter's virtual range, so
        // getRealPosition maps them back to an index into trendingItems.
        currentPosition = trendingCarouselAdapter.getRealPosition(adapterPosition);
    }
    TrendingAdapter trendingAdapter;
    /**
     * Filled once in onCreate from parallel arrays; the carousel adapter and both trending launch
     * methods index into it by real position.
     */
    private List<TrendingItem> trendingItems = new ArrayList<>();

    public DiscreteScrollView trendingCarousel;
    public InfiniteScrollAdapter trendingCarouselAdapter;
    /**
     * Real index of the last tapped carousel item. The tap listener sets it, and openTrendingItem
     * and openTrendingItemDirect read it, possibly after a permission round trip.
     */
    int selectedPosition =0;
    /**
     * Real index of the item currently centred in the carousel, kept current by
     * onCurrentItemChanged.
     */
    int currentPosition =0;

    static {
        // Loaded when the class is first loaded, so the native getBaserUrl can be called from
        // onCreate.
        System.loadLibrary("native-lib");
    }

    private void pickImageFromGallery() {

        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, getString(R.string.txt_select_picture)), 1);


    }

    private void openPipCamera() {

        // Launches the camera screen with whatever fromMainTag currently holds, so callers set the
        // tag first.
        Intent intent = new Intent(MainActivity.this, PIPCamActivity.class);
        intent.putExtra("FromMain", fromMainTag);
        startActivity(intent);
        overridePendingTransition(R.anim.enter, R.anim.exit);
    }

    private void showMoreFramesAfterAd() {

        // Opening the frames screen is deferred to the callback passed to ClickCounter.countClick
        // under its own preference key, so it happens only when that callback fires.
        ClickCounter.countClick("PREF_ON_MORE_FRAMES_CLICKS", 2, new ClickCounter.Callback() {
            @Override
            public void onCounted() {
                openMoreFrames();
            }
        });
    }

    private void openTrendingItem() {
        // Reads the item at selectedPosition, so the tap listener must have set it first. The
        // title becomes the FromMain tag and getTrendingPos goes out as TrandingPos; for example,
        // item 0 carries the txt_abc title and position 15.
        fromMainTag = trendingItems.get(selectedPosition).getTitle();

        Intent intent = new Intent(MainActivity.this, PIPCamActivity.class);
        intent.putExtra("FromMain", fromMainTag);
        intent.putExtra("TrandingPos", trendingItems.get(selectedPosition).getTrendingPos());
        startActivity(intent);

    }


    /**
     * Performs the same launch as openTrendingItem. This variant is reached from the tap callback
     * and from permission request code 4, while openTrendingItem is reached from request code 263.
     */
    private void openTrendingItemDirect() {
        fromMainTag = trendingItems.get(selectedPosition).getTitle();

        Intent intent = new Intent(MainActivity.this, PIPCamActivity.class);
        intent.putExtra("FromMain", fromMainTag);
        intent.putExtra("TrandingPos", trendingItems.get(selectedPosition).getTrendingPos());
        startActivity(intent);

    }

    /**
     * MoreFrameData is checked first, so when both keys are present only the frames path runs. A
     * key whose value is false does nothing, and null extras are ignored.
     */
    private void handleLaunchExtras(Bundle extras) {
        if (extras != null && extras.containsKey("MoreFrameData")) {
            if (extras.getBoolean("MoreFrameData")) {
                fromMainTag = getString(R.string.txt_more_frames);
                if (requestCameraAndStoragePermissions(MainActivity.this)) {
                    showMoreFramesAfterAd();
                }
            }
        } else if (extras != null && extras.containsKey(EXTRA_RATE_US_SHORTCUT)) {
            if (extras.getBoolean(EXTRA_RATE_US_SHORTCUT)) {
                RateUtils.showRateDialog(this, false);
                // Shows the rating dialog and also opens the store listing built from this app's
                // package name.
                openUrl("https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName());
            }
        }
    }


    private void openStickerMaker(Uri croppedUri) {
        // Resolves the cropped URI the same way onActivityResult resolves picks. Below KitKat a
        // URISyntaxException is only printed and selectedImagePath keeps its previous value.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            try {
                selectedImagePath = FileUtils.getPath(this, croppedUri);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        } else {
            selectedImagePath = getPathFromUri(croppedUri);
        }
        Intent intent = new Intent(this, PIPMakingStickerActivity.class);
        // The sticker screen receives style 0, the resolved path, the gallery tag and CropReq set
        // to Yes.
        intent.putExtra("Style", 0);
        intent.putExtra("selectedImagePath", selectedImagePath);
        intent.putExtra("FromMain", getString(R.string.txt_gallery));
        intent.putExtra("CropReq", "Yes");
        startActivity(intent);
        overridePendingTransition(R.anim.enter, R.anim.exit);
    }

    // Implemented in native-lib
    public native String getBaserUrl();

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only RESULT_OK is acted on; super.onActivityResult runs afterwards in every case.
        switch (resultCode) {
            case RESULT_OK:

                // A result that carries a data URI is treated as a pick. Codes 1 and 2 resolve
                // selectedImagePath from it, and a crop starts when that path checks valid.
                if (data != null && data.getData() != null) {
                    if (requestCode == 1 || requestCode == 2) {
                        if (requestCode == 1) {
                            photoUri = data.getData();
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                selectedImagePath = getPathFromUri(photoUri);
                            } else {
                                try {
                                    selectedImagePath = FileUtils.getPath(this, photoUri);
                                } catch (URISyntaxException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else if (requestCode == 2) {
                            photoUri = data.getData();
                            // Keeps only the read and write grant bits of the result flags, so
                            // takePersistableUriPermission asks for no more than the result
                            // granted.
                            int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            if (photoUri != null) {
                                this.getContentResolver().takePersistableUriPermission(photoUri, takeFlags);

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                    selectedImagePath = getPathFromUri(photoUri);
                                } else {
                                    try {
                                        selectedImagePath = FileUtils.getPath(this, photoUri);
                                    } catch (URISyntaxException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        } else {
                            selectedImagePath = lastImagePath;
                        }
                    }
                    // The path acts only as a gate here; the crop started next works on photoUri.
                    if (PathUtils.isValidPath(selectedImagePath)) {
                        startImageCrop();
                    }
                } else {
                    // A result without a data URI is treated as the crop result, identified by
                    // cropRequestCode and a croppedUri extra.
                    if (requestCode == cropRequestCode && data.hasExtra("croppedUri")) {
                        Uri croppedUri = data.getParcelableExtra("croppedUri");
                        openStickerMaker(croppedUri);
                    }
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {

        // Back shows an exit confirmation instead of leaving at once; only tvExit finishes the
        // activity, while tvCancel just closes the dialog.
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.exit_dialog_view);

        // Width is 90% of the screen width, truncated to int; for example, 1080 px gives 972 px,
        // with the height wrapping the content.
        int dialogWidth = (int) (getResources().getDisplayMetrics().widthPixels * 0.90);
        dialog.getWindow().setLayout(dialogWidth, WindowManager.LayoutParams.WRAP_CONTENT);

        dialog.findViewById(R.id.tvExit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();
                finish();
            }
        });


        dialog.findViewById(R.id.tvCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();
            }
        });

        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Installed before the rest of setup, so crashes during setup also reach CrashHandler.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        setContentView(R.layout.activity_main);
        setupAds();

        mainLayout = findViewById(R.id.rel_main);
        categoryRecycler = findViewById(R.id.recyclerCategory);
        categoryRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // The native base URL is written to CacheManager only while the cached value is empty, so
        // once it is stored the native call is skipped.
        if(CacheManager.getInstance().getString("baseUrl","").isEmpty()){
            CacheManager.getInstance().putString("baseUrl", getBaserUrl());
        }

        setupBannerAd((AdView) findViewById(R.id.adView));

        // Requests an interstitial at startup; onResume requests another whenever none is loaded.
        loadInterstitialAd();
        findViewById(R.id.lin_pip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The tag is set before the permission check because, if a request is needed, the
                // code 103 callback opens the camera using this tag.
                fromMainTag = getString(R.string.txt_pip_cam);
                if (checkCameraAndStoragePermissions(MainActivity.this)) {
                    openPipCamera();
                }
            }
        });

        findViewById(R.id.lin_more_frames).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fromMainTag = getString(R.string.txt_more_frames);
                // Requests under code 108, whose callback resumes with showMoreFramesAfterAd.
                if (requestCameraAndStoragePermissions(MainActivity.this)) {
                    showMoreFramesAfterAd();
                }
            }
        });

        findViewById(R.id.lin_my_photos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMyPhotosWithPermission();
            }
        });

        findViewById(R.id.lin_gallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickFromGalleryWithPermission();
            }
        });
        findViewById(R.id.lin_rate_us).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                RateUtils.showRateDialog(MainActivity.this, false);
                openUrl("https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName());
            }
        });
        findViewById(R.id.lin_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                shareApp(MainActivity.this);

            }
        });

        // trendingTitles, trendingIcons and trendingPositions are parallel arrays of 15 entries
        // each. Entry i of all three becomes one TrendingItem, and the length of trendingTitles
        // drives the loop, so the other two must be at least as long.
        String trendingTitles[] = {getString(R.string.txt_abc), getString(R.string.txt_love), getString(R.string.txt_adv_app_2), getString(R.string.txt_love), getString(R.string.txt_love), getString(R.string.txt_adv_app_3),
                getString(R.string.txt_pip_cam), getString(R.string.txt_pip_cam), getString(R.string.txt_adv_app_4),
                getString(R.string.txt_pip_cam), getString(R.string.txt_pip_cam),
                getString(R.string.txt_adv_app_2), getString(R.string.txt_pip_cam), getString(R.string.txt_pip_cam), getString(R.string.txt_adv_app_3)
        };

        int trendingIcons[] = {R.drawable.abc_icon16, R.drawable.love_icon7, R.drawable.ic_adv2, R.drawable.love_icon8, R.drawable.love_icon9, R.drawable.ic_adv3,
                R.drawable.i2, R.drawable.i9, R.drawable.ic_adv4,
                R.drawable.i12, R.drawable.i17,
                R.drawable.ic_adv2, R.drawable.i27, R.drawable.i32, R.drawable.ic_adv3,
        };
        int trendingPositions[] = {15, 6,0, 7,8,0,
                1, 8,0,
                11, 16,
                0,26, 31,0
        };
        // Example: at i = 2 the loop pairs txt_adv_app_2, ic_adv2 and position 0. Advert entries
        // like this open a URL when tapped, so their position value is not used on that path.
        for (int i = 0; i < trendingTitles.length; i++) {

            TrendingItem trendingItem = new TrendingItem();
            trendingItem.setIcon(trendingIcons[i]);
            trendingItem.setTitle(trendingTitles[i]);
            trendingItem.setTrendingPos(trendingPositions[i]);
            trendingItems.add(trendingItem);
        }

        trendingCarousel = (DiscreteScrollView) findViewById(R.id.forecast_city_picker);
        trendingCarousel.setOrientation(DSVOrientation.HORIZONTAL);
        // Registers this activity so currentPosition follows the centred item.
        trendingCarousel.addOnItemChangedListener(this);
        trendingCarousel.setSlideOnFling(true);
        trendingAdapter = new TrendingAdapter(trendingItems, new TrendingSelectListener() {
            @Override
            public void onItemSelected(View view, int position, String itemTitle) {
                // Converts the virtual adapter position to a real index before reading
                // trendingItems.
                selectedPosition = trendingCarouselAdapter.getRealPosition(position);
                final String selectedTitle = trendingItems.get(selectedPosition).getTitle();

                ClickCounter.countClick("PREF_ON_TRENDING_CLICKS", 1, new ClickCounter.Callback() {
                    @Override
                    public void onCounted() {

                        // Titles matching one of the three advert strings, ignoring case, open the
                        // matching URL. Any other title needs camera and storage; if a prompt is
                        // shown, request code 4 later resumes with openTrendingItemDirect.
                        if (selectedTitle.equalsIgnoreCase(getString(R.string.txt_adv_app_2))) {
                            openUrl(getString(R.string.txt_open_app_2));
                        } else if (selectedTitle.equalsIgnoreCase(getString(R.string.txt_adv_app_3))) {
                            openUrl(getString(R.string.txt_open_app_3));
                        } else if (selectedTitle.equalsIgnoreCase(getString(R.string.txt_adv_app_4))) {
                            openUrl(getString(R.string.txt_open_app_4));
                        } else {
                        if (requestPermissionsForTrendingItem(MainActivity.this)) {
                            openTrendingItemDirect();
                        }
                        }
                    }
                });
            }
        });
        // Wraps the adapter so the carousel scrolls endlessly. Every position the carousel reports
        // is virtual and must go through getRealPosition.
        trendingCarouselAdapter = InfiniteScrollAdapter.wrap(trendingAdapter);
        trendingCarousel.setAdapter(trendingCarouselAdapter);
        // The starting position is an adapter position in the wrapped range, not an index into
        // trendingItems.
        trendingCarousel.scrollToPosition(2);
        trendingCarousel.setItemTransitionTimeMillis(300);
        // Items away from the centre shrink down to 0.8 scale.
        trendingCarousel.setItemTransformer(new ScaleTransformer.Builder()
                .setMinScale(0.8f)
                .build());

        // Three categories: positions 0 and 1 open the camera with the abc or love tag, and
        // position 2 opens an external URL.
        final int[] categoryIcons = {

                R.drawable.ic_alphabets,   R.drawable.ic_love,  R.drawable.ic_adv1
        };


        CategoryAdapter categoryAdapter = new CategoryAdapter(this, categoryIcons, new BackgroundSelectListener() {

            @Override
            public void onItemClick(View view, int position) {

                if (position == 0) {
                    fromMainTag = getString(R.string.txt_abc);
                    // The tag is set before the check so the code 103 callback launches the camera
                    // with it.
                    if (!checkCameraAndStoragePermissions(MainActivity.this))
                        return;
                    openPipCamera();
                }
                else if (position == 1) {
                    fromMainTag = getString(R.string.txt_love);
                    if (!checkCameraAndStoragePermissions(MainActivity.this))
                        return;
                    openPipCamera();
                }
                else if (position == 2) {
                    openUrl(getString(R.string.txt_open_app_1));
                }

            }
        });
        categoryRecycler.setAdapter(categoryAdapter);
        // Launch extras are handled last, after the carousel and category list exist.
        handleLaunchExtras(getIntent().getExtras());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Re-runs extra handling for intents delivered to an already running instance.
        handleLaunchExtras(intent.getExtras());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Every camera-and-storage code follows one pattern. A result other than two grants
        // triggers a re-check of the actual permissions, so a request for only the missing
        // permission still proceeds once both are held. Example: camera already granted and
        // storage granted now gives a one-entry result, both checks pass and the action runs.
        // Otherwise a toast names the first missing permission and nothing opens.
        switch (requestCode) {
            case CAMERA_STORAGE_REQUEST_CODE: {
                if (grantResults.length != 2 || grantResults[0] != PackageManager.PERMISSION_GRANTED || grantResults[1] != PackageManager.PERMISSION_GRANTED) {
                    if (!hasCameraPermission(this)) {
                        Toast toast = Toast.makeText(this, R.string.phone_camera_permission_not_granted, Toast.LENGTH_SHORT);
                        toast.show();
                        return;
                    }
                    if (!hasStoragePermission(this)) {
                        Toast toast = Toast.makeText(this, R.string.storage_permission_not_granted, Toast.LENGTH_SHORT);
                        toast.show();
                        return;
                    }
                }
                openPipCamera();
                return;
            }
            case 263: {
                if (grantResults.length != 2 || grantResults[0] != PackageManager.PERMISSION_GRANTED || grantResults[1] != PackageManager.PERMISSION_GRANTED) {
                    if (!hasCameraPermission(this)) {
                        Toast toast = Toast.makeText(this, R.string.phone_camera_permission_not_granted, Toast.LENGTH_SHORT);
                        toast.show();
                        return;
                    }
                    if (!hasStoragePermission(this)) {
                        Toast toast = Toast.makeText(this, R.string.storage_permission_not_granted, Toast.LENGTH_SHORT);
                        toast.show();
                        return;
                    }
                }
                openTrendingItem();
                return;
            }
            case MORE_FRAMES_CAMERA_STORAGE_REQUEST_CODE: {
                if (grantResults.length != 2 || grantResults[0] != PackageManager.PERMISSION_GRANTED || grantResults[1] != PackageManager.PERMISSION_GRANTED) {
                    if (!hasCameraPermission(this)) {
                        Toast toast = Toast.makeText(this, R.string.phone_camera_permission_not_granted, Toast.LENGTH_SHORT);
                        toast.show();
                        return;
                    }
                    if (!hasStoragePermission(this)) {
                        Toast toast = Toast.makeText(this, R.string.storage_permission_not_granted, Toast.LENGTH_SHORT);
                        toast.show();
                        return;
                    }
                }
                showMoreFramesAfterAd();
                return;
            }
            // Code 3 is what requestStoragePermission sends for a gallery pick. Only storage
            // matters here, and it is read from the current permission state rather than
            // grantResults.
            case 3: {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                        PackageManager.PERMISSION_GRANTED) {
                    pickImageFromGallery();
                } else {
                    Toast.makeText(this, getString(R.string.media_access_denied_msg),
                            Toast.LENGTH_SHORT).show();
                }
                break;
            }
            // Code 4 comes from requestPermissionsForTrendingItem.
            case 4: {
                if (grantResults.length != 2 || grantResults[0] != PackageManager.PERMISSION_GRANTED || grantResults[1] != PackageManager.PERMISSION_GRANTED) {
                    if (!hasCameraPermission(this)) {
                        Toast toast = Toast.makeText(this, R.string.phone_camera_permission_not_granted, Toast.LENGTH_SHORT);
                        toast.show();
                        return;
                    }
                    if (!hasStoragePermission(this)) {
                        Toast toast = Toast.makeText(this, R.string.storage_permission_not_granted, Toast.LENGTH_SHORT);
                        toast.show();
                        return;
                    }
                }
                openTrendingItemDirect();
                return;
            }

            // Code 5 is what requestStoragePermission sends for My Photos. On grant it opens the
            // album screen directly, without the ClickCounter step used by
            // openMyPhotosWithPermission.
            case 5:

                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    Intent intentMyAlbum = new Intent(this, MyCreatePhotosActivity.class);
                    startActivity(intentMyAlbum);
                    overridePendingTransition(R.anim.enter, R.anim.exit);

                } else {
                    Toast.makeText(this, getString(R.string.media_access_denied_msg),
                            Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Returns true only when camera and storage are both already granted. Otherwise it requests
     * just the missing ones under code 103 and returns false, leaving the follow-up to
     * onRequestPermissionsResult.
     */
    public static boolean checkCameraAndStoragePermissions(Activity activity) {
        String[] toBeGrantedPermissions;
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            toBeGrantedPermissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        } else if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            toBeGrantedPermissions = new String[]{Manifest.permission.CAMERA};
        } else if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            toBeGrantedPermissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
        } else {
            return true;
        }
        ActivityCompat.requestPermissions(activity, toBeGrantedPermissions, CAMERA_STORAGE_REQUEST_CODE);
        return false;
    }

    /**
     * Same checks as checkCameraAndStoragePermissions, but the request uses code 108 so the
     * callback continues to the frames screen.
     */
    public static boolean requestCameraAndStoragePermissions(Activity activity) {
        String[] toBeGrantedPermissions;
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            toBeGrantedPermissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        } else if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            toBeGrantedPermissions = new String[]{Manifest.permission.CAMERA};
        } else if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            toBeGrantedPermissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
        } else {
            return true;
        }
        ActivityCompat.requestPermissions(activity, toBeGrantedPermissions, MORE_FRAMES_CAMERA_STORAGE_REQUEST_CODE);
        return false;
    }

    /**
     * Asks for camera as well as storage. It uses request code 4, which continues with
     * openTrendingItemDirect.
     */
    public static boolean requestPermissionsForTrendingItem(Activity activity) {
        String[] toBeGrantedPermissions;
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            toBeGrantedPermissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        } else if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            toBeGrantedPermissions = new String[]{Manifest.permission.CAMERA};
        } else if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            toBeGrantedPermissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
        } else {
            return true;
        }
        ActivityCompat.requestPermissions(activity, toBeGrantedPermissions, 4);
        return false;
    }

    public static boolean hasStoragePermission(Activity activity) {
        return ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasCameraPermission(Activity activity) {
        return ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * With storage already granted the picker opens at once; otherwise requestStoragePermission
     * turns MEDIA_ACCESS_REQUEST_CODE into system request code 3.
     */
    protected void pickFromGalleryWithPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED) {
            pickImageFromGallery();
        } else {
            requestStoragePermission(MEDIA_ACCESS_REQUEST_CODE);
        }
    }

    /**
     * With storage granted, opening the album goes through ClickCounter.countClick; without it,
     * OPEN_MY_PHOTOS_REQUEST_CODE becomes system request code 5.
     */
    protected void openMyPhotosWithPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED) {
            ClickCounter.countClick("PREF_ON_MY_PHOTOS_CLICKS", 2, new ClickCounter.Callback() {
                @Override
                public void onCounted() {
                    openMyCreatePhotos();
                }
            });

        } else {
            requestStoragePermission(OPEN_MY_PHOTOS_REQUEST_CODE);
        }
    }

    public void openMyCreatePhotos() {

            startActivity(new Intent(this, MyCreatePhotosActivity.class));
            overridePendingTransition(R.anim.enter, R.anim.exit);

    }

    public void startImageCrop() {

        // Crops photoUri under cropRequestCode; onActivityResult passes the returned croppedUri on
        // to the sticker screen.
        startActivityForResult(CropImageActivityWoman.createIntent(this, photoUri), cropRequestCode);
    }


    public void openMoreFrames() {

        Intent intent = new Intent(MainActivity.this, MoreFramesActivity.class);
        intent.putExtra("FromMain", fromMainTag);
        startActivity(intent);
        overridePendingTransition(R.anim.enter, R.anim.exit);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    protected String getPathFromUri(final Uri uri) {
        if (this.isKitKatOrLater && DocumentsContract.isDocumentUri(this, uri)) {
            if (UriUtils.isExternalStorageDocument(uri)) {
                // Ids here take the form volume:relative. For example, primary:DCIM/a.jpg becomes
                // the external storage directory plus /DCIM/a.jpg, and other volumes fall through
                // to null.
                String[] split = DocumentsContract.getDocumentId(uri).split(":");
                if ("primary".equalsIgnoreCase(split[0])) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            } else if (UriUtils.isDownloadsDocument(uri)) {
                return FileUtils.getDownloadsPath(this, uri);
            } else if (UriUtils.isMediaDocument(uri)) {
                Uri contentUri;
                String[] selectionArgs;
                String docId = DocumentsContract.getDocumentId(uri);
                // Ids here take the form type:rowId. For example, image:42 queries the images
                // collection with _id=42, and an unknown type leaves contentUri null.
                String[] docIdParts = docId.split(":");
                String type = docIdParts[0];
                if ("image".equals(type)) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                } else {
                    contentUri = null;
                }
                selectionArgs = new String[1];
                selectionArgs[0] = docIdParts[1];
                return UriUtils.getDataColumn(this, contentUri, "_id=?", selectionArgs);
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            return UriUtils.getDataColumn(this, uri, null, null);
        } else {
            if ("file".equalsIgnoreCase(uri.getScheme())) {
                return uri.getPath();
            }
        }
        return null;
    }

    /**
     * Translates internal codes to system request codes: OPEN_MY_PHOTOS_REQUEST_CODE becomes 5 and
     * MEDIA_ACCESS_REQUEST_CODE becomes 3, the cases onRequestPermissionsResult handles. Any other
     * value requests nothing.
     */
    public void requestStoragePermission(int requestPermission) {
        if (requestPermission == OPEN_MY_PHOTOS_REQUEST_CODE) {

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    5);
        }
        if (requestPermission == MEDIA_ACCESS_REQUEST_CODE) {

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    3);
        }

    }

    /**
     * The first two codes go to the system as permission request codes; the next two are only keys
     * that requestStoragePermission translates.
     */
    private static final int MORE_FRAMES_CAMERA_STORAGE_REQUEST_CODE = 108;
    private static final int CAMERA_STORAGE_REQUEST_CODE = 103;
    private static final int MEDIA_ACCESS_REQUEST_CODE = 2;
    private static final int OPEN_MY_PHOTOS_REQUEST_CODE = 1;
    /**
     * Boolean launch extra that makes handleLaunchExtras start the rating flow.
     */
    public static final String EXTRA_RATE_US_SHORTCUT = "rateUsAttr";

    public void setupAds() {
        // Builds the AdConfig for this activity from the listed builder values with an empty
        // listener.
        AdConfig.from(this)
                .setMode(0)
                .setColumns(3)
                .setPadding(2)
                .setCloseable(false)
                .setBanner(false)
                .setListener(new AdListener() {})
                .build();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (ConnectionUtils.isNetworkAvailable(this)) {
            // Only checked while a network is available. The condition reduces to interstitialAd
            // == null || !interstitialAd.isLoaded(), so a load is requested when ClickCounter
            // holds no ad or one that has not finished loading.
            if ((ClickCounter.interstitialAd != null && !ClickCounter.interstitialAd.isLoaded()) || (ClickCounter.interstitialAd == null || !ClickCounter.interstitialAd.isLoaded()) && ClickCounter.interstitialAd == null) {
                ClickCounter.loadInterstitial(this);
            }
        }
    }

    public void loadInterstitialAd(){
        // Requests an interstitial unconditionally, unlike the checked request in onResume.
        ClickCounter.loadInterstitial(this);
    }

}
