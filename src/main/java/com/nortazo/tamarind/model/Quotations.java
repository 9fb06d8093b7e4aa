/*
 * Equality and hashing use only id. Only bookType has a @SerializedName, so Gson reads book_type
 * for it, while every other field, such as enDescription, uses its Java name.
 */
package com.nortazo.tamarind.model;

import com.google.gson.annotations.SerializedName;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

import java.util.List;

/**
 * A quotation, read from the Firestore "quotations" collection.
 */
@Getter
@Setter
@EqualsAndHashCode(of = "id")
public class Quotations {

    private String id;

    private String name;

    private String description;

    private String enDescription;

    private Author author;

    @SerializedName("book_type")
    private BookType bookType;

    private String source;

    private List<Category> supplementCategories;

    private BookStatistic statistic;
}
