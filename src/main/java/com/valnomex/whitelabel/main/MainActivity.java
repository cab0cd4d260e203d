/*
 * Runs the store's main screen. It hosts the main fragment and turns clicks on issue covers, issue
 * buttons, banners, category and store buttons into downloads, purchases, reader launches or
 * deletions through StorageManager, UnlockManager and FragmentLauncher. Purchases pass through a
 * login gate when settings ask for an account and nobody is logged in. A zoom animation enlarges a
 * tapped cover over the screen, and expandedCover and currentAnimator are the state shared by that
 * zoom, its reverse and onBackPressed. As a SettingsManager observer, registered in onCreate and
 * removed in onDestroy, the activity reapplies the orientation rule and flushes pending analytics
 * hits when settings change.
 */
package com.valnomex.whitelabel.main;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebView;
import android.widget.PopupMenu;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.analytics.HitBuilders;
import com.valnomex.whitelabel.BaseActivity;
import com.valnomex.whitelabel.MainApplication;
import com.valnomex.whitelabel.main.fragments.pages.models.SearchMagazine;
import com.valnomex.whitelabel.main.fragments.webviews.WebViewFragment;
import com.valnomex.whitelabel.managers.store.model.Buttons;
import com.valnomex.whitelabel.managers.store.model.ExternalButton;
import com.valnomex.whitelabel.managers.store.model.Magazine;
import com.valnomex.whitelabel.managers.store.model.Subscription;
import com.valnomex.whitelabel.reader.ReaderActivity_;
import com.valnomex.whitelabel.views.WrapContentDraweeView;
import com.valnomex.wl.bmwmotorrad.R;

import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import unnamed.AnalyticsManager;
import unnamed.AppSettings;
import unnamed.AppUtils;
import unnamed.FragmentLauncher;
import unnamed.GalleryFragment;
import unnamed.IssueCallback;
import unnamed.Issue;
import unnamed.StorageManager;
import unnamed.LinkPreloader;
import unnamed.ListDialog;
import unnamed.LoginManager;
import unnamed.MagazineListFragment;
import unnamed.MainFragment;
import unnamed.MainFragmentBase;
import unnamed.Orientations;
import unnamed.ResultCallback;
import unnamed.SettingsEvent;
import unnamed.SettingsManager;
import unnamed.StoreFetchManager;
import unnamed.UnlockManager;

/**
 * Implements Observer so that update receives SettingsManager events.
 */
public class MainActivity extends BaseActivity implements Observer {

    public final String TAG = "MainActivity";

    /**
     * The full-screen cover view used by the zoom. It stays null until expandCover first runs,
     * which is why onBackPressed checks for null before reading its visibility.
     */
    protected WrapContentDraweeView expandedCover;

    private MainFragmentBase mainFragment;

    private LinkPreloader linkPreloader;

    /**
     * The zoom animation now running, if any. Each listener resets it to null on end or cancel,
     * and each new zoom cancels the old one first so that two animations never drive the same view
     * properties.
     */
    private Animator currentAnimator;

    /**
     * Zooms the tapped thumbnail v into the full cover over main_view and fades in the dark
     * background. It then makes a click on the enlarged cover zoom back onto the thumbnail's
     * place.
     */
    private void expandCover(final SimpleDraweeView v, String path) {
        if (currentAnimator != null) {
            currentAnimator.cancel();
        }

        final View backFade = findViewById(R.id.back_fade);
        expandedCover = (WrapContentDraweeView) findViewById(R.id.expanded_cover);

        // With fade disabled and the thumbnail's own drawable as placeholder, the enlarged view
        // shows the same picture at once while the image at path loads.
        expandedCover.getHierarchy().setFadeDuration(0);
        expandedCover.getHierarchy().setPlaceholderImage(v.getDrawable());
        expandedCover.setImageURI(path);

        Rect startBounds = new Rect();
        Rect finalBounds = new Rect();
        Point globalOffset = new Point();

        // Both rectangles come in window coordinates. Subtracting main_view's offset makes them
        // relative to main_view's top-left corner, the origin the X and Y animations below use.
        v.getGlobalVisibleRect(startBounds);
        findViewById(R.id.main_view).getGlobalVisibleRect(finalBounds, globalOffset);

        startBounds.offset(-globalOffset.x, -globalOffset.y);
        finalBounds.offset(-globalOffset.x, -globalOffset.y);

        float startScale;
        // Widens the start rectangle to the final rectangle's aspect ratio so that the full cover
        // scaled by startScale fills it exactly. Example: a 200x300 thumbnail and a 1000x1000 area
        // give 1.0 > 0.667, so startScale = 300/1000 = 0.3, startWidth = 300 and deltaWidth = 50,
        // and the start rectangle grows to 300x300 centred on the thumbnail.
        if ((float) finalBounds.width() / finalBounds.height()
                > (float) startBounds.width() / startBounds.height()) {
            startScale = (float) startBounds.height() / finalBounds.height();
            float startWidth = startScale * finalBounds.width();
            float deltaWidth = (startWidth - startBounds.width()) / 2;
            // Compound assignment onto the int fields narrows the float, so a fractional delta is
            // truncated toward zero.
            startBounds.left -= deltaWidth;
            startBounds.right += deltaWidth;
        } else {
            startScale = (float) startBounds.width() / finalBounds.width();
            float startHeight = startScale * finalBounds.height();
            float deltaHeight = (startHeight - startBounds.height()) / 2;
            startBounds.top -= deltaHeight;
            startBounds.bottom += deltaHeight;
        }

        expandedCover.setVisibility(View.VISIBLE);
        // A pivot at the top-left corner keeps that corner fixed while scaling, so animating X and
        // Y to the rectangle's left and top places the scaled view correctly.
        expandedCover.setPivotX(0f);
        expandedCover.setPivotY(0f);
        // Copied into a final local so that the reverse animation in the click listener scales
        // back to the same factor.
        final float finalScale = startScale;

        backFade.setAlpha(0f);
        backFade.setVisibility(View.VISIBLE);

        AnimatorSet set = new AnimatorSet();
        set
                .play(ObjectAnimator.ofFloat(expandedCover, View.X, startBounds.left, finalBounds.left))
                .with(ObjectAnimator.ofFloat(expandedCover, View.Y, startBounds.top, finalBounds.top))
                .with(ObjectAnimator.ofFloat(expandedCover, View.SCALE_X, startScale, 1f))
                .with(ObjectAnimator.ofFloat(expandedCover, View.SCALE_Y, startScale, 1f))
                .with(ObjectAnimator.ofFloat(backFade, View.ALPHA, 0f, 1f));
        set.setDuration(150);
        set.setInterpolator(new DecelerateInterpolator());
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                currentAnimator = null;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                currentAnimator = null;
            }
        });
        set.start();
        // Stored after start so that a later tap or back press can cancel it. The cancel listener
        // then clears the field.
        currentAnimator = set;

        expandedCover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                // Cancelling a running expansion leaves the view where it stopped. The one-value
                // animators below take their start from the current property values, so the
                // reverse begins smoothly from mid-way.
                if (currentAnimator != null) {
                    currentAnimator.cancel();
                }

                // Animates back to the widened start rectangle and startScale, so the cover
                // shrinks onto the thumbnail before it is hidden.
                AnimatorSet set = new AnimatorSet();
                set
                        .play(ObjectAnimator
                                .ofFloat(expandedCover, View.X, startBounds.left))
                        .with(ObjectAnimator
                                .ofFloat(expandedCover,
                                        View.Y, startBounds.top))
                        .with(ObjectAnimator
                                .ofFloat(expandedCover,
                                        View.SCALE_X, finalScale))
                        .with(ObjectAnimator
                                .ofFloat(expandedCover,
                                        View.SCALE_Y, finalScale))
                        .with(ObjectAnimator.ofFloat(backFade, View.ALPHA, 1f, 0f));
                set.setDuration(150);
                set.setInterpolator(new DecelerateInterpolator());
                set.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // End and cancel both hide the cover and the fade view and reset the fade
                        // alpha. The next expansion therefore starts from a hidden, transparent
                        // state whichever way this one stopped.
                        expandedCover.setVisibility(View.GONE);
                        currentAnimator = null;
                        backFade.setAlpha(0f);
                        backFade.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        expandedCover.setVisibility(View.GONE);
                        currentAnimator = null;
                        backFade.setAlpha(0f);
                        backFade.setVisibility(View.GONE);
                    }
                });
                set.start();
                currentAnimator = set;
            }
        });
    }

    /**
     * A null subscription is ignored. Otherwise UnlockManager.subscribe runs, either at once or
     * behind the login page described below.
     */
    private void purchaseSubscription(final Subscription subscription) {
        if (subscription != null) {
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    UnlockManager.getInstance().subscribe(subscription);
                }
            };

            // When settings ask for an account on unlock and nobody is logged in, the login page
            // opens first, its back button labelled continue-as-guest, and the purchase runs once
            // that page closes.
            if (SettingsManager.getInstance().getSettings(true).getShowCreateAccountOnProductUnlock()
                    && !LoginManager.getInstance().isUserLoggedIn()) {
                FragmentLauncher.showLoginPage(this, getString(R.string.continue_as_guest), runnable, null);
            } else {
                runnable.run();
            }
        }
    }

    /**
     * Fetches the issue through StorageManager.getIssueByIdInOrder. The first callback starts the
     * download on the received Issue, and the second reports a failure: an empty result shows the
     * no-connection message, and any other text is shown as the alert.
     */
    private void startDownload(final String issueId) {
        final Runnable download = new Runnable() {
            @Override
            public void run() {
                StorageManager.getInstance().getIssueByIdInOrder(issueId, 6, new IssueCallback() {
                    @Override
                    public void onIssueReceived(Issue object) {
                        object.startDownload();
                    }
                }, new ResultCallback<String>() {
                    @Override
                    public void onResult(String result) {
                        if (TextUtils.isEmpty(result)) {
                            showMessage(null, R.string.no_internet_connection);
                        } else {
                            showAlert(null, result);
                        }
                    }
                });
            }
        };

        // A known issue with nonzero progress already has stored data, so its download runs
        // straight away. A new or empty issue first goes through AppUtils.checkStorageThenRun with
        // the same runnable.
        Issue target = StorageManager.getInstance().getIssue(issueId);
        if (target != null && target.getProgress() != 0f) {
            download.run();
        } else {
            AppUtils.checkStorageThenRun(this, download);
        }
    }

    /**
     * Uses the same login gate as purchaseSubscription, but the runnable unlocks the single issue
     * through UnlockManager.unlockIssue. A null magazine does nothing.
     */
    private void purchaseMagazine(final Magazine magazine) {
        if (magazine != null) {
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    UnlockManager.getInstance().unlockIssue(magazine);
                }
            };

            if (SettingsManager.getInstance().getSettings(true).getShowCreateAccountOnProductUnlock()
                    && !LoginManager.getInstance().isUserLoggedIn()) {
                FragmentLauncher.showLoginPage(this, getString(R.string.continue_as_guest), runnable, null);
            } else {
                runnable.run();
            }
        }
    }

    /**
     * Builds a popup at anchor with item ids 0 pause, 1 download, 2 delete and -1 cancel. The
     * switch below acts on 0, 1 and 2, and every click returns true so the menu closes. No menu
     * appears when the magazine or its id is null.
     */
    protected void showIssueMenu(View anchor, final Magazine magazine) {
        if (magazine == null) return;
        final String issueId = magazine.getId();
        if (issueId == null) return;
        final PopupMenu popupMenu = new PopupMenu(this, anchor);
        Menu menu = popupMenu.getMenu();

        // Pause replaces download while the issue is downloading. Otherwise download appears
        // unless progress equals three times getEndPage(), the state in which onIssueButtonClicked
        // goes straight to the delete confirmation.
        final Issue issue = StorageManager.getInstance().getIssue(issueId);
        if (issue != null && issue.isDownloading()) {
            menu.add(0, 0, 0, R.string.more_pause);
        } else if (issue == null || issue.getProgress() != issue.getEndPage() * 3) {
            menu.add(0, 1, 0, R.string.more_download);
        }

        // Delete is offered once the issue has any progress. It uses
        // getRemoveMagazineButtonLabel() when that is non-empty and the built-in string otherwise.
        if (issue != null && issue.getProgress() != 0f) {
            String removeButton = SettingsManager.getInstance().getSettings(true).getRemoveMagazineButtonLabel();
            menu.add(0, 2, 0, TextUtils.isEmpty(removeButton)
                    ? getString(R.string.more_delete)
                    : removeButton);
        }
        menu.add(0, -1, 0, R.string.cancel);

        popupMenu.setOnMenuItemClickListener(
                new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        switch (menuItem.getItemId()) {
                            case 0:
                                // issue was captured when the menu was built, so its downloading
                                // state is checked again at click time.
                                if (issue != null && issue.isDownloading()) {
                                    issue.stopDownload();
                                }
                                break;
                            case 1:
                                startDownload(issueId);
                                break;
                            case 2:
                                // Delete first fetches the Issue through getIssueInOrder, passing
                                // null for the result callback, and shows the confirmation only
                                // once that Issue arrives.
                                StorageManager.getInstance().getIssueInOrder(magazine, 2,
                                        new IssueCallback() {
                                            @Override
                                            public void onIssueReceived(Issue object) {
                                                showDeleteConfirmation(object);
                                            }
                                        }, null);
                                break;
                        }
                        return true;
                    }
                });
        popupMenu.show();
    }

    /**
     * The link comes from the view's plain tag. A tap counts as a header tap in analytics, and
     * then the page opens with zoom controls on and pre-caching off, by the same argument order
     * that onStoreButtonClicked uses.
     */
    public void onBannerClicked(View view) {
        String link = (String) view.getTag();
        // A banner without a link tag is ignored.
        if (!TextUtils.isEmpty(link)) {
            AnalyticsManager.getInstance().trackHeaderTap();
            FragmentLauncher.showPageById(MainActivity.this, link, R.string.cancel, true, false);
        }
    }

    /**
     * The magazine is read from the R.id.magazine_object tag, and views without one do nothing.
     * The expansion path casts v to SimpleDraweeView, so covers must be drawee views.
     */
    public void onIssueCoverClicked(View v) {
        Magazine magazine = (Magazine) v.getTag(R.id.magazine_object);
        if (magazine != null) {
            // When isOwned() is true, the issue opens. Otherwise the cover expands, unless purchase
            // buttons are hidden or isFree() is true, in which case the purchase starts directly.
            if (magazine.isOwned()) {
                openIssue(magazine);
            } else {
                if (!SettingsManager.getInstance().getSettings(true).getHidePurchaseButtons()
                        && !magazine.isFree()) {
                    expandCover((SimpleDraweeView) v, magazine.getImageUrl());
                } else {
                    purchaseMagazine(magazine);
                }
            }
        }
    }

    /**
     * Dispatches on the clicked view's id. Each button carries its Magazine in the
     * R.id.magazine_object tag, and ids other than the three below are ignored.
     */
    public void onIssueButtonClicked(View v) {
        Magazine magazine = (Magazine) v.getTag(R.id.magazine_object);
        if (magazine != null) {
            switch (v.getId()) {
                case R.id.issue_read_button:
                    openIssue(magazine);
                    break;
                case R.id.issue_purchase_button:
                    purchaseMagazine(magazine);
                    break;
                case R.id.issue_more_button:
                    // The action depends on the stored issue. With no issue, or an idle issue with
                    // zero progress, a download starts at once. A downloading issue, or one whose
                    // progress differs from three times getEndPage(), opens the issue menu. An
                    // idle issue at exactly that value gets the delete confirmation.
                    final Issue issue = StorageManager.getInstance().getIssue(magazine.getId());
                    if (issue == null || (!issue.isDownloading() && issue.getProgress() == 0f)) {
                        startDownload(magazine.getId());
                    } else if (issue.isDownloading() || issue.getProgress() != issue.getEndPage() * 3) {
                        showIssueMenu(v, magazine);
                    } else {
                        showDeleteConfirmation(issue);
                    }
                    break;
            }

        }
    }

    /**
     * Asks before calling removeIssue() on the given issue, with the dialog's title and message
     * taken from settings and each left off when empty. The No handler is empty, so that button
     * only closes the dialog. ContextThemeWrapper applies the DarkAlertDialog style to this dialog
     * alone.
     */
    protected void showDeleteConfirmation(final Issue issue) {
        final AppSettings settings = SettingsManager.getInstance().getSettings(true);
        String deleteTitle = settings.getRemoveMagazinePopupLabel();
        String deleteMessage = settings.getRemoveMagazinePopupText();

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.DarkAlertDialog))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        issue.removeIssue();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        if (!TextUtils.isEmpty(deleteTitle)) {
            builder.setTitle(deleteTitle);
        }
        if (!TextUtils.isEmpty(deleteMessage)) {
            builder.setMessage(deleteMessage);
        }

        builder.show();
    }

    public boolean showIssueMenuIfAvailable(View v) {
        boolean showMenu = false;
        Magazine magazine = (Magazine) v.getTag(R.id.magazine_object);
        // Returns true only when the menu was shown, which is only for magazines where isOwned() is
        // true.
        if (magazine != null && magazine.isOwned()) {
            showIssueMenu(v, magazine);
            showMenu = true;
        }
        return showMenu;
    }

    /**
     * Opens a gallery list for the category id held in the view's plain tag, and does nothing when
     * the tag is null. An open MagazineListFragment is first popped inclusively from the back
     * stack, so the new list, added under the same tag and back-stack name, takes its place.
     */
    public void onCategoryMoreButtonClicked(View v) {
        String category = (String) v.getTag();
        if (category == null) {
            return;
        }

        // Any exception from the lookup, the pop or the commit is caught and dropped, so a failed
        // transaction ends the click silently.
        try {
            if (getSupportFragmentManager()
                    .findFragmentByTag(MagazineListFragment.class.getSimpleName()) != null) {
                getSupportFragmentManager()
                        .popBackStackImmediate(MagazineListFragment.class.getSimpleName(),
                                FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
            MagazineListFragment fragment = GalleryFragment.builder().setCategoryId(category).build();
            // The enter and pop-exit slots get slide animations. The exit and pop-enter slots are
            // 0, so the screen underneath does not animate.
            getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.anim.enter_from_left, 0, 0, R.anim.exit_to_right)
                    .add(R.id.root_container, fragment, MagazineListFragment.class.getSimpleName())
                    .addToBackStack(MagazineListFragment.class.getSimpleName())
                    .commit();
        } catch (Exception exception) {
        }
    }

    /**
     * Shows a progress dialog, fetches the Issue through getIssueInOrder, then starts its download
     * and opens the reader on it. dialogHidden is a one-element array because the anonymous
     * callbacks can capture only final locals yet must see the flag that the dialog's runnable
     * sets.
     */
    public void openIssue(final Magazine magazine) {

        final boolean[] dialogHidden = new boolean[]{false};
        showDialog(null, null, new Runnable() {
            @Override
            public void run() {
                dialogHidden[0] = true;
                dismissDialog();
            }
        });

        // Once dialogHidden is set, both callbacks only dismiss the dialog, so a late result
        // neither opens the reader nor shows an error.
        StorageManager.getInstance().getIssueInOrder(magazine, 7, new IssueCallback() {
            @Override
            public void onIssueReceived(Issue object) {
                dismissDialog();
                if (!dialogHidden[0]) {
                    object.startDownload();
                    int bookmarkPage = object.getBookmark().getPage();
                    // A SearchMagazine opens at the page of its search hit, and any other magazine
                    // opens at the saved bookmark page.
                    int startPage = magazine instanceof SearchMagazine ?
                            ((SearchMagazine) magazine).getPage() : bookmarkPage;

                    // With FLAG_ACTIVITY_SINGLE_TOP, a reader already at the top of the task is
                    // not started a second time and receives the new extras through onNewIntent.
                    ReaderActivity_.builder(MainActivity.this)
                            .extra("reader_issue_id_extra_key", object.getId())
                            .extra("reader_bookmark_extra_key", startPage)
                            .flags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                            .start();
                    dismissDialog();
                }
            }
        }, new ResultCallback<String>() {
            @Override
            public void onResult(String result) {
                dismissDialog();
                if (!dialogHidden[0]) {
                    // An empty error result means no connection, and any other text is shown as it
                    // is.
                    if (TextUtils.isEmpty(result)) {
                        showMessage(R.string.no_internet_connection);
                    } else {
                        showAlert(null, result);
                    }
                }
            }
        });
    }

    /**
     * Reads the button kind from the R.id.button_type tag and its payload from R.id.button_value.
     * A subscription button shows a choice of subscriptions and an external button opens its URL.
     * Unknown kinds, a missing payload or an empty list do nothing.
     */
    public void onStoreButtonClicked(View v) {
        String buttonType = (String) v.getTag(R.id.button_type);
        if (buttonType != null) {
            if (buttonType.equals("subscription")) {
                final Buttons subscriptions = (Buttons) v.getTag(R.id.button_value);
                if (subscriptions != null) {
                    final List<Subscription> subscriptionList = subscriptions.getSubscriptions();
                    if (subscriptionList != null && !subscriptionList.isEmpty()) {

                        // Tablets get a PopupMenu anchored to the button and other devices a
                        // ListDialog. Both list one item per subscription, with the list index as
                        // the item id.
                        if (AppUtils.isTablet(this)) {
                            final PopupMenu popupMenu = new PopupMenu(MainActivity.this, v);
                            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem menuItem) {
                                    int index = menuItem.getItemId();
                                    boolean result = false;
                                    // Cancel is added last, with an id equal to the menu size at
                                    // that moment, which is the subscription count, so it fails
                                    // this check and only closes the menu. Example: three
                                    // subscriptions get ids 0, 1 and 2, and cancel gets id 3.
                                    if (index < subscriptionList.size()) {
                                        purchaseSubscription(subscriptionList.get(index));
                                        result = true;
                                    }
                                    return result;
                                }
                            });
                            for (int i = 0; i < subscriptionList.size(); i++) {
                                // Each label fills buy_subscription_format with the issue count
                                // and price. Locale.UK keeps the number formatting the same
                                // whatever the device locale.
                                popupMenu
                                        .getMenu()
                                        .add(0, i, 0, String.format(Locale.UK, getResources().getString(R.string.buy_subscription_format),
                                                subscriptionList.get(i).getIssueCount(), subscriptionList.get(i).getPrice()));
                            }
                            popupMenu.getMenu().add(1, popupMenu.getMenu().size(), 0, getString(R.string.cancel));
                            popupMenu.show();
                        } else {
                            ListDialog.Builder listDialogBuilder = new ListDialog.Builder(this);
                            ListDialog listDialog = listDialogBuilder.setOnItemClickListener(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Any which value not below the subscription count purchases
                                    // nothing, and that includes the cancel row added last.
                                    if (which < subscriptionList.size()) {
                                        purchaseSubscription(subscriptionList.get(which));
                                    }
                                }
                            }).build();
                            for (int i = 0; i < subscriptionList.size(); i++) {
                                listDialog.getMenu().add(0, i, 0, String.format(Locale.UK, getResources().getString(R.string.buy_subscription_format),
                                        subscriptionList.get(i).getIssueCount(), subscriptionList.get(i).getPrice()));
                            }
                            listDialog.getMenu().add(1, listDialog.getMenu().size(), 0, getString(R.string.cancel));
                            listDialog.show();
                        }
                    }
                }
            } else if (buttonType.equals("external")) {
                ExternalButton button = (ExternalButton) v.getTag(R.id.button_value);
                if (button != null) {
                    // getUseSimpleBrowser chooses showPageById over showWebViewById. Both get zoom
                    // controls from the button, and pre-caching unless getDoNotPreCache() is true.
                    if (button.getUseSimpleBrowser()) {
                        FragmentLauncher.showPageById(MainActivity.this, button.getUrl(), R.string.cancel,
                                button.getZoomControlsEnabled(), !button.getDoNotPreCache());
                    } else {
                        FragmentLauncher.showWebViewById(MainActivity.this, button.getUrl(), R.string.cancel,
                                button.getZoomControlsEnabled(), !button.getDoNotPreCache());
                    }
                }
            }
        }
    }

    /**
     * UnlockManager sees every result first, and the base class handles it only when UnlockManager
     * returns false.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!UnlockManager.getInstance().onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Refreshes the login state, and refetches settings after a return from the background unless
     * a fetch is already running. After super.onStart it resumes any pending unlock. Pending
     * analytics hits are sent here only when getSettings(false) returns settings; otherwise update
     * sends them on the next non-cached settings event.
     */
    @Override
    protected void onStart() {
        LoginManager.getInstance().refresh();
        if (MainApplication.isInBackground() && !SettingsManager.getInstance().isFetching()) {
            SettingsManager.getInstance().fetchSettings();
        }
        super.onStart();
        UnlockManager.getInstance().startPendingUnlock(this);

        if (SettingsManager.getInstance().getSettings(false) != null) {
            AnalyticsManager.getInstance().sendPendingHits();
        }
    }

    /**
     * Back presses go first to a visible WebViewFragment, which closes. Next comes an enlarged
     * cover, which zooms back through its own click listener. Last comes
     * mainFragment.handleBackPress(), and only when that returns false does the default back
     * handling run.
     */
    @Override
    public void onBackPressed() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null) {
            //find a visible web view fragment and let it handle the back press
            for (Fragment fragment : fragments) {
                if (fragment != null && fragment.isVisible()) {
                    if (fragment instanceof WebViewFragment) {
                        ((WebViewFragment) fragment).close();
                        return;
                    }
                }
            }
        }
        if (expandedCover == null || expandedCover.getVisibility() != View.VISIBLE) {
            if (mainFragment != null && !mainFragment.handleBackPress()) {
                super.onBackPressed();
            }
        } else {
            expandedCover.callOnClick();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Locks to portrait or landscape when settings allow just one. When both or neither are
        // allowed, rotation is free: FULL_USER from API 18 also respects the user's rotation lock,
        // and FULL_SENSOR on older versions does not.
        Orientations orientations = SettingsManager.getInstance().getSettings(true).getOrientations();
        boolean portrait = orientations.isPortrait(this);
        boolean landscape = orientations.isLandscape(this);

        if (portrait && !landscape) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (!portrait && landscape) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
            }
        }

        // Paired with deleteObserver in onDestroy. Until then, update receives the SettingsManager
        // events.
        SettingsManager.getInstance().addObserver(this);

        if (linkPreloader == null) {
            linkPreloader = new LinkPreloader(this);
        }

        // After recreation the fragment manager already holds the main fragment under this tag, so
        // it is reused rather than built a second time.
        mainFragment = (MainFragmentBase) getSupportFragmentManager().findFragmentByTag(MainFragmentBase.class.getSimpleName());
        if (mainFragment == null) {
            mainFragment = MainFragment.builder().build();
        }

        // Runs once per fresh launch, not on restore or rotation: store refresh, fragment commit,
        // first-run analytics and the pending-unlock check, which onStart also performs.
        if (savedInstanceState == null) {
            StoreFetchManager.getInstance().refreshStore();
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.root_container, mainFragment, MainFragmentBase.class.getSimpleName())
                    .commit();

            // Only the presence of the first_run key matters, and the stored false is never read
            // here. The first fresh launch therefore sends Yes, and each later one sends No.
            if (!SettingsManager.getInstance().getPreferences().contains("first_run")) {
                SettingsManager.getInstance().getPreferences().edit().putBoolean("first_run", false).apply();
                AnalyticsManager.getInstance().sendHitAll(
                        new HitBuilders.EventBuilder("App Started", "First Time?").setLabel("Yes").build());

            } else {
                AnalyticsManager.getInstance().sendHitAll(
                        new HitBuilders.EventBuilder("App Started", "First Time?").setLabel("No").build());
            }
            UnlockManager.getInstance().startPendingUnlock(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LoginManager.getInstance().deleteObserver(this);
        SettingsManager.getInstance().deleteObserver(this);

        // Only when the activity is really closing, not being recreated, are issues saved and the
        // WebView cache cleared.
        if (isFinishing()) {
            StorageManager.getInstance().saveAllIssues();
            // Clear cache from WebView and destroy it
            WebView webView = new WebView(getApplicationContext());
            webView.clearCache(true);
            webView.destroy();
        }
    }

    /**
     * Reacts only to SettingsEvent arguments, and any other notification is ignored.
     */
    @Override
    public void update(Observable observable, Object o) {
        if (o instanceof SettingsEvent) {
            SettingsEvent event = (SettingsEvent) o;
            // Cached events are ignored. Any other type flushes pending hits and, when it
            // carries settings, reapplies the orientation rule used in onCreate.
            if (event.getType() != SettingsEvent.SETTINGS_EVENT_CACHED) {
                AnalyticsManager.getInstance().sendPendingHits();
                if (event.getSettings() != null) {
                    Orientations orientations = event.getSettings().getOrientations();
                    boolean portrait = orientations.isPortrait(this);
                    boolean landscape = orientations.isLandscape(this);

                    if (portrait && !landscape) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    } else if (!portrait && landscape) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
                        } else {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                        }
                    }
                }
            }
        }
    }

}
