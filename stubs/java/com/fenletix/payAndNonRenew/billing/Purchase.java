package com.fenletix.payAndNonRenew.billing;

/**
 * Stand-in for a Google Play purchase: its product id and purchase token.
 */
public class Purchase {
    private final String sku;
    private final String token;

    public Purchase(String sku, String token) {
        this.sku = sku;
        this.token = token;
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }

    @Override
    public String toString() {
        return "Purchase: " + sku;
    }
}
