/*
 * Empty marker class; only its type carries meaning, with no data.
 */
package com.nortazo.tamarind.model.event;

public class OnChangedDisplayNameEvent {
}
