package com.nortazo.tamarind.model;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * A notification, read from the Firestore "notification" collection.
 */
@Getter
@Setter
@EqualsAndHashCode(of = "id")
public class Notification {

    private String id;
}
