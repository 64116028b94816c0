/*
 * Exercises the picture pick and crop flow. Choosing a file from the main screen's gallery tile or
 * the camera screen's gallery button starts a chooser, the picked Uri goes to
 * CropImageActivityWoman, and its croppedUri result starts PIPMakingStickerActivity with that
 * path. pickCropAndEdit walks this whole chain by feeding results back with receiveResult,
 * checking request codes 1 and 4398 on the way. Other tests check the crop rectangle by pixel
 * colour, the handling of unusable picks, and how getPathFromUri turns file, content and document
 * Uris into paths, with DataProvider and registered document authorities answering in place of
 * system providers.
 */
package com.zalratec.pip.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.view.MotionEvent;

import com.pipcamera.alphaphoto.pipcamera_collagemaker.R;
import com.zalratec.pip.custom.CropView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class GalleryCropTest {

    @Before
    public void grantStorage() {
        // Granted before every test, so the pick flows run without stopping at a permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** A 200x100 PNG whose pixel (x, y) has red x and green y. */
    private static File writeImage(String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 100; y++) {
                // Red holds x and green holds y, so each pixel of a crop tells where in the source
                // it came from; for example, (20, 0) is 0xFF140000.
                bitmap.setPixel(x, y, 0xff000000 | x << 16 | y << 8);
            }
        }
        // Written to external storage, so the screens can read the file by path.
        File file = new File(Environment.getExternalStorageDirectory(), name);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    /** Runs the crop screen on the started crop Intent and taps its crop button. */
    private static Intent crop(Intent cropIntent) {
        CropImageActivityWoman crop = Robolectric.buildActivity(CropImageActivityWoman.class, cropIntent).setup().get();
        // Tapping the done button must finish with RESULT_OK; its result Intent is handed back to
        // the caller.
        crop.findViewById(R.id.btnCropDone).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        return shadowOf(crop).getResultIntent();
    }

    /** Picks file through the screen's started pick, crops it, and returns the editor Intent. */
    private static Intent pickCropAndEdit(Activity screen, File file) {
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        // The tile or button must have started a chooser for result with request code 1.
        assertEquals(1, pick.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

        ShadowActivity.IntentForResult crop = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(CropImageActivityWoman.class.getName(), crop.intent.getComponent().getClassName());
        // The crop screen is started for result with code 4398, the same code the request-code-2
        // test expects.
        assertEquals(4398, crop.requestCode);
        Intent result = crop(crop.intent);
        // The crop result carries no data Uri; the cropped file travels in the croppedUri extra
        // instead.
        assertNull(result.getData());
        shadowOf(screen).receiveResult(crop.intent, Activity.RESULT_OK, result);

        Intent editor = shadowOf(screen).getNextStartedActivity();
        assertEquals(PIPMakingStickerActivity.class.getName(), editor.getComponent().getClassName());
        Uri cropped = result.getParcelableExtra("croppedUri");
        // The editor receives the cropped file's path, not the picked one, together with CropReq
        // "Yes".
        assertEquals(cropped.getPath(), editor.getStringExtra("selectedImagePath"));
        assertEquals("Yes", editor.getStringExtra("CropReq"));
        assertTrue(new File(cropped.getPath()).isFile());
        return editor;
    }

    private static PIPCamActivity startCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registers a back camera with id 0, so the camera screen has a camera to open in the test
        // environment.
        ShadowCamera.addCameraInfo(0, info);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PIPCamActivity.class)
                .putExtra("FromMain", RuntimeEnvironment.getApplication().getString(R.string.txt_abc));
        return Robolectric.buildActivity(PIPCamActivity.class, intent).setup().get();
    }

    @Test
    public void galleryTileCropsThePickAndOpensTheEditor() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.lin_gallery).performClick();

        Intent editor = pickCropAndEdit(main, writeImage("pick.png"));
        // From the main screen, the editor is told it came from the gallery and gets style 0.
        assertEquals(main.getString(R.string.txt_gallery), editor.getStringExtra("FromMain"));
        assertEquals(0, editor.getIntExtra("Style", -1));
    }

    @Test
    public void cameraGalleryButtonCropsThePickAndOpensTheEditorWithItsFrameSet() throws Exception {
        PIPCamActivity camera = startCamera();
        // Idling lets the style list build its children before child 2 is clicked; the editor then
        // gets Style 2.
        shadowOf(Looper.getMainLooper()).idle();
        camera.styleList.getChildAt(2).performClick();
        camera.findViewById(R.id.iv_gallery).performClick();

        Intent editor = pickCropAndEdit(camera, writeImage("pick.png"));
        assertEquals(camera.getString(R.string.txt_abc), editor.getStringExtra("FromMain"));
        assertEquals(2, editor.getIntExtra("Style", -1));
    }

    @Test
    public void aPickWithCode2TakesThePersistablePermissionAndStartsTheCrop() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Uri picked = Uri.fromFile(writeImage("pick.png"));
        // Calls onActivityResult directly with request code 2 and a read grant flag; the screen
        // must persist the Uri permission and start the crop with the Uri as sourceUri.
        main.onActivityResult(2, Activity.RESULT_OK,
                new Intent().setData(picked).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));

        assertEquals(picked, main.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        ShadowActivity.IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(4398, crop.requestCode);
        assertEquals(picked, crop.intent.getParcelableExtra("sourceUri"));
    }

    private static void drag(CropView view, float fromX, float fromY, float toX, float toY) {
        long t = SystemClock.uptimeMillis();
        // Down, move and up events 10 ms apart, all sharing one down time, form a single drag
        // gesture.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    @Test
    public void cropSavesTheChosenRectangleAndBackCancels() throws Exception {
        Uri source = Uri.fromFile(writeImage("source.png"));
        CropImageActivityWoman crop = Robolectric.buildActivity(CropImageActivityWoman.class,
                CropImageActivityWoman.createIntent(RuntimeEnvironment.getApplication(), source)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        CropView view = crop.findViewById(R.id.cropView);
        // The 200x100 picture is fitted and centred; the crop starts on its centred square 50..150.
        float scale = Math.min(view.getWidth() / 200f, view.getHeight() / 100f);
        float left = (view.getWidth() - 200 * scale) / 2, top = (view.getHeight() - 100 * scale) / 2;
        // Move the square 30 px left, then drag its bottom-right corner 40 px left and 20 px up.
        drag(view, left + 100 * scale, top + 50 * scale, left + 70 * scale, top + 50 * scale);
        drag(view, left + 120 * scale, top + 100 * scale, left + 80 * scale, top + 80 * scale);
        crop.findViewById(R.id.btnCropDone).performClick();

        Uri cropped = shadowOf(crop).getResultIntent().getParcelableExtra("croppedUri");
        Bitmap saved = BitmapFactory.decodeFile(cropped.getPath());
        // That rectangle covers 60 x 80 source pixels, so the crop is saved at source resolution.
        assertEquals(60, saved.getWidth());
        assertEquals(80, saved.getHeight());
        // Crop pixel (0, 0) is source (20, 0), with red 20 and green 0; crop pixel (59, 79) is
        // source (79, 79).
        assertEquals(0xff000000 | 20 << 16, saved.getPixel(0, 0));
        assertEquals(0xff000000 | 79 << 16 | 79 << 8, saved.getPixel(59, 79));

        CropImageActivityWoman back = Robolectric.buildActivity(CropImageActivityWoman.class,
                CropImageActivityWoman.createIntent(RuntimeEnvironment.getApplication(), source)).setup().get();
        // Back on a fresh crop screen cancels and finishes it.
        back.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
        assertTrue(back.isFinishing());
    }

    @Test
    public void anInvalidPickStartsNoCrop() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.lin_gallery).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        File missing = new File(Environment.getExternalStorageDirectory(), "missing.png");
        // Three results are fed to the same pick: a missing file, a directory, and a content Uri
        // that no provider answers.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(missing)));
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(Environment.getExternalStorageDirectory())));
        // A content Uri that no provider answers resolves to no path.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://nobody/images/1")));
        // No crop request may be queued after any of the three.
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }

    /** Answers every query with one row whose _data is "/data" + the Uri's path + the selection's argument. */
    public static class DataProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_data"});
            cursor.addRow(new Object[]{"/data" + uri.getPath() + (args == null ? "" : "/" + args[0])});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        /**
         * insert returns null, so a save into a media store answered by this provider gets no Uri;
         * FrameEditorTest relies on that.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private static void documentsProvider(String authority) {
        ResolveInfo info = new ResolveInfo();
        info.providerInfo = new ProviderInfo();
        info.providerInfo.authority = authority;
        // The framework treats a Uri as a document Uri only if its authority belongs to a provider
        // answering DocumentsContract.PROVIDER_INTERFACE, so each authority is registered with the
        // package manager under that intent.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), info);
    }

    @Test
    public void getPathFromUriResolvesFileContentAndDocumentUris() {
        // The media and downloads authorities both answer with DataProvider's encoded path.
        Robolectric.buildContentProvider(DataProvider.class).create("media");
        Robolectric.buildContentProvider(DataProvider.class).create("downloads");
        documentsProvider("com.android.externalstorage.documents");
        documentsProvider("com.android.providers.media.documents");
        documentsProvider("com.android.providers.downloads.documents");
        String storage = Environment.getExternalStorageDirectory().getPath();

        // MainActivity overrides getPathFromUri; the camera screen uses ToolsActivity's.
        ToolsActivity[] screens = {Robolectric.buildActivity(MainActivity.class).setup().get(), startCamera()};
        // Both screens must give the same result for every Uri.
        for (ToolsActivity screen : screens) {
            assertEquals("/sdcard/a.jpg", screen.getPathFromUri(Uri.parse("file:///sdcard/a.jpg")));
            assertEquals("/data/external/images/media/7",
                    screen.getPathFromUri(Uri.parse("content://media/external/images/media/7")));
            // On the primary volume, the document id maps into external storage; another volume
            // id, as below, resolves to null.
            assertEquals(storage + "/DCIM/a.jpg", screen.getPathFromUri(
                    DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:DCIM/a.jpg")));
            assertNull(screen.getPathFromUri(
                    DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "1234-ABCD:a.jpg")));
            // image:42 is looked up in the media images table with 42 as the selection argument,
            // as the expected path shows.
            assertEquals("/data/external/images/media/42", screen.getPathFromUri(
                    DocumentsContract.buildDocumentUri("com.android.providers.media.documents", "image:42")));
            // A numeric downloads id resolves through the public_downloads table.
            assertEquals("/data/public_downloads/9", screen.getPathFromUri(
                    DocumentsContract.buildDocumentUri("com.android.providers.downloads.documents", "9")));
            // Newer download providers give the path itself, or an id that names no row here.
            assertEquals("/sdcard/Download/a.jpg", screen.getPathFromUri(
                    DocumentsContract.buildDocumentUri("com.android.providers.downloads.documents", "raw:/sdcard/Download/a.jpg")));
            assertNull(screen.getPathFromUri(
                    DocumentsContract.buildDocumentUri("com.android.providers.downloads.documents", "msf:12")));
        }
    }
}
