/*
 * Holds fixed layout weight tables keyed by a screen-height bucket: book detail in portrait, book
 * detail in landscape, and author detail. Each entry is a BookDetailScreenWeight triple of info,
 * tab view and action weights, filled once in the static initializer and read through the public
 * maps. In every entry the three weights sum to 100, so they can go straight into weighted
 * LinearLayout params.
 */
package com.nortazo.tamarind.utils;

import java.util.HashMap;
import java.util.Map;

public final class UIConst {

    /**
     * Each map has an entry for all four ScreenHeight constants. The maps are public and mutable,
     * so a put anywhere changes the weights every reader sees.
     */
    public static Map<ScreenHeight, BookDetailScreenWeight> bookDetailScreenWeight = new HashMap<>();
    public static Map<ScreenHeight, BookDetailScreenWeight> bookDetailScreenWeightLandscape = new HashMap<>();
    public static Map<ScreenHeight, BookDetailScreenWeight> authorDetailScreenWeight = new HashMap<>();

    static {
        bookDetailScreenWeight.put(ScreenHeight.H1280, BookDetailScreenWeight.from(40f, 46f, 14f));
        bookDetailScreenWeight.put(ScreenHeight.H1920, BookDetailScreenWeight.from(40f, 46f, 14f));
        // From the 2400 bucket up, the info share drops from 40 to 35 and those 5 points go to the
        // tab view: 35 + 51 + 14 = 100.
        bookDetailScreenWeight.put(ScreenHeight.H2400, BookDetailScreenWeight.from(35f, 51f, 14f));
        bookDetailScreenWeight.put(ScreenHeight.H2560, BookDetailScreenWeight.from(35f, 51f, 14f));

        // Landscape gives the action area 18 instead of 14 and takes the difference from the tab
        // view: 40 + 42 + 18 = 100.
        bookDetailScreenWeightLandscape.put(ScreenHeight.H1280, BookDetailScreenWeight.from(40f, 42f, 18f));
        bookDetailScreenWeightLandscape.put(ScreenHeight.H1920, BookDetailScreenWeight.from(40f, 42f, 18f));
        bookDetailScreenWeightLandscape.put(ScreenHeight.H2400, BookDetailScreenWeight.from(35f, 47f, 18f));
        bookDetailScreenWeightLandscape.put(ScreenHeight.H2560, BookDetailScreenWeight.from(35f, 47f, 18f));

        // Author screens have no action area, so the third weight is 0 and the other two split the
        // full 100.
        authorDetailScreenWeight.put(ScreenHeight.H1280, BookDetailScreenWeight.from(35f, 65f, 0));
        authorDetailScreenWeight.put(ScreenHeight.H1920, BookDetailScreenWeight.from(30f, 70f, 0));
        authorDetailScreenWeight.put(ScreenHeight.H2400, BookDetailScreenWeight.from(30f, 70f, 0));
        authorDetailScreenWeight.put(ScreenHeight.H2560, BookDetailScreenWeight.from(30f, 70f, 0));
    }

    public enum ScreenHeight {
        /**
         * Each constant carries the pixel height named in its identifier, returned by getValue.
         */
        H1280(1280), H1920(1920), H2400(2400), H2560(2560);

        private int value;

        ScreenHeight(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Immutable weight triple; the private constructor means instances come only from the static
     * from factory.
     */
    public static class BookDetailScreenWeight {

        private float layoutInfoWeight;

        private float layoutTabviewWeight;

        private float layoutActionWeight;

        private BookDetailScreenWeight(float layoutInfoWeight, float layoutTabviewWeight, float layoutActionWeight) {
            this.layoutInfoWeight = layoutInfoWeight;
            this.layoutTabviewWeight = layoutTabviewWeight;
            this.layoutActionWeight = layoutActionWeight;
        }

        public float getLayoutInfoWeight() {
            return layoutInfoWeight;
        }

        public float getLayoutTabviewWeight() {
            return layoutTabviewWeight;
        }

        public float getLayoutActionWeight() {
            return layoutActionWeight;
        }

        public static BookDetailScreenWeight from(float layoutInfoWeight, float layoutTabviewWeight, float layoutActionWeight) {
            return new BookDetailScreenWeight(layoutInfoWeight, layoutTabviewWeight, layoutActionWeight);
        }
    }
}
