/*
 * Chooses Glide image-loading settings from how much heap is free when the class is first loaded.
 * The static initializer sets lowMemoryLvl once: -1 for normal mode, or 0 to 2 for low-memory
 * mode. Every getter and option builder reads that fixed level for the rest of the process.
 * Low-memory mode or an OS at API 28 or below turns off animation and memory caching, decodes as
 * RGB_565 and caches only decoded resources on disk.
 */
package com.nortazo.tamarind;

import android.os.Build;

import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.nortazo.tamarind.utils.RamUtils;

public final class GlideConst {
    private static final int HIGHEST_MAX_WIDTH = 522;
    private static final int HIGHEST_MAX_HEIGHT = 738;
    /**
     * The thresholds are megabytes of free heap: 32, 64 and 128.
     */
    private static final long LOW_MEMORY_HEAP_SIZE_LV0 = 32L;
    private static final long LOW_MEMORY_HEAP_SIZE_LV1 = 64L;
    private static final long LOW_MEMORY_HEAP_SIZE_LV2 = 64L * 2;

    //used in low memory mode, indexed by lowMemoryLvl
    private static final int[] MAX_WIDTH = {
            145,
            145,
            261,
    };
    /**
     * Each entry pairs with the MAX_WIDTH entry at the same index. Levels 0 and 1 both give
     * 145x205.
     */
    private static final int[] MAX_HEIGHT = {
            205,
            205,
            369,
    };
    /**
     * -1 means normal mode. Any other value is an index into MAX_WIDTH and MAX_HEIGHT.
     */
    private static int lowMemoryLvl;

    static {
        // Free heap is the maximum heap minus the memory in use. Example: max 192 MB and used 100
        // MB give free 92 MB, which is above 64 and at most 128, so the level is 2 and images are
        // capped at 261x369.
        Runtime runtime = Runtime.getRuntime();
        long used = (runtime.totalMemory() - runtime.freeMemory()) / 1048576L; //1024L*1024 = MB
        long free = runtime.maxMemory() / 1048576L - used;

        if (free <= LOW_MEMORY_HEAP_SIZE_LV0) {
            lowMemoryLvl = 0;
        } else if (free <= LOW_MEMORY_HEAP_SIZE_LV1) {
            lowMemoryLvl = 1;
        } else if (free <= LOW_MEMORY_HEAP_SIZE_LV2) {
            lowMemoryLvl = 2;
        } else if (RamUtils.isLowRam()) {
            lowMemoryLvl = 1;
        } else if (isOldOS()) {
            lowMemoryLvl = 2;
        } else {
            lowMemoryLvl = -1;
        }
    }

    public static boolean isLowMemoryMode() {
        return lowMemoryLvl != -1;
    }

    public static int getMaxWidth() {
        // Normal mode uses the highest cap, 522x738.
        return lowMemoryLvl != -1 ? GlideConst.MAX_WIDTH[lowMemoryLvl] : GlideConst.HIGHEST_MAX_WIDTH;
    }

    public static int getMaxHeight() {
        return lowMemoryLvl != -1 ? GlideConst.MAX_HEIGHT[lowMemoryLvl] : GlideConst.HIGHEST_MAX_HEIGHT;
    }

    public static DecodeFormat getDecodeFormat() {
        // ARGB_8888 is used only in normal mode on an OS newer than API 28. Every other case uses
        // RGB_565.
        return lowMemoryLvl == -1 && !isOldOS() ? DecodeFormat.PREFER_ARGB_8888 : DecodeFormat.PREFER_RGB_565;
    }

    public static boolean isOldOS() {
        //Android Pie
        return Build.VERSION.SDK_INT <= 28;
    }

    public static RequestOptions defaultRequestOptions() {
        if (lowMemoryLvl != -1 || isOldOS()) {
            return new RequestOptions()
                    .dontAnimate()
                    .skipMemoryCache(true)
                    .sizeMultiplier(0.6f)
                    .format(getDecodeFormat())
                    .override(getMaxWidth(), getMaxHeight())
                    ;
        } else {
            return new RequestOptions()
                .sizeMultiplier(0.6f)
                .format(getDecodeFormat())
                .override(getMaxWidth(), getMaxHeight());
        }
    }

    /**
     * Always overrides to the highest size, 522x738, whatever the memory level. Only caching,
     * animation and format follow the low-memory rules.
     */
    public static RequestOptions avatarRequestOptions() {
        if (lowMemoryLvl != -1 || isOldOS()) {
            return new RequestOptions()
                    .dontAnimate()
                    .skipMemoryCache(true)
                    .sizeMultiplier(0.6f)
                    .format(getDecodeFormat())
                    .override(HIGHEST_MAX_WIDTH, HIGHEST_MAX_HEIGHT)
                    ;
        } else {
            return new RequestOptions()
                    .sizeMultiplier(0.6f)
                    .format(getDecodeFormat())
                    .override(HIGHEST_MAX_WIDTH, HIGHEST_MAX_HEIGHT);
        }
    }

    /**
     * RESOURCE caches only decoded results on disk. AUTOMATIC lets Glide choose per source.
     */
    public static DiskCacheStrategy defaultDiskCacheStrategy() {
        if (lowMemoryLvl != -1 || isOldOS()) {
            return DiskCacheStrategy.RESOURCE;
        } else {
            return DiskCacheStrategy.AUTOMATIC;
        }
    }
}
