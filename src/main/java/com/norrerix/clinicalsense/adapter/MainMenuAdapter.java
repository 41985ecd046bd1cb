/*
 * Shows the stories held by StoryManager as cells, in reverse list order. getView inflates a new
 * cell or reuses a recycled one, keeps a Holder in its tag, and Holder.update fills in the name,
 * age, language label, rating and download state from the story's JSON. Thumbnails come from one
 * LruCache that all adapter instances share. On a cache miss, a BitmapWorkerTask decodes the file
 * off the main thread. If the cell still wants that file when decoding ends, the task shows the
 * bitmap and caches it.
 */
package com.norrerix.clinicalsense.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.norrerix.clinicalsense.R;
import com.norrerix.clinicalsense.helper.FileHelper;
import com.norrerix.clinicalsense.helper.StoryDownloader;
import com.norrerix.clinicalsense.helper.StoryManager;
import com.norrerix.clinicalsense.helper.Utils;
import com.norrerix.clinicalsense.lang.LanguageHelper;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MainMenuAdapter extends BaseAdapter implements ListAdapter {
    private static final String LOG_TAG = MainMenuAdapter.class.getSimpleName();

    private LayoutInflater inflater;
    private List<JSONObject> stories;
    private StoryManager storyManager;
    private FileHelper fileHelper;
    /**
     * Static, so every adapter instance shares one cache. The first constructor call creates it,
     * and its limit is a size in kilobytes, not a number of entries.
     */
    private static LruCache<String, Bitmap> sMemoryCache;
    private int columnSize;
    private int defaultStoryImageWidth;
    private int defaultStoryImageHeight;

    public MainMenuAdapter(Context c, int columnSize) {
        this.inflater = LayoutInflater.from(c);
        storyManager = StoryManager.getSharedInstace();
        stories = this.storyManager.getStories();
        fileHelper = new FileHelper(c);
        this.columnSize = columnSize;
        defaultStoryImageWidth = columnSize;
        // Scales the default thumbnail height by the factor that maps the default width onto
        // columnSize. For example, a 200x150 default and a 300 column give (int)(150 * 1.5) = 225.
        // The float cast stops integer division from cutting the ratio down.
        defaultStoryImageHeight = (int)(Utils.getDefaultThumbnailHeight() * ((float)columnSize/Utils.getDefaultThumbnailWidth()));

        // Get max memory available to the VM in kilobytes, exceeding this amount will throw an
// OutOfMemory exception.
        if (sMemoryCache == null) {
            // maxMemory is in bytes, so dividing by 1024 gives kilobytes. For example, 64 MB gives
            // 65536 KB, and the cache below then holds 8192 KB.
            final int memClass = (int) (Runtime.getRuntime().maxMemory() / 1024);

// Use 1/8th of the available memory for this memory cache.
            final int cacheSize = memClass / 8;

            Log.d(LOG_TAG, "Thumbnail cache size: "+cacheSize);
            // Entries are weighed with sizeOf, so eviction starts once the summed bitmap kilobytes
            // pass cacheSize.
            sMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // The cache size will be measured in kilobytes rather than
                    // number of items.
                    return bitmap.getByteCount() / 1024;
                }
            };
        }
    }

    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        // The first bitmap stored under a key is kept. A later bitmap for the same filename is
        // dropped, not swapped in.
        if (getBitmapFromMemCache(key) == null) {
            sMemoryCache.put(key, bitmap);
        }
    }

    public Bitmap getBitmapFromMemCache(String key) {
        return sMemoryCache.get(key);
    }

    /**
     * Only replaces the list reference. Nothing here notifies the view, so a redraw needs
     * notifyDataSetChanged from the caller.
     */
    public void reloadStories() {
        stories = storyManager.getStories();
    }

    @Override
    public int getCount() {
        return stories.size();
    }

    @Override
    public Object getItem(int position) {
        Object o = null;
        try {
            // Positions are counted from the end, so position 0 is the last story. With 5 stories,
            // position 0 reads index 4 and position 4 reads index 0. An out-of-range position is
            // logged and returns null.
            o = stories.get(getCount() - position - 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return o;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        Holder holder;

        // A null row means no recycled view is available, so a new cell is inflated and its Holder
        // is stored as the tag. A recycled row reuses its tagged Holder and skips the findViewById
        // calls.
        if (row == null) {
            holder = new Holder(inflater.inflate(R.layout.main_menu_cell, parent, false));
            row = holder.getView();
            row.setTag(holder);
        } else {
            holder = (Holder) row.getTag();
        }

        JSONObject storyInfo = (JSONObject)getItem(position);
        // If getItem returned null, update throws inside its own try and logs it, and the row
        // keeps its previous content.
        holder.update(storyInfo);

        return row;
    }

    /**
     * Decodes one thumbnail file on a background thread. The Holder is held weakly, so a pending
     * task does not keep a discarded cell alive.
     */
    private class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
        private WeakReference<Holder> holderWeakReference;
        private String filename;
        private int imageWidth;

        public BitmapWorkerTask(int width, Holder holder) {
            holderWeakReference = new WeakReference<Holder>(holder);
            imageWidth = width;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            // Priority 9 is below the default of 0, so decoding gives way to the UI thread.
            android.os.Process.setThreadPriority(9);
            Bitmap bitmap = null;
            filename = params[0];
            try {
                // The column width is passed as the target width. Any read failure leaves the
                // result null, and onPostExecute ignores a null result.
                bitmap = fileHelper.readBitmap(filename, imageWidth, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null) {
                Holder holder = holderWeakReference.get();
                if (holder != null) {
                    // A recycled Holder may have been bound to another story since the task
                    // started. Comparing with its current imageFile stops a late result from
                    // replacing the newer image, and only a matching bitmap is cached.
                    if (filename.equals(holder.imageFile)) {
                        holder.updateStoryImage(bitmap);
                        addBitmapToMemoryCache(filename, bitmap);
                    }
                }
            }
        }
    }

    /**
     * Holds a cell's child views so that rebinding only sets values. imageFile records which
     * thumbnail the cell currently expects.
     */
    protected class Holder {
        private View view;
        private TextView storyName;
        private TextView storyDate;
        private ImageView storyImage;
        private RatingBar rating;
        private View downloadMask;
        private ProgressBar progressBar;
        private TextView downloadLabel;
        private TextView langLabel;

        private String imageFile;

        public Holder(View view) {
            this.view = view;
            storyName = (TextView) view.findViewById(R.id.storyName);
            storyDate = (TextView) view.findViewById(R.id.storyDate);
            storyImage = (ImageView) view.findViewById(R.id.storyImage);
            rating = (RatingBar) view.findViewById(R.id.ratingBar);
            downloadMask = view.findViewById(R.id.downloadMask);
            downloadLabel = (TextView) view.findViewById(R.id.downloadingText);
            progressBar = (ProgressBar) view.findViewById(R.id.downloadingProgress);
            langLabel = (TextView) view.findViewById(R.id.langLabel);

            // Gives the image the default thumbnail box before any bitmap loads, so a new cell
            // starts at the default height.
            updateStoryImageSize(defaultStoryImageWidth, defaultStoryImageHeight);
        }

        public void update(JSONObject storyInfo) {
            try {
                storyName.setText(storyInfo.getString("name"));
                // created is in seconds, so it is multiplied by 1000 to give the milliseconds Date
                // expects.
                Date date = new Date(storyInfo.getLong("created") * 1000);
                storyDate.setText(Utils.dateAgo(date));
                // A story without a lang field counts as English. The label shows only for a
                // language that is not the default, in upper case.
                String langCode = LanguageHelper.EN_CODE;
                if (storyInfo.has("lang"))
                    langCode = storyInfo.getString("lang");
                if (!LanguageHelper.isDefaultLanguage(langCode)) {
                    langLabel.setVisibility(View.VISIBLE);
                    langLabel.setText(langCode.toUpperCase());
                }
                else
                    langLabel.setVisibility(View.GONE);

                // A missing thumbnail or story_id throws here, which skips the rating and download
                // updates below. A recycled row then keeps its earlier values for those views.
                loadBitmap(storyInfo.getJSONObject("thumbnail").getString("filename"));

                rating.setRating(StoryManager.getSharedInstace().getRating(storyInfo.getString("story_id")));

                String storyID = storyInfo.getString("story_id");
                // Chooses one of three states. Downloaded hides the mask, label and bar.
                // Downloading shows all three with progress. Otherwise the mask and a
                // tap-to-download label show without the bar.
                if (StoryDownloader.getSharedInstace().isDownloaded(storyID, langCode)) {
                    downloadMask.setVisibility(View.GONE);
                    downloadLabel.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                } else {
                    downloadMask.setVisibility(View.VISIBLE);
                    downloadLabel.setVisibility(View.VISIBLE);
                    if (StoryDownloader.getSharedInstace().isDownloading(storyID, langCode)) {
                        progressBar.setVisibility(View.VISIBLE);
                        // The download progress is treated as a fraction of the bar's max. For
                        // example, 0.4 with a max of 100 sets 40.
                        int progress = (int)(StoryDownloader.getSharedInstace().getDownloadingProgress(storyID, langCode)*progressBar.getMax());
                        progressBar.setProgress(progress);
                        downloadLabel.setText(R.string.downloading);
                    }
                    else {
                        progressBar.setVisibility(View.GONE);
                        downloadLabel.setText(R.string.tap_to_download);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void loadBitmap(String filename) {
            imageFile = filename;

            // On a miss, the cell is reset to the default box and cleared, so the previous story's
            // image does not show while the task runs. On a hit, the cached image is shown at
            // once.
            Bitmap storyThumbnail = getBitmapFromMemCache(filename);
            if (storyThumbnail == null) {
                try {
                    updateStoryImageSize(defaultStoryImageWidth, defaultStoryImageHeight);
                    storyImage.setImageDrawable(null);
                    BitmapWorkerTask task = new BitmapWorkerTask(columnSize, this);
                    task.execute(filename);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                updateStoryImage(storyThumbnail);
            }
        }

        public void updateStoryImage(Bitmap bitmap) {
            int imageWidth = columnSize;
            // Keeps the bitmap's aspect ratio at the column width. For example, a 600x400 bitmap
            // in a 300 column gives a height of 200.
            int imageHeight = (int)(imageWidth*bitmap.getHeight()/(float)bitmap.getWidth());
            // Set on every bind, so a recycled row doesn't keep the previous image's height.
            updateStoryImageSize(imageWidth, imageHeight);
            storyImage.setImageBitmap(bitmap);
        }

        public void updateStoryImageSize(int width, int height) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
            storyImage.setLayoutParams(params);
        }

        public View getView() {
            return view;
        }
    }
}
