/*
 * Checks the text helpers that search keywords come from: accented and capitalised text folds to
 * unaccented lower case, punctuation and extra spaces collapse, and null or blank input gives no
 * keyword.
 */
package com.nortazo.tamarind.search;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nortazo.tamarind.utils.AccentUtils;
import com.nortazo.tamarind.utils.Normalizer;

import org.junit.Test;

import java.util.Arrays;

public class NormalizerTest {

    /** A query, accented or not, normalises to one of the keywords stored for the name. */
    @Test
    public void queriesMeetTheStoredKeywords() {
        // Two words give three sequence keywords: each word and the two-word run.
        assertArrayEquals(new String[]{"duong", "duong pho", "pho"}, Normalizer.buildSequenceKeyword("Đường phố"));
        assertEquals("duong pho", Normalizer.normalize3("  ĐƯỜNG,   phố! "));
        assertEquals("duong pho", Normalizer.normalize3("duong-pho"));
        // Exact keywords hold a form that keeps the punctuation and one that drops it.
        assertTrue(Arrays.asList(Normalizer.buildExactKeyword("Tôi, bạn!")).containsAll(Arrays.asList("toi, ban!", "toi ban")));
        assertEquals("toi ban", Normalizer.normalize2("Tôi,  bạn!"));
        assertEquals("Da Nang", AccentUtils.normalize("Đà Nẵng"));
    }

    /** Null and blank text give no keyword. */
    @Test
    public void nullAndBlankGiveNothing() {
        assertEquals(null, Normalizer.normalize3(null));
        assertEquals(0, Normalizer.buildSequenceKeyword(null).length);
        assertEquals(0, Normalizer.buildSequenceKeyword(" ").length);
    }
}
