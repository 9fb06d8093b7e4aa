package com.nortazo.tamarind.model;

/**
 * Counters of a review.
 */
public class ReviewStatistic {
}
