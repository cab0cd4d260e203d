package unnamed;

import com.valnomex.whitelabel.managers.store.model.Magazine;

/**
 * Describes the result of {@link UnlockManager.UnlockTask}. This class is to be populated by UnlockManager and used by whichever activity
 * initiated the action to determine what just happened.
 */
public class UnlockResult {

	/**
	 * Types of results of {@link UnlockManager.UnlockTask}.
	 */
	public enum UnlockResultType {
		/**
		 * Represents a successful purchase.
		 */
		PayedIssueUnlocked,

		/**
		 * Represents a successful unlock of a free issue.
		 */
		FreeIssueUnlocked,

		/**
		 * Represents a successful unlock of the issue in question, through an existing pending verification for that issue.
		 */
		PendingIssueUnlocked,

		/**
		 * Represents an issue that was already unlocked.
		 */
		IssueAlreadyUnlocked,

		/**
		 * Represents a successful subscription.
		 */
		PayedSubscriptionUnlocked,

		/**
		 * Represents a successful unlock of pending verifications while a subscription was requested.
		 */
		PendingSubscriptionUnlocked,

		/**
		 * Represents a successful unlock of pending verifications that did NOT include the requested product.
		 */
		PendingProductsUnlocked
	};

	/**
	 * Null when the attempt was cancelled or failed: UnlockTask builds UnlockResult(null) for
	 * every error event and sends it to observers.
	 */
	private UnlockResultType type;
	/**
	 * Set only for issue results. It is null for subscription results and for
	 * PendingProductsUnlocked.
	 */
	private Magazine magazine;

	public UnlockResult(final UnlockResultType type) {
		this.type = type;
		this.magazine = null;
	}

	public UnlockResult(final UnlockResultType type, final Magazine magazine) {
		this.type = type;
		this.magazine = magazine;
	}

	public UnlockResultType getType() {
		return type;
	}

	public Magazine getMagazine() {
		return magazine;
	}
}
