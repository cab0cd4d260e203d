/*
 * Holds one login identity (a user id, a token and whether it is a guest or a full user) and can
 * render itself as a JSON string.
 */
package unnamed;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Account {

    private String userId;
    private String userToken;
    private AccountType accountType;

    public Account(String userId, String userToken, AccountType accountType) {
        this.userId = userId;
        this.userToken = userToken;
        this.accountType = accountType;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserToken() {
        return userToken;
    }

    public AccountType getAccountType() {
        return accountType;
    }

    /**
     * Valid only when both strings are non-empty and a type is set.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(this.userId) && !TextUtils.isEmpty(this.userToken) && this.accountType != null;
    }

    String toJson() throws JSONException {
        final JSONObject jsonObject = new JSONObject();
        jsonObject.put("user_id", this.userId);
        jsonObject.put("user_token", this.userToken);
        // The type is written as its ordinal, so Guest is 0 and User is 1; reordering the enum
        // changes this number.
        jsonObject.put("account_type", this.accountType.ordinal());

        return jsonObject.toString();
    }

    @Override
    public boolean equals(Object o) {
        // String.valueOf turns a null id or token on this side into the text "null", so the
        // comparison does not throw.
        return (o instanceof Account) && ((Account) o).accountType == this.accountType
                && String.valueOf(this.userId).equals(((Account) o).userId)
                && String.valueOf(this.userToken).equals(((Account)o).userToken);
    }

    public enum AccountType {
        Guest,
        User;
    }

}
