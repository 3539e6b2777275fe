/*
 * Returns a loaded bitmap at once when memory still holds it. Otherwise it returns null, fetches
 * the url on a new thread, remembers a non-null result and hands it to the callback on the main
 * looper. Cache hits never call the callback, while misses always do, passing null when the fetch
 * failed.
 */
package com.selnotro.chameleon.util.imageTool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/** Loads images from urls off the main thread and keeps those it loaded. */
public class CubeAsyncImage {

    public interface ImageCallback {
        void imageLoaded(Bitmap imageBitmap, String imageUrl);
    }

    /**
     * Soft references let the garbage collector drop bitmaps under memory pressure; a cleared
     * entry counts as a miss and is fetched again.
     */
    private final Map<String, SoftReference<Bitmap>> cache = new HashMap<String, SoftReference<Bitmap>>();

    private final Handler handler;

    public CubeAsyncImage(Context context) {
        handler = new Handler(Looper.getMainLooper());
    }

    /** Returns the image it holds for the url, else null, and loads it into the callback. */
    public Bitmap loadImage(final String url, final ImageCallback callback) {
        // Locked because worker threads write the map while callers read it.
        synchronized (cache) {
            SoftReference<Bitmap> held = cache.get(url);
            if (held != null && held.get() != null) {
                return held.get();
            }
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Two misses for the same url before either finishes each start their own fetch.
                final Bitmap bitmap = fetch(url);
                if (bitmap != null) {
                    synchronized (cache) {
                        cache.put(url, new SoftReference<Bitmap>(bitmap));
                    }
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.imageLoaded(bitmap, url);
                    }
                });
            }
        }).start();
        return null;
    }

    private static Bitmap fetch(String url) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = conn.getInputStream();
            try {
                // decodeStream gives null for bytes it cannot decode, and that null reaches the
                // callback just like a failed request.
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Log.w("CubeAsyncImage", "cannot load " + url, e);
            return null;
        }
    }
}
