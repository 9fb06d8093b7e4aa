/*
 * Configures the small status label card shown on book views by choosing its text and visibility
 * from the book's type, then colouring it through buildBackgroundId. Comics show their status
 * string, the epub, pdf and summary_epub types show the upper-cased file extension from
 * getFileExt, story_epub is labelled EPUB, and audio and poem hide the card. The colour is looked
 * up from the raw statusType, not the upper-cased label, so "epub" and "pdf" still match their
 * colours. Each method catches and logs any exception, which can leave the card partly configured.
 */
package com.nortazo.tamarind.utils;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.MyApplication;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.Book;

import org.apache.commons.lang3.StringUtils;

public class LabelStatusUtils {
    /**
     * Expects a txtLabelStatus view inside cardView. The colour is applied even when the card ends
     * hidden, using whatever statusType was last set; for audio and poem that is still the book's
     * status.
     */
    public static void customizeLabel(Book book, final androidx.cardview.widget.CardView cardView) {
        try {
            // A null status becomes "" because buildBackgroundId switches on the string, and a
            // switch on a null String throws.
            String statusType = book.getStatus() == null ? "" : book.getStatus();
            TextView txtLabelStatus = cardView.findViewById(R.id.txtLabelStatus);
            switch (book.getBookType()) {
                case comic:
                    cardView.setVisibility(View.VISIBLE);
                    statusType = book.getStatus() == null ? "" : book.getStatus();
                    txtLabelStatus.setText(statusType);
                    // A blank status (empty or whitespace only) hides the card again after it was
                    // made visible, so no empty label is shown.
                    if (StringUtils.isBlank(statusType))
                        cardView.setVisibility(View.GONE);
                    break;
                case epub:
                case pdf:
                case summary_epub:
                    cardView.setVisibility(View.VISIBLE);
                    // An extension such as "pdf" is shown as "PDF", but the colour lookup still
                    // sees lowercase "pdf". A book without a file gives "", which hides the card.
                    statusType = getFileExt(book);
                    txtLabelStatus.setText(statusType.toUpperCase());
                    if (StringUtils.isBlank(statusType))
                        cardView.setVisibility(View.GONE);
                    break;
                case audio:
                case poem:
                    cardView.setVisibility(View.GONE);
                    break;
                case story_epub:
                    cardView.setVisibility(View.VISIBLE);
                    // story_epub always shows EPUB with the epub colour, whatever its status or
                    // file.
                    statusType = "epub";
                    txtLabelStatus.setText(statusType.toUpperCase());
                    break;
                default:
                    break;
            }
            // mainActivityInstance may be null, in which case buildBackgroundId falls back to the
            // application context.
            int bgColor = buildBackgroundId(MainActivity.mainActivityInstance, statusType);
            cardView.setCardBackgroundColor(bgColor);
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Applies the same per-type rules as customizeLabel, here to favourite list items.
     */
    public static void customizeLabelBookFavourite(Book book, final androidx.cardview.widget.CardView cardView) {
        try {
            String statusType = book.getStatus() == null ? "" : book.getStatus();
            TextView txtLabelStatus = cardView.findViewById(R.id.txtLabelStatus);
            switch (book.getBookType()) {
                case comic:
                    cardView.setVisibility(View.VISIBLE);
                    statusType = book.getStatus() == null ? "" : book.getStatus();
                    txtLabelStatus.setText(statusType);
                    if (StringUtils.isBlank(statusType))
                        cardView.setVisibility(View.GONE);

                    break;
                case epub:
                case pdf:
                case summary_epub:
                    cardView.setVisibility(View.VISIBLE);
                    statusType = getFileExt(book);
                    txtLabelStatus.setText(statusType.toUpperCase());
                    if (StringUtils.isBlank(statusType))
                        cardView.setVisibility(View.GONE);
                    break;
                case audio:
                case poem:
                    cardView.setVisibility(View.GONE);
                    break;
                case story_epub:
                    cardView.setVisibility(View.VISIBLE);
                    statusType = "epub";
                    txtLabelStatus.setText(statusType.toUpperCase());
                    break;
                default:
                    break;
            }
            int bgColor = buildBackgroundId(MainActivity.mainActivityInstance, statusType);
            cardView.setCardBackgroundColor(bgColor);
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Book list items share customizeLabel's rules unchanged.
     */
    public static void customizeLabelBookItem(Book book, final androidx.cardview.widget.CardView cardView) {
        customizeLabel(book, cardView);
    }

    /**
     * Selection rows always hide the label card, whatever the book.
     */
    public static void customizeLabelBookItemSelection(Book book, final androidx.cardview.widget.CardView cardView) {
        try {
            cardView.setVisibility(View.GONE);
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    public static void customizeLabelBookHighlight(Book book, final androidx.cardview.widget.CardView cardView) {
        try {
            cardView.setVisibility(View.GONE);
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Follows customizeLabel except that comics hide the card instead of showing their status.
     */
    public static void customizeLabelBookChart(Book book, final androidx.cardview.widget.CardView cardView) {
        try {
            String statusType = book.getStatus() == null ? "" : book.getStatus();
            TextView txtLabelStatus = cardView.findViewById(R.id.txtLabelStatus);
            switch (book.getBookType()) {
                case comic:
                    cardView.setVisibility(View.GONE);
                    break;
                case epub:
                case pdf:
                case summary_epub:
                    cardView.setVisibility(View.VISIBLE);
                    statusType = getFileExt(book);
                    txtLabelStatus.setText(statusType.toUpperCase());
                    if (StringUtils.isBlank(statusType))
                        cardView.setVisibility(View.GONE);
                    break;
                case audio:
                case poem:
                    cardView.setVisibility(View.GONE);
                    break;
                case story_epub:
                    cardView.setVisibility(View.VISIBLE);
                    statusType = "epub";
                    txtLabelStatus.setText(statusType.toUpperCase());
                    break;
                default:
                    break;
            }
            int bgColor = buildBackgroundId(MainActivity.mainActivityInstance, statusType);
            cardView.setCardBackgroundColor(bgColor);
        } catch (Exception ex) {
            Log.w("TAMARIND", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    public static void customizeLabelBookDetail(Book book, final androidx.cardview.widget.CardView cardView) {
        customizeLabel(book, cardView);
    }

    /**
     * Matching is exact and case-sensitive: the completed-status string, "epub" and "pdf" each
     * have their own colour. Anything else, including "" and "EPUB", gets the pending colour. A
     * null ctx falls back to the application context.
     */
    public static int buildBackgroundId(Context ctx, String statusType) {
        if (ctx == null) {
            ctx = MyApplication.getAppContext();
        }
        return switch (statusType) {
            case "Hoàn Thành" -> ctx.getResources().getColor(R.color.colorLabelCompletedStatus, null);
            case "epub" -> ctx.getResources().getColor(R.color.colorLabelEpubStatus, null);
            case "pdf" -> ctx.getResources().getColor(R.color.colorLabelPdfStatus, null);
            default -> ctx.getResources().getColor(R.color.colorLabelPendingStatus, null);
        };
    }

    /**
     * Any failure while reading the extension, such as a book with no file, yields "", so callers
     * hide the label rather than fail.
     */
    private static String getFileExt(Book book) {
        try {
            return book.getBookFile().getExt();
        } catch (Exception e) {
            return "";
        }
    }
}
