/*
 * Returns a randomly chosen drawable from a fixed set of 24 icons. A shared Random yields an index
 * from 1 to 24, and a switch maps each index to one drawable resource loaded from the given
 * context's resources without a theme.
 */
package com.nortazo.tamarind.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.nortazo.tamarind.R;

import java.util.Random;

public class BookTokUtils {
    /**
     * Number of icons in the switch; randomIdx draws from 1 to this value, so adding an icon means
     * raising it and adding a matching case.
     */
    private static final int COLOR_SIZE = 24;
    /**
     * One Random instance, created when the class loads and shared by all calls.
     */
    private static final Random random = new Random();

    private static int randomIdx() {
        // nextInt(24) gives 0 to 23 and the +1 shifts that to 1 to 24, matching the case labels;
        // e.g. nextInt returning 0 selects case 1.
        return random.nextInt(COLOR_SIZE) + 1;
    }

    /**
     * Needs a non-null Context, whose resources resolve the drawable; draws are independent, so
     * consecutive calls can return the same icon.
     */
    public static Drawable randomIcon(Context context) {
        // Each case passes a null theme to Resources.getDrawable, so theme attributes inside the
        // drawable are not resolved.
        switch (randomIdx()) {
            case 1:
                return context.getResources().getDrawable(R.drawable.baseline_booktok_avatar_24, null);
            case 2:
                return context.getResources().getDrawable(R.drawable.baseline_booktok_charmander_24, null);
            case 3:
                return context.getResources().getDrawable(R.drawable.baseline_booktok_eevee_24, null);
            case 4:
                return context.getResources().getDrawable(R.drawable.baseline_booktok_jigglypuff_24, null);
            case 5:
                return context.getResources().getDrawable(R.drawable.baseline_booktok_pikachu_24, null);
            case 6:
                return context.getResources().getDrawable(R.drawable.baseline_booktok_pokeball_24, null);
            case 7:
                return context.getResources().getDrawable(R.drawable.baseline_booktok_snorlax_24, null);
            case 8:
                return context.getResources().getDrawable(R.drawable.baseline_booktok_venonat_24, null);
            case 9:
                return context.getResources().getDrawable(R.drawable.baseline_booktok_avatar3_24, null);
            case 10:
                return context.getResources().getDrawable(R.drawable.baseline_booktok_avatar4_24, null);
            case 11:
                return context.getResources().getDrawable(R.drawable.baseline_booktok_avatar5_24, null);
            case 12:
                return context.getResources().getDrawable(R.drawable.baseline_booktok_avatar6_24, null);
            case 13:
                return context.getResources().getDrawable(R.drawable.baseline_booktok_avatar7_24, null);
            case 14:
                return context.getResources().getDrawable(R.drawable.baseline_booktok_avatar8_24, null);
            case 15:
                return context.getResources().getDrawable(R.drawable.baseline_booktok_bullbasaur_24, null);
            case 16:
                return context.getResources().getDrawable(R.drawable.baseline_booktok_caterpie_24, null);
            case 17:
                return context.getResources().getDrawable(R.drawable.baseline_booktok_game_24, null);
            case 18:
                return context.getResources().getDrawable(R.drawable.baseline_booktok_game1_24, null);
            case 19:
                return context.getResources().getDrawable(R.drawable.baseline_booktok_mankey_24, null);
            case 20:
                return context.getResources().getDrawable(R.drawable.baseline_booktok_meowth_24, null);
            case 21:
                return context.getResources().getDrawable(R.drawable.baseline_booktok_nintendo_24, null);
            case 22:
                return context.getResources().getDrawable(R.drawable.baseline_booktok_play_24, null);
            case 23:
                return context.getResources().getDrawable(R.drawable.baseline_booktok_psyduck_24, null);
            case 24:
                return context.getResources().getDrawable(R.drawable.baseline_booktok_ultra_ball_24, null);
            // Returns the same drawable as case 5 for any index outside 1 to 24.
            default:
                return context.getResources().getDrawable(R.drawable.baseline_booktok_pikachu_24, null);
        }
    }
}
