package com.nortazo.tamarind.model;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * One book of a UserCollection (id is the book id).
 */
@Getter
@Setter
@EqualsAndHashCode(of = "id")
public class UserCollectionBook {

    private String id;

    private Long time;
}
