package unnamed;

/**
 * Timeout of one attempt and how often a failed attempt is repeated; each retry multiplies the
 * timeout by (1 + backoffMultiplier).
 */
public class RetryPolicy {
    private int currentTimeout;
    private int retryCount;
    private final int maxRetries;
    private final float backoffMultiplier;

    public RetryPolicy(int timeoutMs, int maxRetries, float backoffMultiplier) {
        this.currentTimeout = timeoutMs;
        this.maxRetries = maxRetries;
        this.backoffMultiplier = backoffMultiplier;
    }

    int getCurrentTimeout() {
        return currentTimeout;
    }

    /**
     * Counts a failed attempt; false once no retry is left.
     */
    boolean retry() {
        if (retryCount >= maxRetries) {
            return false;
        }
        retryCount++;
        currentTimeout += (int) (currentTimeout * backoffMultiplier);
        return true;
    }
}
