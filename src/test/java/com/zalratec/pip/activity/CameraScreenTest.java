/*
 * Robolectric tests that drive PIPCamActivity through its intent extras, its views and the camera
 * shadows. Before each test a fresh Glide and two shadow cameras are set up, back at id 0 and
 * front at id 1. The open helper builds and resumes the activity from a FromMain set name plus
 * key/value extras. Frames are told apart by colour: bundled frame drawables and the 40x40
 * single-colour files written to external storage are compared through their first opaque pixel,
 * polling until Glide has put a drawable on main_frame.
 */
package com.zalratec.pip.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.pipcamera.alphaphoto.pipcamera_collagemaker.R;
import com.zalratec.pip.camera.CameraController;
import com.zalratec.pip.model.FrameItem2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

/** The camera screen: frame sets, style list, flash, flip and capture. */
@RunWith(RobolectricTestRunner.class)
public class CameraScreenTest {
    /**
     * Root under which download and capture files are written and read, as the activity uses it.
     */
    private final File sd = Environment.getExternalStorageDirectory();

    @Before
    public void twoCamerasAndAFreshGlide() throws Exception {
        // A load left running by an earlier test would hold later loads of the same image.
        Glide.tearDown();
        FileProviderRoots.forget();
        // Camera infos are cleared first, so each test starts with exactly the cameras that are
        // added here.
        ShadowCamera.clearCameraInfo();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    /**
     * extras alternate key and value; an Integer value becomes an int extra and any other value is
     * cast to String, so an odd count or a key that is not a String fails.
     */
    private static PIPCamActivity open(String fromMain, Object... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PIPCamActivity.class);
        intent.putExtra("FromMain", fromMain);
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof Integer) intent.putExtra((String) extras[i], (Integer) extras[i + 1]);
            else intent.putExtra((String) extras[i], (String) extras[i + 1]);
        }
        // setup runs create, start and resume before the activity is returned.
        PIPCamActivity activity = Robolectric.buildActivity(PIPCamActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        // idle runs everything queued on the main looper, then sleeps 20 ms so work on other
        // threads has time to post its results for the next idle.
        shadowOf(Looper.getMainLooper()).idle();
        try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }

    /** The camera the screen has open. */
    private static Camera camera(PIPCamActivity activity) {
        // The screen's camera is reached by reflection through its private cameraHelper field and
        // that helper's session.
        return ((CameraController) ReflectionHelpers.getField(activity, "cameraHelper")).getSession().getCamera();
    }

    /** The colour of a frame: its first opaque pixel (each bundled frame has a border of its own colour). */
    private static int colour(Bitmap bitmap) {
        // Rows are scanned from the top and pixels from the left; the first pixel whose alpha byte
        // is 0xff wins, and a fully transparent bitmap gives 0.
        for (int y = 0; y < bitmap.getHeight(); y++)
            for (int x = 0; x < bitmap.getWidth(); x++)
                if (bitmap.getPixel(x, y) >>> 24 == 0xff) return bitmap.getPixel(x, y);
        return 0;
    }

    /** The frame over the preview, once Glide has loaded it. */
    private static int shownFrame(PIPCamActivity activity) {
        ImageView main = activity.findViewById(R.id.main_frame);
        // Polls for at most 5 s until Glide sets a drawable; if none arrives, the cast on the next
        // line fails with a null drawable.
        for (long end = System.currentTimeMillis() + 5000; main.getDrawable() == null && System.currentTimeMillis() < end; ) idle();
        return colour(((BitmapDrawable) main.getDrawable()).getBitmap());
    }

    private static int art(int drawable) {
        // Decodes the bundled drawable directly, so a frame the screen shows can be compared with
        // the resource by colour.
        return colour(BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), drawable));
    }

    /** Saves online frame id as MoreFramesActivity does (mask, frame, time-stamped icon, icon), of one colour. */
    private void download(int id, int colour) throws Exception {
        // Four files per id: mask, frame, an icon under .icontime whose name carries a time stamp,
        // and an icon under .icons, all of one colour.
        save(new File(sd, "PIPCamera/.masks/onlineMask" + id), colour);
        save(new File(sd, "PIPCamera/.frames/onlineFrame" + id), colour);
        save(new File(sd, "PIPCamera/.icontime/1700000000000_icon_iOnline" + id), colour);
        save(new File(sd, "PIPCamera/.icons/iOnline" + id), colour);
    }

    private static void save(File file, int colour) throws Exception {
        file.getParentFile().mkdirs();
        // A 40x40 bitmap filled with one colour, so any opaque pixel gives that colour back.
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void eachFrameSetOpensAtItsChosenFrame() throws Exception {
        // Two online frames are downloaded, id 5 and id 7, each in its own colour.
        download(5, 0xff112233);
        download(7, 0xff445566);

        // TrandingPos is zero-based while the drawables are numbered from one: position 15 shows
        // abc_frame16, the last of the ABC set's 16 styles.
        PIPCamActivity abc = open("ABC", "TrandingPos", 15);
        assertEquals(art(R.drawable.abc_frame16), shownFrame(abc));
        assertEquals(16, ((RecyclerView) abc.findViewById(R.id.recyclerPIPStyle)).getAdapter().getItemCount());

        // Position 6 in the Love set shows love_frame7.
        assertEquals(art(R.drawable.love_frame7), shownFrame(open("Love", "TrandingPos", 6)));

        // PIP Camera: the downloaded frames come first, trending positions count past them.
        PIPCamActivity pip = open("PIP Camera");
        // The first downloaded frame, id 5, is shown when no position is given.
        assertEquals(0xff112233, shownFrame(pip));
        // 34 icons in all: the 2 downloaded ones plus, by subtraction, 32 others.
        assertEquals(34, pip.icons.size());
        // Position 1 counts past the two downloaded frames, to list index 3, which is the second
        // bundled frame, pip_frame2.
        assertEquals(art(R.drawable.pip_frame2), shownFrame(open("PIP Camera", "TrandingPos", 1)));

        // shortingPositionByName picks frame id 7 by its file name, whether Internet is ON or OFF.
        assertEquals(0xff445566, shownFrame(open("More Frames", "Internet", "ON", "shortingPositionByName", "onlineFrame7")));
        assertEquals(0xff445566, shownFrame(open("More Frames", "Internet", "OFF", "shortingPositionByName", "onlineFrame7")));
        // Without a frame name both start at the first downloaded frame.
        assertEquals(0xff112233, shownFrame(open("More Frames", "Internet", "OFF")));
    }

    @Test
    public void aStyleTapMovesTheSelectionAndSwitchesTheFrame() {
        PIPCamActivity activity = open("ABC");
        RecyclerView styles = activity.findViewById(R.id.recyclerPIPStyle);
        assertEquals(art(R.drawable.abc_frame1), shownFrame(activity));

        styles.findViewHolderForAdapterPosition(3).itemView.performClick();
        idle();

        assertEquals(art(R.drawable.abc_frame4), shownFrame(activity));
        assertEquals(View.GONE, styles.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.selectedBorder).getVisibility());
        assertEquals(View.VISIBLE, styles.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.selectedBorder).getVisibility());
    }

    /** NV21 at 640x480: left 80 columns grey, then white above row 240 and black below. */
    private static byte[] nv21() {
        // NV21 holds a full Y plane and then a half-size interleaved chroma plane: 640 * 480 * 3 /
        // 2 = 460800 bytes.
        byte[] data = new byte[640 * 480 * 3 / 2];
        for (int y = 0; y < 480; y++)
            for (int x = 0; x < 640; x++)
                data[y * 640 + x] = (byte) (x < 80 ? 128 : y < 240 ? 255 : 0);
        // Every chroma byte is 128, the neutral value, so the picture is pure grey levels.
        for (int i = 640 * 480; i < data.length; i++) data[i] = (byte) 128;
        return data;
    }

    @Test
    public void captureSavesTheTurnedCentredSquareAndOpensTheEditor() throws Exception {
        PIPCamActivity activity = open("Love", "TrandingPos", 6);
        // Capture takes the next preview frame, so one frame is fed by hand and the main looper is
        // then run for a second of fake time.
        activity.findViewById(R.id.captureImage).performClick();
        shadowOf(camera(activity)).invokePreviewCallback(nv21());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent editor = null;
        // Polls for up to 5 s until the activity has started the editor.
        for (long end = System.currentTimeMillis() + 5000; editor == null && System.currentTimeMillis() < end; idle())
            editor = shadowOf(activity).getNextStartedActivity();

        File saved = new File(sd, "PIPCamera/pip_click.png");
        byte[] png = Files.readAllBytes(saved.toPath());
        // Bytes 1 to 3 of every PNG file spell "PNG".
        assertEquals("PNG", new String(png, 1, 3, "US-ASCII"));
        Bitmap photo = BitmapFactory.decodeByteArray(png, 0, png.length);
        // The square is 480 px, the shorter side of 640x480; centring it on the 640 side keeps
        // columns 80..559, which is why the grey columns 0..79 are dropped.
        assertEquals(480, photo.getWidth());
        assertEquals(480, photo.getHeight());
        // The back camera turns 90 degrees: the sensor's top (white) comes to the right; the
        // grey columns fall outside the centred square.
        assertEquals(0xffffffff, photo.getPixel(440, 5) | 0x0f0f0f);
        // The OR and AND masks ignore the low bits of each channel, allowing small colour shifts
        // from conversion.
        assertEquals(0xff000000, photo.getPixel(40, 470) & 0xfff0f0f0);

        assertEquals(PIPMakingStickerActivity.class.getName(), editor.getComponent().getClassName());
        // The editor gets the position it was opened with as Style, and the same set name.
        assertEquals(6, editor.getIntExtra("Style", -1));
        assertEquals("Love", editor.getStringExtra("FromMain"));
        assertEquals(saved.getPath(), editor.getStringExtra("selectedImagePath"));
        // The Love set hands over 9 masks, and index 6 of the frame and icon lists is the seventh
        // bundled drawable.
        assertEquals(9, ((ArrayList<FrameItem2>) editor.getSerializableExtra("Mask")).size());
        assertEquals(R.drawable.love_frame7, ((ArrayList<FrameItem2>) editor.getSerializableExtra("Frame")).get(6).getResourceId());
        assertEquals(R.drawable.love_icon7, ((ArrayList<FrameItem2>) editor.getSerializableExtra("Icon")).get(6).getResourceId());
    }

    @Test
    public void flashTapsCycleTheTorchAndLeavingTheScreenPutsItOut() {
        // The flash button is only shown once the device reports a camera flash.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        ActivityController<PIPCamActivity> controller = Robolectric.buildActivity(PIPCamActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PIPCamActivity.class).putExtra("FromMain", "ABC")).setup();
        PIPCamActivity activity = controller.get();
        View flash = activity.findViewById(R.id.iv_flash);
        assertEquals(View.VISIBLE, flash.getVisibility());

        // Taps alternate the back camera between torch and off.
        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera(activity).getParameters().getFlashMode());
        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera(activity).getParameters().getFlashMode());

        flash.performClick();
        Camera lit = camera(activity);
        // Pausing with the torch on turns it off and releases that camera.
        controller.pause();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, lit.getParameters().getFlashMode());
        // Away from the screen the camera is free for other apps; back on it, it opens again.
        assertTrue(shadowOf(lit).isReleased());
        controller.resume();
        // Resuming opens a new camera that is not released.
        assertFalse(shadowOf(camera(activity)).isReleased());
    }

    @Test
    public void flipSwitchesBetweenTheBackAndTheFrontCamera() {
        PIPCamActivity activity = open("ABC");
        View flip = activity.findViewById(R.id.iv_flipCamera);
        View flash = activity.findViewById(R.id.iv_flash);
        Camera back = camera(activity);
        assertEquals(View.VISIBLE, flip.getVisibility());
        // With no flash feature reported in this test, the flash button starts hidden.
        assertEquals(View.GONE, flash.getVisibility());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());

        flip.performClick();
        // The flip opens the front camera, id 1, and releases the back camera it had open.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(back).isReleased());
        // The front camera's own flash modes decide half a second later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // After the 500 ms wait the flash button is shown for the front camera.
        assertEquals(View.VISIBLE, flash.getVisibility());

        flip.performClick();
        // Flipping back opens id 0 again and hides the flash button at once, without waiting.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(View.GONE, flash.getVisibility());
    }

    @Test
    public void withOneCameraFlipIsHiddenAndWithNoneCaptureClosesTheScreen() {
        // With a single back camera the flip button is hidden.
        ShadowCamera.clearCameraInfo();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        assertEquals(View.GONE, open("Love").findViewById(R.id.iv_flipCamera).getVisibility());

        // With no cameras at all, a capture tap finishes the screen.
        ShadowCamera.clearCameraInfo();
        PIPCamActivity activity = open("Love");
        activity.findViewById(R.id.captureImage).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void thePreviewRunsWhileTheSurfaceExists() {
        PIPCamActivity activity = open("ABC");
        // A fake holder that returns a real Surface with a 320x320 frame, so the camera can be
        // given a preview target.
        ShadowSurfaceView.FakeSurfaceHolder surface = new ShadowSurfaceView.FakeSurfaceHolder() {
            final Surface real = new Surface(new SurfaceTexture(0));
            @Override public Surface getSurface() { return real; }
            @Override public Rect getSurfaceFrame() { return new Rect(0, 0, 320, 320); }
        };
        SurfaceView view = activity.findViewById(R.id.surfaceView);
        Camera camera = camera(activity);
        // Each callback the view registered receives created and then changed, in the order a real
        // surface reports them.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface);
            callback.surfaceChanged(surface, 0, 320, 320);
        }
        // The preview is running once the surface exists, and it accepts a frame.
        assertTrue(shadowOf(camera).isPreviewing());
        shadowOf(camera).invokePreviewCallback(nv21());

        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceDestroyed(surface);
        }
        // Destroying the surface stops the preview.
        assertFalse(shadowOf(camera).isPreviewing());
    }
}
