/*
 * Holds the fields read from a license key: variant number, order id and portfolio flag.
 * getVariantName maps the variant through VARIANT_NAMES and gives "Unknown" past the end of the
 * table; variant 0 is the demo.
 */
package com.nortetix.license.client;

public class License {

    static final int DEMO = 0;
    private static final String[] VARIANT_NAMES = {"Demo", "Single-user", "Enterprise", "Developer", "Site", "Worldwide", "Unknown", "Unknown", "Workgroup"};

    private final int variant;
    private final int orderID;
    private final boolean portfolio;

    License(int variant, int orderID, boolean portfolio) {
        this.variant = variant;
        this.orderID = orderID;
        this.portfolio = portfolio;
    }

    public int getVariant() {
        return variant;
    }

    public String getVariantName() {
        return variant < VARIANT_NAMES.length ? VARIANT_NAMES[variant] : "Unknown";
    }

    public int getOrderID() {
        return orderID;
    }

    public boolean isPortfolio() {
        return portfolio;
    }
}
