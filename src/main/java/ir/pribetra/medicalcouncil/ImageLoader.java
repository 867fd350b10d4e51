/*
 * Loads images into ImageViews off the main thread, keyed by the absolute URL from AppConfig.url,
 * with an in-memory LRU cache shared by all callers. load sets the placeholder and the view's tag
 * at once. A pool of four threads then downloads and decodes the image. The result is posted back
 * to the main thread and applied only if the view's tag still holds that URL.
 */
package ir.pribetra.medicalcouncil;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ImageLoader {
    private ImageLoader() { }

    private static final ExecutorService POOL = Executors.newFixedThreadPool(4);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    // Cache size is measured in kilobytes.
    private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(12 * 1024) {
        // Each bitmap costs its byte count in kilobytes against a 12*1024 KB budget. For example,
        // a 1000x800 ARGB_8888 bitmap is 3,200,000 bytes, or 3125 KB, so about three of them fit.
        @Override protected int sizeOf(String key, Bitmap value) { return value.getByteCount() / 1024; }
    };

    public static void load(Context context, ImageView view, String path, int placeholder) {
        // Clearing the tag here keeps an earlier pending download from replacing the placeholder.
        if (path == null || path.trim().isEmpty()) { view.setTag(null); view.setImageResource(placeholder); return; }
        final String url = AppConfig.url(context, path);
        view.setTag(url);
        Bitmap cached = CACHE.get(url);
        // A cache hit is applied at once with no background work.
        if (cached != null) { view.setImageBitmap(cached); return; }
        view.setImageResource(placeholder);
        POOL.execute(() -> {
            HttpURLConnection con = null; Bitmap bitmap = null;
            try {
                con = (HttpURLConnection) new URL(url).openConnection();
                con.setConnectTimeout(10000); con.setReadTimeout(12000); con.setRequestProperty("Accept", "image/*");
                // A failed connection or undecodable data leaves bitmap null, so the placeholder
                // stays and nothing is cached.
                try (InputStream in = con.getInputStream()) { bitmap = BitmapFactory.decodeStream(in); }
            } catch (Exception ignored) { }
            finally { if (con != null) con.disconnect(); }
            if (bitmap != null) {
                // The bitmap is cached before posting, so later loads of the same URL hit the
                // cache even if this view has moved on.
                CACHE.put(url, bitmap);
                final Bitmap result = bitmap;
                // Skip the update if the view has since been bound to another image.
                MAIN.post(() -> { if (url.equals(view.getTag())) { view.setImageBitmap(result); view.setVisibility(View.VISIBLE); } });
            }
        });
    }
}
