/*
 * Shows a live camera preview in a square view under a frame image chosen from a horizontal style
 * list, then turns either a captured preview frame or a gallery picture into input for
 * PIPMakingStickerActivity. onCreate fills three parallel lists (masks, frames, icons) according
 * to the "FromMain" extra, and selectedPosition indexes all three. Capture installs a one-shot
 * preview callback that rotates and squares the frame into lastBitmap, and SaveImageTask then
 * writes it to a PNG and opens the next screen. The gallery path goes picker, then
 * CropImageActivityWoman, then openStickerMaking through onActivityResult. The camera opens in
 * onResume and closes in onPause, and SurfaceCallback attaches a PreviewRenderer whenever the
 * preview surface exists.
 */
package com.zalratec.pip.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.zalratec.pip.adapter.PipStyleListAdapter;
import com.zalratec.pip.camera.CameraController;
import com.zalratec.pip.camera.PreviewRenderer;
import com.zalratec.pip.custom.TintableImageView;
import com.zalratec.pip.listener.PipStyleListListener;
import com.zalratec.pip.model.FrameItem2;
import com.zalratec.pip.utils.ConnectionUtils;
import com.zalratec.pip.utils.CrashHandler;
import com.zalratec.pip.utils.PathUtils;
import com.zalratec.pip.utils.FileUtils;
import com.pipcamera.alphaphoto.pipcamera_collagemaker.R;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the flash state as an Integer tag on flashButton (1 off, 2 torch, 3 auto) and reads it
 * back with an (int) cast, so any other tag type would throw ClassCastException wherever the state
 * is checked.
 */
public class PIPCamActivity extends ToolsActivity implements View.OnClickListener {
    public static final String SHORTING_POSITION_BY_NAME = "shortingPositionByName";
    /**
     * Request code for the crop screen, kept distinct from the picker codes 1 and 2 so
     * onActivityResult can tell the results apart.
     */
    int cropRequestCode = 4398;
    private AppCompatImageView captureButton;
    private CameraController cameraHelper;
    RecyclerView styleList;
    private TintableImageView galleryButton;
    private TintableImageView flashButton;
    private TintableImageView flipButton;
    /**
     * Chooses the rotation applied to a captured frame and which camera onResume reopens, so it
     * must change together with the camera started in toggleCamera.
     */
    public int cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
    RelativeLayout.LayoutParams layoutParams;
    PIPCamActivity.SurfaceCallback surfaceCallback;
    ImageView mainImage;
    SurfaceView surfaceView;
    /**
     * Shared index into frames and masks, and the adapter position in icons; it is forwarded as
     * the "Style" extra to the sticker screen.
     */
    int selectedPosition = 0;
    ImageView giftImage;
    /**
     * Written by the capture preview callback and read by SaveImageTask; it stays null until a
     * frame has been captured, and the save task reports an error in that case.
     */
    Bitmap lastBitmap = null;
    AVLoadingIndicatorView loadingIndicator;
    /**
     * Set by savePhoto and read by onSaveFinished to build the path handed to the next screen.
     */
    File savedFile;
    Uri savedUri;
    /**
     * Stays empty when the launching intent has no "FromMain" extra; it is forwarded unchanged to
     * the sticker screen.
     */
    String fromSource = "";
    public Uri imageUri;
    public String imagePath;
    public String previousImagePath;

    /**
     * Parallel lists: icons feed the style strip, frames supply the overlay image, and all three
     * are passed on after a capture, so they are expected to line up by index.
     */
    public ArrayList<FrameItem2> masks;
    public ArrayList<FrameItem2> frames;
    public ArrayList<FrameItem2> icons;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pip_cam);
        // Installs the crash handler as the process-wide default for every thread, not only for
        // this screen.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));

        // Keeps the display awake while the preview is running.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

         masks = new ArrayList<>();
         frames = new ArrayList<>();
         icons = new ArrayList<>();
        // The source string picks which set of masks, frames and icons is loaded; comparisons
        // ignore case.
        if (getIntent() != null && getIntent().hasExtra("FromMain")) {
            fromSource = getIntent().getStringExtra("FromMain");
            if (fromSource.equalsIgnoreCase(getString(R.string.txt_pip_cam))) {
                icons = getIconTimeItems();
                frames = getOnlineFrameItems();
                masks = getOnlineMaskItems();

            } else if (fromSource.equalsIgnoreCase(getString(R.string.txt_abc))) {
                masks = getAbcMaskItems();
                frames = getAbcFrameItems();
                icons = getAbcIconItems();
            } else if (fromSource.equalsIgnoreCase(getString(R.string.txt_love))) {
                masks = getLoveMaskItems();
                frames = getLoveFrameItems();
                icons = getLoveIconItems();
            } else if (fromSource.equalsIgnoreCase(getString(R.string.txt_more_frames))) {
                icons = getIconTimeItems();
                frames = getOnlineFrameItems();
                masks = getOnlineMaskItems();

                // On the "more frames" path an optional name extra selects the starting frame by
                // matching ids: "onlineFrame12" becomes "12", and a mask at ".../onlineMask12.png"
                // also becomes "12", so that mask's index is used. Masks whose path is "offLine"
                // are skipped, and a later match overwrites an earlier one.
                if (getIntent().hasExtra("Internet")) {
                    if (getIntent().getStringExtra("Internet").equalsIgnoreCase("OFF")) {
                        // Without the extra the first frame stays selected, as in the ON branch.
                        for (int i = 0; getIntent().hasExtra(SHORTING_POSITION_BY_NAME) && i < masks.size(); i++) {
                            if (!masks.get(i).getPath().equalsIgnoreCase("offLine")) {

                                String frameId = getIntent().getStringExtra(SHORTING_POSITION_BY_NAME).replace("onlineFrame", "");
                                String maskId = new File(masks.get(i).getPath()).getName().replace(".png", "").replace("onlineMask","");
                                try {
                                    if (frameId.equalsIgnoreCase(maskId)) {
                                        selectedPosition = i;
                                    }
                                } catch (NumberFormatException e) {
                                    selectedPosition = 0;
                                }
                            }
                        }

                    } else if (getIntent().getStringExtra("Internet").equalsIgnoreCase("ON")) {
                        if (getIntent().hasExtra(SHORTING_POSITION_BY_NAME)) {

                            for (int i = 0; i < masks.size(); i++) {
                                if (!masks.get(i).getPath().equalsIgnoreCase("offLine")) {

                                    String frameId = getIntent().getStringExtra(SHORTING_POSITION_BY_NAME).replace("onlineFrame", "");
                                    String maskId = new File(masks.get(i).getPath()).getName().replace(".png", "").replace("onlineMask","");
                                    try {
                                        if (frameId.equalsIgnoreCase(maskId)) {
                                            selectedPosition = i;
                                        }
                                    } catch (NumberFormatException e) {
                                        selectedPosition = 0;
                                    }
                                }
                            }
                        }
                    }
                }

            }
            // A "TrandingPos" extra, when present, replaces any selection made above.
            if (getIntent().hasExtra("TrandingPos")) {
                if ((getIntent().getStringExtra("FromMain").equalsIgnoreCase(getString(R.string.txt_pip_cam)))) {
                    int downloadedMaskCount = 0;
                    for (int i = 0; i < masks.size(); i++) {
                        if (!masks.get(i).getPath().equalsIgnoreCase("offLine")) {
                            downloadedMaskCount++;
                        }
                    }
                    // Trending positions are offset past every mask whose getPath() is not "offLine".
                    // For example, 4 such masks and TrandingPos 2 give selectedPosition 6.
                    selectedPosition = downloadedMaskCount + getIntent().getIntExtra("TrandingPos", 0);
                } else {
                    selectedPosition = getIntent().getIntExtra("TrandingPos", 0);
                }
            }
        }

        mainImage =  findViewById(R.id.main_frame);
        // A path of "offLine" marks a bundled frame that is loaded by resource id; any other path
        // is handed to Glide as the image source.
        if (!frames.get(selectedPosition).getPath().equalsIgnoreCase("offLine")) {
           Glide.with(this).asBitmap().load(frames.get(selectedPosition).getPath()).into(mainImage);
        } else {
            Glide.with(this).asBitmap().load(frames.get(selectedPosition).getResourceId()).into(mainImage);
        }

        surfaceView =  findViewById(R.id.surfaceView);
        loadingIndicator =  findViewById(R.id.avi);
        styleList =  findViewById(R.id.recyclerPIPStyle);
        flipButton =  findViewById(R.id.iv_flipCamera);
        flashButton =  findViewById(R.id.iv_flash);
        galleryButton = findViewById(R.id.iv_gallery);

        giftImage =  findViewById(R.id.iv_gift);
       ((AnimationDrawable) giftImage.getBackground()).start();

       findViewById(R.id.iv_giftlayout).setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view) {

               openUrl(getString(R.string.txt_share_app_via_gift));
           }
       });

        // Every session starts with the flash off, tag 1 matching the off icon.
        flashButton.setTag(1);
        flashButton.setImageResource(R.drawable.ic_flash_off);

        captureButton =  findViewById(R.id.captureImage);
        flipButton.setOnClickListener(this);
        flashButton.setOnClickListener(this);
        galleryButton.setOnClickListener(this);

        // The preview and the overlay share one LayoutParams object, a screen-wide square centred
        // vertically, so the frame image lies exactly over the camera picture; for example, a
        // 1080-pixel-wide screen gives 1080×1080.
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        int width = size.x;

        layoutParams = new RelativeLayout.LayoutParams(width, width);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        surfaceView.setLayoutParams(layoutParams);
        mainImage.setLayoutParams(layoutParams);

        styleList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // Picking a style stores the new index and reloads the overlay using the same rule of file
        // path versus resource id that onCreate uses.
        PipStyleListAdapter adapter = new PipStyleListAdapter(this, icons, new PipStyleListListener() {
            @Override public void onPipStyleSelected(int position) {
                selectedPosition = position;
                if (!frames.get(selectedPosition).getPath().equalsIgnoreCase("offLine")) {
                    Glide.with(PIPCamActivity.this).asBitmap().load(frames.get(selectedPosition).getPath()).into(mainImage);
                }  else {
                   Glide.with(PIPCamActivity.this).asBitmap().load(frames.get(selectedPosition).getResourceId()).into(mainImage);
                 }

            }
        });
        styleList.setAdapter(adapter);
        // Highlights and scrolls to the starting selection, which may come from the extras handled
        // above.
        adapter.selectPosition(selectedPosition);
        styleList.scrollToPosition(selectedPosition);

        // The surface callback is registered before the camera starts, so the renderer attaches
        // when the surface is created, whichever of the two happens first.
        surfaceCallback = new PIPCamActivity.SurfaceCallback();
        cameraHelper = new CameraController();
        cameraHelper.initialize();
        surfaceView.getHolder().addCallback(surfaceCallback);
        startBackCamera();

        // The flip control is made visible only when the device reports more than one camera.
        int cameraCount = Camera.getNumberOfCameras();
        if (cameraCount > 1) {
            flipButton.setVisibility(View.VISIBLE);
        }

        final boolean hasFlash = getBaseContext().getPackageManager().
                hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        if (!hasFlash) {
            flashButton.setVisibility(View.GONE);
        }

        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                onBackPressed();
            }
        });

        // Capture works by taking the next preview frame through a preview callback rather than by
        // taking a still picture, so the saved image has the preview's resolution; any exception,
        // such as a missing session, closes the screen.
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                try {
                    cameraHelper.getSession().getCamera().setPreviewCallback(new Camera.PreviewCallback() {
                        @Override
                        public void onPreviewFrame(byte[] data, Camera camera) {

                            // Turns off the torch as soon as a frame arrives, before the frame is
                            // processed.
                            if ((int) flashButton.getTag() == 2) {
                                toggleFlash();
                            }

                            Camera.Size previewSize = camera.getParameters().getPreviewSize();
                            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                            // Preview frames are read as NV21; converting to JPEG at quality 80
                            // gives bytes that BitmapFactory can decode.
                            YuvImage yuvImage = new YuvImage(data, ImageFormat.NV21, previewSize.width, previewSize.height, null);
                            yuvImage.compressToJpeg(new Rect(0, 0, previewSize.width, previewSize.height), 80, byteArrayOutputStream);
                            byte[] jpegData = byteArrayOutputStream.toByteArray();
                            Bitmap unrotatedImage = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length);

                            ByteArrayOutputStream rotatedJpegStream = new ByteArrayOutputStream();

                            // Preview frames come in sensor orientation: the back camera is turned
                            // 90°, and the front camera is turned -90° and mirrored horizontally
                            // so the result matches the mirrored preview. For example, a 1280×720
                            // back-camera frame becomes 720×1280.
                            Matrix matrix = new Matrix();
                            if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                                matrix.postRotate(90);
                            }
                            if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                                matrix.postRotate(-90);
                                matrix.postScale(-1, 1, 0, 0);
                            }

                            Bitmap rotatedImage = Bitmap.createBitmap(unrotatedImage, 0, 0, previewSize.width, previewSize.height, matrix, false);

                            rotatedImage.compress(Bitmap.CompressFormat.JPEG, 100, rotatedJpegStream);
                            byte[] rotatedJpeg = rotatedJpegStream.toByteArray();
                            // The re-encoded copy is used only to measure the square side; the
                            // crop below is taken from rotatedImage.
                            lastBitmap = BitmapFactory.decodeByteArray(rotatedJpeg, 0, rotatedJpeg.length);

                            int minDim = getMinDimension(lastBitmap);
                            // ThumbnailUtils centre-crops and scales rotatedImage to a square
                            // whose side is getMinDimension of the measured copy, matching the
                            // square preview.
                            lastBitmap = ThumbnailUtils.extractThumbnail(rotatedImage, minDim, minDim);

                            // Stopping the preview freezes the picture, and clearing the callback
                            // makes this frame the only one captured, so later preview frames do
                            // not start another save.
                            cameraHelper.getSession().getCamera().stopPreview();
                            cameraHelper.getSession().getCamera().setPreviewCallback(null);
                            loadingIndicator.setVisibility(View.VISIBLE);
                            loadingIndicator.show();

                            // The save task starts 1000 ms later on a Handler while the loading
                            // indicator is showing; the PNG write then runs in the background.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    new SaveImageTask().execute(new String[0]);
                                }
                            }, 1000);
                        }
                    });
                } catch (Exception e) {
                    onBackPressed();
                }
            }
        });
    }

    /**
     * Resets the torch first, so the tag reads 1 again, then reopens whichever camera cameraFacing
     * names; this restores the camera closed in onPause.
     */
    @Override protected void onResume() {

        if((int)flashButton.getTag() == 2){
            toggleFlash();
        }
        if(cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK) {
            startBackCamera();
        }else{
            startFrontCamera();
        }
        super.onResume();
    }

    @Override protected void onPause() {
        super.onPause();
        // Turns the torch off before the camera is closed, so the tag and icon are back at off on
        // return.
        if ((int) flashButton.getTag() == 2) {
            toggleFlash();
        }
        // Other apps may use the camera while this screen is away; onResume opens it again.
        cameraHelper.closeCamera();
    }

    /**
     * Closes and releases the camera helper, then drops the reference; isFlashAvailable checks for
     * this null, and a delayed flash check posted by startFrontCamera that runs afterwards returns
     * false.
     */
    @Override protected void onDestroy() {
        cameraHelper.closeCamera();
        cameraHelper.release();
        cameraHelper = null;
        super.onDestroy();
    }

    /**
     * Request code 3 is the one requestStoragePermission uses; the permission is checked again
     * rather than read from grantResults, so only an actual grant opens the gallery.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 3: {
                if (ContextCompat.checkSelfPermission(PIPCamActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    openGallery();
                } else {
                    Toast.makeText(this, getString(R.string.media_access_denied_msg), Toast.LENGTH_SHORT).show();
                }
            }
            break;
        }
    }
    /**
     * Finishes with a slide-out animation; the capture handler also calls it when the camera
     * cannot be reached.
     */
    @Override public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }

    /*
        Listener : Button Click
     */
    @Override public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_flipCamera:
                toggleCamera();
                break;
            case R.id.iv_flash:
                toggleFlash();
                break;
            case R.id.iv_gallery:
                requestGalleryAccess();
                break;
        }
    }

    /**
     * Flips the stored facing first, so rotation in later captures matches the camera opened here,
     * and turns the torch off before switching.
     */
    private void toggleCamera() {
        int nextCameraFacing = cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK
                ? Camera.CameraInfo.CAMERA_FACING_FRONT
                : Camera.CameraInfo.CAMERA_FACING_BACK;
        cameraFacing = nextCameraFacing;
        if ((int) flashButton.getTag() == 2) {
            toggleFlash();
        }

        if (nextCameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK) {
            startBackCamera();
        } else {
            startFrontCamera();
        }
    }

    /**
     * Cycles the flash state: tag 1 sets torch mode and becomes 2, tag 2 sets off and becomes 1,
     * and tag 3 sets auto and becomes 1. Each tag is changed only after setParameters succeeds, so
     * a rejected mode leaves the state as it was.
     */
    private void toggleFlash() {
        if (cameraHelper.getSession().getCamera() != null) {
            try {
                if ((int) flashButton.getTag() == 1) {
                    Camera.Parameters params = cameraHelper.getSession().getCamera().getParameters();
                    params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    cameraHelper.getSession().getCamera().setParameters(params);
                    flashButton.setTag(2);
                    flashButton.setImageResource(R.drawable.ic_flash_on);
                } else if ((int) flashButton.getTag() == 2) {
                    Camera.Parameters params = cameraHelper.getSession().getCamera().getParameters();
                    params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    cameraHelper.getSession().getCamera().setParameters(params);
                    flashButton.setTag(1);
                    flashButton.setImageResource(R.drawable.ic_flash_off);

                } else if ((int) flashButton.getTag() == 3) {
                    Camera.Parameters params = cameraHelper.getSession().getCamera().getParameters();
                    params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                    cameraHelper.getSession().getCamera().setParameters(params);
                    flashButton.setImageResource(R.drawable.ic_flash_auto);
                    flashButton.setTag(1);
                }
            } catch (Exception e) {
                // the flash mode stays unchanged if the camera rejects it
            }
        }
    }

    /**
     * For the back camera, visibility follows the device-wide flash feature, which the system
     * reports at once.
     */
    public void startBackCamera() {
        cameraHelper.startBackCamera();
        if (!getBaseContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            flashButton.setVisibility(View.GONE);

        } else {
            flashButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns true only when the open camera reports a current flash mode and supports at least
     * one mode other than off. Any null along the chain, an empty list, a list holding only off,
     * or an exception gives false.
     */
    public boolean isFlashAvailable() {
        try {
            if(cameraHelper == null){
                return false;
            }else if(cameraHelper.getSession() == null){
                return false;
            }else  if(cameraHelper.getSession().getCamera() == null){
                return false;
            }else if(cameraHelper.getSession().getCamera().getParameters() == null){
                return false;
            }else{
            Camera.Parameters cameraParam = cameraHelper.getSession().getCamera().getParameters();
                if(cameraParam == null) return false;
            if(cameraParam.getFlashMode() == null) return false;
            List<String> supportedFlashModes = cameraParam.getSupportedFlashModes();
                if( supportedFlashModes == null || supportedFlashModes.isEmpty()) return false;
            if (supportedFlashModes.size() == 1 && supportedFlashModes.get(0).equals(Camera.Parameters.FLASH_MODE_OFF)) return false;
            return true;

        }
        } catch (Exception e) {}
        return false;
    }

    public void startFrontCamera() {

        cameraHelper.startFrontCamera();
        // Waits 500 ms so the front camera is open before its parameters are queried; a front
        // camera without a flash then hides the button that the device-wide feature check would
        // show.
        new Handler().postDelayed(new Runnable() {
            @Override public void run() {
                if(isFlashAvailable()){
                    flashButton.setVisibility(View.VISIBLE);
                }else{
                    flashButton.setVisibility(View.GONE);
                }
            }
        }, 500);


    }


    /**
     * Opens the picker directly when storage access is already granted; otherwise it asks for it,
     * and the result comes back through onRequestPermissionsResult with code 3.
     */
    protected void requestGalleryAccess() {

        int hasStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasStoragePermission == PackageManager.PERMISSION_GRANTED) {
            openGallery();
        } else {
            requestStoragePermission(1);
        }
    }

    private void openGallery() {
        // The picker result returns with request code 1, and FLAG_GRANT_READ_URI_PERMISSION lets
        // the returned content URI be read.
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        photoPickerIntent.setType("image/*");
        photoPickerIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(Intent.createChooser(photoPickerIntent, getString(R.string.txt_select_picture)), 1);
    }

    public void startCrop() {

        // Crops imageUri, which onActivityResult stores before calling this method; the result
        // comes back under cropRequestCode.
        Intent activityIntent = CropImageActivityWoman.createIntent(this, imageUri);
        startActivityForResult(activityIntent, cropRequestCode);
    }

    /**
     * Resolves the cropped image to a file path (FileUtils below KitKat, getPathFromUri otherwise)
     * and opens the sticker screen with "CropReq" set to "Yes"; unlike the capture path, it does
     * not pass the mask, frame and icon lists.
     */
    private void openStickerMaking(Uri croppedResultUri) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            try {
                imagePath = FileUtils.getPath(this, croppedResultUri);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        } else {
            imagePath = getPathFromUri(croppedResultUri);
        }
        Intent intent = new Intent(this, PIPMakingStickerActivity.class);
        intent.putExtra("Style", selectedPosition);
        intent.putExtra("selectedImagePath", imagePath);
        intent.putExtra("FromMain", fromSource);
        intent.putExtra("CropReq", "Yes");
        startActivity(intent);
        overridePendingTransition(R.anim.enter, R.anim.exit);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are handled; a cancelled picker or crop falls through to super
        // without changing any state.
        switch (resultCode) {
            case RESULT_OK:
                if (data != null && data.getData() != null) {
                    // Both picker codes store the URI and resolve it to a path; code 2 first takes
                    // a persistable grant limited to the read and write flags that the result
                    // carries.
                    if (requestCode == 1 || requestCode == 2) {
                        if (requestCode == 1) {
                            imageUri = data.getData();
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                                try {
                                    imagePath = FileUtils.getPath(this, imageUri);
                                } catch (URISyntaxException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                imagePath = getPathFromUri(imageUri);
                            }

                        } else if (requestCode == 2) {
                            imageUri = data.getData();
                            int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            if (imageUri != null) {
                                getContentResolver().takePersistableUriPermission(imageUri, takeFlags);

                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                                    try {
                                        imagePath = FileUtils.getPath(this, imageUri);
                                    } catch (URISyntaxException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    imagePath = getPathFromUri(imageUri);
                                }
                            }

                        } else {
                            imagePath = previousImagePath;
                        }
                    }
                    // A crop starts only when the resolved path passes PathUtils.isValidPath, so a
                    // URI that cannot be mapped to a path ends the flow here.
                    if (PathUtils.isValidPath(imagePath)) {
                        startCrop();
                    }
                } else if (requestCode == cropRequestCode) {
                    if (data.hasExtra("croppedUri")) {
                        Uri croppedResultUri = data.getParcelableExtra("croppedUri");
                        openStickerMaking(croppedResultUri);
                    }
                }

                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Raw AsyncTask: doInBackground delegates to savePhoto and onPostExecute to onSaveFinished,
     * using a returned Exception as the error signal and null as success.
     */
    private class SaveImageTask extends AsyncTask {
        protected Exception savePhoto(String... params){
            if (lastBitmap != null) {
                Bitmap image = lastBitmap;

                // Saves under the external storage root in the folder named by the app_folder
                // string, creating missing parent folders; the file name is fixed, so each capture
                // overwrites the previous one.
                File saveFolder = new File(Environment.getExternalStorageDirectory().toString() + getString(R.string.app_folder));
                if (!saveFolder.exists()) saveFolder.mkdirs();

                String imageFileName = getString(R.string.app_click_file) + ".png";

                savedFile = new File(saveFolder, imageFileName);

                try {
                    // The finally block closes the stream even if compress or flush throws, and
                    // that exception is then returned by the outer catch.
                    FileOutputStream out = new FileOutputStream(savedFile);
                    try {
                        image.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.flush();
                    } finally {
                        out.close();
                    }

                    Uri uri= null;

                    // Below Android O a plain file URI is used; from O on the URI comes from the
                    // app's FileProvider authority.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        uri = Uri.fromFile(savedFile);
                    } else {
                        uri = FileProvider.getUriForFile(PIPCamActivity.this, ConnectionUtils.FILE_PROVIDER_AUTHORITY, savedFile);
                    }

                    if(uri!=null)
                        savedUri = uri;

                    return null;
                } catch (Exception e) {
                    return e;
                }

            } else return new Exception(getString(R.string.txt_image_not_Detacted));

        }

        /**
         * Runs on the main thread: it hides the indicator, then opens the sticker screen with the
         * saved image path and all three lists as Serializable extras, or shows the exception text
         * in a toast.
         */
        protected void onSaveFinished(Exception result) {
            super.onPostExecute(result);

            loadingIndicator.hide();
            loadingIndicator.setVisibility(View.GONE);

            if(result==null){
                Intent intent = new Intent(PIPCamActivity.this, PIPMakingStickerActivity.class);
                intent.putExtra("Style",selectedPosition);
                intent.putExtra("FromMain",fromSource);
                intent.putExtra("Mask",masks);
                intent.putExtra("Frame", frames);
                intent.putExtra("Icon", icons);
                try {
                    String imagePath;
                    // Below O the path is read back from savedUri through FileUtils; from O on the
                    // file path is used directly, since a FileProvider URI does not reveal it.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        imagePath = FileUtils.getPath(PIPCamActivity.this, savedUri);
                    }else{
                        imagePath = savedFile.getPath();
                    }
                    intent.putExtra("selectedImagePath",imagePath);
                    startActivity(intent);
                    overridePendingTransition(R.anim.enter, R.anim.exit);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
            }else{
                Log.e("errorSavingMain","error");
                Toast.makeText(PIPCamActivity.this,result.toString(),Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return savePhoto((String[])params);
        }
        @Override
        protected void onPostExecute(Object result) {
            onSaveFinished((Exception)result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /* Surface View Callbacks */
    private class SurfaceCallback implements SurfaceHolder.Callback {
        /**
         * One renderer per surface lifetime, created in surfaceCreated and detached in
         * surfaceDestroyed.
         */
        private PreviewRenderer renderer;

        @Override public void surfaceCreated(SurfaceHolder holder) {
            // The renderer is built on the holder's surface at its current frame size, then handed
            // to the camera controller for drawing the preview.
            renderer = new PreviewRenderer(
                    holder.getSurface(),
                    holder.getSurfaceFrame().width(),
                    holder.getSurfaceFrame().height()
            );
            cameraHelper.attachSurface(renderer);
        }

        @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // Resizes the viewport to the new surface size and asks the controller to redraw the
            // preview.
            renderer.setViewport(0, 0, width, height);
            cameraHelper.updatePreview();
        }

        @Override public void surfaceDestroyed(SurfaceHolder holder) {
            cameraHelper.detachSurface(renderer);
        }
    }

    /**
     * Maps the caller's id to the permission request code; id 1 asks for write access to external
     * storage under code 3, which onRequestPermissionsResult expects.
     */
    public void requestStoragePermission(int requestId) {
        switch (requestId) {
            case 1:
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
                break;
        }
    }
}
