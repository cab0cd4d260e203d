package com.valnomex.whitelabel.managers.inappbilling.util;

/**
 * Constants used by the in-app billing code.
 */
public class Constants {

    /**
     * The purchase state of an order.
     **/
    public enum PurchaseState {
        PURCHASED, // User was charged for the order.
        CANCELED, // The charge failed on the server.
        REFUNDED; // User received a refund for the order.

        // If this enum is expanded to include more states, make sure
        // you redesign your application to handle these states correctly.

        // Converts from an ordinal value to the PurchaseState, CANCELED when out of range.
        public static PurchaseState valueOf(int index) {
            PurchaseState[] values = PurchaseState.values();
            return index >= 0 && index < values.length ?
                    values[index] :
                    CANCELED;
        }
    }

}
