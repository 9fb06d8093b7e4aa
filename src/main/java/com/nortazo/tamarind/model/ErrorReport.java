package com.nortazo.tamarind.model;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

import java.util.List;
import java.util.Map;

/**
 * A user's error report or book request, with the admins' answers.
 */
@Getter
@Setter
@EqualsAndHashCode(of = "id")
public class ErrorReport {

    private String id;

    private String bookId;

    private String content;

    private ErrorReportTypeEnum type;

    private User user;

    private Long time;

    private Map<String, Object> extras;

    private List<ErrorReport> adminComments;
}
