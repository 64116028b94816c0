package com.zalratec.pip.activity;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.LinearLayout;

import com.zalratec.pip.model.FrameItem2;
import com.zalratec.pip.utils.CacheManager;
import com.zalratec.pip.utils.FileUtils;
import com.pipcamera.alphaphoto.pipcamera_collagemaker.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Helpers shared by the app's screens: links, sharing, media files, bitmaps, and the frame sets.
 * A frame set is three lists that line up index by index: masks, frames and their icons.
 */
public class ToolsActivity extends BaseActivity {
    public static final String STORE_URL = "https://play.google.com/store/apps/details?id=";
    public String baseUrl = "";
    public LinearLayout adContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        baseUrl = CacheManager.getInstance().getString("baseUrl", "");
    }

    public void openUrl(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public void shareApp(Activity activity) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        share.putExtra(Intent.EXTRA_TEXT, getString(R.string.txt_app_share_info) + "\n" + STORE_URL + activity.getPackageName());
        activity.startActivity(Intent.createChooser(share, getString(R.string.app_name)));
    }

    public static void scanMediaFile(Context context, String path) {
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }

    /**
     * The file path behind uri, or null when it can't be resolved.
     */
    protected String getPathFromUri(Uri uri) {
        try {
            return FileUtils.getPath(this, uri);
        } catch (URISyntaxException e) {
            return null;
        }
    }

    public static int getMinDimension(Bitmap bitmap) {
        return Math.min(bitmap.getWidth(), bitmap.getHeight());
    }

    /**
     * A soft blur of source at width x height: shrunk eightfold, box-blurred, then scaled back up
     * with filtering.
     */
    public static Bitmap blurBitmap(Context context, Bitmap source, int width, int height) {
        int w = Math.max(1, width / 8);
        int h = Math.max(1, height / 8);
        int[] pixels = new int[w * h];
        Bitmap.createScaledBitmap(source, w, h, true).getPixels(pixels, 0, w, 0, 0, w, h);
        int[] blurred = new int[w * h];
        int radius = 2;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                for (int yy = Math.max(0, y - radius); yy <= Math.min(h - 1, y + radius); yy++) {
                    for (int xx = Math.max(0, x - radius); xx <= Math.min(w - 1, x + radius); xx++) {
                        int c = pixels[yy * w + xx];
                        a += c >>> 24;
                        r += (c >> 16) & 0xff;
                        g += (c >> 8) & 0xff;
                        b += c & 0xff;
                        n++;
                    }
                }
                blurred[y * w + x] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
        return Bitmap.createScaledBitmap(Bitmap.createBitmap(blurred, w, h, Bitmap.Config.ARGB_8888), width, height, true);
    }

    /**
     * Adds a copy of the JPEG at path to the shared images and returns its content Uri. The media
     * store takes no file path (_data) from apps, so the bytes are copied in.
     */
    public Uri insertImageToMediaStore(String path) throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, new File(path).getName());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri != null) {
            InputStream in = new FileInputStream(path);
            try {
                OutputStream out = getContentResolver().openOutputStream(uri);
                try {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
        }
        return uri;
    }

    /**
     * Background choices: 0 picks from the gallery, 1 is the original picture, the rest are
     * bundled backgrounds.
     */
    public ArrayList<Integer> getBgIds() {
        return new ArrayList<>(Arrays.asList(R.drawable.ic_bg_gallery, R.drawable.ic_bg_original,
                R.drawable.bg_1, R.drawable.bg_2, R.drawable.bg_3, R.drawable.bg_4, R.drawable.bg_5, R.drawable.bg_6));
    }

    /**
     * The backgrounds are small enough to be their own thumbnails.
     */
    public ArrayList<Integer> getBgIconIds() {
        return getBgIds();
    }

    public ArrayList<FrameItem2> getAbcMaskItems() {
        return bundledItems("abc_mask", 16);
    }

    public ArrayList<FrameItem2> getAbcFrameItems() {
        return bundledItems("abc_frame", 16);
    }

    public ArrayList<FrameItem2> getAbcIconItems() {
        return bundledItems("abc_icon", 16);
    }

    public ArrayList<FrameItem2> getLoveMaskItems() {
        return bundledItems("love_mask", 9);
    }

    public ArrayList<FrameItem2> getLoveFrameItems() {
        return bundledItems("love_frame", 9);
    }

    public ArrayList<FrameItem2> getLoveIconItems() {
        return bundledItems("love_icon", 9);
    }

    /**
     * The masks of the downloaded online frames, then the bundled PIP masks.
     */
    public ArrayList<FrameItem2> getOnlineMaskItems() {
        return onlineItems(R.string.app_folder_mask, "onlineMask", "pip_mask");
    }

    public ArrayList<FrameItem2> getOnlineFrameItems() {
        return onlineItems(R.string.app_folder_frame, "onlineFrame", "pip_frame");
    }

    public ArrayList<FrameItem2> getIconTimeItems() {
        ArrayList<FrameItem2> items = new ArrayList<>();
        for (int id : downloadedFrameIds()) {
            items.add(new FrameItem2(iconTimeFile(id).getPath()));
        }
        items.addAll(bundledItems("i", 32));
        return items;
    }

    private ArrayList<FrameItem2> onlineItems(int folderName, String fileName, String bundledPrefix) {
        ArrayList<FrameItem2> items = new ArrayList<>();
        for (int id : downloadedFrameIds()) {
            items.add(new FrameItem2(new File(folder(folderName), fileName + id).getPath()));
        }
        items.addAll(bundledItems(bundledPrefix, 32));
        return items;
    }

    private ArrayList<FrameItem2> bundledItems(String prefix, int count) {
        ArrayList<FrameItem2> items = new ArrayList<>();
        for (int n = 1; n <= count; n++) {
            items.add(new FrameItem2(getResources().getIdentifier(prefix + n, "drawable", getPackageName())));
        }
        return items;
    }

    private File folder(int folderName) {
        return new File(Environment.getExternalStorageDirectory().toString() + getString(folderName));
    }

    /**
     * Ids of the online frames whose download chain ended (its last step writes the icon) and whose
     * mask, frame and time-stamped icon are on the device, in ascending order.
     */
    private List<Integer> downloadedFrameIds() {
        List<Integer> ids = new ArrayList<>();
        File[] masks = folder(R.string.app_folder_mask).listFiles();
        if (masks != null) {
            for (File mask : masks) {
                try {
                    int id = Integer.parseInt(mask.getName().replace("onlineMask", ""));
                    if (new File(folder(R.string.app_folder_icon), "iOnline" + id).exists()
                            && new File(folder(R.string.app_folder_frame), "onlineFrame" + id).exists() && iconTimeFile(id) != null) {
                        ids.add(id);
                    }
                } catch (NumberFormatException e) {
                    // not a downloaded mask
                }
            }
        }
        Collections.sort(ids);
        return ids;
    }

    /**
     * The newest time-stamped icon of online frame id, or null.
     */
    private File iconTimeFile(int id) {
        File newest = null;
        File[] icons = folder(R.string.app_folder_icon_time).listFiles();
        if (icons != null) {
            for (File icon : icons) {
                if (icon.getName().endsWith("_" + getString(R.string.app_file_icons) + "iOnline" + id)
                        && (newest == null || icon.getName().compareTo(newest.getName()) > 0)) {
                    newest = icon;
                }
            }
        }
        return newest;
    }
}
