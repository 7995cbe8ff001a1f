/*
 * Keeps one process-wide loader whose fixed-size pool runs the most recently queued image request
 * first. Decoded bitmaps can be kept in an LRU memory cache keyed by url, holding 32 entries
 * because no size function is given. Each downloaded bitmap is set on its view from the main
 * thread.
 */
package cn.sy233;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Loads images from their URL on background threads and sets them on the main thread.
 */
public class ImageLoader {
    public enum LoadOrder {
        /**
         * 后请求的图片先加载
         */
        LIFO
    }

    private static ImageLoader instance;
    private final ThreadPoolExecutor executor;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final LruCache<String, Bitmap> cache = new LruCache<>(32);

    private ImageLoader(int threads) {
        // LIFO（唯一的顺序）: 新任务放到队首
        LinkedBlockingDeque<Runnable> queue = new LinkedBlockingDeque<Runnable>() {
            @Override
            public boolean offer(Runnable r) {
                // ThreadPoolExecutor queues new work through offer, so sending it to offerFirst
                // makes the newest task run next. With A, B and C waiting, C starts first.
                return offerFirst(r);
            }
        };
        // Core and maximum sizes are equal and the deque is unbounded, so the pool never grows
        // past threads and every extra task waits in the deque.
        executor = new ThreadPoolExecutor(threads, threads, 0, TimeUnit.SECONDS, queue);
    }

    public static ImageLoader getInstance() {
        // If this is the first call anywhere, the shared loader gets 3 threads; otherwise the
        // existing loader is returned whatever its size.
        return getInstance(3, LoadOrder.LIFO);
    }

    /**
     * The first call creates the loader; later calls get the same one. LIFO is the only order.
     */
    public static synchronized ImageLoader getInstance(int threads, LoadOrder order) {
        if (instance == null) {
            instance = new ImageLoader(threads);
        }
        return instance;
    }

    /**
     * useCache: keep the bitmap in memory and reuse it for the same url.
     */
    public void displayImage(final String url, final ImageView imageView, final boolean useCache) {
        // A cache hit is set synchronously, so on this path the method has to be called on the
        // main thread, where Android allows view changes.
        Bitmap cached = useCache ? cache.get(url) : null;
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap;
                // Network and decode failures are only logged, and the view keeps the image it
                // already had.
                try (InputStream in = new URL(url).openStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                } catch (Exception e) {
                    Logger.debug("image " + url + " failed: " + e);
                    return;
                }
                // decodeStream returns null for data it cannot decode; nothing is cached or set
                // then.
                if (bitmap == null) {
                    return;
                }
                if (useCache) {
                    cache.put(url, bitmap);
                }
                // The bitmap is posted to the main thread because views may only be changed there.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        imageView.setImageBitmap(bitmap);
                    }
                });
            }
        });
    }
}
