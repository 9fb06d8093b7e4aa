package com.nortazo.tamarind.model;

import lombok.Getter;
import lombok.Setter;

import java.util.List;

/**
 * A user collection the user marked as favourite.
 */
@Getter
@Setter
public class UserFavouriteCollection {

    private String id;

    private String collectionId;

    private User user;

    private List<String> keywords;

    private List<String> exactKeywords;

    private Long time;
}
