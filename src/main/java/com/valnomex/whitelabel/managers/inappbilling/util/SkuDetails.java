/*
 * Parses a product listing once, at construction. It keeps the raw JSON for toString, and keeps
 * the price in micros and its currency code as fields.
 */
package com.valnomex.whitelabel.managers.inappbilling.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's listing as Google Play reports it (the SKU_DETAILS_LIST JSON).
 */
public class SkuDetails {
    private final String json;
    private final long priceAmountMicros;
    private final String priceCurrencyCode;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        this.json = jsonSkuDetails;
        JSONObject o = new JSONObject(jsonSkuDetails);
        // optLong gives 0 when the key is missing, so a listing without a price reads as 0 micros.
        // Micros are millionths of the currency unit: 1990000 is 1.99.
        this.priceAmountMicros = o.optLong("price_amount_micros");
        this.priceCurrencyCode = o.optString("price_currency_code");
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + json;
    }
}
