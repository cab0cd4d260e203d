package unnamed;

import android.content.Intent;

import com.google.android.gms.analytics.HitBuilders;
import com.valnomex.whitelabel.BaseActivity;
import com.valnomex.whitelabel.MainApplication;
import com.valnomex.whitelabel.managers.store.model.Magazine;
import com.valnomex.whitelabel.managers.store.model.Subscription;
import com.valnomex.wl.bmwmotorrad.R;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Singleton that runs at most one issue purchase, subscription or pending-verification unlock at a
 * time. It posts each non-null UnlockResult to its observers.
 */
public class UnlockManager extends Observable {

	private static UnlockManager instance;

	private static String tag = UnlockManager.class.getSimpleName();

	/**
	 * Non-null while a task runs. Every start method does nothing while it is set, so a request
	 * made during a purchase is dropped rather than queued. onFinished clears it.
	 */
	UnlockTask currentUnlock;

	private UnlockManager() {}

	public static UnlockManager getInstance() {
		if (instance == null) {
			instance = new UnlockManager();
		}
		return instance;
	}

    /**
     * A null message shows the dialog with no text.
     */
    private void showProgress(final Integer message) {
        BaseActivity activity = MainApplication.getCurrentActivity();
        if (activity != null) {
            activity.showMessage(null, message == null ? null : activity.getString(message));
    		}
	}

    private void showError(Integer error) {
        BaseActivity activity = MainApplication.getCurrentActivity();
        if (activity != null) {
            activity.showMessage(error);
		}
    }

    private void hideProgress() {
        BaseActivity activity = MainApplication.getCurrentActivity();
		if (activity != null) {
            activity.dismissDialog();
		}
	}

	/**
	 * Check if there are pending verifications waiting for activation and, if so starts the pending unlock task.
     * @param activity the activity in which the task should unfold
	 */
	public void startPendingUnlock(BaseActivity activity) {
		if (currentUnlock == null) {
			currentUnlock = new UnlockTask() {
				@Override
				void onFinished(UnlockResult result) {
					currentUnlock = null;
					// A null result means nothing worth reporting happened, such as nothing
					// pending or a failed launch, so observers are not told.
					if (result != null) {
						setChanged();
						notifyObservers(result);
					}
				}
			};
            // Falls back to the current activity. With no activity at all the task is discarded
            // without starting, so onFinished is never called.
            if (activity == null) {
                activity = MainApplication.getCurrentActivity();
            }
            if (activity != null) {
                currentUnlock.start(activity);
            } else {
                currentUnlock = null;
            }
        }
	}

	/**
	 * Pay for the given Magazine.
	 */
	public void unlockIssue(final Magazine magazine) {

		if(currentUnlock == null) {

			currentUnlock = new UnlockTask(magazine) {
					@Override
					public void onFinished(UnlockResult result) {
					currentUnlock = null;

					//notify waiting activities that we are done
					if ( result != null ) {
							setChanged();
							notifyObservers(result);
				}
			}

		};

        //start unlock action
            BaseActivity activity = MainApplication.getCurrentActivity();
			// With no current activity the task is discarded unstarted and observers hear nothing.
			if (activity != null) {
                currentUnlock.start(activity);
		} else {
			currentUnlock = null;
		}

		}
	}

	/**
	 * Starts the purchase flow for the given subscription.
	 * @param subscription the data relative to the actual subscription.
	 */
	public void subscribe(final Subscription subscription) {

		if(currentUnlock == null) {

			currentUnlock = new UnlockTask(subscription) {
				@Override
				public void onFinished(UnlockResult result) {
					currentUnlock = null;

					//notify waiting activities that we are done
					if ( result != null ) {
					setChanged();
					notifyObservers(result);
				}
			}

			};

            //start subscribe action
            BaseActivity activity = MainApplication.getCurrentActivity();
			if (activity != null) {
                currentUnlock.start(activity);
			} else {
				currentUnlock = null;
			}
		}
	}

    /**
     * Handles result from In-App billing purchase flow and/or Play Services login flow.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Returns false when no task runs, so the caller can pass the result to other handlers.
        return currentUnlock != null && currentUnlock.handleActivityResult(requestCode, resultCode, intent);
	}

	public void cleanup() {
	}

	/**
	 * One unlock attempt. A set magazine means an issue purchase, a set subscription means a
	 * subscription, and both null means only clearing pending verifications. It observes its own
	 * PurchaseFlow.
	 */
	abstract class UnlockTask implements Observer {

		private PurchaseFlow purchaseHelper;

		private final Magazine magazine;
		private final Subscription subscription;

		private final boolean isSubscription;

		/**
		 * Use this when only pending verifications should be unlocked
		 */
		UnlockTask() {
			this.magazine = null;
			this.isSubscription = false;
			this.subscription = null;
		}

		/**
		 * Use this when calling in this activity purchasing a single Issue
		 */
		private UnlockTask(Magazine magazine) {
			this.magazine = magazine;
			this.isSubscription = false;
			this.subscription = null;
		}

		/**
		 * Use this when calling in this activity purchasing a subscription
		 */
		private UnlockTask(Subscription subscription) {
			this.magazine = null;
			this.isSubscription = true;
			this.subscription = subscription;
		}

		abstract void onFinished(final UnlockResult result);

		/**
		 * Releases in-app billing purchase flow's resources
		 */
		private void releaseHelper() {

			if (purchaseHelper != null) {
				purchaseHelper.deleteObserver(this);
				purchaseHelper = null;
			}
		}

		/**
		 * Initiates the action of buying, subscribing and unlocking products.
		 */
		private void start(BaseActivity activity) {
			// A task starts once. A second start finds purchaseHelper set and finishes with null.
			if ( purchaseHelper != null )
			{
				onFinished( null ); // shouldn't happen !
			}
			else if ( activity == null )
			{
				onFinished( null ); // shouldn't happen !
			}

			//-----------
			// ISSUE
			// -----------
			else if ( magazine != null )
			{
				// Already unlocked: nothing to buy
				if ( magazine.isUnlocked() ) {
				onFinished( new UnlockResult(UnlockResult.UnlockResultType.IssueAlreadyUnlocked, magazine) );
				} else if ( magazine.isFree() ) {
					// Free issue: unlock without payment
					unlockFreeIssue(magazine);
				} else {
					// Pay check by pending purchases if any than buy selected product
					List<PendingVerification> pending = PendingVerificationStore.loadPending();

					// Stored pending verifications take priority over a new purchase. In that case
					// no purchase of this issue is launched; the issue counts as unlocked only if
					// a pending entry matches it.
					if ( pending != null && !pending.isEmpty() ) {
					// Start a purchase helper that will do nothing but pending purchases
						purchaseHelper = new PurchaseFlow(pending);
					purchaseHelper.addObserver(this);
						if (purchaseHelper.launch(activity)) {
                            activity.showMessage(null, activity.getString(R.string.unlocking_pending_verifications_message));
						} else {
							onFinished(null);
						}
					} else {
						purchaseHelper = new PurchaseFlow(magazine);
						purchaseHelper.addObserver(this);
						if (purchaseHelper.launch(activity)) {
                            activity.showMessage(null, activity.getString(R.string.preparing_purchase));
						} else {
							onFinished(null);
						}
					}
				}
			}

			//-----------
			// SUBSCRIPTION
			// -----------
			else if ( subscription != null )
			{
				// Pending
				List<PendingVerification> pending = PendingVerificationStore.loadPending();

				// As for issues, pending verifications are handled instead of launching the
				// subscription purchase.
				if ( pending != null && !pending.isEmpty() )
				{
					purchaseHelper = new PurchaseFlow(pending);
					purchaseHelper.addObserver(this);
					if ( purchaseHelper.launch(activity) )
					{
                        activity.showMessage(null, activity.getString(R.string.unlocking_pending_verifications_message));
					}
					else
					{
						onFinished( null );
					}
				}
				else
				{
					purchaseHelper = new PurchaseFlow(subscription);
					purchaseHelper.addObserver(this);

					if ( purchaseHelper.launch(activity) )
					{
                        activity.showMessage(null, activity.getString(R.string.preparing_purchase));
					}
					else
					{
						onFinished( null );
					}
				}
			}

			//----------------
			// Only check for pending verifications
			// ---------------
			else
			{
				// Pending
				List<PendingVerification> pending = PendingVerificationStore.loadPending();

				if ( pending != null && !pending.isEmpty() )
				{
					purchaseHelper = new PurchaseFlow(pending);
					purchaseHelper.addObserver(this);
					if ( !purchaseHelper.launch(activity) )
					{
						onFinished( null );
					}
				}
				else
				{
					// Nothing to do
					onFinished( null );
				}
			}

		}

		/**
		 * Unlocks a magazine without payment requirements.
		 * @param magazine Magazine to be unlocked
		 */
        private void unlockFreeIssue(final Magazine magazine) {
            UnlockManager.this.showProgress(R.string.unlocking_issue);
			ServerApi.unlockFreeIssue(new ResultCallback<Boolean>() {
				@Override
				public void onResult(Boolean result) {
                    UnlockManager.this.hideProgress();
					if (result) {
						AnalyticsManager.getInstance().sendHitAll(
								new HitBuilders.EventBuilder("Unlocked Magazine", "Free")
										.setLabel(magazine.getTitle())
										.build());
						onFinished(new UnlockResult(UnlockResult.UnlockResultType.FreeIssueUnlocked, magazine));
					} else {
                        UnlockManager.this.showError(R.string.alert_purchase_failed_to_unlock_product);
						onFinished(null);
					}
				}
			}, magazine.getProductId());
		}

		/**
		 * Handles result from In-App billing purchase flow and/or Play Services login flow.
		 */
		private boolean handleActivityResult(int requestCode, int resultCode, Intent intent) {
			return (purchaseHelper != null && purchaseHelper.handleActivityResult(requestCode, resultCode, intent));
		}

		/**
		 * Maps PurchaseFlow events to an UnlockResult. The two progress events return without
		 * finishing the task. Every other event finishes it and releases the helper. Objects other
		 * than PurchaseEvent are ignored.
		 */
		@Override
		public void update(Observable observable, Object event)
		{
			if ( event instanceof PurchaseEvent )
			{
				PurchaseEvent purchase = (PurchaseEvent)event;

				Logger.logDebug( tag, "Update message received: " + ((PurchaseEvent)event).getType().name() );

				switch (purchase.getType())
				{
					// Google Play was contacted; keep waiting
					case ContactedGooglePlay: {
                        UnlockManager.this.showProgress(null);
                        return;
					}
					// The purchase is about to be verified; keep waiting
					case AboutToVerifyProduct: {
                        UnlockManager.this.showProgress(null);
						return;
					}

                    case ProductBought: {
                        UnlockManager.this.showProgress(null);
						// Subscribe
						if ( isSubscription )
						{
                            hideProgress();
							onFinished(new UnlockResult(UnlockResult.UnlockResultType.PayedSubscriptionUnlocked));
						}
						// Buy
						else
						{
                            UnlockManager.this.showProgress(null);
							onFinished(new UnlockResult(UnlockResult.UnlockResultType.PayedIssueUnlocked, magazine));
						}
						// Released after onFinished so the flow no longer reports to this finished
						// task.
						releaseHelper();
						return;
					}

					//----------------------
					//Pending purchases verification ended
					//----------------------
					case PendingProductsUnlocked: {

                        UnlockManager.this.hideProgress();
						boolean pendingFound = false;
						List<PendingVerification> productsAfterPending = purchase.getPending();

						if ( isSubscription )
						{
							onFinished(new UnlockResult(UnlockResult.UnlockResultType.PendingSubscriptionUnlocked));
						}
						else
						{
							// The requested issue counts as unlocked only if a handled pending
							// verification has the same product ID. Otherwise the result is
							// PendingProductsUnlocked.
							if ( productsAfterPending != null && !productsAfterPending.isEmpty() && magazine != null )
							{
								// Check if one of the pending productIds contain the current chosen issue's productId
								if ( magazine.getProductId() != null ) {
									for (final PendingVerification pendingPurchase : productsAfterPending) {
										if (pendingPurchase != null && magazine.getProductId().equals(pendingPurchase.getProductId())) {
										pendingFound = true;
										break;
									}
								}
							}

								if ( pendingFound )
								{
									onFinished(new UnlockResult(UnlockResult.UnlockResultType.PendingIssueUnlocked, magazine));
								}
								else
								{
									// Other products were unlocked, but not the requested one
									onFinished(new UnlockResult(UnlockResult.UnlockResultType.PendingProductsUnlocked));
								}
							}
							else
							{
								// Other products were unlocked, but not the requested one
								onFinished(new UnlockResult(UnlockResult.UnlockResultType.PendingProductsUnlocked));
							}
						}
						releaseHelper();
						return;
					}

					case ErrorCanceled: {
                        hideProgress();
						// An UnlockResult with a null type, unlike a null result, still reaches
						// observers, so they learn that the attempt ended.
						onFinished(new UnlockResult(null));
						releaseHelper();
						return;
					}

					case ErrorSetup:
					case ErrorGooglePlay: {
                        hideProgress();
                        showError(R.string.alert_purchase_failed_by_google_play);
						onFinished(new UnlockResult(null));
						releaseHelper();
						return;
					}

					case ErrorInvalidNonce:
					case ErrorNetwork:
					{
                        hideProgress();
                        showError(R.string.alert_purchase_no_internet_connection);
						onFinished(new UnlockResult(null));
						releaseHelper();
						return;
					}

					case ErrorVerification: {
                        hideProgress();
                        showError(R.string.alert_purchase_failed_to_unlock_product);
						onFinished(new UnlockResult(null));
						releaseHelper();
						return;
					}
					case ErrorAlreadyOwned: {
                        hideProgress();
                        showError(R.string.alert_already_subscribed);
						onFinished(new UnlockResult(null));
						releaseHelper();
						return;
					}

					case ErrorInvalidPurchase:
					case ErrorUnknown:
					{
                        hideProgress();
                        showError(R.string.alert_unexpected_error);
						break;
					}

					default:
						break;
				}

				// Reached by ErrorInvalidPurchase, ErrorUnknown and any event type added later
				// without its own case.
				onFinished(new UnlockResult(null));
				releaseHelper();
			}
		}
	}
}
