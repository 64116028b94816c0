/*
 * Robolectric tests for the photo gallery (MyCreatePhotosActivity), the single-photo viewer
 * (PhotoViewActivity) and the share screen (ShareActivity). The photo helper writes small real
 * images into the external PIPCamera folder with chosen modification times, so each test controls
 * which files exist and their newest-first order. The row and tap helpers flush the main looper
 * before touching the RecyclerView and return whatever activity a click started. Network state,
 * package-manager entries and content-resolver streams are set on the shared test application
 * before an activity is built, because the screens read them while they load.
 */
package com.zalratec.pip.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.pipcamera.alphaphoto.pipcamera_collagemaker.R;
import com.zalratec.pip.custom.TouchImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MyPhotosShareTest {
    /**
     * The test application; its system services, content resolver and package manager are shadowed
     * to control network state, stream contents and installed share apps.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final File folder = new File(Environment.getExternalStorageDirectory() + "/PIPCamera");

    /**
     * Writes an opaque green 40x30 image as PNG bytes whatever the file extension, then stamps the
     * modification time that the gallery orders by; mkdirs runs on every call because the folder
     * may not exist yet.
     */
    private File photo(String name, long modified) throws Exception {
        folder.mkdirs();
        File f = new File(folder, name);
        Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xff00ff00);
        FileOutputStream out = new FileOutputStream(f);
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        f.setLastModified(modified);
        return f;
    }

    /**
     * Runs the main looper's pending tasks so RecyclerView layout and posted callbacks finish
     * before a test reads views.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * View holders exist only after layout, so the looper is idled first; a position that is not
     * laid out gives a null holder and this throws.
     */
    private static View row(RecyclerView list, int position) {
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Gives null when the click started no activity, which the fallback test relies on.
     */
    private static Intent tap(Activity activity, RecyclerView list, int position) {
        row(list, position).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void listsPhotosNewestFirstWithTheAdSlotAndDeletesTheCaptureFile() throws Exception {
        // Timestamps fix newest-first order as d (4000000), b (3000000), c (2000000), a (1000000).
        File a = photo("a.jpg", 1000000), b = photo("b.jpg", 3000000);
        File c = photo("c.jpg", 2000000), d = photo("d.jpg", 4000000);
        // The capture file is the newest of all yet must be deleted on load, not listed.
        File capture = photo("pip_click.png", 5000000);
        MyCreatePhotosActivity activity = Robolectric.buildActivity(MyCreatePhotosActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerMyPhotos);

        assertFalse(capture.exists());
        // Four photos plus one ad slot make five items.
        assertEquals(5, list.getAdapter().getItemCount());
        // The null at index 2 marks the ad slot, so the grid reads d, b, slot, c, a and the loop
        // does not tap the slot.
        File[] expected = {d, b, null, c, a};
        for (int i = 0; i < 5; i++) {
            if (expected[i] != null) {
                Intent open = tap(activity, list, i);
                assertEquals(PhotoViewActivity.class.getName(), open.getComponent().getClassName());
                // The extra carries a plain absolute path, not a Uri string.
                assertEquals(expected[i].getAbsolutePath(), open.getStringExtra("uriImage"));
            }
        }
        View ad = row(list, 2);
        // A span size of 2 makes the slot take two grid columns while each photo takes one.
        assertEquals(2, ((GridLayoutManager) list.getLayoutManager()).getSpanSizeLookup().getSpanSize(2));
        assertEquals(View.VISIBLE, ad.findViewById(R.id.emptyView).getVisibility());
        assertEquals(View.GONE, ad.findViewById(R.id.adViewLayout).getVisibility());
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.relDataNotFound).getVisibility());

        // The slot made while online stays a full-row ad slot once the connection is lost.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Rebinding after the network is removed checks that the slot's span and empty view do not
        // switch with connectivity at bind time.
        list.getAdapter().notifyDataSetChanged();
        assertEquals(View.VISIBLE, row(list, 2).findViewById(R.id.emptyView).getVisibility());
        assertEquals(2, ((GridLayoutManager) list.getLayoutManager()).getSpanSizeLookup().getSpanSize(2));
    }

    @Test
    public void emptyFolderShowsNotFoundAndResumeShowsNewPhotosWithoutAdSlotOffline() throws Exception {
        // The network is removed before setup, so three photos later give a count of 3 with no
        // extra slot.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ActivityController<MyCreatePhotosActivity> controller = Robolectric.buildActivity(MyCreatePhotosActivity.class).setup();
        MyCreatePhotosActivity activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.recyclerMyPhotos);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.relDataNotFound).getVisibility());
        assertEquals(View.GONE, list.getVisibility());

        photo("a.jpg", 1000000);
        photo("b.jpg", 2000000);
        File newest = photo("c.jpg", 3000000);
        // Pausing and resuming makes the activity read the folder again, which is how newly
        // written files show up.
        controller.pause().resume();

        assertEquals(View.GONE, activity.findViewById(R.id.relDataNotFound).getVisibility());
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(3, list.getAdapter().getItemCount());
        // c (3000000) is the newest file, so it sits in row 0.
        assertEquals(newest.getAbsolutePath(), tap(activity, list, 0).getStringExtra("uriImage"));

        // One photo removed and another added elsewhere: the count stays, the grid follows.
        newest.delete();
        File added = photo("d.jpg", 4000000);
        controller.pause().resume();
        assertEquals(3, list.getAdapter().getItemCount());
        // d (4000000) is now the newest of a, b and d, so it takes row 0.
        assertEquals(added.getAbsolutePath(), tap(activity, list, 0).getStringExtra("uriImage"));
    }

    @Test
    public void opensDeletesOnYesKeepsOnNoAndReloadsTheList() throws Exception {
        File old = photo("a.jpg", 1000000);
        File recent = photo("b.jpg", 2000000);
        // An extra that is a Uri, not a plain path, deletes nothing, and no success is reported.
        PhotoViewActivity byUri = Robolectric.buildActivity(PhotoViewActivity.class,
                new Intent(app, PhotoViewActivity.class).putExtra("uriImage", Uri.fromFile(old).toString())).setup().get();
        // The delete button opens a confirmation dialog; tvYes confirms and tvNo cancels.
        byUri.findViewById(R.id.iv_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvYes).performClick();
        assertTrue(old.exists());
        // No toast has been shown at all yet in this test, so null proves no success message
        // appeared.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(byUri.isFinishing());

        MyCreatePhotosActivity activity = Robolectric.buildActivity(MyCreatePhotosActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerMyPhotos);
        // Row 0 is b, the newer file; it opens with request code 1 so the gallery can reload when
        // the viewer returns.
        row(list, 0).performClick();
        ShadowActivity.IntentForResult open = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, open.requestCode);

        PhotoViewActivity view = Robolectric.buildActivity(PhotoViewActivity.class, open.intent).setup().get();
        TouchImageView image = view.findViewById(R.id.iv_create_image);
        // Robolectric's Drawable.createFromPath (a path with no scheme) keeps the size, not the pixels
        assertEquals(40, image.getDrawable().getIntrinsicWidth());
        assertEquals(30, image.getDrawable().getIntrinsicHeight());

        view.findViewById(R.id.iv_delete).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Cancelling must close the dialog, keep the file and leave the viewer open.
        dialog.findViewById(R.id.tvNo).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(recent.exists());
        assertFalse(view.isFinishing());

        view.findViewById(R.id.iv_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvYes).performClick();
        assertFalse(recent.exists());
        assertEquals("File deleted successfully", ShadowToast.getTextOfLatestToast());
        // A successful delete sets RESULT_OK and finishes, which the gallery uses below.
        assertEquals(Activity.RESULT_OK, shadowOf(view).getResultCode());
        assertTrue(view.isFinishing());

        // Delivering the viewer's result to the gallery reloads it: only a remains, and a
        // one-photo list gets no ad slot, so the count is 1.
        shadowOf(activity).receiveResult(open.intent, Activity.RESULT_OK, shadowOf(view).getResultIntent());
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(old.getAbsolutePath(), tap(activity, list, 0).getStringExtra("uriImage"));
    }

    /**
     * Builds a MotionEvent with one pointer per (x, y) pair and pointer ids 0 to n-1; for example
     * touch(ACTION_MOVE, 10, 10, 300, 300) gives two pointers, with unit precision and zero meta,
     * button, device, edge, source and flag values.
     */
    private static MotionEvent touch(int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long t = SystemClock.uptimeMillis();
        return MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * Reads the nine values of the view's image matrix; MSCALE_X is the horizontal scale and
     * MTRANS_X the horizontal offset.
     */
    private static float[] values(ImageView view) {
        float[] v = new float[9];
        view.getImageMatrix().getValues(v);
        return v;
    }

    @Test
    public void photoViewZoomsByPinchPansByDragAndShares() throws Exception {
        FileProviderRoots.forget();
        File f = photo("a.jpg", 1000000);
        PhotoViewActivity view = Robolectric.buildActivity(PhotoViewActivity.class,
                new Intent(app, PhotoViewActivity.class).putExtra("uriImage", f.getAbsolutePath())).setup().get();
        // Idling lets the view lay out and fit the image before the fitted scale is read as a
        // baseline.
        idle();
        TouchImageView image = view.findViewById(R.id.iv_create_image);
        float fitted = values(image)[Matrix.MSCALE_X];

        image.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
        // The pointer index 1 is packed into the action bits so the view sees a second finger land
        // at (140, 140).
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 140, 140));
        // Each step moves the fingers apart; at i = 10 they are at (10, 10) and (300, 300), so
        // their distance grows from about 56.6 to about 410, roughly 7.25 times, while the test
        // only needs more than 1.5 times the fitted scale.
        for (int i = 1; i <= 10; i++) {
            image.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100 - 9 * i, 100 - 9 * i, 140 + 16 * i, 140 + 16 * i));
        }
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 10, 10));
        assertTrue(values(image)[Matrix.MSCALE_X] > 1.5f * fitted);

        float x = values(image)[Matrix.MTRANS_X];
        // A one-finger drag of 10 px to the right must move MTRANS_X by exactly 10.
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 150, 150));
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 160, 150));
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 160, 150));
        assertEquals(x + 10, values(image)[Matrix.MTRANS_X], 0.01);

        // Sharing wraps an ACTION_SEND in a chooser; its stream is a content Uri from the app's
        // provider and must read back byte for byte as the file.
        view.findViewById(R.id.iv_share).performClick();
        Intent chooser = shadowOf(view).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals("com.pipcamera.alphaphoto.pipcamera_collagemaker.provider", stream.getAuthority());
        try (InputStream in = app.getContentResolver().openInputStream(stream)) {
            assertArrayEquals(Files.readAllBytes(f.toPath()), in.readAllBytes());
        }
        assertEquals("Made with PIP Camera. Try it yourself!", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * A MediaStore content Uri that resolves only because share() registers a stream for it on the
     * shadow content resolver.
     */
    private static final Uri SAVED = Uri.parse("content://media/external/images/media/7");

    /**
     * Stands in for the editor's handoff: the file's bytes are served for SAVED, and ShareActivity
     * receives SAVED as a string in the same uriImage extra that the viewer uses.
     */
    private ShareActivity share() throws Exception {
        // The editor hands over the MediaStore Uri of the saved picture
        File f = photo("pip_1.jpg", 1000000);
        shadowOf(app.getContentResolver()).registerInputStream(SAVED, new FileInputStream(f));
        return Robolectric.buildActivity(ShareActivity.class,
                new Intent(app, ShareActivity.class).putExtra("uriImage", SAVED.toString())).setup().get();
    }

    /**
     * Registers a fake activity with a default-category ACTION_SEND filter for the given MIME
     * type, so package-manager queries for that app find it; the IntentFilter constructor can
     * throw on a malformed type.
     */
    private void install(String pkg, String cls, String type) throws Exception {
        ComponentName c = new ComponentName(pkg, cls);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(c);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND, type);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(c, filter);
    }

    @Test
    public void shareScreenShowsThePhotoAndSharesThroughInstalledApps() throws Exception {
        install("com.facebook.katana", "com.facebook.composer.shareintent.ShareAlias", "*/*");
        install("com.whatsapp", "com.whatsapp.ContactPicker", "*/*");
        // Instagram accepts only images and Twitter only plain text, so each share intent must
        // carry the matching type to resolve.
        install("com.instagram.android", "com.instagram.share.ShareHandler", "image/*");
        install("com.twitter.android", "com.twitter.android.PostActivity", "text/plain");
        ShareActivity activity = share();
        ImageView image = activity.findViewById(R.id.iv_create);
        // Polls for up to 5 s, running the main looper every 20 ms, until the image view has a
        // drawable.
        for (long end = System.currentTimeMillis() + 5000; image.getDrawable() == null && System.currentTimeMillis() < end; ) {
            idle();
            Thread.sleep(20);
        }
        // The green pixel shows the registered photo was actually decoded, not a placeholder.
        assertEquals(0xff00ff00, ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(5, 5));
        RecyclerView list = activity.findViewById(R.id.recyclerViewShare);
        assertEquals(5, list.getAdapter().getItemCount());

        // The null marks Instagram, whose intent is checked by package rather than by component.
        String[] targets = {"com.facebook.composer.shareintent.ShareAlias", "com.whatsapp.ContactPicker", null, "com.twitter.android.PostActivity"};
        for (int i = 0; i < 4; i++) {
            // Activity checking is on only for Instagram, so its package-scoped intent must really
            // resolve to the installed handler or startActivity throws.
            shadowOf(app).checkActivities(i == 2);
            Intent sent = tap(activity, list, i);
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            assertEquals(SAVED, sent.getParcelableExtra(Intent.EXTRA_STREAM));
            if (targets[i] == null) {
                assertEquals("com.instagram.android", sent.getPackage());
            } else {
                assertEquals(targets[i], sent.getComponent().getClassName());
                assertEquals("Made with PIP Camera. Try it yourself!", sent.getStringExtra(Intent.EXTRA_TEXT));
            }
        }
        // Every target was installed, so no "not installed" toast may appear.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareTargetsWithoutTheirAppsFallBackToWebOrToastAndMoreOpensTheChooser() throws Exception {
        ShareActivity activity = share();
        RecyclerView list = activity.findViewById(R.id.recyclerViewShare);
        // The share message, form-encoded: spaces become + and ! becomes %21.
        String text = "Made+with+PIP+Camera.+Try+it+yourself%21";
        // With no Facebook app, the message goes to the web sharer URL instead.
        assertEquals(Uri.parse("https://www.facebook.com/sharer/sharer.php?u=" + text), tap(activity, list, 0).getData());
        assertNull(tap(activity, list, 1));
        assertEquals("WhatsApp is not installed", ShadowToast.getTextOfLatestToast());
        // With activity checking on, the Instagram intent cannot resolve, and the screen shows a
        // toast instead of starting anything.
        shadowOf(app).checkActivities(true);
        assertNull(tap(activity, list, 2));
        assertEquals("Instagram is not installed", ShadowToast.getTextOfLatestToast());
        // Checking is switched off again so the Twitter web fallback and the chooser can start.
        shadowOf(app).checkActivities(false);
        Intent tweet = tap(activity, list, 3);
        assertEquals(Intent.ACTION_VIEW, tweet.getAction());
        assertEquals(Uri.parse("https://twitter.com/intent/tweet?text=" + text), tweet.getData());
        // Index 4 is the general share entry, which opens a chooser around the saved image's
        // stream.
        Intent chooser = tap(activity, list, 4);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(SAVED, send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void homeReturnsToMainAndTheGiftOpensItsLink() throws Exception {
        ShareActivity activity = share();
        activity.findViewById(R.id.ivHome).performClick();
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // CLEAR_TOP returns to an existing MainActivity instead of stacking a new one.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        activity.findViewById(R.id.iv_giftlayout).performClick();
        Intent gift = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, gift.getAction());
        // The gift button opens the link stored in a string resource.
        assertEquals(Uri.parse(activity.getString(R.string.txt_share_app_via_gift)), gift.getData());
    }
}
