/*
 * Shows or hides a book-type label card on different screens. Every method either switches on the
 * book's type or always hides the card. Only the audio type makes the card visible. The Item,
 * Chart and Detail variants reuse customizeLabel unchanged. Any exception, including the one from
 * switching on a null book or null type, is logged under the TAMARIND tag instead of being thrown.
 */
package com.nortazo.tamarind.utils;

import android.util.Log;
import android.view.View;

import androidx.cardview.widget.CardView;

import com.nortazo.tamarind.model.Book;

public class LabelBookTypeUtils {


    /**
     * Maps each listed type to a visibility: VISIBLE for audio and GONE for story_epub,
     * summary_epub, epub, poem, comic and pdf. Reading getBookType() on a null book, or switching
     * on a null type, throws NullPointerException, which the catch below logs without changing the
     * card.
     */
    public static void customizeLabel(Book book, CardView cardViewLabel) {
        try {
            switch (book.getBookType()) {
                case story_epub:
                case summary_epub:
                    cardViewLabel.setVisibility(View.GONE);
                    break;

                case epub:
                    cardViewLabel.setVisibility(View.GONE);
                    break;

                case poem:
                    cardViewLabel.setVisibility(View.GONE);
                    break;

                case comic:
                    cardViewLabel.setVisibility(View.GONE);
                    break;

                case audio:
                    cardViewLabel.setVisibility(View.VISIBLE);
                    break;

                case pdf:
                    cardViewLabel.setVisibility(View.GONE);
                    break;

                // A type not listed above leaves the card with whatever visibility it already had.
                default:
                    break;
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }


    /**
     * Uses the same type-to-visibility mapping as customizeLabel, written out separately. A change
     * to one method does not carry over to the other.
     */
    public static void customizeLabelBookFavourite(Book book, CardView cardViewLabel) {
        try {
            switch (book.getBookType()) {
                case story_epub:
                case summary_epub:
                    cardViewLabel.setVisibility(View.GONE);
                    break;

                case epub:
                    cardViewLabel.setVisibility(View.GONE);
                    break;

                case poem:
                    cardViewLabel.setVisibility(View.GONE);
                    break;

                case comic:
                    cardViewLabel.setVisibility(View.GONE);
                    break;

                case audio:
                    cardViewLabel.setVisibility(View.VISIBLE);
                    break;

                case pdf:
                    cardViewLabel.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }

        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    public static void customizeLabelBookItem(Book book, CardView cardViewLabel) {
        LabelBookTypeUtils.customizeLabel(book, cardViewLabel);
    }

    /**
     * Hides the card for every book, whatever its type, so selection lists never show this label.
     */
    public static void customizeLabelBookItemSelection(Book book, CardView cardViewLabel) {
        try {
            cardViewLabel.setVisibility(View.GONE);
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Like the selection variant, always hides the card without looking at the book.
     */
    public static void customizeLabelBookHighlight(Book book, CardView cardViewLabel) {
        try {
            cardViewLabel.setVisibility(View.GONE);
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    public static void customizeLabelBookChart(Book book, CardView cardViewLabel) {
        LabelBookTypeUtils.customizeLabel(book, cardViewLabel);
    }

    public static void customizeLabelBookDetail(Book book, CardView cardViewLabel) {
        LabelBookTypeUtils.customizeLabel(book, cardViewLabel);
    }
}
