package com.valnomex.whitelabel.managers.inappbilling.util;

/**
 * Thrown by the blocking billing calls; carries the failed IabResult.
 */
public class IabException extends Exception {
    private final IabResult result;

    public IabException(IabResult result) {
        super(result.getMessage());
        this.result = result;
    }

    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }

    public IabResult getResult() {
        return result;
    }
}
