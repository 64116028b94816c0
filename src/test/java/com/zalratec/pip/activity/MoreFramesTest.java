/*
 * Exercises MoreFramesActivity against a local AppServer serving files from stubs/server-files,
 * whose base URL each test caches under baseUrl before the activity opens. Responses arrive
 * asynchronously, so tests poll with waitFor, which idles the main looper between checks until a
 * condition holds or ten seconds pass. Files the activity downloads are located through file, and
 * write pre-creates empty ones so a frame counts as already downloaded before the screen opens.
 * The tests cover the grid with its ad slot, tapping to download and open the camera, failed
 * downloads, running offline and server errors.
 */
package com.zalratec.pip.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.pipcamera.alphaphoto.pipcamera_collagemaker.R;
import com.sun.net.httpserver.HttpServer;
import com.zalratec.pip.utils.CacheManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.Callable;

import stub.server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class MoreFramesTest {
    private AppServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 picks a free port, and the server's actual base URL is cached so the activity
        // sends its requests there.
        server = AppServer.start(0, new File("stubs/server-files"));
        CacheManager.getInstance().putString("baseUrl", server.getBaseUrl());
    }

    @After
    public void stopServer() {
        // The server is stopped after every test, passing or failing, so its port is released.
        server.stop();
    }

    private MoreFramesActivity open() {
        // FromMain is left empty here, yet assertCameraIntent still expects the More Frames text
        // on the camera intent.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MoreFramesActivity.class)
                .putExtra("FromMain", "");
        return Robolectric.buildActivity(MoreFramesActivity.class, intent).setup().get();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // The ten-second limit is measured in wall-clock time.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call() && System.currentTimeMillis() < deadline) {
            // Idling lets callbacks posted to the main looper by network work run, and the short
            // sleep gives that work time to progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The condition is checked once more, so one that turned true right at the deadline still
        // passes; otherwise the test fails with timed out.
        assertTrue("timed out", condition.call());
    }

    private static File file(int folder, String name) {
        // The folder string is joined directly onto the external storage path, and name is
        // resolved inside it; an empty name gives the folder itself.
        return new File(Environment.getExternalStorageDirectory()
                + RuntimeEnvironment.getApplication().getString(folder), name);
    }

    private static void write(File... files) throws Exception {
        for (File f : files) {
            f.getParentFile().mkdirs();
            // Each file is created empty, so a later length() > 0 check can tell a real download
            // apart from these.
            new FileOutputStream(f).close();
        }
    }

    private static RecyclerView loadedGrid(final MoreFramesActivity activity) throws Exception {
        final RecyclerView grid = activity.findViewById(R.id.recyclerFrames);
        // The adapter is set only once frame data arrives; the extra idle lets the grid lay out
        // and bind its rows before row looks them up.
        waitFor(() -> grid.getAdapter() != null);
        shadowOf(Looper.getMainLooper()).idle();
        return grid;
    }

    private static View row(RecyclerView grid, int position) {
        // Throws NullPointerException if the position has not been laid out.
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void showsServedFramesInAGridWithAFullRowAdSlot() throws Exception {
        MoreFramesActivity activity = open();
        RecyclerView grid = loadedGrid(activity);

        // The loading dialog exists and has been dismissed once the data arrived.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The cached frame data holds icon URLs built from the served base URL.
        assertTrue(CacheManager.getInstance().getString("MoreFrameData", "")
                .contains(server.getBaseUrl() + "/PIPOnline/icon/iOnline4.jpg"));
        // f1, f2, ad, f3, f4: the ad slot before the third frame takes a whole row
        GridLayoutManager layout = (GridLayoutManager) grid.getLayoutManager();
        // There are two spans per row and five items: frames at 0, 1, 3 and 4 and the ad slot at
        // 2. Frames take one span and the ad two, and only frame rows have a view_select mark,
        // shown while the frame is not downloaded.
        assertEquals(2, layout.getSpanCount());
        assertEquals(5, grid.getAdapter().getItemCount());
        for (int i = 0; i < 5; i++) {
            assertEquals(i == 2 ? 2 : 1, layout.getSpanSizeLookup().getSpanSize(i));
            View select = row(grid, i).findViewById(R.id.view_select);
            assertEquals(i == 2, select == null);
            if (i != 2) {
                assertEquals(View.VISIBLE, select.getVisibility());
            }
        }
        assertEquals(View.VISIBLE, row(grid, 2).findViewById(R.id.emptyView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.relDataNotFound).getVisibility());

        // Offline, a row rebound for another frame drops the icon it showed.
        final ImageView icon = row(grid, 0).findViewById(R.id.ivSticker);
        // The first icon must load before going offline so there is a drawable to lose.
        waitFor(() -> icon.getDrawable() != null);
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Binding holder 0 to position 1 makes it act as a row reused for another frame.
        grid.getAdapter().bindViewHolder(grid.findViewHolderForAdapterPosition(0), 1);
        assertNull(icon.getDrawable());
        // The ad slot stays one, with no frame to open.
        assertEquals(2, layout.getSpanSizeLookup().getSpanSize(2));
    }

    @Test
    public void downloadsATappedFrameAndItsPreviewOpensTheCameraOnIt() throws Exception {
        // frame 1 is already downloaded, so frame 3 comes second in the camera's list
        write(file(R.string.app_folder_frame, "onlineFrame1"), file(R.string.app_folder_mask, "onlineMask1"),
                file(R.string.app_folder_icon_time, "1_icon_iOnline1"), file(R.string.app_folder_icon, "iOnline1"));
        final MoreFramesActivity activity = open();
        RecyclerView grid = loadedGrid(activity);

        // Row 3 is the third frame; tapping it shows the drawer and the avi loader while the
        // download runs.
        row(grid, 3).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rel_drawerlayout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.avi).getVisibility());
        final View completed = activity.findViewById(R.id.tv_completed);
        final ImageView preview = activity.findViewById(R.id.iv_frame);
        waitFor(() -> completed.getVisibility() == View.VISIBLE && preview.getDrawable() != null);

        // Frame, mask and icon for frame 3 all arrive with content, unlike the empty files written
        // up front.
        assertTrue(file(R.string.app_folder_frame, "onlineFrame3").length() > 0);
        assertTrue(file(R.string.app_folder_mask, "onlineMask3").length() > 0);
        assertTrue(file(R.string.app_folder_icon, "iOnline3").length() > 0);
        // The timed icon folder holds the pre-written 1_icon_iOnline1 plus one new entry for frame
        // 3. The list order is unspecified, so both slots are checked, and only the suffix is
        // checked because the prefix isn't fixed here.
        String[] timed = file(R.string.app_folder_icon_time, "").list();
        assertEquals(2, timed.length);
        assertTrue(timed[0].endsWith("_icon_iOnline3") || timed[1].endsWith("_icon_iOnline3"));
        assertEquals(View.GONE, activity.findViewById(R.id.avi).getVisibility());
        // Idling lets the rebinding after the download reach the rows: frame 3 loses its mark
        // while frames 2 and 4 keep theirs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, row(grid, 3).findViewById(R.id.view_select).getVisibility());
        assertEquals(View.VISIBLE, row(grid, 4).findViewById(R.id.view_select).getVisibility());
        assertEquals(View.VISIBLE, row(grid, 1).findViewById(R.id.view_select).getVisibility());

        preview.performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.rel_drawerlayout).getVisibility());
        // Tapping the preview hides the drawer at once, but the camera starts only after a delay,
        // so 600 ms of looper time is run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertCameraIntent(started, "onlineFrame3");

        // Registers one back-facing camera before PIPCamActivity is built from the started intent.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        PIPCamActivity camera = Robolectric.buildActivity(PIPCamActivity.class, started).setup().get();
        // selectedPosition must point at the downloaded frame 3 file in the camera's frame list.
        assertEquals(1, camera.selectedPosition);
        assertEquals(file(R.string.app_folder_frame, "onlineFrame3").getPath(),
                camera.frames.get(camera.selectedPosition).getPath());
    }

    @Test
    public void aSecondTapWhileTheFirstFrameDownloadsMarksEachRowItsOwn() throws Exception {
        MoreFramesActivity activity = open();
        RecyclerView grid = loadedGrid(activity);
        // Row 4 is tapped while row 3's download is still running, and each row must end up marked
        // by its own download.
        row(grid, 3).performClick();
        row(grid, 4).performClick();
        // The test waits for both icon files, then idles so the row rebinding runs before the
        // marks are checked.
        waitFor(() -> file(R.string.app_folder_icon, "iOnline3").exists() && file(R.string.app_folder_icon, "iOnline4").exists());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, row(grid, 3).findViewById(R.id.view_select).getVisibility());
        assertEquals(View.GONE, row(grid, 4).findViewById(R.id.view_select).getVisibility());
    }

    private static void assertCameraIntent(Intent started, String frameName) {
        assertEquals(PIPCamActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.txt_more_frames), started.getStringExtra("FromMain"));
        // The camera intent marks the frame as online and names its frame file in
        // shortingPositionByName.
        assertEquals("ON", started.getStringExtra("Internet"));
        assertEquals(frameName, started.getStringExtra("shortingPositionByName"));
    }

    @Test
    public void aDownloadedFrameOpensTheCameraAtOnce() throws Exception {
        // Icon, frame and mask for frame 4 exist before loading, so its row starts unmarked and a
        // tap skips the download drawer.
        write(file(R.string.app_folder_icon, "iOnline4"), file(R.string.app_folder_frame, "onlineFrame4"),
                file(R.string.app_folder_mask, "onlineMask4"));
        MoreFramesActivity activity = open();
        RecyclerView grid = loadedGrid(activity);
        assertEquals(View.GONE, row(grid, 4).findViewById(R.id.view_select).getVisibility());

        row(grid, 4).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.rel_drawerlayout).getVisibility());
        assertCameraIntent(shadowOf(activity).getNextStartedActivity(), "onlineFrame4");
    }

    @Test
    public void aFailedDownloadEndsTheChainWithAToastAndLeavesTheRowUnmarked() throws Exception {
        // A temporary server root holds only frame 1's icon and frame file, so a download needing
        // its mask cannot complete.
        File root = Files.createTempDirectory("frames").toFile();
        for (String path : new String[]{"PIPOnline/icon/iOnline1.jpg", "PIPOnline/frame/onlineFrame1.png"}) {
            File copy = new File(root, path);
            copy.getParentFile().mkdirs();
            Files.copy(new File("stubs/server-files", path).toPath(), copy.toPath());
        }
        AppServer noMasks = AppServer.start(0, root);
        try {
            CacheManager.getInstance().putString("baseUrl", noMasks.getBaseUrl());
            MoreFramesActivity activity = open();
            RecyclerView grid = loadedGrid(activity);
            row(grid, 0).performClick();
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

            // The frame file was saved but the icon was not, no completed text shows, and the row
            // keeps its not-downloaded mark.
            assertTrue(file(R.string.app_folder_frame, "onlineFrame1").length() > 0);
            assertFalse(file(R.string.app_folder_icon, "iOnline1").exists());
            assertEquals(View.INVISIBLE, activity.findViewById(R.id.tv_completed).getVisibility());
            assertEquals(View.VISIBLE, row(grid, 0).findViewById(R.id.view_select).getVisibility());
        } finally {
            // The extra server is stopped even if an assert fails.
            noMasks.stop();
        }
    }

    @Test
    public void offlineShowsTheNotFoundViewWithoutARequest() {
        // The active network is removed before the activity opens.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        MoreFramesActivity activity = open();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.relDataNotFound).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.recyclerFrames).getVisibility());
        // With no network, no dialog is created, no toast is shown and nothing is cached.
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals("", CacheManager.getInstance().getString("MoreFrameData", ""));
    }

    @Test
    public void aServerErrorShowsTheToastAndDismissesTheDialog() throws Exception {
        // JDK HttpServer bound to loopback on a free port; every path replies 500 with the current
        // body.
        HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A one-element array lets the handler lambda read a body that the test changes later.
        final String[] reply = {"{\"error\":\"down\"}"};
        failing.createContext("/", exchange -> {
            byte[] body = reply[0].getBytes("UTF-8");
            exchange.sendResponseHeaders(500, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        failing.start();
        try {
            CacheManager.getInstance().putString("baseUrl", "http://127.0.0.1:" + failing.getAddress().getPort());
            open();
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            // A 500 reply with a JSON body shows that body verbatim as the toast and dismisses the
            // dialog.
            assertEquals("{\"error\":\"down\"}", ShadowToast.getTextOfLatestToast());
            assertNotNull(ShadowDialog.getLatestDialog());
            assertFalse(ShadowDialog.getLatestDialog().isShowing());

            // A body that is no JSON object reaches another failure callback; the dialog goes too.
            reply[0] = "down";
            // The second open gets the plain body, and the wait ends once the newest dialog is
            // dismissed.
            open();
            waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        } finally {
            // Stopping with no delay closes the port at once.
            failing.stop(0);
        }
    }
}
