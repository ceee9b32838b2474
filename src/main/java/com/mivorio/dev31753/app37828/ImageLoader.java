package com.mivorio.dev31753.app37828;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Loads bitmaps by URL on one worker thread through a soft-reference memory cache and delivers
 * them on the thread that created the loader.
 */
public class ImageLoader {
    private static final String TAG = "com.mivorio.dev31753.app37828.br";
    /**
     * Bound to the creating thread's Looper, so the loader must be created on a thread that has
     * one, normally the main thread.
     */
    private final Handler mainHandler = new Handler();
    final LoaderRunnable workerTask = new LoaderRunnable();
    Thread worker = new Thread(this.workerTask);
    final Cache cache;
    final ArrayList pendingRequests;

    private ImageLoader(Cache cache) {
        this.cache = cache;
        this.pendingRequests = new ArrayList();
    }

    public static ImageLoader create() {
        MemoryCache c = new MemoryCache();
        ImageLoader l = new ImageLoader(c);
        return l;
    }

    protected interface Cache {
        Bitmap get(String key);
        void put(String key, Bitmap bitmap);
        boolean contains(String key);
    }

    protected static final class MemoryCache implements Cache {
        private final HashMap map = new HashMap();

        public MemoryCache() {
        }

        @Override
        public final Bitmap get(String key) {
            // A key is present only after put, but the SoftReference may already have been
            // cleared, so get can return null even when contains is true.
            SoftReference ref = (SoftReference) this.map.get(key);
            Bitmap bitmap = (Bitmap) ref.get();
            return bitmap;
        }

        @Override
        public final void put(String key, Bitmap bitmap) {
            SoftReference ref = new SoftReference(bitmap);
            this.map.put(key, ref);
        }

        @Override
        public final boolean contains(String key) {
            return this.map.containsKey(key);
        }
    }

    public interface Callback {
        void onImageLoaded(Drawable drawable);
    }

    final class LoaderRunnable implements Runnable {
        private LoaderRunnable() {
        }

        @Override
        public final void run() {
            // Drains the shared request list until it is empty, then the thread ends.
            synchronized(this) {
                while(ImageLoader.this.pendingRequests.size() > 0) {
                    final ImageRequest request = (ImageRequest)ImageLoader.this.pendingRequests.remove(0);
                    if(ImageLoader.this.cache.contains(request.url)) {
                        Bitmap bitmap = ImageLoader.this.cache.get(request.url);
                        if(bitmap != null) {
                            ImageLoader.this.mainHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    if(request.callback != null) {
                                        // Read again on the main thread because the soft reference
                                        // can be cleared between the check and the callback.
                                        Bitmap b = ImageLoader.this.cache.get(request.url);
                                        if(b != null) {
                                            request.callback.onImageLoaded(new BitmapDrawable(b));
                                        }
                                    }
                                }
                            });
                            continue;
                        }
                    }

                    // A cache entry whose bitmap was collected falls through to here and is
                    // downloaded again.
                    final Bitmap bitmap1 = BitmapDownloader.download(request.url);
                    if(bitmap1 != null) {
                        ImageLoader.this.cache.put(request.url, bitmap1);
                        ImageLoader.this.mainHandler.post(new Runnable() {
                            @Override
                            public final void run() {
                                if(request.callback != null) {
                                    request.callback.onImageLoaded(new BitmapDrawable(bitmap1));
                                }
                            }
                        });
                    }
                }

            }
        }
    }

    final class ImageRequest {
        public String url;
        public Callback callback;

        ImageRequest() {
        }
    }
}
