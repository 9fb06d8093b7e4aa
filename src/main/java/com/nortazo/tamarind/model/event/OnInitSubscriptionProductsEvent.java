/*
 * Carries an Optional product id; the only constructor overwrites the Optional.empty()
 * initializer, so passing null leaves the field null rather than empty.
 */
package com.nortazo.tamarind.model.event;

import java.util.Optional;

public class OnInitSubscriptionProductsEvent {
    private Optional<String> registeredProductId = Optional.empty();

    public OnInitSubscriptionProductsEvent(Optional<String> registeredProductId) {
        this.registeredProductId = registeredProductId;
    }

    public Optional<String> getRegisteredProductId() {
        return registeredProductId;
    }
}
