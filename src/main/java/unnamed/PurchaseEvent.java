package unnamed;

import java.util.List;

/**
 * Message that PurchaseFlow passes to its observers: an event type plus, only for the list
 * constructor, the pending verifications that were handled.
 */
public class PurchaseEvent
{
	/**
	 * Event types sent by PurchaseFlow to its observers, such as UnlockManager, to tell what just happened.
	 */
	public enum PurchaseEventType
	{
		/**
		 * Represents a successful purchase.
		 */
		ProductBought,

		/**
		 * Represents a successful unlock of pending verifications.
		 */
		PendingProductsUnlocked,

		/**
		 * Represents an successful contact to Google Play.
		 */
		ContactedGooglePlay,

		/**
		 * Represents an intermediate status where the app-store has given us a purchase but we have yet to verify it.
		 */
		AboutToVerifyProduct,

		/**
		 * Represents an unknown error.
		 */
		ErrorUnknown,

		/**
		 * Represents a message sent signaling that the user purchased an item while they had an open subscription.
		 */
		ErrorAlreadyOwned,

		/**
		 * Represents a connection error.
		 */
		ErrorNetwork,

		/**
		 * Represents a message sent when the user closed the purchase dialog without proceeding to purchase.
		 */
		ErrorCanceled,

		/**
		 * Came back from Google Play with an invalid purchase.
		 */
		ErrorInvalidPurchase,

		/**
		 * Represents an error in verification.
		 */
		ErrorVerification,

		/**
		 * Sent when an error is encountered during the setup of PurchaseFlow's Google Play integration.
		 */
		ErrorSetup,

		/**
		 * Encountered a request comprised of an invalid nonce.
		 */
		ErrorInvalidNonce,

		/**
		 * Represents an error with Google Play.
		 */
		ErrorGooglePlay;
	};

	private final PurchaseEventType type;
	/**
	 * Null for every event built with the type-only constructor, including a
	 * PendingProductsUnlocked built that way. UnlockTask checks for null before reading it.
	 */
	private final List<PendingVerification> pending;

	/**
	 * Constructs a <code>PurchaseEvent</code> with the given type. For {@link PurchaseEventType#PendingProductsUnlocked} use the constructor taking the pending list.
	 */
	public PurchaseEvent(PurchaseEventType type)
	{
		this.type = type;
		this.pending = null;
	}

	/**
	 * Constructs a <code>PurchaseEvent</code> with the given pending list as well as the {@link PurchaseEventType#PendingProductsUnlocked} type.
	 */
	public PurchaseEvent(List<PendingVerification> pending)
	{
		this.type = PurchaseEventType.PendingProductsUnlocked;
		this.pending = pending;
	}

	public List<PendingVerification> getPending()
	{
		return pending;
	}

	public PurchaseEventType getType()
	{
		return type;
	}
}
