/*
 * Empty marker type; its class alone carries the signal, with no data.
 */
package com.nortazo.tamarind.model.event;

public class OnBackupFailedEvent {
}
