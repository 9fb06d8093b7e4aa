/*
 * Picks button background drawables. Two methods choose one of four variants uniformly at random,
 * one from a normal set and one from a light set. The third picks one of six by list position, so
 * consecutive items cycle through the colors. Every drawable is loaded through the context's
 * resources with a null theme.
 */
package com.nortazo.tamarind.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.nortazo.tamarind.R;

import java.util.Random;

public final class BackgroundButtonHotUtils {

    private static final Random random = new Random();
    private static final int COLOR_SIZE4 = 4;

    /**
     * nextInt(size) yields 0 to size−1, and adding 1 shifts that to 1 to size to match the case
     * labels. A size of 4 gives 1 to 4, and size must be positive.
     */
    private static int randomIdx(final int size) {
        int res = random.nextInt(size) + 1;
        return res;
    }

    /**
     * Random background
     */
    public static Drawable randomBackgroundId(Context context) {
        switch (randomIdx(COLOR_SIZE4)) {
            case 1:
                return context.getResources().getDrawable(R.drawable.background_button_hot1, null);
            case 2:
                return context.getResources().getDrawable(R.drawable.background_button_hot2, null);
            case 3:
                return context.getResources().getDrawable(R.drawable.background_button_hot3, null);
            case 4:
                return context.getResources().getDrawable(R.drawable.background_button_hot4, null);
            default:
                break;
        }
        // Reached only if randomIdx returns a value outside 1 to 4, which it does not with size 4;
        // hot1 is used in that case.
        return context.getResources().getDrawable(R.drawable.background_button_hot1, null);
    }

    /**
     * Same four-way random choice as randomBackgroundId, drawing from the light variants.
     */
    public static Drawable randomBackgroundIdLight(Context context) {
        switch (randomIdx(COLOR_SIZE4)) {
            case 1:
                return context.getResources().getDrawable(R.drawable.background_button_light_hot1, null);
            case 2:
                return context.getResources().getDrawable(R.drawable.background_button_light_hot2, null);
            case 3:
                return context.getResources().getDrawable(R.drawable.background_button_light_hot3, null);
            case 4:
                return context.getResources().getDrawable(R.drawable.background_button_light_hot4, null);
            default:
                break;
        }
        return context.getResources().getDrawable(R.drawable.background_button_light_hot1, null);
    }

    public static Drawable randomBackgroundIdPurchase(Context context, int position) {
        // The remainder cycles through six styles: position 7 gives 1 and item2, and position 12
        // gives 0 and item1. A negative position gives a negative remainder, such as −1, which
        // falls to the default and item1.
        switch (position % 6) {
            case 0:
                return context.getResources().getDrawable(R.drawable.background_button_sub_product_item1, null);
            case 1:
                return context.getResources().getDrawable(R.drawable.background_button_sub_product_item2, null);
            case 2:
                return context.getResources().getDrawable(R.drawable.background_button_sub_product_item3, null);
            case 3:
                return context.getResources().getDrawable(R.drawable.background_button_sub_product_item4, null);
            case 4:
                return context.getResources().getDrawable(R.drawable.background_button_sub_product_item5, null);
            case 5:
                return context.getResources().getDrawable(R.drawable.background_button_sub_product_item6, null);
            default:
                break;
        }
        return context.getResources().getDrawable(R.drawable.background_button_sub_product_item1, null);
    }
}
