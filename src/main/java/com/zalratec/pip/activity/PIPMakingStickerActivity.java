/*
 * Builds a picture-in-picture image from one photo: a frame mask, the result of blurBitmap on the
 * photo cut to the mask's shape, a draggable filtered copy of the photo, an overlay frame, and
 * stickers, then saves the rendered sticker view as a JPEG and opens ShareActivity. onCreate
 * decodes the photo named in the intent, makes working copies, picks three index-aligned frame
 * lists from the "FromMain" extra and starts LoadBackgroundTask, which builds the shared
 * scaledBackground, foregroundBitmap and maskedBitmap fields and shows them. The filter,
 * background and frame pickers later rebuild the same fields, and each picker's handler returns at
 * once while frameLoading is true. Stickers come from fourteen categories whose remote URLs are
 * built from parallel arrays and mapped to files under external storage.
 */
package com.zalratec.pip.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdView;
import com.zalratec.pip.StickerViewApp.DrawableSticker;
import com.zalratec.pip.StickerViewApp.Sticker;
import com.zalratec.pip.StickerViewApp.StickerView;
import com.zalratec.pip.adapter.BackgroundAdapter;
import com.zalratec.pip.adapter.FilterAdapter;
import com.zalratec.pip.adapter.FilterListAdapter;
import com.zalratec.pip.adapter.PipStyleAdapter;
import com.zalratec.pip.adapter.StickerAdapter;
import com.zalratec.pip.adapter.StickerCategoryAdapter;
import com.zalratec.pip.custom.CustomTextView;
import com.zalratec.pip.custom.TintableImageView;
import com.zalratec.pip.custom.TouchDragListener;
import com.zalratec.pip.listener.BackgroundSelectListener;
import com.zalratec.pip.listener.FilterSelectListener;
import com.zalratec.pip.listener.OnFrameClickListener;
import com.zalratec.pip.model.FrameItem2;
import com.zalratec.pip.model.StickerCategory;
import com.zalratec.pip.model.StickerItem;
import com.zalratec.pip.utils.BitmapUtils;
import com.zalratec.pip.utils.ClickCounter;
import com.zalratec.pip.utils.ConnectionUtils;
import com.zalratec.pip.utils.CrashHandler;
import com.zalratec.pip.utils.PathUtils;
import com.pipcamera.alphaphoto.pipcamera_collagemaker.R;
import com.wang.avi.AVLoadingIndicatorView;
import com.zomato.photofilters.FilterPack;
import com.zomato.photofilters.imageprocessors.Filter;
import com.zomato.photofilters.utils.ThumbnailItem;
import com.zomato.photofilters.utils.ThumbnailsManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class PIPMakingStickerActivity extends ToolsActivity implements View.OnClickListener {
    /**
     * Starts empty and is handed to StickerAdapter only as its first list; selectCategory later
     * replaces the adapter's contents through updateStickers.
     */
    List<StickerItem> stickerList = new ArrayList<>();
    RelativeLayout pipLayout;
    Bitmap backgroundBitmap;
    /**
     * EXIF rotation of the intent's image, read once in onCreate and passed to both filter
     * adapters.
     */
    int imageRotation;
    LinearLayout thirdDivisionOption;
    AppCompatImageView closeButton;
    AppCompatImageView checkMarkButton;
    /**
     * Sticker the close, check and delete paths act on; onStickerTouched sets it, and
     * removeSelectedSticker moves it to the last remaining sticker or null.
     */
    Sticker selectedSticker;
    /**
     * File name of the most recent save inside the app folder; SaveImageTask deletes that file
     * before recording the new name, so repeated saves keep one output file.
     */
    String savedFileName;
    /**
     * URI of the last saved image, from the media store or the FileProvider; shareImage reads it,
     * so it must be set by a successful save first.
     */
    Uri savedUri;
    /**
     * Incremented each time a sticker is added and reset to zero when a sticker is touched.
     */
    int clickCount;
    String fromScreen = "";
    /**
     * The five category arrays are parallel and indexed by the same category index ci;
     * loadStickerCategories fills them and buildStickerList and selectCategory read them, so their
     * order must match.
     */
    String[] categoryNames = {};
    String[] categoryFolders = {};
    String[] categoryFilePrefixes = {};
    String selectedCategory = "";
    Integer[] categoryIcons = {};
    Integer[] categoryCounts = {};
    StickerView stickerView;
    public String cameraImagePath;
    String imagePath;
    /**
     * Content URI returned by the gallery or document picker in onActivityResult.
     */
    Uri pickedUri = null;
    RecyclerView backChangeRecycler;
    private TabLayout tabLayout;
    View frameTabView;
    View backChangeTabView;
    View backgroundTabView;
    View foregroundTabView;
    View stickersTabView;
    public AVLoadingIndicatorView loadingIndicator;
    /**
     * The working photo; onCreate, the background picker and reloadImage replace it, and the
     * background filter copies it before filtering.
     */
    Bitmap sourceBitmap = null;
    ImageView backFrameView;
    ImageView movView;
    ImageView mainFrameView;
    CustomTextView saveButton;
    /**
     * Starts true so every picker ignores clicks until the first LoadBackgroundTask reaches
     * onPostExecute.
     */
    boolean frameLoading = true;
    /**
     * Mutable copy of sourceBitmap that LoadBackgroundTask and the background paths pass to
     * blurBitmap.
     */
    Bitmap sourceCopy;
    Bitmap filterCopyP;
    /**
     * filterCopyQ receives a fresh copy of filterCopyS on each foreground filter choice, and
     * filterResult holds the filtered output that LoadBackgroundTask redisplays after a frame
     * change.
     */
    Bitmap filterCopyQ;
    Bitmap filterResult;
    Bitmap filterCopyS;
    /**
     * Copy of the first decoded photo kept so background option 1 can restore it after other
     * backgrounds replaced sourceBitmap.
     */
    Bitmap filterSourceT;
    /**
     * The frame mask scaled by displayDensity; its width and height set the size of maskedBitmap,
     * foregroundBitmap and the scaled foreground shown in movView.
     */
    Bitmap scaledBackground;
    int selectedStyle = 0;
    /**
     * Density of scaledBackground, copied onto an offline overlay frame bitmap so it draws at the
     * same density as the mask.
     */
    int bitmapDensity = 0;
    ImageView giftView;

    FilterAdapter backgroundFilterAdapter;
    FilterListAdapter foregroundFilterAdapter;
    ArrayList<StickerCategory> stickerCategories;
    StickerCategoryAdapter categoryAdapter;
    StickerAdapter stickerAdapter;
    PipStyleAdapter frameAdapter;
    RecyclerView frameRecycler;
    RecyclerView foregroundFilterRecycler;
    RecyclerView backgroundFilterRecycler;
    RecyclerView categoryRecycler;
    RecyclerView stickerRecycler;
    public Animation slideUpAnimation;
    public Animation slideDownAnimation;
    /**
     * Display density truncated to an int by the cast in onCreate, so 2.75 becomes 2 and every
     * frame is scaled by a whole factor.
     */
    int displayDensity;
    /**
     * primaryFrames supplies the mask, secondaryFrames the overlay frame and tertiaryFrames the
     * thumbnails in the frame picker; selectedStyle indexes the first two, so all three must stay
     * index-aligned.
     */
    public ArrayList<FrameItem2> primaryFrames;
    public ArrayList<FrameItem2> secondaryFrames;
    public ArrayList<FrameItem2> tertiaryFrames;
    Bitmap foregroundBitmap;
    Bitmap maskedBitmap;
    boolean filterApplied = false;
    /**
     * Remote URLs of the current category's stickers in number order, rebuilt by selectCategory
     * and used by the sticker click handler only while online.
     */
    public ArrayList<String> stickerPaths;

    static {
        // The photofilters library runs its filters in this native library, so it is loaded once
        // per class before any processFilter call.
        System.loadLibrary("NativeImageProcessor");
    }

    /**
     * Adds five tabs built from the same custom layout; the tab listener in onCreate switches on
     * positions 0 to 4, so this order decides which recycler each tab shows.
     */
    private void setupTabs() {

        /*Tab 1*/
        frameTabView = LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
        CustomTextView frameTabText = (CustomTextView) frameTabView.findViewById(R.id.text);
        TintableImageView frameTabIcon = (TintableImageView) frameTabView.findViewById(R.id.image);
        frameTabText.setText(getString(R.string.txt_module));
        frameTabIcon.setImageResource(R.drawable.ic_module);
        tabLayout.addTab(tabLayout.newTab().setCustomView(frameTabView));

        /*Tab 2*/
        foregroundTabView = LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
        CustomTextView foregroundTabText = (CustomTextView) foregroundTabView.findViewById(R.id.text);
        TintableImageView foregroundTabIcon = (TintableImageView) foregroundTabView.findViewById(R.id.image);
        foregroundTabText.setText(getString(R.string.txt_foreground));
        foregroundTabIcon.setImageResource(R.drawable.ic_foreground);
        tabLayout.addTab(tabLayout.newTab().setCustomView(foregroundTabView));

        /*Tab 3*/
        backgroundTabView = LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
        CustomTextView backgroundTabText = (CustomTextView) backgroundTabView.findViewById(R.id.text);
        TintableImageView backgroundTabIcon = (TintableImageView) backgroundTabView.findViewById(R.id.image);
        backgroundTabText.setText(getString(R.string.txt_background));
        backgroundTabIcon.setImageResource(R.drawable.ic_background);
        tabLayout.addTab(tabLayout.newTab().setCustomView(backgroundTabView));

        /*Tab 4*/
        stickersTabView = LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
        CustomTextView stickersTabText = (CustomTextView) stickersTabView.findViewById(R.id.text);
        TintableImageView stickersTabIcon = (TintableImageView) stickersTabView.findViewById(R.id.image);
        stickersTabText.setText(getString(R.string.txt_stickers));
        stickersTabIcon.setImageResource(R.drawable.ic_stickers);
        tabLayout.addTab(tabLayout.newTab().setCustomView(stickersTabView));

        /*Tab 5*/
        backChangeTabView = LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
        CustomTextView backChangeTabText = (CustomTextView) backChangeTabView.findViewById(R.id.text);
        TintableImageView backChangeTabIcon = (TintableImageView) backChangeTabView.findViewById(R.id.image);
        backChangeTabText.setText(getString(R.string.txt_back_change));
        backChangeTabIcon.setImageResource(R.drawable.ic_backchange);
        tabLayout.addTab(tabLayout.newTab().setCustomView(backChangeTabView));
    }



    private void pickImageFromGallery() {
        // Request code 1 marks a gallery pick; onActivityResult reads the returned URI for that
        // code.
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        photoPickerIntent.setType("image/*");
        startActivityForResult(Intent.createChooser(photoPickerIntent, getString(R.string.txt_select_picture)), 1);
    }

    /**
     * Fills the five parallel category arrays and builds one category per icon, each holding the
     * remote sticker list from buildStickerList; all five arrays have fourteen entries, so the
     * loop bound on categoryIcons covers each of them.
     */
    private ArrayList<StickerCategory> loadStickerCategories() {

        categoryNames = new String[]{"Art", "Birthday", "Candy", "Cool", "Comic", "Decorative", "Emoji", "Food", "Glasses", "Magic", "Panda", "PopArt", "Socialize", "Space"};
        // Index 4 pairs the name "Comic" with the "/PIPStickers/cosmic/" folder and the "comic_"
        // prefix; the sticker click handler strips that same folder for Comic.
        categoryFolders = new String[]{"/PIPStickers/art/", "/PIPStickers/birthday/", "/PIPStickers/candy/", "/PIPStickers/cool/", "/PIPStickers/cosmic/", "/PIPStickers/decorative/", "/PIPStickers/emoji/", "/PIPStickers/food/", "/PIPStickers/glasses/", "/PIPStickers/magic/", "/PIPStickers/panda/", "/PIPStickers/popart/", "/PIPStickers/socialize/", "/PIPStickers/space/"};
        categoryFilePrefixes = new String[]{"art_3d_", "birthday_", "candy_", "cool_", "comic_", "decorative_", "emoji_", "food_", "glasses_", "magic_", "panda_", "popart_", "socialize_", "space_"};
        categoryIcons = new Integer[]{R.drawable.ic_category_1, R.drawable.ic_category_2, R.drawable.ic_category_3, R.drawable.ic_category_4, R.drawable.ic_category_5, R.drawable.ic_category_6, R.drawable.ic_category_7, R.drawable.ic_category_8, R.drawable.ic_category_9, R.drawable.ic_category_10, R.drawable.ic_category_11, R.drawable.ic_category_12, R.drawable.ic_category_13, R.drawable.ic_category_14};
        // Category ci has categoryCounts[ci] stickers numbered from 1, so Art gives baseUrl +
        // "/PIPStickers/art/art_3d_1.png" through "art_3d_8.png".
        categoryCounts = new Integer[]{8, 7, 5, 29, 8, 10, 18, 14, 6, 30, 9, 14, 13, 9};

        ArrayList<StickerCategory> categories = new ArrayList<StickerCategory>();

        for (int ci = 0; ci < categoryIcons.length; ci++) {
            StickerCategory category = new StickerCategory();
            category.setStickers(buildStickerList(ci));
            category.setIcon(this.getResources().getDrawable(categoryIcons[ci]));
            category.setName(categoryNames[ci]);
            categories.add(category);
        }

        return categories;
    }

    /**
     * Builds the category strip and the sticker grid; choosing a category fills the grid through
     * selectCategory and slides the panel up, and choosing a sticker loads its local file and adds
     * it to stickerView.
     */
    private void setupStickerPanel() {

        stickerCategories = loadStickerCategories();
        categoryAdapter = new StickerCategoryAdapter(PIPMakingStickerActivity.this, stickerCategories, new BackgroundSelectListener() {
            @Override
            public void onItemClick(View view, int position) {
                selectCategory(position);
                toggleStickerPanel(thirdDivisionOption, stickerRecycler, true);
            }
        });
        categoryRecycler.setAdapter(categoryAdapter);

        // The grid starts with the empty stickerList and an empty category name until a category
        // is chosen.
        stickerAdapter = new StickerAdapter(PIPMakingStickerActivity.this, stickerList, selectedCategory);
        stickerAdapter.setOnStickerClickListener(new StickerAdapter.OnStickerClickListener() {
            @Override
            public void onItemClick(View v, int pos) {
                // The panel is hidden before the sticker loads, so it closes even when the file is
                // not there.
                toggleStickerPanel(thirdDivisionOption, stickerRecycler, false);
                clickCount++;
                String path = null;
                if (ConnectionUtils.isNetworkAvailable(PIPMakingStickerActivity.this)) {
                    if (selectedCategory.equalsIgnoreCase("Art")) {
                        // Each branch strips baseUrl plus its category's folder, leaving a bare
                        // file name such as "art_3d_2.png".
                        path = stickerPaths.get(pos).replace(baseUrl + "/PIPStickers/art/", "");
                    } else if (selectedCategory.equalsIgnoreCase("Birthday")) {
                        path = stickerPaths.get(pos).replace(baseUrl + "/PIPStickers/birthday/", "");
                    } else if (selectedCategory.equalsIgnoreCase("Candy")) {
                        path = stickerPaths.get(pos).replace(baseUrl + "/PIPStickers/candy/", "");
                    } else if (selectedCategory.equalsIgnoreCase("Cool")) {
                        path = stickerPaths.get(pos).replace(baseUrl + "/PIPStickers/cool/", "");
                    } else if (selectedCategory.equalsIgnoreCase("Comic")) {
                        path = stickerPaths.get(pos).replace(baseUrl + "/PIPStickers/cosmic/", "");
                    } else if (selectedCategory.equalsIgnoreCase("Decorative")) {
                        path = stickerPaths.get(pos).replace(baseUrl + "/PIPStickers/decorative/", "");
                    } else if (selectedCategory.equalsIgnoreCase("Emoji")) {
                        path = stickerPaths.get(pos).replace(baseUrl + "/PIPStickers/emoji/", "");
                    } else if (selectedCategory.equalsIgnoreCase("Food")) {
                        path = stickerPaths.get(pos).replace(baseUrl + "/PIPStickers/food/", "");
                    } else if (selectedCategory.equalsIgnoreCase("Glasses")) {
                        path = stickerPaths.get(pos).replace(baseUrl + "/PIPStickers/glasses/", "");
                    } else if (selectedCategory.equalsIgnoreCase("Magic")) {
                        path = stickerPaths.get(pos).replace(baseUrl + "/PIPStickers/magic/", "");
                    } else if (selectedCategory.equalsIgnoreCase("Panda")) {
                        path = stickerPaths.get(pos).replace(baseUrl + "/PIPStickers/panda/", "");
                    } else if (selectedCategory.equalsIgnoreCase("PopArt")) {
                        path = stickerPaths.get(pos).replace(baseUrl + "/PIPStickers/popart/", "");
                    } else if (selectedCategory.equalsIgnoreCase("Socialize")) {
                        path = stickerPaths.get(pos).replace(baseUrl + "/PIPStickers/socialize/", "");
                    } else if (selectedCategory.equalsIgnoreCase("Space")) {
                        path = stickerPaths.get(pos).replace(baseUrl + "/PIPStickers/space/", "");
                    }

                    // Stored sticker files carry no extension, so "cool_3.png" becomes the file
                    // name "cool_3".
                    String name = path.replace(".png", "");

                    File file = new File(Environment.getExternalStorageDirectory().toString() + getString(R.string.app_folder_sticker), name);
                    boolean fn = file.exists();
                    // A sticker not yet stored on the device only shows a message and adds
                    // nothing.
                    if (fn) {
                        path = file.getAbsolutePath();
                    } else {
                        Toast.makeText(PIPMakingStickerActivity.this, getString(R.string.txt_image_is_not_load_yet), Toast.LENGTH_SHORT).show();
                        return;
                    }
                } else {
                    // Offline, selectCategory kept only files found on the device, so pos indexes
                    // that shorter list and is read from the adapter, not from stickerPaths.
                    if (selectedCategory.equalsIgnoreCase("Art") ||
                            selectedCategory.equalsIgnoreCase("Birthday") ||
                            selectedCategory.equalsIgnoreCase("Candy") ||
                            selectedCategory.equalsIgnoreCase("Cool") ||
                            selectedCategory.equalsIgnoreCase("Comic") ||
                            selectedCategory.equalsIgnoreCase("Decorative") ||
                            selectedCategory.equalsIgnoreCase("Emoji") ||
                            selectedCategory.equalsIgnoreCase("Food") ||
                            selectedCategory.equalsIgnoreCase("Glasses") ||
                            selectedCategory.equalsIgnoreCase("Magic") ||
                            selectedCategory.equalsIgnoreCase("Panda") ||
                            selectedCategory.equalsIgnoreCase("PopArt") ||
                            selectedCategory.equalsIgnoreCase("Socialize") ||
                            selectedCategory.equalsIgnoreCase("Space")) {
                        path = stickerAdapter.getStickers().get(pos).getPath();
                    }
                }

                // The local path is wrapped as a file URI, opened through the content resolver and
                // decoded into a Drawable for a new DrawableSticker; a missing file is reported in
                // a message.
                Uri uri = Uri.fromFile(new File(path));
                try {
                    Drawable d = Drawable.createFromStream(getContentResolver().openInputStream(uri), uri.toString());
                    stickerView.addSticker(new DrawableSticker(d));
                } catch (FileNotFoundException e) {
                    Toast.makeText(PIPMakingStickerActivity.this, "" + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
        stickerRecycler.setAdapter(stickerAdapter);
    }


    /**
     * Leaves stickers movable and constrained; of the callbacks, only delete and touch-down change
     * state here, and the rest only log.
     */
    private void setupStickerListener() {

        stickerView.setLocked(false);
        stickerView.setConstrained(true);

        stickerView.setStickerListener(new StickerView.StickerListener() {

            @Override
            public void onStickerAdded(Sticker sticker) {
                Log.e("TAG", "onStickerAdded");
            }

            @Override
            public void onStickerClicked(Sticker sticker) {
                Log.e("TAG", "onStickerClicked");
            }

            @Override
            public void onStickerDeleted(Sticker sticker) {
                removeSelectedSticker();
                Log.e("TAG", "onStickerDeleted");
            }

            @Override
            public void onStickerDragFinished(Sticker sticker) {
                Log.e("TAG", "onStickerDragFinished");
            }

            @Override
            public void onStickerTouchedDown(Sticker sticker) {
                onStickerTouched(sticker);
            }

            @Override
            public void onStickerZoomFinished(Sticker sticker) {
                Log.e("TAG", "onStickerZoomFinished");
            }

            @Override
            public void onDoubleTapped(Sticker sticker) {
                Log.e("TAG", "onDoubleTapped: double tap will be with two click");
            }
        });
    }

    /**
     * After removal the selection falls back to the newest remaining sticker, or stays null when
     * none are left, so later close or check clicks have a target when possible.
     */
    private void removeSelectedSticker() {
        stickerView.removeSticker(selectedSticker);
        selectedSticker = null;
        if (stickerView.getStickerCount() != 0)
            selectedSticker = stickerView.getLastSticker();
    }

    private void saveImage() {
        // The indicator is hidden again by SaveImageTask.onPostExecute.
        loadingIndicator.setVisibility(View.VISIBLE);
        loadingIndicator.show();
        new SaveImageTask().execute();
    }

    private void startLoadBackground(FrameItem2 frame, FrameItem2 back) {
        // Each call starts a new task; frameLoading is what keeps pickers from starting another
        // while one runs.
        new LoadBackgroundTask(frame, back).execute();
    }

    public void shareImage() {
        Intent i = new Intent(this, ShareActivity.class);
        // The extra carries savedUri as a string under the key "uriImage".
        i.putExtra("uriImage", savedUri.toString());
        startActivity(i);
        overridePendingTransition(R.anim.enter, R.anim.exit);
    }

    @Override
    public void onBackPressed() {
        // Back shows a discard dialog and does not call super, so the activity closes only through
        // the Discard button.
        final Dialog dialog = new Dialog(PIPMakingStickerActivity.this);
        dialog.setContentView(R.layout.discard_dialog_view);
        // The dialog takes 90% of the screen width, so a 1080 pixel wide screen gives 972 pixels.
        double width = getResources().getDisplayMetrics().widthPixels * 0.90;

        dialog.getWindow().setLayout((int) width, LinearLayout.LayoutParams.WRAP_CONTENT);

        dialog.findViewById(R.id.tvDiscard).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                PIPMakingStickerActivity.this.finish();
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
            }
        });

        dialog.findViewById(R.id.tvKeep).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * style indexes both the mask and the overlay frame lists and also becomes selectedStyle, so
     * the frame picker ignores a later click on the same frame; pos and style are then passed to
     * the adapter to move its highlight.
     */
    public void applyFrame(int style, int pos) {
        selectedStyle = style;
        startLoadBackground(primaryFrames.get(selectedStyle), secondaryFrames.get(selectedStyle));
        frameAdapter.updateSelection(pos, style);
    }

    /**
     * Rebuilds the mask layer with a filtered photo: it rescales the current frame mask, filters
     * the given bitmap, passes it through blurBitmap at frame size, rescales it to exactly that
     * size and cuts it with the mask into maskedBitmap shown in backFrameView. The caller hands in
     * a fresh mutable copy of sourceBitmap, so sourceBitmap itself is never passed to the filter.
     */
    public void applyFilter(Bitmap sourceBitmap, Filter filter) {

        // Scales the frame by the whole-number density, so a 400 by 400 frame at density 2 yields
        // 800 by 800.
        int w = Math.round(backgroundBitmap.getWidth() * displayDensity);
        int h = Math.round(backgroundBitmap.getHeight() * displayDensity);
        scaledBackground = Bitmap.createScaledBitmap(backgroundBitmap, w, h, false);

        int width = scaledBackground.getWidth();
        int height = scaledBackground.getHeight();

        foregroundBitmap = blurBitmap(this, filter.processFilter(sourceBitmap), width, height);

        // Forces the processed foreground to the exact frame size before the two are composited
        // pixel for pixel at the origin.
        foregroundBitmap = Bitmap.createScaledBitmap(foregroundBitmap, w, h, false);

        maskedBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        // All layers share the frame's density so the ImageViews scale them alike.
        maskedBitmap.setDensity(scaledBackground.getDensity());
        foregroundBitmap.setDensity(scaledBackground.getDensity());
        bitmapDensity = scaledBackground.getDensity();

        Canvas canvas = new Canvas(maskedBitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // With DST_OUT, drawing the mask over the foreground keeps each foreground pixel scaled by
        // one minus the mask's alpha, so the photo remains only where the mask is transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        canvas.drawBitmap(foregroundBitmap, 0f, 0f, null);
        canvas.drawBitmap(scaledBackground, 0f, 0f, paint);
        paint.setXfermode(null);

        backFrameView.setImageBitmap(maskedBitmap);
    }

    /**
     * Shows the panel at once and slides it up, scrolling the given list back to its first item;
     * hiding slides it down and sets GONE only when that animation ends, so the panel stays
     * visible while it slides out.
     */
    public void toggleStickerPanel(final LinearLayout panel, RecyclerView rvSticker, boolean isShowAnimation) {
        if (isShowAnimation) {
            panel.setVisibility(View.VISIBLE);
            slideUpAnimation = AnimationUtils.loadAnimation(
                    getApplicationContext(), R.anim.slide_up);
            panel.startAnimation(slideUpAnimation);
            rvSticker.scrollToPosition(0);
        } else {
            slideDownAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down);
            panel.startAnimation(slideDownAnimation);
            slideDownAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) { }

                @Override
                public void onAnimationEnd(Animation animation) {
                    panel.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) { }
            });
        }
    }

    /**
     * Selection follows the touched sticker; its index in stickerView is used to mark it as
     * selected there.
     */
    public void onStickerTouched(Sticker sticker) {
        clickCount = 0;
        stickerView.setLocked(false);
        selectedSticker = sticker;
        stickerView.selectSticker(stickerView.indexOfSticker(selectedSticker));
        Log.e("TAG", "onStickerTouchedDown");
    }

    /**
     * Runs on a new thread because building filter previews is slow, then builds the two filter
     * adapters on the UI thread, as RecyclerView adapters must be set there.
     */
    public void loadFilterThumbnails(final Bitmap bitmap) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                // ThumbnailsManager keeps a shared static queue, so it is cleared before new
                // previews are queued.
                ThumbnailsManager.clearThumbs();

                final List<ThumbnailItem> filterList = new ArrayList<>();

                // The first entry is the unfiltered preview, added directly to filterList and also
                // queued with the manager.
                ThumbnailItem filterItem1 = new ThumbnailItem();
                filterItem1.image = bitmap;
                filterItem1.filterName = getString(R.string.filter_normal);
                ThumbnailsManager.addThumb(filterItem1);
                filterList.add(filterItem1);

                final List<Filter> filters = FilterPack.getFilterPack(PIPMakingStickerActivity.this);

                // The last three filters of the pack are left out, so a pack of 20 offers 17; a
                // pack of fewer than three leaves the loop with nothing to do.
                int limit = filters.size() - 3;
                for (int i = 0; i < limit; i++) {
                    Filter imageFilter = filters.get(i);
                    ThumbnailItem filterItem = new ThumbnailItem();
                    filterItem.image = bitmap;
                    filterItem.filter = imageFilter;
                    filterItem.filterName = imageFilter.getName();
                    ThumbnailsManager.addThumb(filterItem);
                }

                // processThumbs returns the previews for every queued item, and they follow the
                // first entry in filterList.
                filterList.addAll(ThumbnailsManager.processThumbs(PIPMakingStickerActivity.this));

                // Both adapters share filterList and each is set on its own recycler.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        backgroundFilterAdapter = new FilterAdapter(filterList, imageRotation, new FilterSelectListener() {
                            @Override
                            public void onFilterSelected(Filter filter) {
                                // Like frame clicks, ignored while LoadBackgroundTask rebuilds
                                // the bitmaps this reads.
                                if (frameLoading) return;
                                // filterApplied is set on each accepted background filter choice.
                                filterApplied = true;
                                // A new copy of the current sourceBitmap is taken on each choice,
                                // and any exception from the filtering is only printed.
                                sourceCopy = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
                                try {
                                    applyFilter(sourceCopy, filter);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        // FilterAdapter sits in backgroundFilterRecycler, which the third tab
                        // shows, and its choice redraws the masked layer in backFrameView.
                        backgroundFilterRecycler.setAdapter(backgroundFilterAdapter);
                    }
                });

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // FilterListAdapter drives the second tab and filters the draggable layer
                        // in movView instead of the masked layer.
                        foregroundFilterAdapter = new FilterListAdapter(filterList, imageRotation, new FilterSelectListener() {
                            @Override
                            public void onFilterSelected(Filter filter) {
                                if (frameLoading) return;
                                filterApplied = true;
                                // Each choice starts from filterCopyS, the untouched photo copy,
                                // so filters do not stack on earlier results.
                                filterCopyQ = filterCopyS.copy(Bitmap.Config.ARGB_8888, true);
                                filterResult = filter.processFilter(filterCopyQ);

                                // The result is stretched to the frame's pixel size with bilinear
                                // filtering; filterResult keeps it so LoadBackgroundTask shows the
                                // same filter after a frame change.
                                Bitmap bm = Bitmap.createScaledBitmap(filterResult, scaledBackground.getWidth(), scaledBackground.getHeight(), true);
                                movView.setImageBitmap(bm);
                            }
                        });
                        foregroundFilterRecycler.setAdapter(foregroundFilterAdapter);
                    }
                });
            }
        };
        new Thread(runnable).start();
    }

    /**
     * Only i equal to 1 asks for write storage access, under request code 3, which
     * onRequestPermissionsResult handles.
     */
    public void requestStoragePermission(int i) {
        if (i == 1) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
        }
    }

    /**
     * Returns one item per sticker of category ci, each holding its remote URL built as baseUrl
     * plus folder plus prefix plus number plus ".png".
     */
    public ArrayList<StickerItem> buildStickerList(int ci) {
        ArrayList<StickerItem> pathList = new ArrayList<StickerItem>();
        for (int i = 1; i <= categoryCounts[ci]; i++) {
            StickerItem sticker = new StickerItem();
            sticker.setPath(baseUrl + categoryFolders[ci] + categoryFilePrefixes[ci] + i + ".png");
            pathList.add(sticker);
        }
        return pathList;
    }

    /**
     * Makes category ci current: rebuilds stickerPaths with its remote URLs, builds a fresh
     * category holding either those URLs when online or only the on-device files when offline,
     * stores it back at index ci and pushes its stickers to the grid adapter.
     */
    public void selectCategory(final int ci) {
        selectedCategory = stickerCategories.get(ci).getName();

        // stickerPaths holds remote URLs even offline; the click handler reads it only while
        // online.
        stickerPaths = new ArrayList<>();
        for (int i = 1; i <= categoryCounts[ci]; i++) {
            stickerPaths.add(baseUrl + categoryFolders[ci] + categoryFilePrefixes[ci] + i + ".png");
        }

        StickerCategory category2;

        if (ConnectionUtils.isNetworkAvailable(PIPMakingStickerActivity.this)) {
            // Connected
            StickerCategory category = new StickerCategory();

            ArrayList<StickerItem> pathList = new ArrayList<StickerItem>();
            for (int i = 1; i <= categoryCounts[ci]; i++) {
                StickerItem sticker = new StickerItem();
                sticker.setPath(baseUrl + categoryFolders[ci] + categoryFilePrefixes[ci] + i + ".png");
                pathList.add(sticker);
            }
            category.setStickers(pathList);
            category.setIcon(this.getResources().getDrawable(categoryIcons[ci]));
            category.setName(categoryNames[ci]);
            category2 = category;

        } else {
            // Not connected: use only the stickers already stored on the device
            ArrayList<String> pathList = new ArrayList<String>();
            ArrayList<StickerItem> items = new ArrayList<>();
            StickerCategory category = new StickerCategory();

            for (int i = 0; i < stickerPaths.size(); i++) {
                String path = stickerPaths.get(i);
                // Strips the remote folder and ".png", so baseUrl + "/PIPStickers/food/food_2.png"
                // maps to the file "food_2" in the app's sticker folder.
                String name = path.replace(baseUrl + categoryFolders[ci], "").replace(".png", "");
                File file = new File(Environment.getExternalStorageDirectory().toString() + getString(R.string.app_folder_sticker), name);
                boolean fn = file.exists();
                path = file.getAbsolutePath();
                // Only files that exist are listed, so positions in the offline grid skip missing
                // stickers.
                if (fn) {
                    pathList.add(path);
                    StickerItem sticker = new StickerItem();
                    sticker.setPath(path);
                    items.add(sticker);
                }
            }

            // When no sticker of the category is stored locally, the no-connection message appears
            // and the grid is left empty.
            if (pathList.size() == 0) {
                Toast.makeText(PIPMakingStickerActivity.this, getString(R.string.txt_no_internet_connection), Toast.LENGTH_SHORT).show();
            }

            category.setStickers(items);
            category.setIcon(this.getResources().getDrawable(categoryIcons[ci]));
            category.setName(categoryNames[ci]);
            category2 = category;
        }
        // The rebuilt category replaces the one made by loadStickerCategories, so its list
        // reflects the current connection state.
        stickerCategories.set(ci, category2);
        stickerAdapter.updateStickers(stickerCategories.get(ci).getStickers(), selectedCategory);
    }

    /**
     * Handles the gallery pick (code 1) and the document pick (code 2) by turning the returned URI
     * into imagePath, then reloads the masked layer when the path is valid.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (resultCode) {
            case RESULT_OK:
                if (data != null) {
                    if (data.getData() != null) {
                        if (requestCode == 1 || requestCode == 2) {
                            if (requestCode == 1) {
                                pickedUri = data.getData();
                                imagePath = getPathFromUri(pickedUri);
                            } else if (requestCode == 2) {
                                pickedUri = data.getData();
                                int takeFlags = data.getFlags();
                                // Keeps only the read and write grant bits of the returned flags,
                                // the only bits takePersistableUriPermission accepts, so access to
                                // the document lasts beyond this session.
                                takeFlags &= Intent.FLAG_GRANT_READ_URI_PERMISSION
                                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                                if (pickedUri != null) {
                                    getContentResolver().takePersistableUriPermission(pickedUri, takeFlags);
                                    imagePath = getPathFromUri(pickedUri);
                                }
                            } else {
                                imagePath = cameraImagePath;
                            }
                        }
                    }
                }
                // When the result carried no URI, imagePath keeps its earlier value and that path
                // is checked and reloaded.
                if (PathUtils.isValidPath(imagePath)) {
                    reloadImage();
                }
                break;
            case RESULT_CANCELED:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The close and check buttons act alike: while the sticker panel is visible they fall back to
     * the current sticker when none is selected and slide the panel down if the grid is showing.
     */
    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.ivClose:
                if (thirdDivisionOption.getVisibility() == View.VISIBLE) {
                    if (selectedSticker == null) {
                        selectedSticker = stickerView.getCurrentSticker();
                    }

                    if (stickerRecycler.getVisibility() == View.VISIBLE) {
                        toggleStickerPanel(thirdDivisionOption, stickerRecycler, false);
                    }
                }
                break;
            case R.id.ivCheckMark:
                if (thirdDivisionOption.getVisibility() == View.VISIBLE) {
                    if (selectedSticker == null) {
                        selectedSticker = stickerView.getCurrentSticker();
                    }

                    if (stickerRecycler.getVisibility() == View.VISIBLE) {
                        toggleStickerPanel(thirdDivisionOption, stickerRecycler, false);
                    }
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pip_making_stickers);

        // Uncaught exceptions on any thread are handed to CrashHandler from here on.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));

        setupBannerAd((AdView) findViewById(R.id.adView));

        loadingIndicator = (AVLoadingIndicatorView) findViewById(R.id.avi);
        loadingIndicator.hide();
        // The cast truncates, so a density of 3.5 scales frames by 3.
        displayDensity = (int) getResources().getDisplayMetrics().density;
        backFrameView = (ImageView) findViewById(R.id.back_frame);
        movView = (ImageView) findViewById(R.id.iv_mov);
        mainFrameView = (ImageView) findViewById(R.id.main_frame);
        pipLayout = (RelativeLayout) findViewById(R.id.rel_image_pip);
        giftView = (ImageView) findViewById(R.id.iv_gift);
        // The gift view's background must be an AnimationDrawable for this cast; the animation
        // starts at once.
        AnimationDrawable gAnim = (AnimationDrawable) giftView.getBackground();
        gAnim.start();
        stickerView = (StickerView) findViewById(R.id.sticker_view);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        setupTabs();
        // The tab listener is attached near the end of onCreate, so selecting tab 0 here changes
        // no recycler visibility.
        tabLayout.getTabAt(0).select();

        thirdDivisionOption = (LinearLayout) findViewById(R.id.linThirdDivisionOption);
        // The sticker panel stays hidden until a category is chosen.
        thirdDivisionOption.setVisibility(View.GONE);

        closeButton = (AppCompatImageView) findViewById(R.id.ivClose);
        closeButton.setOnClickListener(this);
        checkMarkButton = (AppCompatImageView) findViewById(R.id.ivCheckMark);
        checkMarkButton.setOnClickListener(this);

        setupStickerListener();

        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        int x = size.x;

        // The main frame, back frame and sticker view share one square layout, screen width on
        // each side and vertically centred, so a 1080 pixel wide screen gives 1080 by 1080 layers
        // that line up.
        RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(x, x);
        rp.addRule(RelativeLayout.CENTER_VERTICAL);

        mainFrameView.setLayoutParams(rp);
        backFrameView.setLayoutParams(rp);
        stickerView.setLayoutParams(rp);

        // Empty defaults, kept when "FromMain" is missing or matches none of the screen names
        // below.
        primaryFrames = new ArrayList<>();
        secondaryFrames = new ArrayList<>();
        tertiaryFrames = new ArrayList<>();


        if (getIntent() != null) {
            if (getIntent().hasExtra("FromMain")) {
                fromScreen = getIntent().getStringExtra("FromMain");

                // Each source screen name picks a mask list, an overlay list and a thumbnail list;
                // the PIP camera, more frames, gallery and hot stickers screens share the online
                // lists.
                if (fromScreen.equalsIgnoreCase(getString(R.string.txt_pip_cam))) {
                    tertiaryFrames = getIconTimeItems();
                    secondaryFrames = getOnlineFrameItems();
                    primaryFrames = getOnlineMaskItems();
                } else if (fromScreen.equalsIgnoreCase(getString(R.string.txt_abc))) {
                    primaryFrames = getAbcMaskItems();
                    secondaryFrames = getAbcFrameItems();
                    tertiaryFrames = getAbcIconItems();
                } else if (fromScreen.equalsIgnoreCase(getString(R.string.txt_love))) {
                    primaryFrames = getLoveMaskItems();
                    secondaryFrames = getLoveFrameItems();
                    tertiaryFrames = getLoveIconItems();
                } else if (fromScreen.equalsIgnoreCase(getString(R.string.txt_more_frames)) || fromScreen.equalsIgnoreCase(getString(R.string.txt_gallery))) {
                    tertiaryFrames = getIconTimeItems();
                    secondaryFrames = getOnlineFrameItems();
                    primaryFrames = getOnlineMaskItems();
                } else if (fromScreen.equalsIgnoreCase(getString(R.string.txt_hot_stickers))) {
                    primaryFrames = getOnlineMaskItems();
                    secondaryFrames = getOnlineFrameItems();
                    tertiaryFrames = getIconTimeItems();
                }
            }
        }
        findViewById(R.id.iv_giftlayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openUrl(getString(R.string.txt_share_app_via_gift));
            }
        });
        frameRecycler = (RecyclerView) findViewById(R.id.recyclerPIPStyle);
        foregroundFilterRecycler = (RecyclerView) findViewById(R.id.recyclerForegroundFilter);
        backgroundFilterRecycler = (RecyclerView) findViewById(R.id.recyclerBackgroundFilter);
        backChangeRecycler = (RecyclerView) findViewById(R.id.recyclerBackChang);
        categoryRecycler = (RecyclerView) findViewById(R.id.recyclerStickerCategory);
        categoryRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        stickerRecycler = (RecyclerView) findViewById(R.id.recyclerSticker);
        stickerRecycler.setLayoutManager(new GridLayoutManager(this, 3));
        movView.setOnTouchListener(new TouchDragListener());

        // "Style" chooses the starting frame index in all three lists, 0 when absent.
        selectedStyle = getIntent().getIntExtra("Style", 0);

        saveButton = (CustomTextView) findViewById(R.id.iv_save);

        imagePath = getIntent().getStringExtra("selectedImagePath");
        // The same extra is parsed as a URI for the EXIF rotation and decoded as a file for the
        // bitmap.
        Uri backgroundUri = Uri.parse(imagePath);
        sourceBitmap = BitmapUtils.decodeBitmap(getIntent().getStringExtra("selectedImagePath"));

        // With "CropReq", extractThumbnail centre-crops the photo to a square whose side is
        // getMinDimension of the photo.
        if (getIntent().hasExtra("CropReq") && sourceBitmap != null) {
            int sz = getMinDimension(sourceBitmap);
            sourceBitmap = ThumbnailUtils.extractThumbnail(sourceBitmap, sz, sz);
        }

        if (sourceBitmap != null) {
            // Each stored copy is mutable and separate, so filters and backgrounds can change one
            // without touching the others or the photo kept in filterSourceT.
            sourceCopy = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
            filterCopyP = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
            filterCopyQ = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
            filterResult = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
            filterCopyS = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
            filterSourceT = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);

            // The first load uses the starting style and sets frameLoading false when it finishes,
            // which enables every picker.
            startLoadBackground(primaryFrames.get(selectedStyle), secondaryFrames.get(selectedStyle));

            frameRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
            foregroundFilterRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
            backgroundFilterRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
            backChangeRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

            imageRotation = ConnectionUtils.getExifRotation(this, backgroundUri);

            // Filter previews are built from a 128 by 128 centre crop, not the full photo.
            loadFilterThumbnails(ThumbnailUtils.extractThumbnail(sourceBitmap, 128, 128));

            // Position 0 opens the gallery after a permission check, position 1 restores the first
            // decoded photo and later positions use the drawable at the same index of getBgIds;
            // options 1 and later crop the new photo to a square, pass it through blurBitmap at
            // frame size and cut it with the current mask.
            BackgroundAdapter backgroundAdapter = new BackgroundAdapter(this, getBgIconIds(), filterSourceT, new BackgroundSelectListener() {
                @Override
                public void onItemClick(View view, int pos) {
                    // Ignored while LoadBackgroundTask runs, as frame clicks are, so neither these
                    // branches nor reloadImage after a gallery pick race its bitmap fields.
                    if (frameLoading) return;
                    if (pos == 0) {
                        checkStoragePermissionAndPick();
                    } else if (pos == 1) {
                        sourceBitmap = filterSourceT;
                        int sz = getMinDimension(sourceBitmap);
                        sourceBitmap = ThumbnailUtils.extractThumbnail(sourceBitmap, sz, sz);
                        sourceCopy = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
                        // The new layer takes scaledBackground's size, so it lines up with the
                        // current frame.
                        maskedBitmap = Bitmap.createBitmap(scaledBackground.getWidth(), scaledBackground.getHeight(), Bitmap.Config.ARGB_8888);

                        foregroundBitmap = blurBitmap(PIPMakingStickerActivity.this, sourceCopy, scaledBackground.getWidth(), scaledBackground.getHeight());

                        Canvas canvas = new Canvas(maskedBitmap);
                        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
                        canvas.drawBitmap(foregroundBitmap, 0f, 0f, null);
                        canvas.drawBitmap(scaledBackground, 0f, 0f, paint);
                        paint.setXfermode(null);

                        backFrameView.setImageBitmap(maskedBitmap);
                    } else {
                        // The resource must decode to a BitmapDrawable for this cast.
                        Drawable d = getResources().getDrawable(getBgIds().get(pos));
                        sourceBitmap = ((BitmapDrawable) d).getBitmap();
                        int sz = getMinDimension(sourceBitmap);
                        sourceBitmap = ThumbnailUtils.extractThumbnail(sourceBitmap, sz, sz);
                        sourceCopy = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
                        maskedBitmap = Bitmap.createBitmap(scaledBackground.getWidth(), scaledBackground.getHeight(), Bitmap.Config.ARGB_8888);

                        foregroundBitmap = blurBitmap(PIPMakingStickerActivity.this, sourceCopy, scaledBackground.getWidth(), scaledBackground.getHeight());

                        Canvas canvas = new Canvas(maskedBitmap);
                        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
                        canvas.drawBitmap(foregroundBitmap, 0f, 0f, null);
                        canvas.drawBitmap(scaledBackground, 0f, 0f, paint);
                        paint.setXfermode(null);

                        backFrameView.setImageBitmap(maskedBitmap);
                    }
                }
            });
            backChangeRecycler.setAdapter(backgroundAdapter);

            // A click on a different frame goes through ClickCounter under its own preference key,
            // and applyFrame runs when the counter calls onCounted; the adapter's pos becomes the
            // style and selection the highlight position.
            frameAdapter = new PipStyleAdapter(this, tertiaryFrames, new OnFrameClickListener() {
                @Override
                public void onFrameClick(final int pos, final int selection) {
                    // Frame clicks are ignored while LoadBackgroundTask runs, because frameLoading is
                    // true from onPreExecute to onPostExecute. Clicks on the frame already shown
                    // are ignored too.
                    if (!frameLoading && selectedStyle != pos) {
                        ClickCounter.countClick(
                                "PREF_ON_FRAME_APPLY_CLICKS",
                                3,
                                new ClickCounter.Callback() {
                                    @Override
                                    public void onCounted() {
                                        applyFrame(pos, selection);
                                    }
                                });
                    }
                }
            });

            frameRecycler.setAdapter(frameAdapter);
            // Highlights and scrolls to the starting frame so the strip matches what
            // LoadBackgroundTask shows.
            frameAdapter.selectPosition(selectedStyle);
            frameRecycler.scrollToPosition(selectedStyle);

            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    saveImage();
                }
            });

            findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });

            setupStickerPanel();

            // Each of tabs 0 to 3 shows its recycler and hides the rest, ending with the
            // back-change list; tab 4 shows only the back-change list and returns early, so that
            // last line does not hide it.
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    if (tab.getPosition() == 0) {
                        frameRecycler.setVisibility(View.VISIBLE);
                        foregroundFilterRecycler.setVisibility(View.GONE);
                        backgroundFilterRecycler.setVisibility(View.GONE);
                        categoryRecycler.setVisibility(View.GONE);
                    } else if (tab.getPosition() == 1) {
                        frameRecycler.setVisibility(View.GONE);
                        foregroundFilterRecycler.setVisibility(View.VISIBLE);
                        backgroundFilterRecycler.setVisibility(View.GONE);
                        categoryRecycler.setVisibility(View.GONE);
                    } else if (tab.getPosition() == 2) {
                        frameRecycler.setVisibility(View.GONE);
                        foregroundFilterRecycler.setVisibility(View.GONE);
                        backgroundFilterRecycler.setVisibility(View.VISIBLE);
                        categoryRecycler.setVisibility(View.GONE);
                    } else if (tab.getPosition() == 3) {
                        frameRecycler.setVisibility(View.GONE);
                        foregroundFilterRecycler.setVisibility(View.GONE);
                        backgroundFilterRecycler.setVisibility(View.GONE);
                        categoryRecycler.setVisibility(View.VISIBLE);
                    } else if (tab.getPosition() == 4) {
                        frameRecycler.setVisibility(View.GONE);
                        foregroundFilterRecycler.setVisibility(View.GONE);
                        backgroundFilterRecycler.setVisibility(View.GONE);
                        categoryRecycler.setVisibility(View.GONE);

                        backChangeRecycler.setVisibility(View.VISIBLE);
                        return;
                    } else {
                        return;
                    }
                    backChangeRecycler.setVisibility(View.GONE);
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                }
            });
        } else {
            // The editor closes when the photo could not be decoded.
            finish();
        }
    }

    /**
     * Clears the three image views before destroy so they no longer reference the large bitmaps.
     */
    @Override
    protected void onDestroy() {
        backFrameView.setImageBitmap(null);
        mainFrameView.setImageBitmap(null);
        movView.setImageBitmap(null);
        System.gc();
        super.onDestroy();
    }

    /**
     * The permission is checked again instead of reading grantResults; when granted the gallery
     * opens, otherwise a denial message is shown.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 3: {
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    pickImageFromGallery();
                } else {
                    Toast.makeText(this, getString(R.string.media_access_denied_msg),
                            Toast.LENGTH_SHORT).show();
                }
            }
            break;
        }
    }

    /**
     * Opens the gallery at once when write storage access is held, otherwise asks for it; the
     * gallery then opens from onRequestPermissionsResult.
     */
    protected void checkStoragePermissionAndPick() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            pickImageFromGallery();
        } else {
            requestStoragePermission(1);
        }
    }

    /**
     * Decodes imagePath, crops it to a square, and rebuilds the masked layer at the size of the
     * current scaledBackground, so a frame load must have finished first.
     */
    public void reloadImage() {
        sourceBitmap = BitmapUtils.decodeBitmap(imagePath);
        int sz = getMinDimension(sourceBitmap);
        sourceBitmap = ThumbnailUtils.extractThumbnail(sourceBitmap, sz, sz);
        sourceCopy = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
        maskedBitmap = Bitmap.createBitmap(scaledBackground.getWidth(), scaledBackground.getHeight(), Bitmap.Config.ARGB_8888);
        foregroundBitmap = blurBitmap(this, sourceCopy, scaledBackground.getWidth(), scaledBackground.getHeight());

        Canvas canvas = new Canvas(maskedBitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        canvas.drawBitmap(foregroundBitmap, 0f, 0f, null);
        canvas.drawBitmap(scaledBackground, 0f, 0f, paint);
        paint.setXfermode(null);
        backFrameView.setImageBitmap(maskedBitmap);
    }

    /**
     * Loads the mask for one frame off the UI thread, builds the masked photo layer, then shows it
     * with the filtered foreground and the overlay frame; it holds frameLoading true from start to
     * end.
     */
    private class LoadBackgroundTask extends AsyncTask<String, String, Exception> {

        FrameItem2 frameItem;
        FrameItem2 backgroundItem;

        public LoadBackgroundTask(FrameItem2 frame, FrameItem2 back) {
            this.frameItem = frame;
            this.backgroundItem = back;
        }

        @Override
        protected Exception doInBackground(String... strings) {
            // Each step drops the reference to the previous frame's bitmap before new ones are
            // built.
            try {
                if (maskedBitmap != null)
                    maskedBitmap = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (scaledBackground != null)
                    scaledBackground = null;
            } catch (Exception e) {
            }
            try {
                if (backgroundBitmap != null)
                    backgroundBitmap = null;
            } catch (Exception e) {
            }
            try {
                if (foregroundBitmap != null)
                    foregroundBitmap = null;
            } catch (Exception e) {
                e.printStackTrace();
            }

            Drawable d1;
            // backgroundItem's path decides offline or online for both items: "offLine" loads the
            // mask from frameItem's resource, otherwise from the file at frameItem's path.
            if (backgroundItem.getPath().equalsIgnoreCase("offLine")) {
                d1 = getResources().getDrawable(frameItem.getResourceId());
            } else {
                d1 = Drawable.createFromPath(frameItem.getPath());
            }

            // The decoded drawable must be a BitmapDrawable for this cast.
            backgroundBitmap = ((BitmapDrawable) d1).getBitmap();

            // A 500 by 500 mask at density 3 becomes 1500 by 1500, and that size sets every layer
            // below.
            int w = Math.round(backgroundBitmap.getWidth() * displayDensity);
            int h = Math.round(backgroundBitmap.getHeight() * displayDensity);
            scaledBackground = Bitmap.createScaledBitmap(backgroundBitmap, w, h, false);

            int width = scaledBackground.getWidth();
            int height = scaledBackground.getHeight();

            // sourceCopy goes through blurBitmap at frame size and is then forced to the exact
            // scaled size so it lines up with the mask.
            foregroundBitmap = blurBitmap(PIPMakingStickerActivity.this, sourceCopy, width, height);
            foregroundBitmap = Bitmap.createScaledBitmap(foregroundBitmap, w, h, false);

            maskedBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

            // Mask, foreground and the offline overlay all take the scaled mask's density.
            maskedBitmap.setDensity(scaledBackground.getDensity());
            foregroundBitmap.setDensity(scaledBackground.getDensity());
            bitmapDensity = scaledBackground.getDensity();

            Canvas canvas = new Canvas(maskedBitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // Cuts the foreground with DST_OUT exactly as applyFilter does; the result is shown
            // only in onPostExecute, on the UI thread.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            canvas.drawBitmap(foregroundBitmap, 0f, 0f, null);
            canvas.drawBitmap(scaledBackground, 0f, 0f, paint);
            paint.setXfermode(null);

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingIndicator.setVisibility(View.VISIBLE);
            loadingIndicator.show();
            // Blocks frame changes, filters and backgrounds until this load finishes, so nothing
            // reads or overwrites the shared bitmap fields meanwhile.
            frameLoading = true;
        }

        @Override
        protected void onPostExecute(Exception result) {
            super.onPostExecute(result);

            // The masked layer goes to the back frame, and filterResult, the last foreground
            // filter output, is stretched to frame size for the draggable view.
            backFrameView.setImageBitmap(maskedBitmap);

            Bitmap bm = Bitmap.createScaledBitmap(filterResult, scaledBackground.getWidth(), scaledBackground.getHeight(), true);
            movView.setImageBitmap(bm);

            // A remote overlay frame is loaded by Glide from its path; an offline one comes from
            // resources and gets bitmapDensity so it matches the mask.
            if (!backgroundItem.getPath().equalsIgnoreCase("offLine")) {
                Glide.with(PIPMakingStickerActivity.this).asBitmap().load(backgroundItem.getPath()).into(mainFrameView);
            } else {
                Drawable d = getResources().getDrawable(backgroundItem.getResourceId());
                Bitmap m = ((BitmapDrawable) d).getBitmap();
                m.setDensity(bitmapDensity);
                mainFrameView.setImageBitmap(m);
            }

            // The foreground bitmap is only needed while composing, so the reference is dropped
            // once the layer is shown.
            try {
                foregroundBitmap = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
            loadingIndicator.setVisibility(View.GONE);
            loadingIndicator.hide();
            frameLoading = false;
        }
    }

    /**
     * Renders stickerView at its current size into a bitmap off the UI thread, writes it as a JPEG
     * in the app folder, records its URI in savedUri and returns any exception for onPostExecute
     * to report.
     */
    private class SaveImageTask extends AsyncTask<String, String, Exception> {
        @Override
        protected Exception doInBackground(String... strings) {
            Bitmap toRender = Bitmap.createBitmap(stickerView.getWidth(), stickerView.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(toRender);
            stickerView.draw(canvas);
            // The app folder under external storage is created when missing.
            File path = new File(Environment.getExternalStorageDirectory().toString() + getString(R.string.app_folder));
            if (!path.exists()) {
                path.mkdirs();
            }
            // The current time in milliseconds makes each file name distinct.
            String nFile = getString(R.string.app_file) + System.currentTimeMillis() + ".jpg";
            File file = new File(path, nFile);

            // The previous save's file is deleted before the new name is recorded, so only the
            // latest render remains.
            if (savedFileName != null) {
                File toDelete = new File(path, savedFileName);
                if (toDelete.exists())
                    toDelete.delete();
            }
            savedFileName = nFile;

            try {
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                // JPEG at quality 100; any write failure jumps to the catch and is returned as the
                // result.
                toRender.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                fileOutputStream.flush();
                fileOutputStream.close();
                Uri uri = insertImageToMediaStore(file.getAbsolutePath());
                // Without a media store entry the file itself is shared through the app's
                // FileProvider.
                savedUri = uri != null ? uri : FileProvider.getUriForFile(PIPMakingStickerActivity.this, ConnectionUtils.FILE_PROVIDER_AUTHORITY, file);
                // A media scan of the folder follows so the new file shows up in galleries.
                ToolsActivity.scanMediaFile(PIPMakingStickerActivity.this, path.getAbsolutePath());
            } catch (Exception e) {
                return e;
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Stickers are locked while the render runs so they hold still during drawing.
            stickerView.setLocked(true);
        }

        @Override
        protected void onPostExecute(Exception result) {
            super.onPostExecute(result);
            loadingIndicator.setVisibility(View.GONE);
            loadingIndicator.hide();
            // The stickers can be moved again once the render is done.
            stickerView.setLocked(false);
            // On success savedUri holds the URI of this save's file.
            if (result == null) {
                Toast.makeText(PIPMakingStickerActivity.this, getString(R.string.txt_saved), Toast.LENGTH_SHORT).show();
                // Opens ShareActivity with savedUri only after a successful save; a failure shows
                // the exception text instead.
                shareImage();
            } else {
                Toast.makeText(PIPMakingStickerActivity.this, result.toString(), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
