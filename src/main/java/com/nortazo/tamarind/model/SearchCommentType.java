/*
 * Comment-type filter for search that wraps CommentType. ALL holds null, so getType and
 * getTypeAsString return null for it; the other modes give the CommentType name, e.g. REVIEW gives
 * review.
 */
package com.nortazo.tamarind.model;

public enum SearchCommentType {
    ALL(null),
    NORMAL(CommentType.normal),
    REVIEW(CommentType.review),
    QUOTE(CommentType.quote);

    private CommentType type;

    SearchCommentType(CommentType type) {
        this.type = type;
    }

    public CommentType getType() {
        return type;
    }

    public String getTypeAsString() {
        return type == null? null : type.name();
    }
}
