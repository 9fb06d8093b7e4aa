/*
 * Two lowercase states, waiting and done, with no fields of their own.
 */
package com.nortazo.tamarind.model.subscriptionplan;

import lombok.Getter;

@Getter
public enum AcknowledgePurchaseLocalState {
    waiting,
    done
}
