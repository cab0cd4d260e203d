/*
 * Shows incoming push messages as an alert on the activity in the foreground, and drops them when
 * MainApplication reports no current activity. A notification payload with a non-empty title or
 * body is shown and ends handling. Otherwise the string under the data key is parsed as JSON, and
 * its title and alert fields are shown when either is non-empty.
 */
package com.valnomex.whitelabel.firebase;

import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.valnomex.whitelabel.BaseActivity;
import com.valnomex.whitelabel.MainApplication;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.Logger;

public class FirebaseMessageService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        BaseActivity activity = MainApplication.getCurrentActivity();
        if (activity != null) {
            RemoteMessage.Notification notification = remoteMessage.getNotification();
            if (notification != null) {
                String title = notification.getTitle();
                String message = notification.getBody();

                if (!TextUtils.isEmpty(title) || !TextUtils.isEmpty(message)) {
                    activity.showAlert(title, message);
                    return;
                }
            }
            Map<String, String> data = remoteMessage.getData();
            if (data != null) {
                String dataString = data.get("data");
                if (!TextUtils.isEmpty(dataString)) {
                    try {
                        // A data string that is not valid JSON is only logged at debug level, and
                        // no alert appears.
                        JSONObject dataObject = new JSONObject(dataString);
                        // optString with a null fallback leaves a missing field null, which
                        // TextUtils.isEmpty treats as empty.
                        String title = dataObject.optString("title", null);
                        String message = dataObject.optString("alert", null);

                        if (!TextUtils.isEmpty(title) || !TextUtils.isEmpty(message)) {
                            activity.showAlert(title, message);
                        }
                    } catch (JSONException e) {
                        Logger.logDebug(e);
                    }
                }
            }
        }
    }
}
