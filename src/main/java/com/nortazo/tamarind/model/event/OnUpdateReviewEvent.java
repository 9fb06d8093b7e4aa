/*
 * Pairs a Review with a boolean edit flag; both are set once in the constructor and exposed only
 * through getters.
 */
package com.nortazo.tamarind.model.event;

import com.nortazo.tamarind.model.Review;

public class OnUpdateReviewEvent {

    private Review review;
    private boolean isEdit;

    public OnUpdateReviewEvent(Review review, boolean isEdit) {
        this.review = review;
        this.isEdit = isEdit;
    }

    public Review getReview() {
        return review;
    }

    public boolean isEdit() {
        return isEdit;
    }
}
