/*
 * Keeps decoded thumbnails in one process-wide LRU memory cache keyed by string and reached
 * through a static instance. Both the limit and each entry's size are counted in kilobytes. Once
 * the total passes one eighth of the heap limit, the least recently used bitmaps are evicted.
 */
package info.lantador.opdsviewer;

import android.graphics.Bitmap;

import androidx.collection.LruCache;

public class BitmapCache {
    
    private LruCache<String, Bitmap> mMemoryCache;
    private static final BitmapCache sInstance = new BitmapCache();
    
    public static BitmapCache getInstance() {
        return sInstance;
    }

    BitmapCache() {
    	
    	// 最大メモリ領域の8分の1をキャッシュに使う
    	final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
    	final int cacheSize = maxMemory / 8;
    	
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bmp) {
            	// cache size = rowBytes * line number…
            	return bmp.getRowBytes() * bmp.getHeight() / 1024;
            }
        };
    }

    public Bitmap getBitmap(String key) {
        return mMemoryCache.get(key);
    }

    public void putBitmap(String key, Bitmap value) {
        if ((key != null) && (value != null)) {
            // Replacing an existing key recycles the bitmap it displaced, so a bitmap still drawn
            // somewhere must not be displaced this way.
            Bitmap old = mMemoryCache.put(key, value);
            if ((old != null) && (!old.isRecycled())) {
                // このBitmapはもう使わないのでリサイクル
                old.recycle();
            }
        }
    }
}
