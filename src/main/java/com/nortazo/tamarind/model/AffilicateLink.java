package com.nortazo.tamarind.model;

import lombok.Getter;
import lombok.Setter;

/**
 * A link to buy the book at one shop (the provider is an AffiliateProvider name).
 */
@Getter
@Setter
public class AffilicateLink {

    private String provider;

    private String url;
}
