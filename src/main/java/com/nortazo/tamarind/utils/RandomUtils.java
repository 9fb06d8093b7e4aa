/*
 * Picks an index with weighted probability from integer percentage weights, using a SecureRandom.
 */
package com.nortazo.tamarind.utils;

import java.security.SecureRandom;
import java.util.Random;

public final class RandomUtils {
    public static final int TOTAL_PERCENT = 100;

    public static final Random random = new SecureRandom();

    /**
     * Get random with percentage
     *
     * @return index
     */
    public static int randomPercentage(Integer[] percentage) {
        // Draws a value from 0 to 99 and returns the first index whose running sum exceeds it.
        // With weights {20, 30, 50} and a draw of 35, the sums are 20 and then 50, so the result
        // is 1. If the weights sum to less than 100 and the draw falls past them, -1 is returned.
        int index = 0;
        int randomId = random.nextInt(TOTAL_PERCENT);

        int sum  = 0;
        for (index = 0; index < percentage.length; index++) {
            sum += percentage[index];
            if (randomId < sum) {
                return index;
            }
        }

        return -1;
    }
}
