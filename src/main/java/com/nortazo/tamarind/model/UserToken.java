package com.nortazo.tamarind.model;

import lombok.Getter;
import lombok.Setter;

import java.util.Map;

/**
 * The messaging token of a device and its user.
 */
@Getter
@Setter
public class UserToken {

    private String id;

    private String token;

    private Map<String, Object> userInfo;

    private Long time;
}
