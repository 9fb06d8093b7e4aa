/*
 * Pairs a list of Play Billing ProductDetails with an Optional product id, both held by reference
 * from the constructor. An empty Optional means no id was supplied, and because the list is not
 * copied, edits to it show through getProductDetails.
 */
package com.nortazo.tamarind.model.event;

import com.android.billingclient.api.ProductDetails;

import java.util.List;
import java.util.Optional;

public class OnLoadedSubscriptionProductDetailEvent {
    private List<ProductDetails> productDetails;
    private Optional<String> registerProductId;

    public OnLoadedSubscriptionProductDetailEvent(List<ProductDetails> productDetails, Optional<String> registerProductId) {
        this.productDetails = productDetails;
        this.registerProductId = registerProductId;
    }

    public List<ProductDetails> getProductDetails() {
        return productDetails;
    }

    public Optional<String> getRegisterProductId() {
        return registerProductId;
    }
}
