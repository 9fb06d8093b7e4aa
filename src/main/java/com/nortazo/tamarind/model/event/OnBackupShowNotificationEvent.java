/*
 * Fieldless marker class; instances differ only by type and carry no payload.
 */
package com.nortazo.tamarind.model.event;

public class OnBackupShowNotificationEvent {
}
