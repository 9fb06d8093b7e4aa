/*
 * No equality override, so two reviews compare by identity even when their ids match. The keywords
 * and exactKeywords lists are held apart, next to the statistic and extras.
 */
package com.nortazo.tamarind.model;

import lombok.Getter;
import lombok.Setter;

import java.util.List;
import java.util.Map;

/**
 * A user's review of a book.
 */
@Getter
@Setter
public class Review {

    private String id;

    private String bookId;

    private String name;

    private String content;

    private PublicAccessEnum publicAccess;

    private User user;

    private List<String> keywords;

    private List<String> exactKeywords;

    private ReviewStatistic statistic;

    private Map<String, Object> extras;

    private Long time;
}
