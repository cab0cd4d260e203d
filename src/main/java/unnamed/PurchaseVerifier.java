/*
 * Verifies an in-app purchase by sending the signed data, signature and nonce through ServerApi
 * and, only when the server answers with code 100, parses the signed JSON into a PurchaseData.
 * requestVerification turns the server's raw reply into an integer code, and verifyPurchase turns
 * that code into a PurchaseData or null for its caller. Every branch ends in exactly one callback
 * call for each result it receives.
 */
package unnamed;

import android.util.Log;

import com.valnomex.whitelabel.managers.inappbilling.util.Constants;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseVerifier {

    private static final String TAG = PurchaseVerifier.class.getSimpleName();

    static void verifyPurchase(final ResultCallback<PurchaseData> callback, final String signedData, final String signature, final long nonce) {
        // Rejects missing input before any server call; the callback gets null.
        if(signedData == null || signature == null) {
            Logger.logError("SignedData or signature is null!");
            callback.onResult(null);
            return;
        }
        Logger.logDebug(TAG, String.format(Locale.UK, "Verifying purchase with nonce %d", nonce));
        requestVerification(new ResultCallback<Integer>() {
            @Override
            public void onResult(final Integer result) {
                // The null check comes first so the Integer is unboxed only when present; 100 is
                // the only accepted code.
                if(result != null && result == 100) {
                    try {
                        // purchaseState, productId and purchaseTime are required; if one is
                        // missing or the JSON is malformed the exception falls through to the
                        // failure path and the callback gets null.
                        final JSONObject obj = new JSONObject(signedData);
                        PurchaseData data = new PurchaseData(
                                Constants.PurchaseState.valueOf(obj.getInt("purchaseState")),
                                obj.optString("notificationId", null),
                                obj.getString("productId"),
                                obj.optString("orderId", ""),
                                obj.getLong("purchaseTime"),
                                obj.optString("developerPayload", null)
                        );
                        Logger.logDebug(TAG, "Purchase was fully successfully verified");
                        callback.onResult(data);
                        return;
                    }
                    catch (JSONException e) {
                        Logger.logDebug(e);
                    }
                }
                Logger.logDebug(TAG, String.format(Locale.UK, "Failed to verify purchase result code: %s", String.valueOf(result)));
                callback.onResult(null);
            }
        }, signedData, signature, nonce);
    }

    /**
     * A reply without a "code" field gives -1, while a null or unparseable reply gives -5.
     */
    static void requestVerification(final ResultCallback<Integer> callback, String signedData, String signature, long nonce) {
        ServerApi.verifyPurchase(new ResultCallback<String>() {
            @Override
            public void onResult(String result) {
                Logger.logDebug(TAG, String.valueOf(result));
                if(result != null) {
                    try {
                        JSONObject obj = new JSONObject(result);
                        callback.onResult(obj.optInt("code", -1));
                    } catch (JSONException e) {
                        Logger.logError(Log.getStackTraceString(e));
                        callback.onResult(-5);
                    }
                } else
                    callback.onResult(-5);
            }
        }, signedData, signature, nonce);
    }

    /**
     * Plain holder for the fields parsed from the signed purchase JSON; optional fields may be
     * null and orderId falls back to an empty string.
     */
    public static class PurchaseData {
        public Constants.PurchaseState state;
        public String notificationId;
        public String productId;
        public String orderId;
        public long purchaseTime;
        public String developerPayload;

        public PurchaseData(
                Constants.PurchaseState state,
                String notificationId,
                String productId,
                String orderId,
                long purchaseTime,
                String developerPayload) {
            this.state = state;
            this.notificationId = notificationId;
            this.productId = productId;
            this.orderId = orderId;
            this.purchaseTime = purchaseTime;
            this.developerPayload = developerPayload;
        }
    }
}
