package com.nortazo.tamarind.model;

import lombok.Getter;
import lombok.Setter;

import java.util.List;

/**
 * A shelf of books from some categories, read from "extend_book_config".
 */
@Getter
@Setter
public class ExtendBookConfig {

    private String id;

    private String name;

    private List<String> categoryIds;
}
