/*
 * backupId refers to a UserBackup's id. The class has only accessors and no equality override.
 */
package com.nortazo.tamarind.model;

import lombok.Getter;
import lombok.Setter;

import java.util.Map;

/**
 * A restore of a UserBackup.
 */
@Getter
@Setter
public class UserRestore {

    private String id;

    private String backupId;

    private String userId;

    private Map<String, Object> extras;

    private Long time;
}
