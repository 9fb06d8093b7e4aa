package com.nortazo.tamarind.model;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * An author, read from the Firestore "author" collection.
 */
@Getter
@Setter
@EqualsAndHashCode(of = "id")
public class Author {

    private String id;

    private String name;

    private String description;

    private String dob;

    private File cover;
}
