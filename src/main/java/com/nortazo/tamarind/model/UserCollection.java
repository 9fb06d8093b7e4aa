/*
 * Equality uses id only. The books are held in a HashSet, and since UserCollectionBook compares by
 * id, the set keeps at most one entry per book id.
 */
package com.nortazo.tamarind.model;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A collection of books made by a user.
 */
@Getter
@Setter
@EqualsAndHashCode(of = "id")
public class UserCollection {

    private String id;

    private String name;

    private PublicAccessEnum publicAccess;

    private User user;

    private List<String> keywords;

    private List<String> exactKeywords;

    private CollectionStatistic statistic;

    /**
     * Starts empty rather than null, so the map getter works on a new object.
     */
    private Set<UserCollectionBook> collectionBooks = new HashSet<>();

    private List<String> covers = new ArrayList<>();

    private Long time;

    private boolean selected;

    /**
     * The books of the collection by book id.
     */
    public Map<String, UserCollectionBook> getCollectionBooksMap() {
        // Maps each book's id to the book itself; for example, {a@1, b@2} gives {a: a@1, b: b@2}.
        // Duplicate ids would make toMap throw, and the set's id equality prevents them.
        return collectionBooks.stream().collect(Collectors.toMap(UserCollectionBook::getId, b -> b));
    }
}
