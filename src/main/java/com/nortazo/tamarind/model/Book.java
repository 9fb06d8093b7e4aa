/*
 * Plain data holder with Lombok accessors and equality on id only, so two Book objects with the
 * same id are equal whatever their other fields hold. Gson maps the snake_case keys through
 * @SerializedName.
 */
package com.nortazo.tamarind.model;

import com.google.gson.annotations.SerializedName;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

import java.util.List;
import java.util.Map;

/**
 * A book, read from the Firestore "book" collection. viewType 0 marks an ad slot in a list.
 */
@Getter
@Setter
@EqualsAndHashCode(of = "id")
public class Book {

    private String id;

    private String name;

    private String altName;

    private String description;

    private Author author;

    private Category category;

    private List<Category> supplementCategories;

    @SerializedName("all_category_ids")
    private List<String> allCategoryIds;

    @SerializedName("book_type")
    private BookType bookType;

    @SerializedName("book_file")
    private File bookFile;

    private File cover;

    private List<Chapter> chapters;

    private List<AffilicateLink> affiliateLinks;

    private String bookSeries;

    private String lang;

    @SerializedName("ref_id")
    private String refId;

    private String source;

    private String status;

    private BookStatistic statistic;

    private BookStatistic primaryStatistic;

    private Map<String, Object> extras;

    private Long time;

    private Integer idx;

    /**
     * Primitive, so it reads 0 when unset, unlike the nullable Long fields.
     */
    private long localSize;

    /**
     * The int constructor replaces ITEM_NORMAL, for example for a list row that holds an ad
     * instead of a book.
     */
    private int viewType = BookItemType.ITEM_NORMAL;

    /**
     * These flags start false and are not read from named keys.
     */
    private boolean blocked;

    private boolean offline;

    private boolean selected;

    public Book() {
    }

    public Book(int viewType) {
        this.viewType = viewType;
    }
}
