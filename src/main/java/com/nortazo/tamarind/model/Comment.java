/*
 * Equality uses id only. Replies are held in two shapes: adminComments as a list, and userComments
 * as a map keyed by comment id, which holds one reply per id.
 */
package com.nortazo.tamarind.model;

import com.google.gson.annotations.SerializedName;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

import java.util.List;
import java.util.Map;

/**
 * A comment, quote or review post; child comments are kept in userComments by id.
 */
@Getter
@Setter
@EqualsAndHashCode(of = "id")
public class Comment {

    private String id;

    private String bookId;

    private String parentId;

    private String content;

    private String quote;

    private CommentType type;

    private PublicAccessEnum publicAccess;

    private BookStatistic statistic;

    private User user;

    private Map<String, Object> extras;

    private Long time;

    /**
     * Read from the created_time key, apart from time, which keeps its Java name.
     */
    @SerializedName("created_time")
    private Long createdTime;

    private List<Comment> adminComments;

    private Map<String, Comment> userComments;
}
