/*
 * Displays sticker thumbnails for one category and, when the device is online, keeps a PNG copy of
 * each downloaded sticker in a sticker folder on external storage so later binds load it from
 * disk. bindSticker strips a category-specific URL prefix from the sticker's path to get a file
 * name and checks the folder for it. It then either loads the saved file through Glide or
 * downloads the bitmap, shows it and hands its PNG bytes to SaveStickerTask. Offline, it loads the
 * sticker path directly. updateStickers replaces the list and category together, and taps reach
 * OnStickerClickListener with the holder's adapter position.
 */
package com.zalratec.pip.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.zalratec.pip.custom.SquareImageView;
import com.zalratec.pip.model.StickerItem;
import com.zalratec.pip.utils.CacheManager;
import com.zalratec.pip.utils.ConnectionUtils;
import com.pipcamera.alphaphoto.pipcamera_collagemaker.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

public class StickerAdapter extends RecyclerView.Adapter {
    private OnStickerClickListener clickListener;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Read once from CacheManager under the key baseUrl, with an empty string as the default.
     * Every prefix stripped in bindSticker starts with it, so a later change in the cache is not
     * seen by this adapter.
     */
    String baseUrl;
    private List<StickerItem> stickers;
    /**
     * Chooses which URL prefix bindSticker strips. It is compared ignoring case, so "art" and
     * "Art" pick the same prefix.
     */
    private String category;

    public interface OnStickerClickListener {
        /**
         * Receives the tapped row's view and its adapter position, which indexes the current
         * stickers list.
         */
        void onItemClick(View view, int position);
    }

    public class StickerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public SquareImageView thumbnail;
        ProgressBar progressBar;

        public StickerViewHolder(View v) {
            super(v);
            this.thumbnail = (SquareImageView) v.findViewById(R.id.ivSticker);
            this.progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // With no listener registered, taps are dropped.
            if (clickListener != null) {
                clickListener.onItemClick(view, getAdapterPosition());
            }
        }
    }

    // Writes a downloaded sticker into the app's sticker folder on external storage
    private class SaveStickerTask extends AsyncTask {
        String fileName;
        byte[] data;
        String url;

        public SaveStickerTask(String url, byte[] data, String filename) {
            this.url = url;
            this.data = data;
            this.fileName = filename;
        }

        /**
         * Returns null on success and an Exception carrying the localized message otherwise, so
         * callers test the result instead of catching. The folder is the external storage root
         * plus the app_folder_sticker string, and mkdirs creates it when it is absent.
         */
        protected Exception saveFile(String... params) {
            if (this.data != null) {
                File dest = new File(Environment.getExternalStorageDirectory() + context.getString(R.string.app_folder_sticker));
                if (!dest.exists()) {
                    dest.mkdirs();
                }
                File file = new File(dest, this.fileName);
                try {
                    // Rejects a name that resolves outside the sticker folder once dot segments
                    // and links are followed. For example, "../x" under folder /sd/S resolves to
                    // /sd/x, which does not start with "/sd/S/", so nothing is written.
                    if (!file.getCanonicalPath().startsWith(dest.getCanonicalPath() + File.separator)) {
                        return new Exception(context.getString(R.string.txt_image_not_Detacted));
                    }
                    // An existing file is kept and its bytes are replaced by the stream below, so
                    // saving the same sticker twice leaves a single file.
                    if (!file.exists()) {
                        file.createNewFile();
                    }
                    FileOutputStream out = new FileOutputStream(file);
                    try {
                        out.write(this.data);
                    } finally {
                        out.close();
                    }
                    return null;
                } catch (Exception e) {
                    return new Exception(context.getString(R.string.txt_image_not_Detacted));
                }
            }
            // With null data the method also returns a failure result instead of creating an empty
            // file.
            return new Exception(context.getString(R.string.txt_image_not_Detacted));
        }

        /**
         * Passes the result to the base implementation only, so success or failure is not shown to
         * the user here.
         */
        protected void finishSave(Exception result) {
            super.onPostExecute(result);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // execute is called with an empty String array, so the cast to String[] holds.
            return saveFile((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            // doInBackground returns only an Exception or null, so this cast cannot fail.
            finishSave((Exception) o);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    public StickerAdapter(Context context, List<StickerItem> stickers, String category) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.stickers = stickers;
        this.category = category;
        this.baseUrl = CacheManager.getInstance().getString("baseUrl", "");
    }

    @Override
    public int getItemCount() {
        // The list must be non-null, whether it came from the constructor or from updateStickers.
        return this.stickers.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindSticker((StickerViewHolder) holder, position);
    }

    public void setOnStickerClickListener(OnStickerClickListener listener) {
        this.clickListener = listener;
    }

    public void bindSticker(final StickerViewHolder holder, final int position) {
        // A position past the end of the list leaves the holder untouched instead of throwing.
        if (position < this.stickers.size()) {
            String path = null;
            // Online: use the locally saved copy if present, otherwise download it and save it
            if (ConnectionUtils.isNetworkAvailable(this.context)) {
                // Each category strips baseUrl plus its own fixed lowercase folder. For example,
                // with baseUrl B and category Food, the path B/PIPStickers/food/apple.png becomes
                // apple.png.
                if (this.category.equalsIgnoreCase("Art")) {
                    path = this.stickers.get(position).getPath().replace(this.baseUrl + "/PIPStickers/art/", "");
                } else if (this.category.equalsIgnoreCase("Birthday")) {
                    path = this.stickers.get(position).getPath().replace(this.baseUrl + "/PIPStickers/birthday/", "");
                } else if (this.category.equalsIgnoreCase("Candy")) {
                    path = this.stickers.get(position).getPath().replace(this.baseUrl + "/PIPStickers/candy/", "");
                } else if (this.category.equalsIgnoreCase("Cool")) {
                    path = this.stickers.get(position).getPath().replace(this.baseUrl + "/PIPStickers/cool/", "");
                } else if (this.category.equalsIgnoreCase("Comic")) {
                    path = this.stickers.get(position).getPath().replace(this.baseUrl + "/PIPStickers/cosmic/", "");
                } else if (this.category.equalsIgnoreCase("Decorative")) {
                    path = this.stickers.get(position).getPath().replace(this.baseUrl + "/PIPStickers/decorative/", "");
                } else if (this.category.equalsIgnoreCase("Emoji")) {
                    path = this.stickers.get(position).getPath().replace(this.baseUrl + "/PIPStickers/emoji/", "");
                } else if (this.category.equalsIgnoreCase("Food")) {
                    path = this.stickers.get(position).getPath().replace(this.baseUrl + "/PIPStickers/food/", "");
                } else if (this.category.equalsIgnoreCase("Glasses")) {
                    path = this.stickers.get(position).getPath().replace(this.baseUrl + "/PIPStickers/glasses/", "");
                } else if (this.category.equalsIgnoreCase("Magic")) {
                    path = this.stickers.get(position).getPath().replace(this.baseUrl + "/PIPStickers/magic/", "");
                } else if (this.category.equalsIgnoreCase("Panda")) {
                    path = this.stickers.get(position).getPath().replace(this.baseUrl + "/PIPStickers/panda/", "");
                } else if (this.category.equalsIgnoreCase("PopArt")) {
                    path = this.stickers.get(position).getPath().replace(this.baseUrl + "/PIPStickers/popart/", "");
                } else if (this.category.equalsIgnoreCase("Socialize")) {
                    path = this.stickers.get(position).getPath().replace(this.baseUrl + "/PIPStickers/socialize/", "");
                } else if (this.category.equalsIgnoreCase("Space")) {
                    path = this.stickers.get(position).getPath().replace(this.baseUrl + "/PIPStickers/space/", "");
                }
                // Every ".png" is removed from the name, so apple.png is stored and looked up as
                // "apple". The same stripping at save time keeps the lookup name and the saved
                // name equal.
                File cachedFile = new File(Environment.getExternalStorageDirectory() + this.context.getString(R.string.app_folder_sticker), path.replace(".png", ""));
                if (cachedFile.exists()) {
                    // Returning here skips the download, so a cached sticker never turns on the
                    // progress bar.
                    Glide.with(this.context).asBitmap().load(cachedFile.getAbsolutePath()).into(holder.thumbnail);
                    return;
                }
                // The bar stays visible until the bitmap arrives. The callback hides it even if
                // the holder has been rebound to another position.
                holder.progressBar.setVisibility(View.VISIBLE);
                // The callback keeps the holder, position, list and category from this bind and
                // uses them when the bitmap arrives, even if updateStickers has replaced the list.
                final List<StickerItem> stickers = this.stickers;
                final String category = this.category;
                // A SimpleTarget is used instead of loading into the view so the decoded bitmap is
                // available both for display and for re-encoding to disk.
                Glide.with(this.context).asBitmap().load(stickers.get(position).getPath()).into(new SimpleTarget<Bitmap>() {

                    @Override
                    public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                        holder.progressBar.setVisibility(View.GONE);
                        // A holder rebound meanwhile shows another sticker and keeps it.
                        if (holder.getAdapterPosition() == position && stickers == StickerAdapter.this.stickers)
                            holder.thumbnail.setImageBitmap(bitmap);
                        // Re-encodes the bitmap as PNG. PNG is lossless, so the quality value 100
                        // does not change the output.
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                        String filename = null;
                        // Repeats the prefix table above with the captured category and list. The
                        // saved name matches the name a later bind looks up only while both tables
                        // stay identical.
                        if (category.equalsIgnoreCase("Art")) {
                            filename = stickers.get(position).getPath().replace(baseUrl + "/PIPStickers/art/", "");
                        } else if (category.equalsIgnoreCase("Birthday")) {
                            filename = stickers.get(position).getPath().replace(baseUrl + "/PIPStickers/birthday/", "");
                        } else if (category.equalsIgnoreCase("Candy")) {
                            filename = stickers.get(position).getPath().replace(baseUrl + "/PIPStickers/candy/", "");
                        } else if (category.equalsIgnoreCase("Cool")) {
                            filename = stickers.get(position).getPath().replace(baseUrl + "/PIPStickers/cool/", "");
                        } else if (category.equalsIgnoreCase("Comic")) {
                            filename = stickers.get(position).getPath().replace(baseUrl + "/PIPStickers/cosmic/", "");
                        } else if (category.equalsIgnoreCase("Decorative")) {
                            filename = stickers.get(position).getPath().replace(baseUrl + "/PIPStickers/decorative/", "");
                        } else if (category.equalsIgnoreCase("Emoji")) {
                            filename = stickers.get(position).getPath().replace(baseUrl + "/PIPStickers/emoji/", "");
                        } else if (category.equalsIgnoreCase("Food")) {
                            filename = stickers.get(position).getPath().replace(baseUrl + "/PIPStickers/food/", "");
                        } else if (category.equalsIgnoreCase("Glasses")) {
                            filename = stickers.get(position).getPath().replace(baseUrl + "/PIPStickers/glasses/", "");
                        } else if (category.equalsIgnoreCase("Magic")) {
                            filename = stickers.get(position).getPath().replace(baseUrl + "/PIPStickers/magic/", "");
                        } else if (category.equalsIgnoreCase("Panda")) {
                            filename = stickers.get(position).getPath().replace(baseUrl + "/PIPStickers/panda/", "");
                        } else if (category.equalsIgnoreCase("PopArt")) {
                            filename = stickers.get(position).getPath().replace(baseUrl + "/PIPStickers/popart/", "");
                        } else if (category.equalsIgnoreCase("Socialize")) {
                            filename = stickers.get(position).getPath().replace(baseUrl + "/PIPStickers/socialize/", "");
                        } else if (category.equalsIgnoreCase("Space")) {
                            filename = stickers.get(position).getPath().replace(baseUrl + "/PIPStickers/space/", "");
                        }
                        // The task gets the full path, the PNG bytes and the name without ".png",
                        // and it writes the file off the main thread. The empty String array only
                        // satisfies execute's varargs.
                        new SaveStickerTask(stickers.get(position).getPath(), bos.toByteArray(), filename.replace(".png", "")).execute(new String[0]);
                    }
                });
                return;
            }
            // Offline, Glide loads the path as given, and any saved copy on disk is not consulted.
            Glide.with(this.context).asBitmap().load(this.stickers.get(position).getPath()).into(holder.thumbnail);
        }
    }

    /**
     * Setting the list and category together keeps the prefix table and the indexes consistent.
     * notifyDataSetChanged rebinds the visible rows, while downloads already running keep the old
     * list through their captured references.
     */
    public void updateStickers(List<StickerItem> stickers, String category) {
        this.stickers = stickers;
        this.category = category;
        notifyDataSetChanged();
    }

    public StickerViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        return new StickerViewHolder(this.inflater.inflate(R.layout.row_sticker_item, parent, false));
    }

    /**
     * Returns the adapter's own list, not a copy. Changes made through it show only after the
     * adapter is notified.
     */
    public List<StickerItem> getStickers() {
        return this.stickers;
    }
}
