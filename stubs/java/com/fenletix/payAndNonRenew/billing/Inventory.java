package com.fenletix.payAndNonRenew.billing;

/**
 * Stand-in for the billing helper's inventory: at most the one purchase a test made it hold.
 */
public class Inventory {
    private final Purchase purchase;

    Inventory(Purchase purchase) {
        this.purchase = purchase;
    }

    public boolean hasPurchase(String sku) {
        return getPurchase(sku) != null;
    }

    public Purchase getPurchase(String sku) {
        return purchase != null && purchase.getSku().equals(sku) ? purchase : null;
    }
}
