/*
 * Drives MainActivity under Robolectric by tapping its tiles, carousel items and category rows,
 * answering permission requests by hand and checking which Intent each action starts. Each test
 * builds a fresh activity through start, which grants any listed permissions first and then drains
 * the main looper so posted work has run before the asserts. Permission flows keep one order: a
 * tap records a request with a code, assertAsked checks that request and that nothing else
 * started, and then grant or deny calls onRequestPermissionsResult with that same code. Started
 * intents are read one at a time, oldest first, through next.
 */
package com.zalratec.pip.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.pipcamera.alphaphoto.pipcamera_collagemaker.R;
import com.zalratec.pip.utils.CacheManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    private static final String CAMERA = Manifest.permission.CAMERA;
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Expected Play Store page for the app's own package; the rate tile, the share text and the
     * rate shortcut are all compared against it.
     */
    private static final String STORE = "https://play.google.com/store/apps/details?id=com.pipcamera.alphaphoto.pipcamera_collagemaker";

    /**
     * Permissions are granted before the activity is built so checks made during creation already
     * see them; with no arguments nothing is granted.
     */
    private static MainActivity start(String... granted) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /**
     * Runs every task queued on the paused main looper, such as posted layout and scroll work;
     * without it, views may not yet be measured or bound.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Pops the oldest started intent not yet read, or null when none is left, so successive calls
     * walk the intents in the order they were started.
     */
    private static Intent next(MainActivity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Checks both the target class and the FromMain string extra that the home screen attaches to
     * it.
     */
    private static void assertOpens(Class<?> screen, String fromMain, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertEquals(fromMain, intent.getStringExtra("FromMain"));
    }

    private static void assertView(String url, Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    /** Asserts that the last tap asked for permissions with code and opened nothing else. */
    private static void assertAsked(MainActivity activity, int code) {
        assertEquals(code, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Under Robolectric a permission request shows up as a started intent with this action, so
        // it must be consumed before checking that no other intent follows.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", next(activity).getAction());
        assertNull(next(activity));
    }

    private static void grant(MainActivity activity, int code, String... permissions) {
        // Granting on the shadow application first means any permission check made inside the
        // callback also passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        activity.onRequestPermissionsResult(code, permissions, new int[permissions.length]); // all PERMISSION_GRANTED (0)
    }

    private static void deny(MainActivity activity, int code, String permission) {
        // Only the result is denied; the grants already held by the shadow application are left as
        // they are.
        activity.onRequestPermissionsResult(code, new String[]{permission}, new int[]{PackageManager.PERMISSION_DENIED});
    }

    private static void tap(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** Centres the carousel on adapter position and taps the item there. */
    private static void tapCarousel(MainActivity activity, int position) {
        // Scrolling first makes sure the holder is laid out, since
        // findViewHolderForAdapterPosition returns null for positions that are not on screen.
        activity.trendingCarousel.scrollToPosition(position);
        idle();
        activity.trendingCarousel.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    private static void tapCategory(MainActivity activity, int position) {
        RecyclerView categories = activity.findViewById(R.id.recyclerCategory);
        // No scrolling is done here, so the position must already be laid out.
        categories.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    @Test
    public void laterStartsReuseTheCachedBaseUrlAndShowCarouselAndCategories() {
        // Cached before start, so the activity finds a base URL already present and must keep it
        // rather than replace it.
        CacheManager.getInstance().putString("baseUrl", "http://10.0.0.1:9000");
        MainActivity activity = start();

        assertEquals("http://10.0.0.1:9000", CacheManager.getInstance().getString("baseUrl", ""));
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
        // Position 2 is the centred item after start; the centred item is drawn at full scale and
        // its neighbour at 0.8.
        View centred = activity.trendingCarousel.findViewHolderForAdapterPosition(2).itemView;
        assertEquals("Photo Editor", ((TextView) centred.findViewById(R.id.tvTrending)).getText().toString());
        assertEquals(1f, centred.getScaleX(), 0.01f);
        assertEquals(0.8f, activity.trendingCarousel.findViewHolderForAdapterPosition(3).itemView.getScaleX(), 0.01f);
        View icon = ((RecyclerView) activity.findViewById(R.id.recyclerCategory)).getChildAt(0).findViewById(R.id.ivCategoryIcons);
        // A width above zero shows the icon has been measured, and an equal height shows it is
        // drawn square.
        assertTrue(icon.getWidth() > 0);
        assertEquals(icon.getWidth(), icon.getHeight());
    }

    @Test
    public void pipCameraTileAsksForCameraAndStorageThenOpensTheCamera() {
        MainActivity activity = start();
        tap(activity, R.id.lin_pip);
        // Code 103 is the request the PIP tile makes for camera and storage together.
        assertAsked(activity, 103);

        grant(activity, 103, CAMERA, STORAGE);
        assertOpens(PIPCamActivity.class, "PIP Camera", next(activity));
    }

    @Test
    public void aDeniedPermissionShowsTheToastItsRequestNames() {
        // Storage is granted up front, so the PIP tile lacks only camera and its denial names
        // camera.
        MainActivity activity = start(STORAGE);
        tap(activity, R.id.lin_pip);
        deny(activity, 103, CAMERA);
        assertEquals("Camera permission not granted", ShadowToast.getTextOfLatestToast());

        // The grants are swapped so the More Frames tile now lacks storage alone.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(STORAGE);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        tap(activity, R.id.lin_more_frames);
        deny(activity, 108, STORAGE);
        assertEquals("Storage permission not granted", ShadowToast.getTextOfLatestToast());

        tap(activity, R.id.lin_gallery);
        deny(activity, 3, STORAGE);
        assertEquals("Media access denied", ShadowToast.getTextOfLatestToast());
        // Clearing the toast record makes the next assert prove that My Photos raised its own
        // toast and did not just leave the gallery's in place.
        ShadowToast.reset();
        tap(activity, R.id.lin_my_photos);
        deny(activity, 5, STORAGE);
        assertEquals("Media access denied", ShadowToast.getTextOfLatestToast());
        assertEquals(5, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void moreFramesTileOpensMoreFrames() {
        MainActivity activity = start(CAMERA, STORAGE);
        tap(activity, R.id.lin_more_frames);

        assertOpens(MoreFramesActivity.class, "More Frames", next(activity));
    }

    @Test
    public void myPhotosTileAsksForStorageThenOpensMyPhotos() {
        MainActivity activity = start();
        tap(activity, R.id.lin_my_photos);
        assertAsked(activity, 5);

        grant(activity, 5, STORAGE);
        // After the grant the tile opens My Photos; the second tap opens it without asking,
        // because storage is now granted on the shadow application.
        assertEquals(MyCreatePhotosActivity.class.getName(), next(activity).getComponent().getClassName());
        tap(activity, R.id.lin_my_photos);
        assertEquals(MyCreatePhotosActivity.class.getName(), next(activity).getComponent().getClassName());
    }

    @Test
    public void galleryTileAsksForStorageThenOpensTheImageChooserForRequestOne() {
        MainActivity activity = start();
        tap(activity, R.id.lin_gallery);
        assertAsked(activity, 3);

        grant(activity, 3, STORAGE);
        // The chooser is started for a result with request code 1 and wraps a pick of any image
        // type.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, started.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
        Intent pick = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());
    }

    @Test
    public void rateUsTileOpensTheStorePage() {
        MainActivity activity = start();
        tap(activity, R.id.lin_rate_us);

        assertView(STORE, next(activity));
    }

    @Test
    public void shareTileSharesTheAppLink() {
        MainActivity activity = start();
        tap(activity, R.id.lin_share);

        Intent chooser = next(activity);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text only has to end with the store link; anything before it is not checked.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(STORE));
    }

    @Test
    public void aTappedTrendingItemOpensTheCameraOnItsFrameOrItsAdvertisedApp() {
        MainActivity activity = start();
        // There are 15 items per lap, so 1000 laps in puts the tapped positions deep in the
        // repeating list: lap + 12 maps to item 12 and lap + 5 to item 5.
        int lap = 15 * 1000;

        tapCarousel(activity, lap + 12);
        // Item 12 opens the camera, so it asks with code 4 first; item 5 opens a store search link
        // without any request.
        assertAsked(activity, 4);
        grant(activity, 4, CAMERA, STORAGE);
        Intent intent = next(activity);
        assertOpens(PIPCamActivity.class, "PIP Camera", intent);
        // The camera intent for real item 12 carries 26 as TrandingPos, not the item's own index.
        assertEquals(26, intent.getIntExtra("TrandingPos", -1));

        tapCarousel(activity, lap + 5);
        assertView("https://play.google.com/store/search?q=collage+maker&c=apps", next(activity));
    }

    @Test
    public void categoriesOpenTheirFrameSetsOrTheAdvertisedApps() {
        // Both permissions are granted, so category taps open their screens directly.
        MainActivity activity = start(CAMERA, STORAGE);
        tapCategory(activity, 0);
        // Rows 0 and 1 open the camera with their category names as FromMain, and row 2 opens a
        // developer page in the store.
        assertOpens(PIPCamActivity.class, "ABC", next(activity));
        tapCategory(activity, 1);
        assertOpens(PIPCamActivity.class, "Love", next(activity));
        tapCategory(activity, 2);
        assertView("https://play.google.com/store/apps/developer?id=PIP+Camera+Apps", next(activity));
    }

    @Test
    public void backAsksBeforeExiting() {
        MainActivity activity = start();
        activity.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Cancel must dismiss the dialog and leave the activity running; a second back press shows
        // a new dialog whose Exit finishes the activity.
        dialog.findViewById(R.id.tvCancel).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvExit).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void launchExtrasOpenMoreFramesOrRateOnCreateAndOnNewIntent() {
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("MoreFrameData", true);
        // Launching with MoreFrameData set to true takes the More Frames path during setup, before
        // any tap, so request 108 is already pending.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        MainActivity activity = controller.get();
        assertAsked(activity, 108);
        grant(activity, 108, CAMERA, STORAGE);
        assertOpens(MoreFramesActivity.class, "More Frames", next(activity));

        // newIntent delivers to the live activity: the rate shortcut opens the store page, and a
        // repeated MoreFrameData opens More Frames at once because the permissions were granted
        // above.
        controller.newIntent(new Intent().putExtra(MainActivity.EXTRA_RATE_US_SHORTCUT, true));
        assertView(STORE, next(activity));
        controller.newIntent(new Intent().putExtra("MoreFrameData", true));
        assertOpens(MoreFramesActivity.class, "More Frames", next(activity));
    }

    @Test
    public void clickCounterCountsEachKeyOnItsOwn() {
        // The ad stand-in never loads an interstitial, so every counted tap goes on at once.
        MainActivity activity = start(CAMERA, STORAGE);
        tap(activity, R.id.lin_more_frames);
        tap(activity, R.id.lin_my_photos);
        tap(activity, R.id.lin_more_frames);

        // Counts are kept per key as strings, so two More Frames taps give 2 and one My Photos tap
        // gives 1, while the three screens still start in tap order.
        assertEquals("2", CacheManager.getInstance().getString("PREF_ON_MORE_FRAMES_CLICKS", ""));
        assertEquals("1", CacheManager.getInstance().getString("PREF_ON_MY_PHOTOS_CLICKS", ""));
        assertEquals(MoreFramesActivity.class.getName(), next(activity).getComponent().getClassName());
        assertEquals(MyCreatePhotosActivity.class.getName(), next(activity).getComponent().getClassName());
        assertEquals(MoreFramesActivity.class.getName(), next(activity).getComponent().getClassName());
    }

    @Test
    public void getRealPositionMapsEveryLapOfTheCarouselBackToItsItem() {
        MainActivity activity = start();
        // Adapter positions wrap every 15 items: 14 stays 14, 15 becomes 0, 15 * 7 + 1 = 106
        // becomes 1, and Integer.MAX_VALUE - 1 gives 6.
        assertEquals(14, activity.trendingCarouselAdapter.getRealPosition(14));
        assertEquals(0, activity.trendingCarouselAdapter.getRealPosition(15));
        assertEquals(1, activity.trendingCarouselAdapter.getRealPosition(15 * 7 + 1));
        assertEquals((Integer.MAX_VALUE - 1) % 15, activity.trendingCarouselAdapter.getRealPosition(Integer.MAX_VALUE - 1));
    }
}
