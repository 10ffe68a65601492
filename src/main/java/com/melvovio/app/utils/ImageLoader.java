/*
 * Downloads images on a shared pool of two threads, decodes them, optionally subsampled toward a
 * requested size, and delivers each result through a callback posted to the main thread. The
 * ImageView variants tag the view with its URL before loading. They set the bitmap only if the tag
 * still matches, so a reused view is not overwritten by an older request. ShareUtils.ShareTask
 * calls fetch directly on its own background thread.
 */
package com.melvovio.app.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.melvovio.app74037403.R;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images from URLs off the main thread and delivers them on it.
 */
public class ImageLoader {

    public interface LoadCallback {
        void onImageLoaded(Bitmap bitmap);
    }

    public interface Callback {
        void onSuccess();

        void onError();
    }

    /**
     * These two worker threads serve every load call, so any further requests wait in the
     * executor's queue.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(2);

    /**
     * Downloads and decodes the image, sampled down to about width x height when they are above 0;
     * null when it cannot be had.
     */
    static Bitmap fetch(String url, int width, int height) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // readAll closes the stream once it has read it. A failed request throws here and ends
            // in the catch below.
            byte[] data = Http.readAll(connection.getInputStream());
            BitmapFactory.Options options = new BitmapFactory.Options();
            // This first pass only fills outWidth and outHeight, without allocating pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            options.inSampleSize = 1;
            // Doubles the sample size while one more halving still leaves both sides at or above
            // the target. Example with 2000x1000 and a target of 400x200: 1000x500 fits, so the
            // size becomes 2. 500x250 fits, so it becomes 4. 250x125 does not fit, so the loop
            // stops and the image decodes at about 500x250. With a width or height of 0 the loop
            // never runs, and the full size is decoded.
            while (width > 0 && height > 0 && options.outWidth / (options.inSampleSize * 2) >= width
                    && options.outHeight / (options.inSampleSize * 2) >= height) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (Exception e) {
            Logger.log.d("ImageLoader", url + ": " + e);
            return null;
        }
    }

    public static void load(final String url, final int width, final int height, final LoadCallback callback) {
        // The handler is bound to the main looper, so the callback runs on the main thread
        // whichever thread called load.
        final Handler main = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            // A null or empty URL skips the download, and the callback still runs, with null.
            final Bitmap bitmap = StringUtils.isEmpty(url) ? null : fetch(url, width, height);
            main.post(() -> callback.onImageLoaded(bitmap));
        });
    }

    public static void load(String url, LoadCallback callback) {
        load(url, 0, 0, callback);
    }

    /**
     * onSuccess runs after the bitmap is set and onError runs on null. This variant does not tag
     * the view, so it has no stale-result check.
     */
    public static void load(final String url, final ImageView view, final Callback callback) {
        load(url, 0, 0, bitmap -> {
            if (bitmap != null) {
                view.setImageBitmap(bitmap);
                callback.onSuccess();
            } else {
                callback.onError();
            }
        });
    }

    public static void loadResized(final ImageView view, String url, int width, int height) {
        // The tag is set before the load starts. A later call on the same view replaces the tag,
        // and the check below then drops this earlier result.
        view.setTag(R.id.image_url, url);
        // A null url gives a null bitmap, so the check below stops before url.equals is reached.
        load(url, width, height, bitmap -> {
            // a recycled view may have been given another image since
            if (bitmap != null && url.equals(view.getTag(R.id.image_url))) {
                view.setImageBitmap(bitmap);
            }
        });
    }

    public static void loadSized(ImageView view, String url, int width, int height) {
        loadResized(view, url, width, height);
    }

    public static void load(ImageView view, String url) {
        loadResized(view, url, 0, 0);
    }

    public static void loadWithPlaceholder(ImageView view, String url, int placeholderRes) {
        // The placeholder appears at once and stays if loading fails, because loadResized only
        // sets a bitmap that is not null.
        view.setImageResource(placeholderRes);
        load(view, url);
    }

    public static void loadInto(ImageView view, String url, int placeholderRes) {
        loadWithPlaceholder(view, url, placeholderRes);
    }
}
