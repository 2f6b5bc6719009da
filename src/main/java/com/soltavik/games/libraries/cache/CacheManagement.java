/*
 * Creates the shared thumbnail cache with a quarter of the maximum heap, counted in kilobytes to
 * match BitmapsCache.sizeOf; a 256 MB heap gives 65536 KB.
 */
package com.soltavik.games.libraries.cache;

public class CacheManagement {

    private int cacheSize;
    /**
     * Cache bitmap manager
     */
    public BitmapsCache bitmapsCache;
    private final static int MAX_CACHE_SIZE = 4;

    public CacheManagement() {
        cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024) / MAX_CACHE_SIZE;
        bitmapsCache = new BitmapsCache(cacheSize);
    }

    public void releaseBitmapsCache() {
        if(bitmapsCache == null){
            return;
        }
        bitmapsCache.evictAll();
        // After release the field is null, so callers must check it before use; a second release
        // just returns.
        bitmapsCache = null;
    }

    public void release() {
        releaseBitmapsCache();
    }
}
