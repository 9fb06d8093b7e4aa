package com.nortazo.tamarind.model;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

import java.util.List;

/**
 * A collection of books picked by the editors, read from the Firestore "collection" collection.
 */
@Getter
@Setter
@EqualsAndHashCode(of = "id")
public class Collection {

    private String id;

    private String name;

    private File cover;

    private List<CollectionBook> collectionBooks;
}
