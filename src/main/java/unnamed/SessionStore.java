/*
 * JSON object holding at most one user and one guest credential pair under separate keys, created
 * empty or parsed from a saved string. Each pair is read, written or removed together, and the
 * writers return this for chaining.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

class SessionStore extends JSONObject {

    SessionStore() {
    }

    SessionStore(String prefString) throws JSONException {
        super(prefString);
    }

    Account getAccount(Account.AccountType accountType) {
        // A null type leaves both values null, so the result is null.
        String uid = null;
        String token = null;
        if (accountType == Account.AccountType.User) {
            uid = this.optString("userUid", null);
            token = this.optString("userToken", null);

        } else if (accountType == Account.AccountType.Guest) {
            uid = this.optString("guestUid", null);
            token = this.optString("guestToken", null);
        }

        Account account = null;
        // Both uid and token must be non-blank; otherwise null is returned instead of a
        // half-filled account.
        if (!AppUtils.isBlank(uid) && !AppUtils.isBlank(token)) {
            account = new Account(uid, token, accountType);
        }

        return account;
    }

    SessionStore saveAccount(Account account) {
        try {
            // Invalid accounts are skipped silently, and whatever pair was stored before is kept.
            if (account.isValid()) {
                if (account.getAccountType() == Account.AccountType.User) {
                    this.put("userUid", account.getUserId())
                            .put("userToken", account.getUserToken());

                } else if (account.getAccountType() == Account.AccountType.Guest) {
                    this.put("guestUid", account.getUserId())
                            .put("guestToken", account.getUserToken());
                }
            }

        } catch (JSONException e) {
            // A failed put is logged, not thrown, so callers cannot tell that it failed.
            Logger.logDebug("PermanentJSON", e);
        }

        return this;
    }

    SessionStore clearAccount(Account.AccountType accountType) {
        if (accountType == Account.AccountType.User) {
            this.remove("userUid");
            this.remove("userToken");

        } else if (accountType == Account.AccountType.Guest) {
            this.remove("guestUid");
            this.remove("guestToken");
        }

        return this;
    }

}
