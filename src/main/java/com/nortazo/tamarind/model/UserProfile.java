package com.nortazo.tamarind.model;

import lombok.Getter;
import lombok.Setter;

/**
 * The public profile of a user. Unset fields stay null, so a merge keeps the stored ones.
 */
@Getter
@Setter
public class UserProfile {

    private String id;

    private String name;

    private String photoUrl;

    private String lastUpdateCommentId;

    private Long createdTime;

    private Long updatedTime;

    private Long changeNameLastTime;

    private Long changePhotoLastTime;
}
