/*
 * Keeps the latest Firebase instance ID token in a static field that getToken() returns, null
 * until the first refresh; each refresh that yields a non-null token stores it, asks
 * SettingsManager to fetch settings and logs it.
 */
package com.valnomex.whitelabel.firebase;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import unnamed.Logger;
import unnamed.SettingsManager;

public class FirebaseIdService extends FirebaseInstanceIdService {

    private static String token;

    public static String getToken() {
        return token;
    }

    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();
        if (FirebaseInstanceId.getInstance().getToken() != null) {
            token = FirebaseInstanceId.getInstance().getToken();
            SettingsManager.getInstance().fetchSettings();
            Logger.logVerbose("FirebaseId: " + (token == null ? "null" : token));
        }
    }
}
