package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Album art kept in memory by URL, downloaded on a miss. */
public class AlbumArtCache {
    private static final AlbumArtCache instance = new AlbumArtCache();
    private static final int THUMBNAIL_SIZE = 96;

    private final Map<String, Bitmap> images = new ConcurrentHashMap<>();

    public interface FetchListener {
        void onFetched(String imageUri, Bitmap loadedImage, Bitmap artThumb);
    }

    public static AlbumArtCache getInstance() {
        return instance;
    }

    /** The image for url if it was fetched before, else null. */
    public Bitmap getBitmap(String url) {
        return images.get(url);
    }

    /**
     * Downloads and decodes off the main thread, keeps the image, then calls the listener on the
     * main thread. A failed download is logged and the listener is not called.
     */
    public void fetchBitmap(final String url, final FetchListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (InputStream in = new URL(url).openStream()) {
                    final Bitmap image = BitmapFactory.decodeStream(in);
                    if (image == null) {
                        throw new IOException("Not an image");
                    }
                    final Bitmap thumbnail = Bitmap.createScaledBitmap(image, THUMBNAIL_SIZE, THUMBNAIL_SIZE, true);
                    images.put(url, image);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFetched(url, image, thumbnail);
                        }
                    });
                } catch (IOException e) {
                    AppLog.debug(e, "fetchBitmap %s: %s", url, e.toString());
                }
            }
        }).start();
    }
}
