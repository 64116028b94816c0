/*
 * Launches the sticker editor with a generated 400 x 200 picture and the ABC frame set, then
 * checks its behaviour through pixels of the rendered sticker view. Each test calls launch or
 * start, drives the screen through tab selection, list taps and touches, and reads back colours
 * with composite, at and assertColour. Background work is awaited with waitFor, which keeps
 * draining the main looper so that results posted by worker threads reach the views. The sticker
 * tests run against local HTTP servers whose address is stored as baseUrl before the activity
 * starts, so the screen downloads from them.
 */
package com.zalratec.pip.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.pipcamera.alphaphoto.pipcamera_collagemaker.R;
import com.sun.net.httpserver.HttpServer;
import com.zalratec.pip.StickerViewApp.DrawableSticker;
import com.zalratec.pip.StickerViewApp.Sticker;
import com.zalratec.pip.utils.CacheManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import stub.server.AppServer;

/** The frame editor, started as the camera and the crop flow start it, with the ABC frames. */
@RunWith(RobolectricTestRunner.class)
public class FrameEditorTest {
    // Left half red, right half blue; green strips beyond that are cut off by CropReq.
    private static final int RED = 0xFFC04040, BLUE = 0xFF4040C0, GREEN = 0xFF40C040;
    /**
     * The screen under test, replaced by each launch; the tests read its package-visible fields,
     * such as frameLoading and the recycler views, directly.
     */
    private PIPMakingStickerActivity activity;

    /**
     * Polls done every 20 ms for up to 8 seconds and fails with "timed out" after that; the
     * condition is tested before the first sleep, so a condition that is already true returns at
     * once.
     */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 8000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(20);
            // Idling the main looper each round runs the callbacks that background tasks posted;
            // without it, the UI state the condition reads would not change.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Each of the 200 rows repeats the same columns, and column x takes colours[x * colours.length
     * / width]. With width 400 and four colours, columns 0..99 get the first colour, 100..199 the
     * second, 200..299 the third and 300..399 the fourth.
     */
    private static File png(String name, int width, int... colours) throws Exception {
        int[] pixels = new int[width * 200];
        for (int i = 0; i < pixels.length; i++) pixels[i] = colours[i % width * colours.length / width];
        Bitmap b = Bitmap.createBitmap(pixels, width, 200, Bitmap.Config.ARGB_8888);
        // Written into the app's cache directory, where it replaces an earlier file of the same
        // name.
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    private void launch() throws Exception {
        File picture = png("picture.png", 400, GREEN, RED, BLUE, GREEN);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PIPMakingStickerActivity.class)
                .putExtra("Style", 0).putExtra("selectedImagePath", picture.getPath())
                .putExtra("FromMain", "ABC").putExtra("CropReq", "Yes");
        // setup() takes the activity through create, start and resume, so the views exist when
        // this returns, but the frame may still be loading.
        activity = Robolectric.buildActivity(PIPMakingStickerActivity.class, intent).setup().get();
    }

    private void start() throws Exception {
        launch();
        // Both conditions are needed: the frame must have finished loading, and the background
        // filter list must have its adapter before a tap can find its view holders.
        waitFor(() -> !activity.frameLoading && activity.backgroundFilterRecycler.getAdapter() != null);
    }

    /** What the save renders. */
    private Bitmap composite() {
        // Drawing the sticker view into a bitmap of its own size reproduces the rendered layers
        // without going through the save path.
        Bitmap out = Bitmap.createBitmap(activity.stickerView.getWidth(), activity.stickerView.getHeight(), Bitmap.Config.ARGB_8888);
        activity.stickerView.draw(new Canvas(out));
        return out;
    }

    /** The composite's pixel at (x, y) of the 200 x 200 frame, which the layers show fit-centred. */
    private static int at(Bitmap composite, int x, int y) {
        // s scales the 200 x 200 frame to the composite's shorter side, and the two offsets centre
        // it. For a 400 x 600 composite, s = 2 and the frame starts at (0, 100), so frame point
        // (90, 100) reads pixel (180, 300).
        float s = Math.min(composite.getWidth(), composite.getHeight()) / 200f;
        return composite.getPixel((int) ((composite.getWidth() - 200 * s) / 2 + x * s), (int) ((composite.getHeight() - 200 * s) / 2 + y * s));
    }

    private static void assertColour(int expected, int actual) {
        int d = 0;
        // Sums the absolute differences of the blue, green and red bytes (shifts 0, 8 and 16),
        // leaving alpha out, and passes when the total is under 24. For example, 0xFFC04040
        // against 0xFFC4443C differs by 4 + 4 + 4 = 12.
        for (int shift = 0; shift < 24; shift += 8) d += Math.abs((expected >> shift & 255) - (actual >> shift & 255));
        assertTrue(String.format("%08x != %08x", expected, actual), d < 24);
    }

    private void selectTab(int index) {
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(index).select();
        // Idling lets the tab's listener swap in its list before the next tap.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(RecyclerView list, int position) {
        // Idling first lets the RecyclerView lay out its rows; otherwise
        // findViewHolderForAdapterPosition can return null and the click throws.
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    private void touch(int action, float x, float y) {
        activity.stickerView.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    @Test
    public void compositeShowsSharpPictureInTheWindowBlurredPictureAroundAndFrameOnTop() throws Exception {
        start();
        Bitmap c = composite();
        // Inside the frame's window, the sharp picture shows its red and blue halves on either
        // side of the frame's centre column.
        assertColour(RED, at(c, 90, 100));
        assertColour(BLUE, at(c, 110, 100));
        assertColour(0xFFE5642D, at(c, 40, 100));
        // Outside the window the two halves run into each other, and the green strips are gone.
        assertTrue(Color.blue(at(c, 97, 20)) > 0x50 && Color.red(at(c, 103, 20)) > 0x50);
        // At the left edge the blurred layer shows red, because the crop removed the green strip
        // there.
        assertColour(RED, at(c, 2, 100));

        // The sharp picture follows the finger; the blurred one stays.
        float x = activity.stickerView.getWidth() / 2f;
        // Presses at half the view's width on both axes, then drags a quarter of the width to the
        // right.
        touch(MotionEvent.ACTION_DOWN, x, x);
        touch(MotionEvent.ACTION_MOVE, x * 1.25f, x);
        c = composite();
        // After the drag, the red half has moved over frame point 110, while the blurred layer at
        // the edge is unchanged.
        assertColour(RED, at(c, 110, 100));
        assertColour(RED, at(c, 2, 100));
    }

    @Test
    public void filterAndBackgroundTapsWhileTheFrameLoadsAreIgnored() throws Exception {
        List<Runnable> held = new ArrayList<>();
        // Background tasks are collected in held instead of being run, so the frame load stays
        // pending and frameLoading stays true while the taps below happen.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        launch();
        // Waits only for the two adapters, not for loading, because the held task cannot finish on
        // its own.
        waitFor(() -> activity.backgroundFilterRecycler.getAdapter() != null && activity.foregroundFilterRecycler.getAdapter() != null);
        assertTrue(activity.frameLoading);
        selectTab(1);
        tap(activity.foregroundFilterRecycler, 2);
        selectTab(2);
        tap(activity.backgroundFilterRecycler, 2);
        selectTab(4);
        tap(activity.backChangeRecycler, 2);

        // Runs the first held task on its own thread so the frame load completes. The unchanged
        // red window and frame colour afterwards show that the three taps made during loading had
        // no effect.
        new Thread(held.get(0)).start();
        waitFor(() -> !activity.frameLoading);
        assertColour(RED, at(composite(), 90, 100));
        assertColour(0xFFE5642D, at(composite(), 40, 100));
    }

    @Test
    public void aFrameTapLoadsThatFrameAndItsMask() throws Exception {
        start();
        // Position 1 is a different frame from the one loaded at start, so the colour at (50, 100)
        // comes from the newly loaded frame and its mask.
        tap(activity.frameRecycler, 1);
        waitFor(() -> !activity.frameLoading);
        assertColour(0xFFE59C2D, at(composite(), 50, 100));
        assertEquals(1, activity.frameAdapter.selectedPosition);
    }

    @Test
    public void foregroundFiltersTheMovablePictureAndBackgroundTheMaskedLayer() throws Exception {
        start();
        selectTab(1);
        // Tab 1 filters the movable picture: the window pixel changes while the blurred edge stays
        // red.
        tap(activity.foregroundFilterRecycler, 2);
        Bitmap c = composite();
        assertNotEquals(RED, at(c, 90, 100));
        assertColour(RED, at(c, 2, 100));

        selectTab(2);
        tap(activity.backgroundFilterRecycler, 2);
        assertNotEquals(RED, at(composite(), 2, 100));
        // Tab 2 filters the masked layer: the edge changes, but the window pixel keeps the value
        // read from the earlier composite c after the foreground filter.
        assertColour(at(c, 90, 100), at(composite(), 90, 100));
    }

    @Test
    public void aBundledBackgroundReplacesTheMaskedLayerAndTheOriginalComesBack() throws Exception {
        start();
        selectTab(4);
        // Position 2 is a bundled background; position 1 restores the picture's own blurred layer.
        tap(activity.backChangeRecycler, 2);
        assertColour(0xFFFFCDD2, at(composite(), 2, 100));
        assertColour(RED, at(composite(), 90, 100));
        tap(activity.backChangeRecycler, 1);
        assertColour(RED, at(composite(), 2, 100));
    }

    @Test
    public void theGalleryBackgroundAsksForStorageFirst() throws Exception {
        String storage = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // With storage denied, tapping gallery entry 0 must request the permission instead of
        // opening a picker.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(storage);
        start();
        selectTab(4);
        tap(activity.backChangeRecycler, 0);
        assertEquals(storage, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Removes one started activity, if there is one, then asserts that none remains, so the
        // tap started no picker.
        shadowOf(activity).getNextStartedActivity();
        assertNull(shadowOf(activity).getNextStartedActivity());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
        // Request code 3 is the code the screen handles after the grant; the chooser it then
        // starts wraps an ACTION_PICK intent.
        activity.onRequestPermissionsResult(3, new String[]{storage}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        File picked = png("picked.png", 200, 0xFF202020);
        // Returning a file Uri as the pick result replaces the masked layer with the uniform dark
        // picture, which shows at the edge.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertColour(0xFF202020, at(composite(), 2, 100));
    }

    @Test
    public void aStickerFromACategoryIsAddedAndSaved() throws Exception {
        // Port 0 lets the stub server pick a free port; its base URL is stored before start so the
        // screen requests stickers from it.
        AppServer server = AppServer.start(0, new File("stubs/server-files"));
        try {
            CacheManager.getInstance().putString("baseUrl", server.getBaseUrl());
            start();
            selectTab(3);
            tap(activity.categoryRecycler, 0);
            // The first category tap opens the sticker panel, and the close button hides it again.
            assertEquals(View.VISIBLE, activity.thirdDivisionOption.getVisibility());
            activity.findViewById(R.id.ivClose).performClick();
            waitFor(() -> activity.thirdDivisionOption.getVisibility() == View.GONE);

            tap(activity.categoryRecycler, 0);
            File cache = new File(Environment.getExternalStorageDirectory(), "PIPCamera/.stickers");
            // Waits until two sticker files have been downloaded into the external sticker cache.
            waitFor(() -> cache.list() != null && cache.list().length == 2);
            tap(activity.stickerRecycler, 2);
            // Position 2 has no loaded image yet, so the tap only shows a toast and adds no
            // sticker.
            assertEquals("Image is not loaded yet", ShadowToast.getTextOfLatestToast());
            tap(activity.stickerRecycler, 0);
            assertEquals(1, activity.stickerView.getStickerCount());
            // Adding a sticker closes the panel.
            waitFor(() -> activity.thirdDivisionOption.getVisibility() == View.GONE);

            // Offline, the category lists the stickers cached on the device, and they add as well.
            shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            tap(activity.categoryRecycler, 0);
            // Offline, the list comes from the two cached files, and one of them still adds.
            assertEquals(2, activity.stickerRecycler.getAdapter().getItemCount());
            tap(activity.stickerRecycler, 1);
            assertEquals(2, activity.stickerView.getStickerCount());

            activity.findViewById(R.id.iv_save).performClick();
            waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
            // The saved JPEG sits in the PIPCamera folder on external storage; its centre pixel is
            // compared with the expected colour to show that the render went into the file.
            File[] saved = new File(Environment.getExternalStorageDirectory(), "PIPCamera").listFiles((d, n) -> n.endsWith(".jpg"));
            Bitmap jpeg = BitmapFactory.decodeFile(saved[0].getPath());
            assertColour(0xFFE62E2E, jpeg.getPixel(jpeg.getWidth() / 2, jpeg.getHeight() / 2));
        } finally {
            server.stop();
        }
    }

    /**
     * The pixel at the bitmap's centre, used to tell which sticker image a row shows.
     */
    private static int centre(Bitmap bitmap) {
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    @Test
    public void aStickerArrivingAfterItsCategoryWasLeftKeepsItsNameAndLeavesTheRow() throws Exception {
        // Serves files under stubs/server-files like the stub server, but holds the response for
        // art_3d_1.png until the latch opens, so that one download can be made to finish late.
        File served = new File("stubs/server-files/PIPStickers");
        CountDownLatch late = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A thread pool lets other requests proceed while one handler waits on the latch.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            File f = new File(served.getParentFile(), exchange.getRequestURI().getPath());
            if (f.getName().equals("art_3d_1.png")) {
                try { late.await(); } catch (InterruptedException e) { throw new RuntimeException(e); }
            }
            byte[] body = f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0];
            // A missing file gets 404 with length -1, which sends no body.
            exchange.sendResponseHeaders(f.isFile() ? 200 : 404, f.isFile() ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            CacheManager.getInstance().putString("baseUrl", "http://127.0.0.1:" + server.getAddress().getPort());
            File cache = new File(Environment.getExternalStorageDirectory(), "PIPCamera/.stickers");
            cache.mkdirs();
            // Birthday's first sticker is cached in advance, so that category can fill its rows
            // without that download.
            Files.copy(new File(served, "birthday/birthday_1.png").toPath(), new File(cache, "birthday_1").toPath());
            start();
            selectTab(3);
            // Art's first sticker is held by the server until Birthday has taken the rows.
            tap(activity.categoryRecycler, 0);
            // The arrival of art_3d_2 shows that Art's list is loaded while its first sticker is
            // still held; row 0's image view is kept so it can be checked later.
            waitFor(() -> new File(cache, "art_3d_2").exists());
            ImageView held = activity.stickerRecycler.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ivSticker);
            tap(activity.categoryRecycler, 1);
            waitFor(() -> new File(cache, "birthday_2").exists());

            late.countDown();
            waitFor(() -> new File(cache, "art_3d_1").exists());
            Drawable shown = held.getDrawable();
            // When the held image finally arrives, the kept row, which now belongs to Birthday,
            // must not show it, while the file still lands under its own name, art_3d_1.
            assertTrue(shown == null || centre(((BitmapDrawable) shown).getBitmap()) != centre(BitmapFactory.decodeFile(new File(cache, "art_3d_1").getPath())));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void saveWritesAJpegIntoTheMediaStoreAndOpensTheShareScreen() throws Exception {
        start();
        // A blank 60 x 60 sticker makes the save include a sticker layer.
        Sticker sticker = new DrawableSticker(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888)));
        activity.stickerView.addSticker(sticker);
        activity.findViewById(R.id.iv_save).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());

        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        try (InputStream in = activity.getContentResolver().openInputStream(Uri.parse(share.getStringExtra("uriImage")))) {
            // The shared Uri opens through the content resolver and decodes to the sticker view's
            // width, so the JPEG is saved at view size.
            assertEquals(activity.stickerView.getWidth(), BitmapFactory.decodeStream(in).getWidth());
        }
        String[] saved = new File(Environment.getExternalStorageDirectory(), "PIPCamera").list();
        // Exactly one file must exist, named PIP_ followed by digits and .jpg.
        assertTrue(saved.length == 1 && saved[0].matches("PIP_\\d+\\.jpg"));
        assertColour(0xFFE5642D, at(BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + "/PIPCamera/" + saved[0]), 40, 100));

        // Back from the share screen, a sticker takes touches again.
        PointF centre = sticker.getMappedCenterPoint();
        touch(MotionEvent.ACTION_DOWN, centre.x, centre.y);
        // Touching the sticker's mapped centre must make it the selected sticker.
        assertSame(sticker, activity.selectedSticker);

        // Without a media store entry, the first save shares its file through the FileProvider.
        FileProviderRoots.forget();
        // DataProvider, registered as media, answers insert with null, so the save gets no media
        // store Uri; FileProviderRoots.forget above drops the roots cached against an earlier
        // external storage folder.
        Robolectric.buildContentProvider(GalleryCropTest.DataProvider.class).create("media");
        // A fresh activity is started for the second save.
        start();
        activity.findViewById(R.id.iv_save).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Uri shared = Uri.parse(shadowOf(activity).getNextStartedActivity().getStringExtra("uriImage"));
        // The share Uri then comes from the app's FileProvider authority instead of the media
        // store.
        assertEquals("com.pipcamera.alphaphoto.pipcamera_collagemaker.provider", shared.getAuthority());
        try (InputStream in = activity.getContentResolver().openInputStream(shared)) {
            assertEquals(activity.stickerView.getWidth(), BitmapFactory.decodeStream(in).getWidth());
        }
    }

    @Test
    public void backAsksBeforeDiscarding() throws Exception {
        start();
        // The first back press shows a dialog. Keep closes it and leaves the activity running; on
        // the second back press, Discard finishes the activity.
        activity.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.tvKeep).performClick();
        assertFalse(dialog.isShowing() || activity.isFinishing());

        activity.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvDiscard).performClick();
        assertTrue(activity.isFinishing());
    }
}
