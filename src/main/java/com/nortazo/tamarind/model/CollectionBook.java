package com.nortazo.tamarind.model;

import lombok.Getter;
import lombok.Setter;

/**
 * One book of a Collection.
 */
@Getter
@Setter
public class CollectionBook {

    private String bookId;
}
