/*
 * Immutable pair of a numeric status and the account it refers to, sent to login observers.
 */
package unnamed;

public final class AccountEvent {

    private final int status;
    private final Account account;

    public AccountEvent(int status, Account account) {
        this.status = status;
        this.account = account;
    }

    public int getStatus() {
        return status;
    }
}
