/*
 * Holds the same name, type and time fields as UserKeyword but no counts, and has no equality
 * override.
 */
package com.nortazo.tamarind.model;

import lombok.Getter;
import lombok.Setter;

import java.util.Map;

/**
 * A searched keyword that found nothing.
 */
@Getter
@Setter
public class UserKeywordFailed {

    private String id;

    private String name;

    private KeywordTypeEnum type;

    private Map<String, Object> extras;

    private Long time;
}
