package com.valnomex.whitelabel.managers.inappbilling.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Play in-app billing helper (IabHelper of the billing v3 sample), which talks to
 * Google Play's billing service. Google Play can't be had here, so this helper answers "unpaid":
 * setup succeeds, a purchase ends with Play's BILLING_UNAVAILABLE (3), the inventory holds no
 * purchase. Only a test's own call to {@link #setTestPurchase} puts a purchase in it.
 */
public class IabHelper {
    /** Play's response code for "billing API version is not supported for the type requested". */
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    /** Play's response code for "failure to consume since item is not owned". */
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    private static final List<Purchase> testPurchases = new ArrayList<>();

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public IabHelper(Context context) {
    }

    /** For tests only: the purchase Play would report for its SKU; null clears them all. */
    public static void setTestPurchase(Purchase purchase) {
        synchronized (testPurchases) {
            if (purchase == null) {
                testPurchases.clear();
            } else {
                testPurchases.add(purchase);
            }
        }
    }

    private static Purchase findPurchase(String sku) {
        synchronized (testPurchases) {
            for (Purchase p : testPurchases) {
                if (p.getSku().equals(sku)) {
                    return p;
                }
            }
        }
        return null;
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        Purchase purchase = findPurchase(sku);
        if (purchase == null) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Unable to buy item: Google Play billing is not available"), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(0, "Success"), purchase);
        }
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
        Inventory inventory = new Inventory();
        synchronized (testPurchases) {
            for (Purchase p : testPurchases) {
                inventory.addPurchase(p);
            }
        }
        return inventory;
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
        Inventory inventory = null;
        IabResult result = new IabResult(0, "Inventory refresh successful.");
        try {
            inventory = queryInventory(querySkuDetails, moreSkus);
        } catch (IabException e) {
            result = e.getResult();
        }
        listener.onQueryInventoryFinished(result, inventory);
    }

    public void consume(Purchase purchase) throws IabException {
        synchronized (testPurchases) {
            if (!testPurchases.remove(purchase)) {
                throw new IabException(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned: " + purchase.getSku());
            }
        }
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        IabResult result = new IabResult(0, "Successful consume of sku " + purchase.getSku());
        try {
            consume(purchase);
        } catch (IabException e) {
            result = e.getResult();
        }
        listener.onConsumeFinished(purchase, result);
    }

    public void dispose() {
    }
}
