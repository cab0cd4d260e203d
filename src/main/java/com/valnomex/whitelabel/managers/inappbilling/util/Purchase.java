/*
 * Holds one in-app purchase. The constructor keeps the purchase JSON and its signature as given,
 * and reads the order ID and SKU out of that JSON once, so every getter is a plain field read.
 * Inventory keys its purchase map by getSku.
 */
package com.valnomex.whitelabel.managers.inappbilling.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase as Google Play reports it: its signed JSON (INAPP_PURCHASE_DATA) and the
 * signature (INAPP_DATA_SIGNATURE).
 */
public class Purchase {
    private final String itemType;
    private final String orderId;
    private final String sku;
    /**
     * Kept as received rather than rebuilt from the parsed object, so it can be checked against
     * the signature exactly as it arrived.
     */
    private final String originalJson;
    private final String signature;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        this.itemType = itemType;
        this.originalJson = jsonPurchaseInfo;
        // Malformed JSON throws JSONException out of the constructor, so no half-built Purchase
        // exists. A missing key does not throw, because optString returns an empty string for it.
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        this.orderId = o.optString("orderId");
        this.sku = o.optString("productId");
        this.signature = signature;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSku() {
        return sku;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + itemType + "):" + originalJson;
    }
}
