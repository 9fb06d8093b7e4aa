/*
 * Picks one of four native ad unit ids, stored as string resources tamarind_goc_nang_cao1 to
 * tamarind_goc_nang_cao4, with equal chance on each call.
 */
package com.nortazo.tamarind.utils;

import android.content.Context;

import com.nortazo.tamarind.MyApplication;
import com.nortazo.tamarind.R;

import java.util.Random;

public final class NativeAdsUtils {
    public NativeAdsUtils() {
    }

    public static final Random random = new Random();

    private static int randomIdx() {
        // nextInt(4) gives 0 to 3, one value per case in randomAdsId; the bound must stay in step
        // with those cases.
        int idx = random.nextInt(4);
        return idx;
    }

    /**
     * A null context falls back to the application context. The default branch applies only to an
     * index outside 0 to 3.
     */
    public static String randomAdsId(Context ctx) {
        if (ctx == null) {
            ctx = MyApplication.getAppContext();
        }
        int idx = NativeAdsUtils.randomIdx();
        return switch (idx) {
            case 0 -> ctx.getResources().getString(R.string.tamarind_goc_nang_cao1);
            case 1 -> ctx.getResources().getString(R.string.tamarind_goc_nang_cao2);
            case 2 -> ctx.getResources().getString(R.string.tamarind_goc_nang_cao3);
            case 3 -> ctx.getResources().getString(R.string.tamarind_goc_nang_cao4);
            default -> ctx.getResources().getString(R.string.tamarind_goc_nang_cao1);
        };
    }
}
