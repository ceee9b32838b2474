/*
 * Loads bitmaps for image requests on a worker thread and hands the results back on the thread
 * that created the loader. The worker drains pendingRequests in order, serving each URL from a
 * soft-reference memory cache when the bitmap is still present and otherwise downloading it with
 * BitmapDownloader and caching it. Results are delivered by posting to a Handler that invokes the
 * request's callback with a BitmapDrawable.
 */
package com.mivorio.dev31753.app37828;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

public class ImageLoader {
    /**
     * The no-argument Handler binds to the constructing thread's Looper, so create() needs a
     * thread with a Looper and all callbacks run on that thread.
     */
    private final Handler mainHandler = new Handler();
    final LoaderRunnable workerTask = new LoaderRunnable();
    /**
     * Constructing the Thread does not start it; workerTask only runs once start() is called.
     */
    Thread worker = new Thread(this.workerTask);
    final Cache cache;
    /**
     * Drained oldest first, since the worker removes index 0 each time.
     */
    final ArrayList<ImageRequest> pendingRequests;

    private ImageLoader(Cache cache) {
        this.cache = cache;
        this.pendingRequests = new ArrayList<>();
    }

    public static ImageLoader create() {
        return new ImageLoader(new MemoryCache());
    }

    protected interface Cache {
        Bitmap get(String key);
        void put(String key, Bitmap bitmap);
        boolean contains(String key);
    }

    /**
     * Soft references let the garbage collector clear bitmaps under memory pressure while their
     * keys stay in the map, so contains can be true while get returns null.
     */
    protected static final class MemoryCache implements Cache {
        private final HashMap<String, SoftReference<Bitmap>> map = new HashMap<>();

        public MemoryCache() {
        }

        @Override
        public final Bitmap get(String key) {
            SoftReference<Bitmap> ref = this.map.get(key);
            return ref.get();
        }

        @Override
        public final void put(String key, Bitmap bitmap) {
            this.map.put(key, new SoftReference<>(bitmap));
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
            synchronized(this) {
                while(ImageLoader.this.pendingRequests.size() > 0) {
                    final ImageRequest request = ImageLoader.this.pendingRequests.remove(0);
                    // A key whose bitmap was cleared falls through to a fresh download below.
                    if(ImageLoader.this.cache.contains(request.url)) {
                        Bitmap bitmap = ImageLoader.this.cache.get(request.url);
                        if(bitmap != null) {
                            ImageLoader.this.mainHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    if(request.callback != null) {
                                        // The bitmap is read from the cache again on the handler
                                        // thread because the soft reference can be cleared between
                                        // posting and running; if it was, the callback is not
                                        // called.
                                        Bitmap cached = ImageLoader.this.cache.get(request.url);
                                        if(cached != null) {
                                            request.callback.onImageLoaded(new BitmapDrawable(cached));
                                        }
                                    }
                                }
                            });
                            continue;
                        }
                    }

                    // Runs on the worker thread; a null result leaves the cache untouched and no
                    // callback is posted.
                    final Bitmap downloaded = BitmapDownloader.download(request.url);
                    if(downloaded != null) {
                        ImageLoader.this.cache.put(request.url, downloaded);
                        ImageLoader.this.mainHandler.post(new Runnable() {
                            @Override
                            public final void run() {
                                if(request.callback != null) {
                                    request.callback.onImageLoaded(new BitmapDrawable(downloaded));
                                }
                            }
                        });
                    }
                }

            }
        }
    }

    /**
     * The callback may be null; both posted runnables check it before calling.
     */
    final class ImageRequest {
        public String url;
        public Callback callback;

        ImageRequest() {
        }
    }
}
