/*
 * Shows one magazine in a list row: title, HTML description, cover image, and buttons whose
 * visibility depends on ownership and settings. After binding, it fetches the magazine's issue
 * from StorageManager and observes it. Each IssueAsset notification becomes a main-thread refresh
 * of the more button's label and colour and of the progress bar. The observer is removed on
 * rebinding and while the row is detached. The cover image's magazine tag lets late callbacks see
 * that the row now shows another magazine.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.valnomex.whitelabel.main.MainActivity;
import com.valnomex.whitelabel.main.fragments.pages.models.SearchMagazine;
import com.valnomex.wl.bmwmotorrad.R;

import java.util.Observable;
import java.util.Observer;

public class IssueViewHolder extends RecyclerView.ViewHolder implements Observer
{
    private TextView titleView;
    private WebView descriptionView;
    private SimpleDraweeView coverImage;
    private LinearLayout ownedButtons;
    private Button readButton, moreButton, purchaseButton;

    private ProgressBar progressBar;
    /**
     * The issue being observed. It is null until the asynchronous fetch in bind delivers it, and
     * null again after a rebind clears it.
     */
    private Issue issueState;

    public IssueViewHolder(View itemView)
    {
        super(itemView);
        titleView = (TextView) itemView.findViewById(android.support.design.R.id.title);
        coverImage = (SimpleDraweeView) itemView.findViewById(R.id.cover_image);
        descriptionView = (WebView) itemView.findViewById(R.id.webView);

        ownedButtons = (LinearLayout) itemView.findViewById(R.id.owned_issue_buttons);
        readButton = (Button) itemView.findViewById(R.id.issue_read_button);
        moreButton = (Button) itemView.findViewById(R.id.issue_more_button);
        purchaseButton = (Button) itemView.findViewById(R.id.issue_purchase_button);
        progressBar = (ProgressBar) itemView.findViewById(R.id.issue_progressbar);

        // Consuming every touch keeps the description from scrolling or reacting to taps, so it
        // stays a static block inside the row.
        descriptionView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                return true;
            }
        });

        // stop observing while the row is off the window, so a long-lived issue does not keep
        // it and its activity; observe again and catch up when it is back
        itemView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener()
        {
            @Override
            public void onViewAttachedToWindow(View v)
            {
                // With no issue yet there is nothing to re-observe; the fetch started in bind
                // begins observing when it arrives.
                if (issueState != null)
                {
                    issueState.addObserver(IssueViewHolder.this);
                    updateState(issueState);
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v)
            {
                if (issueState != null)
                {
                    issueState.deleteObserver(IssueViewHolder.this);
                }
            }
        });
    }

    public void bind(final SearchMagazine magazine, final Activity activity)
    {
        // NOTE: since we reuse ViewHolder, we need to make sure we delete any existing
        // observers as we don't want to have two different issues being actively
        // tracked for changes
        if (issueState != null)
        {
            issueState.deleteObserver(this);
            issueState = null;
        }

        titleView.setText(magazine.getTitle());
        // The description HTML is drawn on a transparent background at 75 percent text size, so it
        // blends into the row.
        descriptionView.loadDataWithBaseURL(null, magazine.getHTML(),
                "text/html", "UTF-8", null);
        descriptionView.setBackgroundColor(Color.TRANSPARENT);
        descriptionView.getSettings().setTextZoom(75);

        Uri coverImageUrl = magazine.getThumbnail(activity);
        coverImage.setImageURI(coverImageUrl);
        // This tag is the marker checked when the issue arrives. Rebinding replaces it, so a
        // callback for the earlier magazine is dropped.
        coverImage.setTag(R.id.magazine_object, magazine);

        // get the issue state and start observing it for changes, on the UI thread and only
        // while the row still shows this magazine
        StorageManager.getInstance().getIssueInOrder(magazine, 0,
                new IssueCallback()
                {
                    @Override
                    public void onIssueReceived(final Issue issue)
                    {
                        // The callback may arrive off the main thread, so the view work is posted
                        // to the main looper.
                        new Handler(Looper.getMainLooper()).post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // This is a reference comparison: only the exact magazine object
                                // passed to this bind matches, not an equal copy.
                                if (coverImage.getTag(R.id.magazine_object) == magazine)
                                {
                                    issueState = issue;
                                    issueState.addObserver(IssueViewHolder.this);
                                    updateState(issueState);
                                }
                            }
                        });
                    }
                }, null);

        // Owned issues show the read and more buttons and the progress bar. Unowned ones show only
        // a purchase button labelled from the magazine, with the bar invisible but still taking
        // its space.
        if (magazine.isOwned())
        {
            ownedButtons.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            purchaseButton.setVisibility(View.GONE);
        }
        else
        {
            purchaseButton.setVisibility(View.VISIBLE);
            ownedButtons.setVisibility(View.GONE);
            progressBar.setVisibility(View.INVISIBLE);
            purchaseButton.setText(magazine.getPurchaseLabel());
            purchaseButton.setTag(R.id.magazine_object, magazine);
        }

        readButton.setTag(R.id.magazine_object, magazine);
        moreButton.setTag(R.id.magazine_object, magazine);

        AppSettings settings = SettingsManager.getInstance().getSettings(true);

        // When purchase buttons are hidden, neither button row shows. On a MainActivity, a long
        // press on the cover opens the issue menu, and its return value tells whether the press
        // was consumed.
        if (settings.getHidePurchaseButtons())
        {
            ownedButtons.setVisibility(View.GONE);
            purchaseButton.setVisibility(View.GONE);

            coverImage.setLongClickable(true);

            if (activity instanceof MainActivity)
            {
                coverImage.setOnLongClickListener(new View.OnLongClickListener()
                {
                    @Override
                    public boolean onLongClick(View v)
                    {
                        return ((MainActivity)activity).showIssueMenuIfAvailable(v);
                    }
                });
            }
        }
        else
        {
            // Color.parseColor throws IllegalArgumentException for an unparseable colour string.
            // MULTIPLY tints the existing button backgrounds instead of replacing them.
            int primary = Color.parseColor(settings.getButtonStyling().getPrimaryColor());
            int secondary = Color.parseColor(settings.getButtonStyling().getSecondaryColor());
            readButton.getBackground().setColorFilter(primary, PorterDuff.Mode.MULTIPLY);
            purchaseButton.getBackground().setColorFilter(secondary, PorterDuff.Mode.MULTIPLY);
            moreButton.getBackground().setColorFilter(secondary, PorterDuff.Mode.MULTIPLY);

            // Storing the applied colour lets updateState skip re-tinting the more button when the
            // colour has not changed.
            moreButton.setTag(R.id.magazine_color, secondary);
        }
    }

    /**
     * Chooses the more button's label and colour from the issue's download state and sets the
     * progress bar; a null issue changes nothing.
     */
    protected void updateState(Issue issue)
    {
        if (issue != null)
        {
            if (moreButton != null)
            {
                // Not downloading with progress 0 takes the final else and offers a download;
                // anything else goes to the branches below.
                if (issue.isDownloading() || issue.getProgress() != 0)
                {
                    // This branch needs both: not downloading, and progress exactly equal to
                    // endPage * 3, the same value used as the bar's maximum. With endPage 20 that
                    // means progress 60; the button then offers removal, using the configured
                    // label when it is non-empty.
                    if (!issue.isDownloading() && (issue.getProgress() == issue.getEndPage() * 3))
                    {
                        AppSettings settings = SettingsManager.getInstance().getSettings(true);
                        String remove = settings.getRemoveMagazineButtonLabel();
                        if (TextUtils.isEmpty(remove))
                        {
                            moreButton.setText(R.string.more_delete);
                        }
                        else
                        {
                            moreButton.setText(remove);
                        }

                        ButtonStyle buttonStyle = settings.getButtonStyling();
                        String danger = buttonStyle.getDangerColor();

                        // Without a danger colour the secondary colour is used instead.
                        if (danger == null)
                        {
                            danger = buttonStyle.getSecondaryColor();
                        }

                        Integer dangerColor = Color.parseColor(danger);
                        Integer oldColor = (Integer) moreButton.getTag(R.id.magazine_color);
                        // Comparing with the tag avoids re-applying the same filter on every
                        // update. intValue is needed because == on two Integer objects compares
                        // references.
                        if (oldColor == null || oldColor.intValue() != dangerColor.intValue())
                        {
                            moreButton.getBackground().setColorFilter(dangerColor, PorterDuff.Mode.MULTIPLY);
                            moreButton.setTag(R.id.magazine_color, dangerColor);
                        }
                    }
                    else
                    {
                        // Downloading or partly downloaded issues show the generic more label in
                        // the secondary colour.
                        moreButton.setText(R.string.button_more);
                        AppSettings settings = SettingsManager.getInstance().getSettings(true);
                        Integer oldColor = (Integer) moreButton.getTag(R.id.magazine_color);
                        Integer secondaryColor = Color.parseColor(settings.getButtonStyling().getSecondaryColor());

                        if (oldColor == null || oldColor.intValue() != secondaryColor.intValue())
                        {
                            moreButton.getBackground().setColorFilter(secondaryColor, PorterDuff.Mode.MULTIPLY);
                            moreButton.setTag(R.id.magazine_color, secondaryColor);
                        }
                    }
                }
                else
                {
                    moreButton.setText(R.string.more_download);
                    AppSettings settings = SettingsManager.getInstance().getSettings(true);
                    Integer secondaryColor = Color.parseColor(settings.getButtonStyling().getSecondaryColor());
                    Integer oldColor = (Integer) moreButton.getTag(R.id.magazine_color);

                    if (oldColor == null || oldColor.intValue() != secondaryColor.intValue())
                    {
                        moreButton.getBackground().setColorFilter(secondaryColor, PorterDuff.Mode.MULTIPLY);
                        moreButton.setTag(R.id.magazine_color, secondaryColor);
                    }
                }
            }

            if (progressBar != null)
            {
                // With endPage 20 the maximum is 60, so progress 30 fills the bar halfway.
                progressBar.setMax(issue.getEndPage() * 3);
                progressBar.setProgress(issue.getProgress());
            }
        }
    }

    /**
     * Called by the observed issue. Only IssueAsset payloads trigger a refresh; other
     * notifications are ignored.
     */
    @Override
    public void update(Observable observable, Object data)
    {
        if (data instanceof IssueAsset)
        {
            final IssueAsset asset = (IssueAsset)data;

            // make sure we update this on the UI thread
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The observed issue is replaced with the asset's issue before refreshing, so
                    // updateState reads that issue's progress.
                    issueState = asset.getIssue();
                    updateState(issueState);
                }
            });
        }
    }
}
