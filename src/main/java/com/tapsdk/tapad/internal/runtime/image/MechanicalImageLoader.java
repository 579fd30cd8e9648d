/*
 * Loads a URI into an ImageView and remembers, per view, the key of its latest request, so a
 * result that arrives after the view was given another image or cleared is dropped. A request
 * first checks the LRU cache, then decodes on the IO executor and delivers on the main thread.
 * Keys join the URI and the target size, so one image decoded at two sizes takes two entries.
 * Memory callbacks and dropDecoded remove entries, while onImageDrawn refreshes them.
 */
package com.tapsdk.tapad.internal.runtime.image;

import android.content.ComponentCallbacks2;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;
import android.widget.ImageView;

import com.tapsdk.tapad.internal.runtime.RustResolvedAsset;
import com.tapsdk.tapad.internal.utils.AsyncExecutor;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.WeakHashMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Loads images from local files or HTTP(S) into ImageViews, decoding at most the target size and
 * keeping decoded bitmaps in a memory cache that memory pressure trims.
 */
public final class MechanicalImageLoader {
    private static final OkHttpClient HTTP = new OkHttpClient();
    /**
     * Weak keys let a view that is no longer referenced leave the map without an explicit clear.
     */
    private static final Map<ImageView, String> BOUND = new WeakHashMap<>();
    private static final LruCache<String, Bitmap> CACHE =
            new LruCache<String, Bitmap>((int) Math.min(Runtime.getRuntime().maxMemory() / 8, 32L << 20)) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    // Each entry is weighed by its pixel byte count, so the capacity above is a
                    // byte budget.
                    return value.getByteCount();
                }
            };

    private MechanicalImageLoader() {
    }

    public static void load(ImageView view, String uri, Options options) {
        load(view, uri, options, null);
    }

    public static void load(ImageView view, String uri, Options options, Listener listener) {
        if (view == null) return;
        Options opts = options != null ? options : Options.builder().build();
        // With default options the key looks like a.png@0x0. The view is bound before the cache
        // check, so an older pending load for the same view becomes stale.
        String key = uri + "@" + opts.width + "x" + opts.height;
        synchronized (BOUND) {
            BOUND.put(view, key);
        }
        Bitmap cached = uri == null ? null : CACHE.get(key);
        if (cached != null) {
            view.setImageBitmap(cached);
            // A cache hit is applied synchronously on the calling thread, and the listener gets a
            // null error.
            if (listener != null) listener.onResult(uri, cached, null);
            return;
        }
        if (opts.placeholderResId != 0) view.setImageResource(opts.placeholderResId);
        AsyncExecutor.tryExecuteIO(() -> {
            Bitmap bitmap = null;
            Throwable error = null;
            try {
                bitmap = decode(uri, opts);
                // A failed decode throws before this line, so failures never enter the cache.
                CACHE.put(key, bitmap);
            } catch (Throwable t) {
                error = t;
            }
            Bitmap result = bitmap;
            Throwable failure = error;
            AsyncExecutor.runOnMain(() -> {
                synchronized (BOUND) {
                    // If the view was rebound or cleared after this request started, nothing is
                    // applied and the listener is not called.
                    if (!key.equals(BOUND.get(view))) return;
                }
                if (result != null) view.setImageBitmap(result);
                else if (opts.errorResId != 0) view.setImageResource(opts.errorResId);
                if (listener != null) listener.onResult(uri, result, failure);
            });
        });
    }

    public static void clear(ImageView view) {
        if (view == null) return;
        synchronized (BOUND) {
            // Unbinding makes any load still in flight for this view stale.
            BOUND.remove(view);
        }
        view.setImageDrawable(null);
    }

    /**
     * Touches the view's bitmap in the cache, so images on screen are evicted last.
     */
    public static void onImageDrawn(ImageView view) {
        String key;
        synchronized (BOUND) {
            key = BOUND.get(view);
        }
        // LruCache.get moves the entry to the most recently used end.
        if (key != null) CACHE.get(key);
    }

    public static void dropDecoded(String uri) {
        if (uri == null) return;
        for (String key : CACHE.snapshot().keySet()) {
            // Removes every size decoded for the URI by matching the uri@ prefix over a snapshot
            // of the keys.
            if (key.startsWith(uri + "@")) CACHE.remove(key);
        }
    }

    public static void onTrimMemory(int level) {
        // Moderate pressure or worse empties the cache; levels from running-low up to below
        // moderate halve it.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_MODERATE) CACHE.evictAll();
        else if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) CACHE.trimToSize(CACHE.maxSize() / 2);
    }

    private static Bitmap decode(String uri, Options opts) throws IOException {
        byte[] bytes;
        if (RustResolvedAsset.isLocalFileUri(uri)) {
            // Local file URIs are read from disk. Anything else goes over HTTP, where a
            // non-success status or a missing body fails with the status code.
            bytes = java.nio.file.Files.readAllBytes(RustResolvedAsset.requireLocalFile(uri).toPath());
        } else {
            try (Response response = HTTP.newCall(new Request.Builder().url(uri).build()).execute()) {
                if (!response.isSuccessful() || response.body() == null) {
                    throw new IOException("HTTP " + response.code());
                }
                try (InputStream in = response.body().byteStream()) {
                    bytes = in.readAllBytes();
                }
            }
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // This first pass reads only the dimensions.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inSampleSize = 1;
        // Doubles the sample size while the next doubling still keeps both sides at or above the
        // target. For 4000x3000 with a 1000x750 target it goes 1, 2, 4 and stops before 8,
        // decoding 1000x750. Without a positive width and height it decodes at full size.
        while (opts.width > 0 && opts.height > 0
                && bounds.outWidth / (decode.inSampleSize * 2) >= opts.width
                && bounds.outHeight / (decode.inSampleSize * 2) >= opts.height) {
            decode.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, decode);
        // A null result means BitmapFactory could not read the bytes as an image.
        if (bitmap == null) throw new IOException("Undecodable image: " + uri);
        return bitmap;
    }

    public interface Listener {
        void onResult(String requestedUri, Bitmap bitmap, Throwable error);
    }

    public static final class Options {
        final int width;
        final int height;
        final int placeholderResId;
        final int errorResId;

        private Options(Builder b) {
            width = b.width;
            height = b.height;
            placeholderResId = b.placeholderResId;
            errorResId = b.errorResId;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            private int width;
            private int height;
            private int placeholderResId;
            private int errorResId;

            public Builder targetSize(int width, int height) {
                this.width = width;
                this.height = height;
                return this;
            }

            public Builder placeholderResId(int resId) {
                placeholderResId = resId;
                return this;
            }

            public Builder errorResId(int resId) {
                errorResId = resId;
                return this;
            }

            public Options build() {
                return new Options(this);
            }
        }
    }
}
