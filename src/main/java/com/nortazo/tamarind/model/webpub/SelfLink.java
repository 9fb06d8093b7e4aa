/*
 * Subclasses Link without adding fields or methods, so it differs only by type.
 */
package com.nortazo.tamarind.model.webpub;

public class SelfLink extends Link {
}
