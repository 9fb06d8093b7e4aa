/*
 * Equality uses id only. latestRestore nests a UserRestore, and autoJob defaults to false when
 * unset, while extras and time stay null until set.
 */
package com.nortazo.tamarind.model;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

import java.util.Map;

/**
 * A backup of the user's data on Google Drive.
 */
@Getter
@Setter
@EqualsAndHashCode(of = "id")
public class UserBackup {

    private String id;

    private String name;

    private String userId;

    private String googleId;

    private boolean autoJob;

    private UserRestore latestRestore;

    private Map<String, Object> extras;

    private Long time;
}
