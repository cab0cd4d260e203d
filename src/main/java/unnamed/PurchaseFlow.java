/*
 * Runs one Google Play in-app purchase for a magazine issue or a subscription, or re-verifies and
 * consumes stored purchases that were never finished, and reports each step to observers as
 * PurchaseEvent objects. launch must be called first: it builds the IabHelper on the UI thread,
 * and the helper's setup callback calls startFlow, which picks a path from purchaseType. For a new
 * purchase, a backend nonce is fetched, the Play purchase screen is launched,
 * purchaseFinishedListener takes the result, the receipt is verified with the backend, and
 * consumePurchase sends analytics hits and consumes the item. For an unlock, each stored entry is
 * verified, the accepted ones go through consumePendingPurchases, and observers receive the
 * verified list. Most paths end in dispose, which releases the helper and clears the crash-report
 * keys, and the launched flag keeps an instance to a single flow.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.valnomex.whitelabel.MainApplication;
import com.valnomex.whitelabel.managers.inappbilling.util.IabException;
import com.valnomex.whitelabel.managers.inappbilling.util.IabHelper;
import com.valnomex.whitelabel.managers.inappbilling.util.IabResult;
import com.valnomex.whitelabel.managers.inappbilling.util.Inventory;
import com.valnomex.whitelabel.managers.inappbilling.util.Purchase;
import com.valnomex.whitelabel.managers.inappbilling.util.SkuDetails;
import com.valnomex.whitelabel.managers.store.model.Magazine;
import com.valnomex.whitelabel.managers.store.model.Subscription;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.concurrent.atomic.AtomicInteger;

import org.androidannotations.api.UiThreadExecutor;
import org.json.JSONObject;

import unnamed.PurchaseEvent.PurchaseEventType;

class PurchaseFlow extends Observable {
    /**
     * Holds the simple class name, "PurchaseFlow", which prefixes every log line and every
     * exception message that reportError builds.
     */
    private static final String logTag = PurchaseFlow.class.getSimpleName();
    /**
     * Static, so request codes stay distinct across all instances: each purchase launched by
     * startFlow takes the next value, for example 1000 and then 1001, and passes it to
     * launchPurchaseFlow.
     */
    private static AtomicInteger requestCodeCounter = new AtomicInteger(1000); //Just needs to be unique for each request
    /**
     * Filled only by the list constructor; it is the work list of the PurchaseUnlock path and
     * stays empty for new purchases.
     */
    private final List<PendingVerification> pendingPurchases = new ArrayList<>();
    /**
     * Fixed by the constructor; it picks the branch in startFlow and, in the purchase listener,
     * decides the isSubscription flag handed to consumePurchase.
     */
    private final PurchaseType purchaseType;
    private final String productId;
    private final String productName;
    /**
     * Sent with the nonce request and used as the SKU of the analytics item hit.
     */
    private final String backendProductId;
    /**
     * Null for subscriptions and unlocks; it is stored with a pending entry when verification or
     * consumption fails.
     */
    private final String magazineId;
    /**
     * Set by launch and cleared by dispose; the helper is built with it and the Play purchase
     * screen is launched from it.
     */
    private Activity activity;
    /**
     * Set once by launch and never reset, so a second launch on the same instance returns false.
     */
    private boolean launched;
    /**
     * Created inside the UI task posted by launch and released and nulled by dispose; a null
     * helper makes startFlow, both consume paths and handleActivityResult stop early.
     */
    private IabHelper iabHelper;
    /**
     * Nonce from the backend for the current attempt; the same value is sent with the receipt for
     * verification and stored with a pending entry, so a later retry can send it again.
     */
    private long nonce;
    /**
     * Taken from the static counter just before each launch and passed to launchPurchaseFlow.
     */
    private int requestCode;
    //The callback interface from Google after the purchase has completed, the result and purchase are passed back
    private final IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, final Purchase purchase) {
            Logger.logDebug(logTag, String.format(Locale.UK, "onIabPurchaseFinished [%s]", result == null ? "null" : result.getMessage() == null ? "null message" : result.getMessage()));
            // A null result counts as a Play failure. Every branch below ends by disposing, either
            // at once or in a later callback, except the retry after response code 7, which keeps
            // the helper alive for a new attempt.
            if (result == null) {
                notifyState(new PurchaseEvent(PurchaseEventType.ErrorGooglePlay));
                dispose();
            } else if (result.isFailure()) {
                // Response codes are mapped to events: -1005 and 1 give ErrorCanceled, 2 gives
                // ErrorNetwork, 7 starts a consume and retry, and any other code gives
                // ErrorUnknown plus a crash report.
                switch (result.getResponse()) {
                    case -1005:
                    case 1:
                        Logger.logDebug(logTag, "Purchase canceled");
                        notifyState(new PurchaseEvent(PurchaseEventType.ErrorCanceled));
                        dispose();
                        break;
                    case 2:
                        notifyState(new PurchaseEvent(PurchaseEventType.ErrorNetwork));
                        dispose();
                        break;
                    case 7:
                        Logger.logDebug(logTag, "Item already owned. Need to consume it and restart the purchaseFlow.");
                        // Consumes the item already held under productId. The flag is true for
                        // subscriptions and false for magazines, which only changes the analytics
                        // category. If consuming fails, the flow ends with ErrorUnknown.
                        consumePurchase(productId, purchaseType != PurchaseType.MagazinePurchase, new ResultCallback<Boolean>() {
                            @Override
                            public void onResult(Boolean result) {
                                if (result == false) {
                                    Logger.logError(logTag, "Failed to consume already owned product");
                                    notifyState(new PurchaseEvent(PurchaseEventType.ErrorUnknown));
                                    dispose();
                                    return;
                                }

                                // startFlow asks for a fresh nonce and launches again, so
                                // observers can see ContactedGooglePlay a second time, and the
                                // retry is verified against the new nonce.
                                startFlow();
                            }
                        });
                        break;
                    default:
                        if (!TextUtils.isEmpty(result.getMessage())) {
                            Logger.logError(logTag, result.getMessage());
                        }
                        logFailure("Failed to purchase product", result);
                        notifyState(new PurchaseEvent(PurchaseEventType.ErrorUnknown));
                        dispose();
                        break;
                }
            } else {
                //The signed data and signature are sent to the server for validation
                if (purchase == null) {
                    Logger.logError(logTag, "Purchase is NULL, ignoring inkwellRemoteVerify()");
                    reportError("Purchase is null, receipt won't be sent to Inkwell");
                    // All three checks give ErrorInvalidPurchase and store nothing as pending,
                    // since an entry without signed data or a signature could not be verified
                    // later.
                    notifyState(new PurchaseEvent(PurchaseEventType.ErrorInvalidPurchase));
                    dispose();
                } else if (TextUtils.isEmpty(purchase.getOriginalJson())) {
                    Logger.logError(logTag, "SignedData is EMPTY, ignoring inkwellRemoteVerify()");
                    reportError("SignedData is somehow null, receipt won't be sent to Inkwell");
                    notifyState(new PurchaseEvent(PurchaseEventType.ErrorInvalidPurchase));
                    dispose();
                } else if (TextUtils.isEmpty(purchase.getSignature())) {
                    Logger.logError(logTag, "Signature is EMPTY, ignoring inkwellRemoteVerify()");
                    reportError("Signature is somehow null, receipt won't be sent to Inkwell");
                    notifyState(new PurchaseEvent(PurchaseEventType.ErrorInvalidPurchase));
                    dispose();
                } else {
                    //If the app has falled over or closed before consume finishes we need to store all pending purchases so a consume
                    //can be done later, once the purchase has been verified
                    Logger.logDebug(logTag, "Calling inkwellRemoteVerify()");
                    // Sent after Play reports success and before the backend call; the callback
                    // then chooses between ProductBought, a silent store as pending, and
                    // ErrorVerification.
                    notifyState(new PurchaseEvent(PurchaseEventType.AboutToVerifyProduct));
                    PurchaseVerifier.verifyPurchase(new ResultCallback<PurchaseVerifier.PurchaseData>() {
                        @Override
                        public void onResult(PurchaseVerifier.PurchaseData purchaseData) {
                            Logger.logDebug(logTag, "inkwellRemoteVerify()");
                            // A non-null result means the backend accepted the receipt. The item
                            // is consumed by the SKU inside the purchase, not by the productId
                            // field, which is also what makes the retry path work after response
                            // code 7.
                            if (purchaseData != null) {
                                consumePurchase(purchase.getSku(), purchaseType != PurchaseType.MagazinePurchase, new ResultCallback<Boolean>() {
                                    @Override
                                    public void onResult(Boolean result) {
                                        if (result == false) {
                                            // When consuming fails after a verified purchase, the
                                            // purchase is kept as pending so a later unlock can
                                            // verify and consume it. No event is sent on this
                                            // branch; observers only see that the flow has ended.
                                            PendingVerificationStore.addPending(purchase, magazineId, nonce);
                                        } else {
                                            notifyState(new PurchaseEvent(PurchaseEventType.ProductBought));
                                        }

                                        // Runs for both outcomes of the consume, so the helper is
                                        // released only once the consume has finished.
                                        dispose();
                                    }
                                });
                            } else {
                                //The receipt was not verified, so it is stored to retry later
                                Logger.logError(logTag, " failed to verify purchase with Inkwell, storing it so we can retry later");
                                // Stored with this attempt's nonce and magazineId, which the
                                // unlock path later sends back for verification.
                                PendingVerificationStore.addPending(purchase, magazineId, nonce);

                                notifyState(new PurchaseEvent(PurchaseEventType.ErrorVerification));
                                dispose();
                            }
                        }
                    }, purchase.getOriginalJson(), purchase.getSignature(), nonce);
                }
            }
        }
    };

    /**
     * Copies the magazine's ids and name and tags crash reports with four keys that dispose clears
     * again.
     */
    PurchaseFlow(Magazine magazine) {
        this.productId = magazine.getAndroidProductId();
        this.backendProductId = magazine.getBackendProductId();
        this.productName = magazine.getName();
        this.magazineId = magazine.getId();
        this.purchaseType = PurchaseType.MagazinePurchase;

        Crashlytics.setString("ProductType", "Magazine");
        Crashlytics.setString("AndroidProductId", productId);
        Crashlytics.setString("ValnomexProductId", backendProductId);
        Crashlytics.setString("ProductName", productName);
    }

    PurchaseFlow(Subscription subscription) {
        this.productId = subscription.getAndroidProductId();
        this.backendProductId = subscription.getBackendProductId();
        // Built from the issue count, so a count of 12 gives "12 issue subscription"; it becomes
        // the analytics item name and a crash-report key.
        this.productName = subscription.getIssueCount() + " issue subscription";
        this.magazineId = null;

        this.purchaseType = PurchaseType.SubscriptionPurchase;

        Crashlytics.setString("ProductType", "Subscription");
        Crashlytics.setString("AndroidProductId", productId);
        Crashlytics.setString("ValnomexProductId", backendProductId);
        Crashlytics.setString("ProductName", productName);
    }

    /**
     * Copies the given list, so later changes to the caller's list do not affect this flow.
     * Product fields stay null and no crash-report keys are set here.
     */
    PurchaseFlow(List<PendingVerification> purchases) {
        pendingPurchases.addAll(purchases);

        this.productId = null;
        this.backendProductId = null;
        this.productName = null;
        this.magazineId = null;
        this.purchaseType = PurchaseType.PurchaseUnlock;
    }

    /**
     * Turns an IabResult into two key/value pairs for reportError. For example, response 6 with
     * message "Error" yields "PurchaseFlow: Failed to purchase product [Response: 6,
     * InternalMessage: Error]". A null result prints "null" for both values.
     */
    private void logFailure(String message, IabResult result) {
        String errorMessage = null;
        String errorCode = null;
        if (result != null) {
            errorCode = String.valueOf(result.getResponse());
            errorMessage = result.getMessage();
        }

        reportError(message, "Response", errorCode, "InternalMessage", errorMessage);
    }

    /**
     * Queries the inventory, finds the purchase for productId, sends analytics hits, then consumes
     * it. The callback gets true only when the consume itself succeeds; an empty id, a missing
     * helper, a failed query, a missing purchase, a failed consume and a thrown exception all give
     * false.
     */
    private void consumePurchase(final String productId, final Boolean isSubscription, final ResultCallback<Boolean> callback) {
        Logger.logDebug(logTag, String.format(Locale.UK, "Consume with productId %s", productId));

        // Built first because both the asynchronous query and the blocking branch at the end of
        // this method deliver their results to it.
        IabHelper.QueryInventoryFinishedListener queryInventoryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                Logger.logDebug(logTag, String.format(Locale.UK, "onQueryInventoryFinished::consume(%s)", productId));

                // A null inventory counts as a failure as well, because the blocking branch passes
                // null whenever the query throws.
                if (result == null || result.isFailure() || inventory == null) {
                    Logger.logError(logTag, "Failed to query inventory");
                    logFailure("Failed to query inventory", result);

                    callback.onResult(false);
                    return;
                }

                //Find the purchase in the inventory
                final Purchase inventoryItem = inventory.getPurchase(productId);
                // A purchase that is missing from the inventory ends with false and a crash report
                // that names the product id.
                if (inventoryItem == null) {
                    Logger.logError(logTag, String.format(Locale.UK, "Failed to to find product %s in inventory", productId));
                    reportError("Failed to to find product in inventory", "ProductId", productId);

                    callback.onResult(false);
                    return;
                }

                //Get the price of the product and send analytics event
                SkuDetails skuDetails = inventory.getSkuDetails(productId);
                if (skuDetails != null) {
                    // Micros are divided by a million, then reduced twice. For example, 2,990,000
                    // micros gives 2.99, then 2.392, then 1.6744, an overall factor of 0.56. The
                    // reduced value is sent as both revenue and item price, while the tax field is
                    // a fixed 0.2 whatever the price.
                    double price = skuDetails.getPriceAmountMicros() / 1000000.0;
                    price = price * (1 - 0.2);
                    price = price * (1 - 0.3);
                    Map<String, String> transaction = new HitBuilders.TransactionBuilder()
                            .setTransactionId(inventoryItem.getOrderId())
                            .setAffiliation("Google Play")
                            .setRevenue(price)
                            .setTax(0.2)
                            .setShipping(0.0)
                            .setCurrencyCode(skuDetails.getPriceCurrencyCode())
                            .build();

                    Map<String, String> item = new HitBuilders.ItemBuilder()
                            .setTransactionId(inventoryItem.getOrderId())
                            .setName(productName)
                            .setSku(backendProductId)
                            .setCategory(isSubscription == null ? "Unknown" : isSubscription ? "Subscription" : "Issue")
                            .setPrice(price)
                            .setQuantity(1)
                            .setCurrencyCode(skuDetails.getPriceCurrencyCode())
                            .build();

                    AnalyticsManager.getInstance().sendHitAll(transaction);
                    AnalyticsManager.getInstance().sendHitAll(item);
                    // One global event per purchase, labelled "User" or "Guest" by the login state
                    // at the moment of consumption.
                    if (LoginManager.getInstance().isUserLoggedIn()) {
                        AnalyticsManager.getInstance().sendGlobalHit(new HitBuilders.EventBuilder("Action Performed", "Purchase Made").setLabel("User").build());
                    } else {
                        AnalyticsManager.getInstance().sendGlobalHit(new HitBuilders.EventBuilder("Action Performed", "Purchase Made").setLabel("Guest").build());
                    }

                    // Only an explicit false, the magazine case, adds the "Unlocked Magazine"
                    // event; a null flag adds nothing.
                    if (isSubscription != null && !isSubscription) {
                        AnalyticsManager.getInstance().sendHitAll(new HitBuilders.EventBuilder("Unlocked Magazine", "Paid").setLabel(productName).build());
                    }

                    Logger.logDebug(logTag, "Analytics hit sent for purchase!");
                } else {
                    // Missing SkuDetails only skips the analytics hits; the consume below still
                    // runs.
                    Logger.logError(logTag, "Query was successful but we couldn't find any skuDetails");
                }

                //Now we need to consume the product
                IabHelper.OnConsumeFinishedListener onConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
                    @Override
                    public void onConsumeFinished(Purchase purchase, IabResult result) {
                        Logger.logDebug(logTag, String.format(Locale.UK, "onConsumeFinished::consume(%s)", productId));
                        if (result == null || result.isFailure()) {
                            Logger.logError(logTag, "Failed consuming product after purchase");
                            logFailure("Failed to consume product after purchase", result);
                            callback.onResult(false);

                        } else {
                            Logger.logDebug(logTag, "Consume successful");
                            callback.onResult(true);
                        }
                    }
                };

                // Checked again here because dispose can null the helper while the asynchronous
                // query is in flight.
                if (iabHelper == null) {
                    Logger.logError(logTag, "Trying to consume purchase with a null IabHelper");
                    reportError("Trying to consume purchase with a null IabHelper");

                    callback.onResult(false);
                    return;
                }

                try {
                    // On the main thread the consume runs asynchronously. On any other thread it
                    // blocks, and the same listener is then called directly on that thread, so
                    // callers get one result shape either way.
                    if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                        iabHelper.consumeAsync(inventoryItem, onConsumeFinishedListener);
                    } else {
                        // The result reported when consume returns without throwing; an
                        // IabException replaces it with the exception's own result, which the
                        // listener treats as a failure.
                        IabResult blockingResult = new IabResult(0, "Successful consume of sku " + inventoryItem.getSku());
                        try {
                            iabHelper.consume(inventoryItem);
                        } catch (IabException e) {
                            blockingResult = e.getResult();
                        }

                        onConsumeFinishedListener.onConsumeFinished(inventoryItem, blockingResult);
                    }
                } catch (Exception e) {
                    Logger.logDebug(logTag, e);
                    Crashlytics.logException(e);

                    callback.onResult(false);
                }
            }
        };

        // An empty productId or a missing helper fails before any query is made, with a crash
        // report.
        if (TextUtils.isEmpty(productId)) {
            Logger.logDebug(logTag, "Trying to query inventory with empty productId");
            reportError("Trying to query inventory with empty productId");

            callback.onResult(false);
        } else if (iabHelper == null) {
            Logger.logError(logTag, "Trying to query inventory with a null IabHelper");
            reportError("Trying to query inventory with a null IabHelper");

            callback.onResult(false);
        } else {
            try {
                if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                    // The same true and null arguments are passed in both branches, and the
                    // listener reads SkuDetails from the inventory that comes back.
                    iabHelper.queryInventoryAsync(true, null, queryInventoryFinishedListener);
                } else {
                    // Mirrors the asynchronous result: success unless queryInventory throws, in
                    // which case the exception's result and a null inventory reach the listener,
                    // which treats that as a failure.
                    IabResult blockingResult = new IabResult(0, "Inventory refresh successful.");
                    Inventory blockingInventory = null;
                    try {
                        blockingInventory = iabHelper.queryInventory(true, null);
                    } catch (IabException e) {
                        blockingResult = e.getResult();
                        blockingInventory = null;
                    }

                    queryInventoryFinishedListener.onQueryInventoryFinished(blockingResult, blockingInventory);
                }
            } catch (Exception e) {
                Logger.logDebug(logTag, e);
                Crashlytics.logException(e);
                callback.onResult(false);
            }
        }
    }

    /**
     * Treats details as key/value pairs. For example, ("ProductId", "abc") gives "PurchaseFlow:
     * Failed to to find product in inventory [ProductId: abc]". With fewer than two details, only
     * the description is sent.
     */
    private void reportError(String description, String... details) {
        if (details == null || details.length < 2) {
            Crashlytics.logException(new Exception(String.format(Locale.UK, "%s: %s", logTag, description)));
        } else {
            int i = 0;

            // An odd trailing detail has no partner and is dropped: with three details, evenCount
            // is 2 and the third is ignored.
            int evenCount = (details.length % 2 == 0) ? details.length : details.length - 1;
            if (evenCount < 2) {
                Crashlytics.logException(new Exception(String.format(Locale.UK, "%s: %s", logTag, description)));
            } else {
                String finalDetails = "";
                for (i = 0; i < evenCount; i += 2) {
                    // A null key or value is printed as "null", so a pair with no value still
                    // appears in the report.
                    finalDetails += String.format(Locale.UK, "%s: %s", details[i] == null ? "null" : details[i], details[i + 1] == null ? "null" : details[i + 1]);
                    // A comma goes between pairs but not after the last one, which starts at index
                    // evenCount - 2.
                    if (i != evenCount - 2) {
                        finalDetails += ", ";
                    }
                }

                Crashlytics.logException(new Exception(String.format(Locale.UK, "%s: %s [%s]", logTag, description, finalDetails)));
            }
        }
    }

    /**
     * Makes one inventory query for all entries, then reads each entry's product id from its
     * signed data and consumes it. The callback takes no result, so consume failures are only
     * logged. A null or empty list runs the callback at once.
     */
    private void consumePendingPurchases(final List<PendingVerification> pendingPurchases, final Runnable callback) {
        Logger.logDebug(logTag, "Consume with productId pending purchases");

        if (pendingPurchases == null || pendingPurchases.isEmpty()) {
            Logger.logWarning(logTag, "No Pending purchases");

            callback.run();
            return;
        }

        IabHelper.QueryInventoryFinishedListener queryInventoryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                Logger.logDebug(logTag, "onQueryInventoryFinished::consume with pending purchases");
                if (result == null || result.isFailure() || inventory == null) {
                    Logger.logError(logTag, "Failed to query inventory");
                    logFailure("Failed to query inventory", result);

                    callback.run();
                    return;
                }

                // Starts at the list size. Each entry counts down once it is finished: unparsable,
                // missing from the inventory, or consumed with any outcome. The countdown that
                // reaches zero runs the callback. The one-element array lets the inner listener
                // count successes, which are only logged.
                final AtomicInteger remainingCounter = new AtomicInteger(pendingPurchases.size());
                final int[] successCounter = {0};
                for (final PendingVerification pendingVerification : pendingPurchases) {
                    // Crash-report keys are overwritten for each entry; an entry whose product is
                    // empty is tagged as a subscription.
                    Crashlytics.setString("ProductType", pendingVerification.isProductEmpty() ? "Subscription" : "Magazine");
                    Crashlytics.setString("ValnomexProductId", pendingVerification.getProductId());

                    String productId;
                    try {
                        // The product id comes from the "productId" field of the signed JSON. An
                        // entry that cannot be parsed is removed from the store for good and
                        // counted as finished.
                        productId = new JSONObject(pendingVerification.getSignedData()).getString("productId");
                    } catch (Exception innerEx) {
                        PendingVerificationStore.removePending(pendingVerification);
                        Crashlytics.logException(innerEx);

                        if (remainingCounter.decrementAndGet() <= 0) {
                            callback.run();
                            return;
                        }

                        continue;
                    }

                    //Find the purchase in the inventory
                    final Purchase inventoryItem = inventory.getPurchase(productId);
                    // A product that is not in the inventory is reported and counted as finished
                    // without any consume.
                    if (inventoryItem == null) {
                        Logger.logError(logTag, String.format(Locale.UK, "Failed to to find product %s in inventory", productId));
                        reportError("Failed to to find product in inventory", "ProductId", productId);

                        if (remainingCounter.decrementAndGet() <= 0) {
                            callback.run();
                            return;
                        }

                        continue;
                    }

                    //Get the price of the product and send analytics event
                    SkuDetails skuDetails = inventory.getSkuDetails(productId);
                    if (skuDetails != null) {
                        double price = skuDetails.getPriceAmountMicros() / 1000000.0;
                        price = price * (1 - 0.2);
                        price = price * (1 - 0.3);
                        Map<String, String> transaction = new HitBuilders.TransactionBuilder()
                                .setTransactionId(inventoryItem.getOrderId())
                                .setAffiliation("Google Play")
                                .setRevenue(price)
                                .setTax(0.2)
                                .setShipping(0.0)
                                .setCurrencyCode(skuDetails.getPriceCurrencyCode())
                                .build();

                        Map<String, String> item = new HitBuilders.ItemBuilder()
                                .setTransactionId(inventoryItem.getOrderId())
                                .setName(productName)
                                .setSku(backendProductId)
                                .setCategory(pendingVerification.isProductEmpty() ? "Subscription" : "Issue")
                                .setPrice(price)
                                .setQuantity(1)
                                .setCurrencyCode(skuDetails.getPriceCurrencyCode())
                                .build();

                        AnalyticsManager.getInstance().sendHitAll(transaction);
                        AnalyticsManager.getInstance().sendHitAll(item);
                        if (LoginManager.getInstance().isUserLoggedIn()) {
                            AnalyticsManager.getInstance().sendGlobalHit(new HitBuilders.EventBuilder("Action Performed", "Purchase Made").setLabel("User").build());
                        } else {
                            AnalyticsManager.getInstance().sendGlobalHit(new HitBuilders.EventBuilder("Action Performed", "Purchase Made").setLabel("Guest").build());
                        }

                        // The "Unlocked Magazine" event is sent only for entries that carry a
                        // product.
                        if (!pendingVerification.isProductEmpty()) {
                            AnalyticsManager.getInstance().sendHitAll(new HitBuilders.EventBuilder("Unlocked Magazine", "Paid").setLabel(productName).build());
                        }

                        Logger.logDebug(logTag, "Analytics hit sent for purchase!");
                    } else {
                        Logger.logError(logTag, "Query was successful but we couldn't find any skuDetails");
                    }

                    //Now we need to consume the product
                    IabHelper.OnConsumeFinishedListener onConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
                        @Override
                        public void onConsumeFinished(Purchase purchase, IabResult result) {
                            Logger.logDebug(logTag, String.format(Locale.UK, "onConsumeFinished::consume(%s)", productId));
                            if (result == null || result.isFailure()) {
                                Logger.logError(logTag, "Failed consuming product after purchase");
                                logFailure("Failed to consume product after purchase", result);
                            } else {
                                Logger.logDebug(logTag, "Consume successful");
                                successCounter[0]++;
                            }

                            // Counting down inside the listener means completion waits for each
                            // consume's outcome, failures included. For example, three entries
                            // with one failed consume log "2 / 3 successful".
                            if (remainingCounter.decrementAndGet() <= 0) {
                                Logger.logDebug(String.format(Locale.UK, "Mass-consumption finished, %d / %d successful", successCounter[0], pendingPurchases.size()));
                                callback.run();
                            }
                        }
                    };

                    // A missing helper runs the callback and returns from the listener, so the
                    // remaining entries in the loop are not processed.
                    if (iabHelper == null) {
                        Logger.logDebug(logTag, "Trying to consume purchase with a null IabHelper");
                        reportError("Trying to consume purchase with a null IabHelper");

                        callback.run();
                        return;
                    }

                    try {
                        // Uses the same thread rule as consumePurchase: asynchronous on the main
                        // thread, blocking with a direct listener call elsewhere.
                        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                            iabHelper.consumeAsync(inventoryItem, onConsumeFinishedListener);
                        } else {
                            IabResult blockingResult = new IabResult(0, "Successful consume of sku " + inventoryItem.getSku());
                            try {
                                iabHelper.consume(inventoryItem);
                            } catch (IabException e) {
                                blockingResult = e.getResult();
                            }

                            onConsumeFinishedListener.onConsumeFinished(inventoryItem, blockingResult);
                        }
                    } catch (Exception e) {
                        Logger.logDebug(logTag, e);
                        Crashlytics.logException(e);
                    }
                }
            }
        };

        // Without a helper, the callback runs at once and nothing is queried or consumed.
        if (iabHelper == null) {
            Logger.logError(logTag, "Trying to query inventory with a null IabHelper");
            reportError("Trying to query inventory with a null IabHelper");

            callback.run();
            return;
        }

        try {
            if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                iabHelper.queryInventoryAsync(true, null, queryInventoryFinishedListener);
            } else {
                IabResult blockingResult = new IabResult(0, "Inventory refresh successful.");
                Inventory blockingInventory = null;
                try {
                    blockingInventory = iabHelper.queryInventory(true, null);
                } catch (IabException e) {
                    blockingResult = e.getResult();
                    blockingInventory = null;
                }

                queryInventoryFinishedListener.onQueryInventoryFinished(blockingResult, blockingInventory);
            }
        } catch (Exception e) {
            Logger.logDebug(logTag, e);
            Crashlytics.logException(e);

            callback.run();
        }
    }

    /**
     * setChanged is needed because java.util.Observable ignores notifyObservers unless the changed
     * flag is set; observers are called synchronously on whichever thread sends the event.
     */
    private void notifyState(PurchaseEvent purchaseEvent) {
        setChanged();
        super.notifyObservers(purchaseEvent);
    }

    /**
     * Needs the helper created in launch. It is reached from the setup callback and from the
     * consume-and-retry path after response code 7.
     */
    private void startFlow() {
        if (iabHelper == null) {
            Logger.logError(logTag, "Trying to start flow with a null IabHelper");

            notifyState(new PurchaseEvent(PurchaseEventType.ErrorUnknown));
            dispose();
            return;
        }

        Logger.logDebug(logTag, "Starting flow");
        switch (purchaseType) {
            case MagazinePurchase:
            case SubscriptionPurchase:
                Logger.logDebug(logTag, "Creating Inkwell nonce");
                // The nonce is requested for backendProductId. On success, the launch is posted to
                // the UI thread, as the helper setup is in launch.
                ServerApi.makeNonce(new ResultCallback<NonceResponse>() {
                    @Override
                    public void onResult(final NonceResponse response) {
                        // Success needs all three: a response, a success flag and a non-null
                        // nonce; anything else takes the error branch.
                        if (response != null && response.isSuccess() && response.getNonce() != null) {
                            UiThreadExecutor.runTask("", new Runnable() {
                                @Override
                                public void run() {
                                    notifyState(new PurchaseEvent(PurchaseEventType.ContactedGooglePlay));
                                    try {
                                        // Both fields are set just before the launch, so the
                                        // purchase listener verifies with this attempt's nonce.
                                        nonce = response.getNonce();
                                        requestCode = requestCodeCounter.getAndIncrement();
                                        Logger.logDebug(logTag, String.format(Locale.UK, "Launching PurchaseFlow[ProductId: %s, RequestCode: %d, Nonce: %d]", productId, requestCode, nonce));
                                        //Launch Google Play flow, and wait for response onIabPurchaseFinished()
                                        iabHelper.launchPurchaseFlow(activity, productId, requestCode, purchaseFinishedListener);
                                    } catch (Exception ex) {
                                        Logger.logDebug(logTag, ex);
                                        Crashlytics.logException(ex);

                                        notifyState(new PurchaseEvent(PurchaseEventType.ErrorUnknown));
                                        dispose();
                                    }
                                }
                            }, 0L);
                        } else {
                            // Stays -1 when no response arrived. Codes 102 and 103 both give
                            // ErrorAlreadyOwned; every other code, -1 included, gives
                            // ErrorInvalidNonce. All of them are reported and end with dispose.
                            int errorCode = -1;
                            if (response != null) {
                                errorCode = response.getCode();
                            }

                            Logger.logError(logTag, "Failed creating nonce, Code: " + errorCode);

                            switch (errorCode) {
                                case 102:
                                    notifyState(new PurchaseEvent(PurchaseEventType.ErrorAlreadyOwned));
                                    break;
                                case 103:
                                    notifyState(new PurchaseEvent(PurchaseEventType.ErrorAlreadyOwned));
                                    break;
                                default:
                                    notifyState(new PurchaseEvent(PurchaseEventType.ErrorInvalidNonce));
                                    break;
                            }

                            reportError("Failed to create nonce", "Code", String.valueOf(errorCode));
                            dispose();
                        }
                    }
                }, backendProductId);
                break;
            case PurchaseUnlock:
                //First we get verification from the server
                //Then we consume any purchases whose verification code was not a rejection
                //Finally any verified purchases are passed to the observers
                Logger.logDebug(logTag, "Starting PurchaseUnlock");

                // Collects the entries the backend accepted. The counter starts at the list size,
                // and onAllVerified runs when it reaches zero.
                final List<PendingVerification> verified = new ArrayList<>();
                final AtomicInteger remainingCounter = new AtomicInteger(pendingPurchases.size());
                final Runnable onAllVerified = new Runnable() {
                    @Override
                    public void run() {
                        Logger.logDebug("consumeVerifiedPurchases");
                        // Only accepted entries are consumed. Observers then receive the verified
                        // list even when some consumes failed, because consumePendingPurchases
                        // reports no outcome.
                        consumePendingPurchases(verified, new Runnable() {
                            @Override
                            public void run() {
                                notifyState(new PurchaseEvent(verified));
                                dispose();
                            }
                        });
                    }
                };

                Logger.logDebug(logTag, String.format(Locale.UK, "Attempting to verify %d purchases", pendingPurchases.size()));

                for (final PendingVerification pendingVerification : pendingPurchases) {
                    // An entry with no signature or no signed data is removed from the store and
                    // counted as finished without a backend call.
                    if (TextUtils.isEmpty(pendingVerification.getSignature()) || TextUtils.isEmpty(pendingVerification.getSignedData())) {
                        Logger.logDebug(logTag, "Purchase has empty/missing data or signature");

                        PendingVerificationStore.removePending(pendingVerification);
                        if (remainingCounter.decrementAndGet() <= 0) {
                            onAllVerified.run();
                            // Reached only when this entry was the last one outstanding, so the
                            // loop ends after onAllVerified.
                            break;
                        }
                    } else {
                        PurchaseVerifier.requestVerification(new ResultCallback<Integer>() {
                            @Override
                            public void onResult(Integer result) {
                                Logger.logDebug(logTag, "inkwellRemoteVerify Code: " + (result == null ? "null" : result));

                                // Only the server's 100 counts as verified, as after a purchase;
                                // the entry is then removed from the store before it is consumed.
                                if (result != null && result.intValue() == 100) {
                                    PendingVerificationStore.removePending(pendingVerification);
                                    verified.add(pendingVerification);
                                }

                                // Entries answered with any code other than 100, or with null,
                                // stay in the store. The countdown runs for every reply, so
                                // onAllVerified fires once the last reply arrives, whatever order
                                // the replies come in.
                                if (remainingCounter.decrementAndGet() <= 0) {
                                    onAllVerified.run();
                                }
                            }
                        }, pendingVerification.getSignedData(), pendingVerification.getSignature(), pendingVerification.getNonce());
                    }
                }
                break;
        }
    }

    /**
     * Disposes the helper and ignores any exception it throws. The activity and helper are nulled
     * only when a helper existed, while the four crash-report keys are always cleared, so a
     * repeated call only clears the keys.
     */
    private void dispose() {
        Logger.logDebug(logTag, "dispose");
        if (iabHelper != null) {
            try {
                iabHelper.dispose();
            } catch (Exception ex) {
                Logger.logDebug(logTag, ex);
            }
            activity = null;
            iabHelper = null;
        }

        Crashlytics.setString("ProductType", null);
        Crashlytics.setString("AndroidProductId", null);
        Crashlytics.setString("ValnomexProductId", null);
        Crashlytics.setString("ProductName", null);
    }

    /**
     * Returns false when there is no helper, before setup or after dispose; otherwise the helper
     * decides whether the result belonged to it.
     */
    boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return iabHelper != null && iabHelper.handleActivityResult(requestCode, resultCode, data);
    }

    //Called when the user can safely start the purchase flow, and passes the current activity
    boolean launch(Activity activity) {
        Logger.logDebug(logTag, "Launching " + logTag);
        // A second call, or one made after a helper already exists, returns false without touching
        // the running flow.
        if (launched) {
            Logger.logDebug(logTag, logTag + " has already launched");
            return false;
        } else if (iabHelper != null) {
            Logger.logDebug(logTag, "IabHelper has already been created, aborting launch");
            return false;
        }

        // The flag is set before the activity check, so a launch that fails for lack of an
        // activity still blocks every later launch on this instance.
        launched = true;
        if (activity != null) {
            this.activity = activity;
        } else {
            // A null argument falls back to the application's current activity, which may itself
            // be null.
            this.activity = MainApplication.getCurrentActivity();
        }

        if (this.activity == null) {
            Logger.logError(logTag, "Trying to launch IabHelper with a null activity");
            return false;
        }

        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                try {
                    // The activity is checked again inside the task. If it is null here, the case
                    // is only logged and reported: no event is sent and nothing is disposed.
                    if (PurchaseFlow.this.activity == null) {
                        NullPointerException ex = new NullPointerException("Trying to call IabHelper.startSetup() with a null context (Activity)");
                        Crashlytics.logException(ex);
                        Logger.logDebug(logTag, ex);
                    } else {
                        // Setup finishes in the callback below: a null or failed result sends
                        // ErrorSetup and disposes, while success calls startFlow.
                        iabHelper = new IabHelper(PurchaseFlow.this.activity);

                        //START PURCHASE FLOW - WAIT FOR onIabSetupFinished() CALLBACK
                        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                            @Override
                            public void onIabSetupFinished(IabResult result) {
                                if (result == null || result.isFailure()) {
                                    logFailure("Failed to setup purchase flow", result);
                                    notifyState(new PurchaseEvent(PurchaseEventType.ErrorSetup));
                                    dispose();
                                } else {
                                    startFlow();
                                }
                            }
                        });
                    }
                } catch (Exception ex) {
                    Crashlytics.logException(ex);
                    Logger.logDebug(logTag, ex);

                    // An exception while building the helper or starting setup ends the flow the
                    // same way a failed setup does.
                    notifyState(new PurchaseEvent(PurchaseEventType.ErrorSetup));
                    dispose();
                }
            }
        }, 0L);

        return true;
    }

    /**
     * startFlow switches on this value: the first two kinds share the nonce-and-launch path, and
     * PurchaseUnlock runs the verification of stored entries.
     */
    enum PurchaseType {
        MagazinePurchase,
        SubscriptionPurchase,
        PurchaseUnlock
    }
}
