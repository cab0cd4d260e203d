/*
 * Binds one magazine cell: title, cover, purchase or read/more buttons, and a progress bar that
 * follows the magazine's download. The cover is the first stored page's image when that file
 * exists on disk, otherwise the remote cover URL. The holder observes the Issue that
 * StorageManager delivers, and each change posts updateProgress to the main looper. updateProgress
 * sets the more button's label and tint from the download state and fills the bar. The download
 * field is shared by bind, the attach listener and update. Bind stops observing the old issue
 * before a reused cell shows a new magazine.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valnomex.whitelabel.main.MainActivity;
import com.valnomex.whitelabel.managers.issue.model.Page;
import com.valnomex.whitelabel.managers.store.model.Magazine;
import com.valnomex.whitelabel.views.WrapContentDraweeView;
import com.valnomex.wl.bmwmotorrad.R;

import java.io.File;
import java.util.Observable;
import java.util.Observer;

public class IssueHolder extends BaseStoreHolder implements Observer {

	private WrapContentDraweeView coverImage;
	private LinearLayout ownedButtons;
	private Button purchaseButton;
	private Button readButton;
	private Button moreButton;
	private ProgressBar progressBar;
	private TextView titleView;
	/**
	 * Issue this cell currently follows. It is null until the async callback delivers one, and
	 * bind resets it.
	 */
	private Issue download;

	public IssueHolder(View itemView) {
		super(itemView);
		titleView = (TextView) itemView.findViewById(R.id.issue_title);
		coverImage = (WrapContentDraweeView) itemView.findViewById(R.id.cover_image);
		ownedButtons = (LinearLayout) itemView.findViewById(R.id.owned_issue_buttons);
		readButton = (Button) ownedButtons.findViewById(R.id.issue_read_button);
		moreButton = (Button) ownedButtons.findViewById(R.id.issue_more_button);
		purchaseButton = (Button) itemView.findViewById(R.id.issue_purchase_button);
		progressBar = (ProgressBar) itemView.findViewById(R.id.issue_progressbar);
		// Off the window the cell stops observing, so a long-lived issue does not keep it and its
		// activity; back on it, the cell observes again and catches up.
		itemView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override
			public void onViewAttachedToWindow(View v) {
				if (download != null) {
					download.addObserver(IssueHolder.this);
					updateProgress(download);
				}
			}

			@Override
			public void onViewDetachedFromWindow(View v) {
				if (download != null) {
					download.deleteObserver(IssueHolder.this);
				}
			}
		});
	}

	@Override
	public void bind(Object data, final Activity activity) {
		if (data instanceof Magazine) {
			// A reused cell first stops observing the previous magazine's issue, so that issue's
			// updates cannot repaint this cell.
			if (download != null) {
				download.deleteObserver(this);
				download = null;
			}
			final Magazine m = (Magazine) data;
			titleView.setText(m.getTitle() == null ? "" : m.getTitle());
			Issue issue = StorageManager.getInstance().getIssue(m.getId());
			File file = null;
			Page page;
			// The local file is used only if the issue exists, its first stored page has an image
			// path, and the file is present; otherwise the remote cover URL is loaded.
			if (issue != null && (page = issue.getStoragePages().get(0)) != null && page.getImagePath() != null) {
				file = new File(page.getImagePath());
				if (!file.exists()) {
					file = null;
				}
			}
			if (file != null && file.exists()) {
				coverImage.setImageURI(Uri.fromFile(file));
			} else {
				coverImage.setImageURI(Uri.parse(m.getCoverUrl(activity)));
			}
			// The callback below compares this tag by reference with m.
			coverImage.setTag(R.id.magazine_object, m);

			// The callback may arrive off the main thread, so the issue is taken up on the main
			// looper, and only while the cell still shows this magazine.
			StorageManager.getInstance().getIssueInOrder(m, 0, new IssueCallback() {
				@Override
				public void onIssueReceived(final Issue issue) {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							if (coverImage.getTag(R.id.magazine_object) == m) {
								download = issue;
								download.addObserver(IssueHolder.this);
								updateProgress(download);
							}
						}
					});
				}
			}, null);
            // Owned magazines show read/more and the bar. Others show a purchase button labelled
            // with the price, and the bar goes INVISIBLE, which still reserves its space in the
            // layout.
            if (m.isOwned()) {
				ownedButtons.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.VISIBLE);
				purchaseButton.setVisibility(View.GONE);
			} else {
				purchaseButton.setVisibility(View.VISIBLE);
				ownedButtons.setVisibility(View.GONE);
				progressBar.setVisibility(View.INVISIBLE);
				purchaseButton.setText(m.getPrice());
				purchaseButton.setTag(R.id.magazine_object, m);
			}
            // These tags are set in both branches, so they never carry a previous magazine.
            readButton.setTag(R.id.magazine_object, m);
            moreButton.setTag(R.id.magazine_object, m);
			// style the button
			AppSettings settings = SettingsManager.getInstance().getSettings(true);
			// With purchase buttons hidden, a long press on the cover asks MainActivity for the
			// issue menu; with any other activity type it reports the press as unhandled.
			if (settings.getHidePurchaseButtons()) {
				ownedButtons.setVisibility(View.GONE);
				purchaseButton.setVisibility(View.GONE);
				coverImage.setLongClickable(true);
				coverImage.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						return activity instanceof MainActivity && ((MainActivity) activity).showIssueMenuIfAvailable(v);
					}
				});
			} else {
				ButtonStyle style = settings.getButtonStyling();
				// A color string that cannot be parsed throws here; StoreAdapter.bindHolder
				// catches and logs it, and the rest of this styling is skipped.
				int primary = Color.parseColor(style.getPrimaryColor());
				Integer secondary = Color.parseColor(style.getSecondaryColor());
				// drop shadow.
				if (style.getDropShadow()) {
					AppUtils.addTextShadow(readButton);
					AppUtils.addTextShadow(purchaseButton);
					AppUtils.addTextShadow(moreButton);
				}
				readButton.getBackground().setColorFilter(primary, PorterDuff.Mode.MULTIPLY);
				purchaseButton.getBackground().setColorFilter(secondary, PorterDuff.Mode.MULTIPLY);
				moreButton.getBackground().setColorFilter(secondary, PorterDuff.Mode.MULTIPLY);
				// The applied tint is recorded in a tag so updateProgress can skip re-filtering
				// when the color is unchanged.
				moreButton.setTag(R.id.magazine_color, secondary);
			}
		}
	}

	/**
	 * Chooses the more button's state from the download. No download running and zero progress
	 * offers download in the secondary color. No download running and progress equal to
	 * getEndPage() * 3 offers delete in the danger color, or the secondary color if none is set.
	 * Anything else shows the plain more label. E.g. end page 20 needs progress 60 for delete.
	 */
	protected void updateProgress(Issue issue) {
		if (issue != null) {
			if (moreButton != null) {
				if (!issue.isDownloading() && issue.getProgress() == 0) {
					moreButton.setText(R.string.more_download);
					Integer secondary = Color.parseColor(SettingsManager.getInstance().getSettings(true).getButtonStyling().getSecondaryColor());
					Integer magazineColor = (Integer) moreButton.getTag(R.id.magazine_color);
					// The filter is reapplied only when the tagged color differs; a fresh holder
					// has a null tag, so its first call always applies it.
					if (magazineColor == null || magazineColor.intValue() != secondary.intValue()) {
						moreButton.getBackground().setColorFilter(secondary, PorterDuff.Mode.MULTIPLY);
						moreButton.setTag(R.id.magazine_color, secondary);
					}
				} else if (!issue.isDownloading() && issue.getProgress() == issue.getEndPage() * 3) {
					AppSettings settings = SettingsManager.getInstance().getSettings(true);
					String removeLabel = settings.getRemoveMagazineButtonLabel();
					// An empty or null configured label falls back to the built-in delete string.
					if (TextUtils.isEmpty(removeLabel)) {
						moreButton.setText(R.string.more_delete);
					} else {
						moreButton.setText(removeLabel);
					}
					ButtonStyle style = settings.getButtonStyling();
					String delete = style.getDangerColor();
					if (delete == null) {
						delete = style.getSecondaryColor();
					}
					Integer deleteColor = Color.parseColor(delete);
					Integer magazineColor = (Integer) moreButton.getTag(R.id.magazine_color);
					if (magazineColor == null || magazineColor.intValue() != deleteColor.intValue()) {
						moreButton.getBackground().setColorFilter(deleteColor, PorterDuff.Mode.MULTIPLY);
						moreButton.setTag(R.id.magazine_color, deleteColor);
					}
				} else {
					moreButton.setText(R.string.button_more);
					Integer secondary = Color.parseColor(SettingsManager.getInstance().getSettings(true).getButtonStyling().getSecondaryColor());
					Integer magazineColor = (Integer) moreButton.getTag(R.id.magazine_color);
					if (magazineColor == null || magazineColor.intValue() != secondary.intValue()) {
						moreButton.getBackground().setColorFilter(secondary, PorterDuff.Mode.MULTIPLY);
						moreButton.setTag(R.id.magazine_color, secondary);
					}
				}
			}
			if (progressBar != null) {
				// The maximum uses the same getEndPage() * 3 scale as the delete test, so a
				// finished issue fills the bar; e.g. end page 20 gives maximum 60.
				progressBar.setMax(issue.getEndPage() * 3);
				progressBar.setProgress(issue.getProgress());
			}
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		if (data instanceof IssueAsset) {
			download = ((IssueAsset) data).getIssue();
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					updateProgress(download);
				}
			});
		}
	}
}
