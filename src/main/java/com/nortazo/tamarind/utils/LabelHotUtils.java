/*
 * Fills a CardView "hot" badge for a Book. Each customize method first sets a background colour
 * and finds the badge's TextView by R.id.txtLabelHot. It then switches on the book's type to
 * decide whether the badge is shown and what it says: the name of the highest-weight chapter, the
 * first supplement category, the category, the language code or a localized title. The
 * screen-specific variants differ only in which types they show and which fallbacks they try.
 * Colours come from the four colorLabelHot resources, picked at random from one shared Random or,
 * for categories, by list position. Each customize method catches exceptions and logs them under
 * the TAMARIND tag, so a failure midway can leave the badge partly updated.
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
import com.nortazo.tamarind.model.Chapter;
import com.nortazo.tamarind.model.Lang;
import com.google.android.gms.common.util.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

public class LabelHotUtils {
    /**
     * One Random shared by every call, so badge colours vary on each bind rather than staying
     * fixed per book.
     */
    private static final Random random = new Random();
    /**
     * Number of colorLabelHot colours. Both index helpers map into 1..COLOR_SIZE to match the
     * switch cases 1 to 4.
     */
    private static final int COLOR_SIZE = 4;


    /**
     * The general badge rule, also used by customizeLabelBookChart. story_epub shows its top
     * chapter, else its first supplement category, else hides the badge. audio, epub and pdf show
     * their first supplement category, else the category name, else hide it. summary_epub, poem
     * and comic show a LangUtils string looked up by a fixed key. The background colour changes on
     * every call, even when the badge ends up hidden.
     */
    public static void customizeLabel(Book book, CardView cardViewLabelHot) {
        try {
            cardViewLabelHot.setCardBackgroundColor(LabelHotUtils.randomBackgroundId(MainActivity.mainActivityInstance));
            TextView txtLabelHot = cardViewLabelHot.findViewById(R.id.txtLabelHot);

            switch (book.getBookType()) {
                case story_epub:
                    if (!CollectionUtils.isEmpty(book.getChapters())) {
                        cardViewLabelHot.setVisibility(View.VISIBLE);

                        // Sorts a new ArrayList so the book's own chapter list keeps its order.
                        List<Chapter> chapters = new ArrayList<>(book.getChapters());
                        Collections.sort(chapters, new Comparator<Chapter>() {
                            @Override
                            public int compare(Chapter o1, Chapter o2) {
                                // Negating compareTo sorts in descending order, so index 0 holds
                                // the chapter with the largest weight. For example, weights 3, 7
                                // and 5 sort to 7, 5, 3, and the weight-7 chapter names the badge.
                                // A null weight on o1 throws here; the catch then logs it after
                                // the badge was already made visible, so the text keeps its
                                // earlier value.
                                return o1.getWeight().compareTo(o2.getWeight()) * -1;
                            }
                        });

                        txtLabelHot.setText(chapters.get(0).getName());

                    } else if (!CollectionUtils.isEmpty(book.getSupplementCategories())) {
                        cardViewLabelHot.setVisibility(View.VISIBLE);
                        txtLabelHot.setText(book.getSupplementCategories().get(0).getName());
                    } else {
                        cardViewLabelHot.setVisibility(View.GONE);
                    }
                    break;

                case summary_epub:
                    cardViewLabelHot.setVisibility(View.VISIBLE);
                    // Creates a LangUtils on the main activity for each call and reads the text by
                    // key name instead of by a generated resource id.
                    txtLabelHot.setText(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_book_summary"));
                    break;

                case audio:
                case epub:
                case pdf:
                    if (!CollectionUtils.isEmpty(book.getSupplementCategories())) {
                        cardViewLabelHot.setVisibility(View.VISIBLE);
                        txtLabelHot.setText(book.getSupplementCategories().get(0).getName());
                    } else if (book.getCategory() != null) {
                        cardViewLabelHot.setVisibility(View.VISIBLE);
                        txtLabelHot.setText(book.getCategory().getName());
                    } else {
                        cardViewLabelHot.setVisibility(View.GONE);
                    }
                    break;

                case poem:
                    cardViewLabelHot.setVisibility(View.VISIBLE);
                    txtLabelHot.setText(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_book_poem"));
                    break;

                case comic:
                    cardViewLabelHot.setVisibility(View.VISIBLE);
                    txtLabelHot.setText(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_book_comic"));
                    break;

                // Any type not listed leaves the badge's visibility and text as they were, though
                // its colour has already changed.
                default:
                    break;
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Variant for book item rows. story_epub uses only the top chapter with no supplement-category
     * fallback. epub, audio and pdf always hide the badge. There is no default case, so an
     * unlisted type keeps its previous visibility and text under the new colour.
     */
    public static void customizeLabelBookItem(Book book, CardView cardViewLabelHot) {
        try {
            cardViewLabelHot.setCardBackgroundColor(LabelHotUtils.randomBackgroundId(MainActivity.mainActivityInstance));
            TextView txtLabelHot = cardViewLabelHot.findViewById(R.id.txtLabelHot);

            switch (book.getBookType()) {
                case story_epub:
                    if (!CollectionUtils.isEmpty(book.getChapters())) {
                        cardViewLabelHot.setVisibility(View.VISIBLE);

                        List<Chapter> chapters = new ArrayList<>(book.getChapters());
                        Collections.sort(chapters, new Comparator<Chapter>() {
                            @Override
                            public int compare(Chapter o1, Chapter o2) {
                                return o1.getWeight().compareTo(o2.getWeight()) * -1;
                            }
                        });

                        txtLabelHot.setText(chapters.get(0).getName());
                    } else {
                        cardViewLabelHot.setVisibility(View.GONE);
                    }
                    break;

                case summary_epub:
                    cardViewLabelHot.setVisibility(View.VISIBLE);
                    txtLabelHot.setText(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_book_summary"));
                    break;

                case epub:
                    cardViewLabelHot.setVisibility(View.GONE);
                    break;

                case poem:
                    cardViewLabelHot.setVisibility(View.VISIBLE);
                    txtLabelHot.setText(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_book_poem"));
                    break;

                case comic:
                    cardViewLabelHot.setVisibility(View.VISIBLE);
                    txtLabelHot.setText(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_book_comic"));
                    break;

                case audio:
                    cardViewLabelHot.setVisibility(View.GONE);
                    break;

                case pdf:
                    cardViewLabelHot.setVisibility(View.GONE);
                    break;
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Variant for selection lists. It matches customizeLabel for story_epub, epub and pdf. audio
     * instead shows the localized title_book_audio text rather than a category.
     */
    public static void customizeLabelBookItemSelection(Book book, CardView cardViewLabelHot) {
        try {
            cardViewLabelHot.setCardBackgroundColor(LabelHotUtils.randomBackgroundId(MainActivity.mainActivityInstance));
            TextView txtLabelHot = cardViewLabelHot.findViewById(R.id.txtLabelHot);

            switch (book.getBookType()) {
                case story_epub:
                    if (!CollectionUtils.isEmpty(book.getChapters())) {
                        cardViewLabelHot.setVisibility(View.VISIBLE);

                        List<Chapter> chapters = new ArrayList<>(book.getChapters());
                        Collections.sort(chapters, new Comparator<Chapter>() {
                            @Override
                            public int compare(Chapter o1, Chapter o2) {
                                return o1.getWeight().compareTo(o2.getWeight()) * -1;
                            }
                        });

                        txtLabelHot.setText(chapters.get(0).getName());

                    } else if (!CollectionUtils.isEmpty(book.getSupplementCategories())) {
                        cardViewLabelHot.setVisibility(View.VISIBLE);
                        txtLabelHot.setText(book.getSupplementCategories().get(0).getName());
                    } else {
                        cardViewLabelHot.setVisibility(View.GONE);
                    }
                    break;

                case summary_epub:
                    cardViewLabelHot.setVisibility(View.VISIBLE);
                    txtLabelHot.setText(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_book_summary"));
                    break;

                case epub:
                case pdf:
                    if (!CollectionUtils.isEmpty(book.getSupplementCategories())) {
                        cardViewLabelHot.setVisibility(View.VISIBLE);
                        txtLabelHot.setText(book.getSupplementCategories().get(0).getName());
                    } else if (book.getCategory() != null) {
                        cardViewLabelHot.setVisibility(View.VISIBLE);
                        txtLabelHot.setText(book.getCategory().getName());
                    } else {
                        cardViewLabelHot.setVisibility(View.GONE);
                    }
                    break;

                case poem:
                    cardViewLabelHot.setVisibility(View.VISIBLE);
                    txtLabelHot.setText(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_book_poem"));
                    break;

                case comic:
                    cardViewLabelHot.setVisibility(View.VISIBLE);
                    txtLabelHot.setText(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_book_comic"));
                    break;

                case audio:
                    cardViewLabelHot.setVisibility(View.VISIBLE);
                    txtLabelHot.setText(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_book_audio"));
                    break;
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Variant for highlight cards. Like the item variant, story_epub uses only its top chapter and
     * epub and pdf are hidden. audio shows the localized audio title, as in the selection variant.
     */
    public static void customizeLabelBookHighlight(Book book, CardView cardViewLabelHot) {
        try {
            cardViewLabelHot.setCardBackgroundColor(LabelHotUtils.randomBackgroundId(MainActivity.mainActivityInstance));
            TextView txtLabelHot = cardViewLabelHot.findViewById(R.id.txtLabelHot);

            switch (book.getBookType()) {
                case story_epub:
                    if (!CollectionUtils.isEmpty(book.getChapters())) {
                        cardViewLabelHot.setVisibility(View.VISIBLE);

                        List<Chapter> chapters = new ArrayList<>(book.getChapters());
                        Collections.sort(chapters, new Comparator<Chapter>() {
                            @Override
                            public int compare(Chapter o1, Chapter o2) {
                                return o1.getWeight().compareTo(o2.getWeight()) * -1;
                            }
                        });

                        txtLabelHot.setText(chapters.get(0).getName());
                    } else {
                        cardViewLabelHot.setVisibility(View.GONE);
                    }
                    break;

                case summary_epub:
                    cardViewLabelHot.setVisibility(View.VISIBLE);
                    txtLabelHot.setText(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_book_summary"));
                    break;

                case epub:
                    cardViewLabelHot.setVisibility(View.GONE);
                    break;

                case poem:
                    cardViewLabelHot.setVisibility(View.VISIBLE);
                    txtLabelHot.setText(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_book_poem"));
                    break;

                case comic:
                    cardViewLabelHot.setVisibility(View.VISIBLE);
                    txtLabelHot.setText(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_book_comic"));
                    break;

                case audio:
                    cardViewLabelHot.setVisibility(View.VISIBLE);
                    txtLabelHot.setText(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_book_audio"));
                    break;

                case pdf:
                    cardViewLabelHot.setVisibility(View.GONE);
                    break;
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Chart entries follow exactly the general rule in customizeLabel.
     */
    public static void customizeLabelBookChart(Book book, CardView cardViewLabelHot) {
        LabelHotUtils.customizeLabel(book, cardViewLabelHot);
    }

    /**
     * Variant for the detail screen. story_epub and audio hide the badge. summary_epub, poem and
     * comic show their localized titles. epub and pdf show a language badge only for English
     * books.
     */
    public static void customizeLabelBookDetail(Book book, CardView cardViewLabelHot) {
        try {
            cardViewLabelHot.setCardBackgroundColor(LabelHotUtils.randomBackgroundId(MainActivity.mainActivityInstance));
            TextView txtLabelHot = cardViewLabelHot.findViewById(R.id.txtLabelHot);

            switch (book.getBookType()) {
                case story_epub:
                    cardViewLabelHot.setVisibility(View.GONE);
                    break;

                case summary_epub:
                    cardViewLabelHot.setVisibility(View.VISIBLE);
                    txtLabelHot.setText(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_book_summary"));
                    break;

                case epub:
                case pdf:
                    // Lang.en.name() gives "en", and calling equals on it handles a null getLang()
                    // by returning false, which hides the badge. For lang "en" the badge reads
                    // "EN".
                    if (Lang.en.name().equals(book.getLang())) {
                        cardViewLabelHot.setVisibility(View.VISIBLE);
                        // Replaces the random colour set at the top of the method, so English
                        // badges always use colorLabelEnLang.
                        cardViewLabelHot.setCardBackgroundColor(MainActivity.mainActivityInstance.getResources().getColor(R.color.colorLabelEnLang, null));
                        txtLabelHot.setText(book.getLang().toUpperCase());
                    } else {
                        cardViewLabelHot.setVisibility(View.GONE);
                    }
                    break;

                case poem:
                    cardViewLabelHot.setVisibility(View.VISIBLE);
                    txtLabelHot.setText(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_book_poem"));
                    break;

                case comic:
                    cardViewLabelHot.setVisibility(View.VISIBLE);
                    txtLabelHot.setText(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_book_comic"));
                    break;

                case audio:
                    cardViewLabelHot.setVisibility(View.GONE);
                    break;
            }
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Colours a category label from its list position instead of at random, so the same position
     * gets the same colour on every bind.
     */
    public static void customizeLabelColorCategory(int position, CardView cardViewLabelHot) {
        try {
            cardViewLabelHot.setCardBackgroundColor(LabelHotUtils.randomBackgroundIdByPosition(MainActivity.mainActivityInstance, position));
        } catch (Exception e) {
            Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * nextInt(4) returns 0 to 3, and adding 1 gives 1 to 4, one value for each switch case below.
     */
    private static int randomIdx() {
        return random.nextInt(COLOR_SIZE) + 1;
    }

    /**
     * Returns a resolved colour int, not a resource id. The customize methods pass
     * MainActivity.mainActivityInstance, and when that is null the application context resolves
     * the colour instead.
     */
    public static int randomBackgroundId(Context context) {
        if (context == null) {
            context = MyApplication.getAppContext();
        }

        switch (randomIdx()) {
            case 1:
                return context.getResources().getColor(R.color.colorLabelHot1, null);
            case 2:
                return context.getResources().getColor(R.color.colorLabelHot2, null);
            case 3:
                return context.getResources().getColor(R.color.colorLabelHot3, null);
            case 4:
                return context.getResources().getColor(R.color.colorLabelHot4, null);
            default:
                return context.getResources().getColor(R.color.colorLabelHot1, null);
        }
    }

    public static int randomBackgroundIdByPosition(Context context, int position) {
        if (context == null) {
            context = MyApplication.getAppContext();
        }

        // Colours cycle every four positions: position 0 gives idx 1 and position 6 gives 6 % 4 +
        // 1 = 3. Java's % keeps the sign of the dividend, so position -1 gives -1 + 1 = 0, which
        // falls to the default case below.
        int idx = (position % COLOR_SIZE) + 1;

        switch (idx) {
            case 1:
                return context.getResources().getColor(R.color.colorLabelHot1, null);
            case 2:
                return context.getResources().getColor(R.color.colorLabelHot2, null);
            case 3:
                return context.getResources().getColor(R.color.colorLabelHot3, null);
            case 4:
                return context.getResources().getColor(R.color.colorLabelHot4, null);
            // Reached for negative positions, as traced above, and returns the first hot colour.
            default:
                return context.getResources().getColor(R.color.colorLabelHot1, null);
        }
    }
}
