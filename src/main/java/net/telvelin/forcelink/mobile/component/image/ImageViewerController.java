/*
 * initialize reads the image urls, ids and start position, attaches a swipe detector and calls
 * showImage. showImage wraps the index and calls loadInto. loadInto tags the view with a key and
 * starts a LoadImageTask, which uses loadBitmap to decode a local file or download from the
 * server. The bitmap is set only if the view still carries the same key. The grid adapters call
 * loadInto with thumbnail set to true.
 */
package net.telvelin.forcelink.mobile.component.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import net.telvelin.forcelink.mobile.ApplicationManager;
import net.telvelin.forcelink.mobile.R;
import net.telvelin.forcelink.mobile.controller.AbstractController;
import net.telvelin.forcelink.mobile.util.ImageUtils;

/**
 * Full-screen viewer of the photos or signatures of a manager screen, opened at the tapped one;
 * a swipe moves to the next or previous image. Also loads the thumbnails of the managers' grids.
 */
public class ImageViewerController extends AbstractController {

    private static final String TAG = "ImageViewerController";

    /**
     * Parallel to imageIds, and either list may be the shorter one.
     */
    private ArrayList<String> imageUrls;
    private long[] imageIds;
    private int position;
    private ImageView photoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        blueBlockTitle = findViewById(R.id.header_title);
        blueBlockSubtitle = findViewById(R.id.header_desc);
        photoView = findViewById(R.id.photoView);
        initialize(savedInstanceState);
    }

    @Override
    public void initialize(Bundle savedInstanceState) {
        imageUrls = getIntent().getStringArrayListExtra("intentImageUrls");
        if (imageUrls == null) imageUrls = new ArrayList<>();
        imageIds = getIntent().getLongArrayExtra("intentImageIds");
        if (imageIds == null) imageIds = new long[0];
        // After a recreation, the saved position wins over the intent's.
        position = savedInstanceState != null ? savedInstanceState.getInt("currentImagePosition")
                : getIntent().getIntExtra("currentImagePosition", 0);
        GestureDetector swipe = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A fling that is more vertical than horizontal, or one with no start event, is
                // ignored.
                if (e1 == null || Math.abs(e2.getX() - e1.getX()) < Math.abs(e2.getY() - e1.getY())) return false;
                // Swiping left (ending at a smaller x) moves to the next image, and swiping right
                // to the previous one.
                showImage(position + (e2.getX() < e1.getX() ? 1 : -1));
                return true;
            }
        });
        photoView.setOnTouchListener((v, event) -> swipe.onTouchEvent(event));
        showImage(position);
    }

    /** Shows the image at pos, wrapping round at either end. */
    void showImage(int pos) {
        // The longer of the two lists sets the count.
        int count = Math.max(imageUrls.size(), imageIds.length);
        if (count == 0) {
            blueBlockTitle.setText(getLabel("noImages"));
            return;
        }
        // Example with a count of 3: pos −1 gives (−1 + 3) % 3 = 2, and pos 3 gives 0.
        position = (pos % count + count) % count;
        blueBlockTitle.setText(getLabel("title", new String[]{String.valueOf(position + 1), String.valueOf(count)}));
        blueBlockSubtitle.setText(getLabel("subtitle"));
        // A missing path becomes null and a missing id becomes 0.
        loadInto(photoView, position < imageUrls.size() ? imageUrls.get(position) : null,
                position < imageIds.length ? imageIds[position] : 0, false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("currentImagePosition", position);
    }

    /**
     * Loads an image into the view off the main thread: the local file when the path is one, else
     * the server's copy of the image id (thumbnail or full size). The view shows a placeholder
     * when neither can be had (offline, for instance).
     */
    public static void loadInto(ImageView view, String path, long imageId, boolean thumbnail) {
        // Example: id 42 with no path gives the key "42:null".
        String key = imageId + ":" + path;
        view.setTag(key);
        // Clears the old bitmap so a reused cell does not show the previous image while loading.
        view.setImageBitmap(null);
        new LoadImageTask(view, key, path, imageId, thumbnail).execute();
    }

    static Bitmap loadBitmap(String path, long imageId, boolean thumbnail) {
        try {
            // Http paths and missing files fall through to the server. A local file is decoded at
            // 150 for a thumbnail and 2048 at full size.
            if (path != null && !path.startsWith("http") && new File(path).exists()) {
                return decode(new File(path), thumbnail ? 150 : 2048);
            }
            // An id of 0 means there is no server copy, so the placeholder is shown.
            if (imageId == 0) return null;
            return ApplicationManager.getInstance().getMobileService().downloadImageHTTP(imageId, thumbnail);
        } catch (RuntimeException | OutOfMemoryError e) {
            Log.d(TAG, "could not load image " + imageId + " (" + path + ")", e);
            return null;
        }
    }

    /** Decoded at a power-of-two scale whose longer side stays near maxSide. */
    private static Bitmap decode(File file, int maxSide) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions.
        options.inJustDecodeBounds = true;
        ImageUtils.decode(file, options);
        int longSide = Math.max(options.outWidth, options.outHeight);
        options.inSampleSize = 1;
        while (longSide / (options.inSampleSize * 2) >= maxSide) options.inSampleSize *= 2;
        options.inJustDecodeBounds = false;
        return ImageUtils.decode(file, options);
    }

    private static class LoadImageTask extends AsyncTask<Void, Void, Bitmap> {
        /**
         * Weak, so a pending load does not keep a destroyed view alive.
         */
        private final WeakReference<ImageView> viewRef;
        private final String key, path;
        private final long imageId;
        private final boolean thumbnail;

        LoadImageTask(ImageView view, String key, String path, long imageId, boolean thumbnail) {
            this.viewRef = new WeakReference<>(view);
            this.key = key;
            this.path = path;
            this.imageId = imageId;
            this.thumbnail = thumbnail;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            return loadBitmap(path, imageId, thumbnail);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            ImageView view = viewRef.get();
            // A recycled grid cell may show another image by now.
            if (view == null || !key.equals(view.getTag())) return;
            // A null bitmap gets the capture placeholder drawable.
            if (bitmap != null) view.setImageBitmap(bitmap);
            else view.setImageResource(R.drawable.captureimage);
        }
    }
}
