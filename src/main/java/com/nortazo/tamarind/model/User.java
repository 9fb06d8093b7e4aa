/*
 * Six nullable string fields with Lombok accessors and no equality override, so users compare by
 * identity.
 */
package com.nortazo.tamarind.model;

import lombok.Getter;
import lombok.Setter;

/**
 * The signed-in user.
 */
@Getter
@Setter
public class User {

    private String id;

    private String name;

    private String email;

    private String photoUrl;

    private String phoneNumber;

    private String providerId;
}
