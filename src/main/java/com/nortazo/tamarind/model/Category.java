/*
 * Equality and hashing use id only, so categories that differ only in name or type are equal in
 * sets.
 */
package com.nortazo.tamarind.model;

import com.google.gson.annotations.SerializedName;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * A category, subject or topic (type), read from the Firestore "category" collection.
 */
@Getter
@Setter
@EqualsAndHashCode(of = "id")
public class Category {

    private String id;

    private String name;

    @SerializedName("parent_id")
    private String parentId;

    private String parentName;

    private CategoryType type;

    private Long bookCount;

    /**
     * Defaults to false when absent.
     */
    private boolean enableDownload;

    public Category() {
    }

    /**
     * Fills only id and name; every other field stays null or false.
     */
    public Category(String id, String name) {
        this.id = id;
        this.name = name;
    }
}
