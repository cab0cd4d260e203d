/*
 * Hosts the magazine reader for one issue and routes every in-reader navigation through a single
 * container, R.id.root_container, using fragment back-stack entries. Hotspot taps, search hits,
 * table-of-contents picks and share buttons arrive as public callbacks and become page jumps,
 * overlay fragments or outside intents. Each overlay is tagged and named on the back stack by its
 * class's simple name, so opening one first pops any earlier copy and onBackPressed can find and
 * close it. readIntentExtras must fill issueId and pageNumber before onCreate runs, because
 * onCreate builds the ReaderFragment from them.
 */
package com.valnomex.whitelabel.reader;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.Menu;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.valnomex.whitelabel.BaseActivity;
import com.valnomex.whitelabel.managers.issue.model.xform.XFormArticle;
import com.valnomex.wl.bmwmotorrad.R;

import java.util.List;

import unnamed.AppUtils;
import unnamed.AnalyticsManager;
import unnamed.ArticleGalleryFragment;
import unnamed.ArticlePagerFragment;
import unnamed.ArticlePagerInjectedFragment;
import unnamed.BaseGalleryFragment;
import unnamed.CacheCleaner;
import unnamed.HotItem;
import unnamed.ImageConfig;
import unnamed.ImageLoader;
import unnamed.Issue;
import unnamed.ListDialog;
import unnamed.Logger;
import unnamed.Orientations;
import unnamed.PlaybackManager;
import unnamed.ReaderFragment;
import unnamed.ReaderFragmentBuilder;
import unnamed.SearchResultsFragment;
import unnamed.ServerApi;
import unnamed.SettingsManager;
import unnamed.StartPageFragment;
import unnamed.StartPageFragmentBuilder;
import unnamed.StorageManager;
import unnamed.TocFragment;

public class ReaderActivity extends BaseActivity{

    /**
     * Set by readIntentExtras and later used to look up the issue, build fragments and post the
     * bookmark.
     */
    protected String issueId;
    /**
     * One-based page to open first; onCreate subtracts one before handing it to the
     * ReaderFragment.
     */
    protected int pageNumber;

    /**
     * Reused from the fragment manager by tag after recreation, so it is the instance actually on
     * screen; every use is guarded against null.
     */
    private ReaderFragment readerFragment;

    /**
     * Closes any search-results overlay, then closes search in the reader and passes the jump as a
     * callback rather than calling it directly. With no reader fragment only the pop happens.
     */
    public void showArticle(final String articleId) {
        getSupportFragmentManager().popBackStack(SearchResultsFragment.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        if (readerFragment != null) {
            readerFragment.setSearchOpen(false, true, new Runnable() {
                @Override
                public void run() {
                    readerFragment.jumpToItem(articleId);
                }
            });
        }
    }

    /**
     * Dispatches a tapped hotspot by type; a null item or a type not listed here is ignored.
     */
    public void handleTeaserClick(HotItem hotItem) {
        if (hotItem != null) {
            switch (hotItem.getType()) {
                // article hotspots
                case HotItem.TYPE_REGULAR_HOT:
                case HotItem.TYPE_CUSTOM_HOT:
                    showArticleMenu(hotItem, hotItem.getType());
                    break;
                // external links
                case HotItem.TYPE_LINK_HOT:
                case HotItem.TYPE_EXTERNAL_LINK_HOT:
                case HotItem.TYPE_EXTERNAL_LINK_HOTPIN: {
                    String url = hotItem.getLink();
                    if (!TextUtils.isEmpty(url)) {
                        // mailto links are split into recipients, subject, body and cc and sent to
                        // an email app; every other link opens inside the app.
                        if (url.startsWith("mailto:")) {
                            MailTo mailTo = MailTo.parse(url);
                            Intent emailIntent = AppUtils.createEmailIntent(mailTo.getTo(), mailTo.getSubject(), mailTo.getBody(), mailTo.getCc());
                            startActivity(emailIntent);
                        } else {
                            try {
                                // Popping an existing start page first keeps at most one copy on
                                // the back stack.
                                getSupportFragmentManager().popBackStack(StartPageFragment.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                StartPageFragment startPageFragment = StartPageFragmentBuilder.builder().setUrl(url).build();

                                AnalyticsManager.getInstance().trackHotspot(hotItem, "External", url);

                                getSupportFragmentManager()
                                        .beginTransaction()
                                        .setCustomAnimations(R.anim.enter_from_left, 0, 0, R.anim.exit_to_right)
                                        .add(R.id.root_container, startPageFragment, StartPageFragment.class.getSimpleName())
                                        .addToBackStack(StartPageFragment.class.getSimpleName())
                                        .commit();
                            } catch (Exception e) {
                                Logger.logDebug(e);
                                Crashlytics.logException(e);
                            }
                        }
                    }
                    break;
                }
                // movies: open in an external app if one can handle them, else in-app
                case HotItem.TYPE_VIDEO_HOT: {
                    // The link is parsed as a URI and offered to other apps; only if none can take
                    // it is it shown in-app like an external link.
                    final String url = hotItem.getLink();
                    AnalyticsManager.getInstance().trackHotspot(hotItem, "Movie", url);
                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));

                    if (canResolveIntent(intent)) {
                        try {
                            startActivity(intent);
                        } catch (Exception e) {
                            Logger.logDebug(e);
                            Crashlytics.logException(e);
                        }
                    } else {
                        try {
                            getSupportFragmentManager().popBackStack(StartPageFragment.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            StartPageFragment startPageFragment = StartPageFragmentBuilder.builder().setUrl(url).build();

                            getSupportFragmentManager()
                                    .beginTransaction()
                                    .setCustomAnimations(R.anim.enter_from_left, 0, 0, R.anim.exit_to_right)
                                    .add(R.id.root_container, startPageFragment, StartPageFragment.class.getSimpleName())
                                    .addToBackStack(StartPageFragment.class.getSimpleName())
                                    .commit();
                        } catch (Exception e) {
                            Logger.logDebug(e);
                            Crashlytics.logException(e);
                        }
                    }
                    break;
                }
                // link to a page of this issue
                case HotItem.TYPE_INTERNAL_LINK_HOT:{
                    try {
                        String page = hotItem.getLink();
                        // The link text is a page number, so "12" leads to goToPage(12); a
                        // non-numeric link is logged and the tap is dropped.
                        int pageIndex = Integer.parseInt(page);
                        AnalyticsManager.getInstance().trackHotspot(hotItem, "Internal", page);
                        if (readerFragment != null) {
                            readerFragment.goToPage(pageIndex);
                        }
                    } catch (NumberFormatException e) {
                        Logger.logVerbose(e);
                        Crashlytics.logException(e);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Finds the issue's first form article whose id equals the hotspot's text-mode article id and
     * offers a menu for it. Nothing is shown if the issue, its article list or a matching article
     * is missing.
     */
    protected void showArticleMenu(final HotItem hotItem, final int type) {
        final String articleId = hotItem.getTextModeArticleId();
        Issue issue = StorageManager.getInstance().getIssue(issueId);
        if (issue != null) {
            List<XFormArticle> formArticles = issue.getXFormArticles();
            if (formArticles != null) {
                XFormArticle formArticle = null;
                for (XFormArticle xFormArticle : formArticles) {
                    if (xFormArticle.getId().equals(hotItem.getTextModeArticleId())) {
                        formArticle = xFormArticle;
                        break;
                    }
                }

                if (formArticle != null) {
                    final boolean hasImages = !formArticle.getImages().isEmpty();
                    ListDialog dialog = new ListDialog.Builder(ReaderActivity.this)
                            .setOnItemClickListener(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // A which of 0 opens text mode and 1 opens the gallery; any
                                    // other value does nothing.
                                    switch (which) {
                                        case 0:
                                            openArticleTextMode(hotItem, articleId);
                                            break;
                                        case 1:
                                            openArticleGallery(hotItem, articleId);
                                            break;
                                    }
                                }
                            })
                            .build();
                    Menu menu = dialog.getMenu();
                    menu.add(0, 0, 0, R.string.read_article);
                    // The gallery entry is only offered when the article has images.
                    if (hasImages) {
                        menu.add(0, 1, 0, R.string.open_gallery);
                    }
                    // Cancel sits in its own group so it is kept apart from the two actions.
                    menu.add(1, 2, 0, R.string.cancel);
                    dialog.show();
                }
            }
        }
    }

    /**
     * Analytics failures are caught separately so they never stop the article from opening.
     */
    public void openArticleTextMode(HotItem hotItem, String articleId) {
        try {
            // Only regular and custom hotspots are tracked here; other types open without
            // tracking.
            if (hotItem.getType() == HotItem.TYPE_REGULAR_HOT) {
                AnalyticsManager.getInstance().trackHotspot(hotItem, "Article Textmode", null);
            } else if (hotItem.getType() == HotItem.TYPE_CUSTOM_HOT) {
                AnalyticsManager.getInstance().trackHotspot(hotItem, "Custom Article Textmode", null);
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
            Logger.logDebug(e);
        }

        try {
            getSupportFragmentManager().popBackStack(ArticlePagerFragment.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            // The injected pager is tagged with ArticlePagerFragment's name, which is the tag
            // onBackPressed looks for.
            ArticlePagerFragment articlePagerFragment = ArticlePagerInjectedFragment.builder().withIds(issueId, articleId).build();

            getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.anim.enter_from_left, 0, 0, R.anim.exit_to_right)
                    .add(R.id.root_container, articlePagerFragment, ArticlePagerFragment.class.getSimpleName())
                    .addToBackStack(ArticlePagerFragment.class.getSimpleName())
                    .commit();
        } catch (Exception e) {
            Logger.logDebug(e);
            Crashlytics.logException(e);
        }
    }

    /**
     * Asks the package manager for activities matching the intent; an empty list means starting it
     * would find no handler.
     */
    protected boolean canResolveIntent(Intent intent) {
        final PackageManager packageManager = getPackageManager();
        final List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, 0);
        return resolveInfos.size() > 0;
    }

    /**
     * Same flow as showArticle but jumps to a page index once search is closed.
     */
    public void showPage(final int page) {
        getSupportFragmentManager().popBackStack(SearchResultsFragment.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        if (readerFragment != null) {
            readerFragment.setSearchOpen(false, true, new Runnable() {
                @Override
                public void run() {
                    readerFragment.goToPage(page);
                }
            });
        }
    }

    /**
     * A null page closes the table of contents and leaves the reader where it was.
     */
    public void closeTocAndGoToPage(final Integer currentPage) {
        getSupportFragmentManager().popBackStack(TocFragment.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        if (currentPage != null) {
            if (readerFragment != null) {
                readerFragment.goToPage(currentPage);
            }
        }
    }

    /**
     * Unlike openArticleTextMode, tracking here is outside the try, so an analytics exception
     * escapes this method.
     */
    public void openArticleGallery(HotItem hotItem, String articleId) {
        if (hotItem.getType() == HotItem.TYPE_REGULAR_HOT) {
            AnalyticsManager.getInstance().trackHotspot(hotItem, "Article Gallery", null);
        } else if (hotItem.getType() == HotItem.TYPE_CUSTOM_HOT) {
            AnalyticsManager.getInstance().trackHotspot(hotItem, "Custom Article Gallery", null);
        }

        try {
            getSupportFragmentManager().popBackStack(BaseGalleryFragment.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            // Tagged as BaseGalleryFragment so onBackPressed can find it whatever concrete gallery
            // class is used.
            BaseGalleryFragment galleryFragment = ArticleGalleryFragment.builder().setIds(issueId, articleId).build();

            getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.anim.enter_from_left, 0, 0, R.anim.exit_to_right)
                    .add(R.id.root_container, galleryFragment, BaseGalleryFragment.class.getSimpleName())
                    .addToBackStack(BaseGalleryFragment.class.getSimpleName())
                    .commit();
        } catch (Exception e) {
            Logger.logDebug(e);
            Crashlytics.logException(e);
        }
    }

    protected void readIntentExtras() {
        Intent intent = getIntent();
        if (intent != null) {
            issueId = intent.getStringExtra("reader_issue_id_extra_key");
            int bookmarkPage = intent.getIntExtra("reader_bookmark_extra_key", 1);
            int startPage = intent.getIntExtra("reader_start_page_extra_key", 1);
            // A start page above 1 wins; otherwise the bookmark is used. Start 5 with bookmark 7
            // gives 5; start 1 or 0 with bookmark 7 gives 7; with neither extra both default to 1.
            pageNumber = startPage <= 1 ? bookmarkPage : startPage;

            Crashlytics.setString("IssueId", issueId);
            Crashlytics.setInt("PageNumber", pageNumber);
        } else {
            // Without an intent, issueId and pageNumber keep their defaults of null and 0.
            Crashlytics.logException(new Exception("Showing ReaderActivity without providing an intent"));
        }
    }

    /**
     * Closes the topmost known overlay in a fixed priority order: TOC, search results, article
     * pager, gallery, then start page. Only the first one found is popped. If none is found or the
     * lookup throws, an open reader search is closed instead; failing that, the activity finishes.
     */
    @Override
    public void onBackPressed() {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            if (fragmentManager != null) {
                if (fragmentManager.findFragmentByTag(TocFragment.class.getSimpleName()) != null) {
                    fragmentManager.popBackStack(TocFragment.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    return;
                }
                else if (fragmentManager.findFragmentByTag(SearchResultsFragment.class.getSimpleName()) != null) {
                    fragmentManager.popBackStack(SearchResultsFragment.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    return;
                }
                else if (fragmentManager.findFragmentByTag(ArticlePagerFragment.class.getSimpleName()) != null) {
                    // Clearing the crash key here pairs with leaving an article view, so crash
                    // reports stop naming the closed article.
                    Crashlytics.setString("CurrentArticleId", null);
                    fragmentManager.popBackStack(ArticlePagerFragment.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    return;
                }
                else if (fragmentManager.findFragmentByTag(BaseGalleryFragment.class.getSimpleName()) != null) {
                    Crashlytics.setString("CurrentArticleId", null);
                    fragmentManager.popBackStack(BaseGalleryFragment.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    return;
                }
                else if (fragmentManager.findFragmentByTag(StartPageFragment.class.getSimpleName()) != null) {
                    fragmentManager.popBackStack(StartPageFragment.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    return;
                }
            }
        } catch (Exception e) {
            Logger.logDebug(e);
            Crashlytics.logException(e);
        }

        if (readerFragment != null && readerFragment.closeSearch()) {
            return;
        }

        finish();
    }

    /**
     * Sets orientation, the image loader and the reader fragment.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Orientations orientations = SettingsManager.getInstance().getSettings(true).getOrientations();
        boolean isPortraitEnabled = orientations.isPortrait(this);
        boolean isLandscapeEnabled = orientations.isLandscape(this);

        // Free rotation, or portrait and landscape both enabled or both disabled, lets the device
        // rotate freely. Exactly one enabled locks to that one.
        if (orientations.getFreeRotateInReader() || isPortraitEnabled == isLandscapeEnabled) {
            // FULL_USER exists only from API 18; older devices fall back to FULL_SENSOR.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
            }
        } else if (isPortraitEnabled) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        PlaybackManager.getInstance().initBrowser(this);

        Display display = getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);

        ImageLoader.init(getApplicationContext()).setConfig(new ImageConfig.Builder()
                .setFormat(Bitmap.CompressFormat.JPEG)
                .setPriority(ImageConfig.Priority.LOW)
                .setBitmapConfig(Bitmap.Config.RGB_565)
                .setMaxSize(AppUtils.nextPowerOfTwo(point.x < point.y ? point.y : point.x))
                .build());

        readerFragment = (ReaderFragment) getSupportFragmentManager().findFragmentByTag(ReaderFragment.class.getSimpleName());
        if (readerFragment == null) {
            // The reader is zero-based: pageNumber 7 becomes page 6 here, and onDestroy adds one
            // back.
            readerFragment = ReaderFragmentBuilder.builder().setIssueId(issueId).setPage(pageNumber - 1).build();
        }

        // On recreation the fragment manager restores the reader itself, so the first-launch work
        // and the commit happen only on a fresh start.
        if (savedInstanceState == null) {
            System.gc();
            dismissDialog();
            Issue cachedIssue = StorageManager.getInstance().getIssue(issueId);
            if (cachedIssue != null) {
                AnalyticsManager.getInstance().onMagazineOpened(cachedIssue);
            } else {
                Logger.logError("WARNING! getCachedIssue returned null! Analytics can't fully init the read now!");
            }

            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.root_container, readerFragment, ReaderFragment.class.getSimpleName())
                    .commit();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Bookmarking, cache clearing and crash-key resets only run when the activity is truly
            // leaving, not on a configuration change.
            if (isFinishing()) {
                if (readerFragment != null) {
                    if (issueId != null) {
                        // Converts the reader's zero-based current page back to the one-based
                        // number that readIntentExtras reads.
                        ServerApi.postBookmark(issueId, readerFragment.getCurrentPage() + 1);
                    }
                }

                AnalyticsManager.getInstance().pauseTracking();

                ImageLoader.getInstance().clearMemoryCache();
                ImageLoader.getInstance().clearDiskCache();
                CacheCleaner.clean();

                Crashlytics.setString("IssueId", null);
                Crashlytics.setInt("PageNumber", 0);
                Crashlytics.setString("CurrentArticleId", null);
            }
            System.gc();
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        // Outside the try, so the playback manager is released even if the cleanup above throws.
        PlaybackManager.getInstance().release(this);
    }

    /**
     * Takes a View so it can serve as a view click handler. It pops whatever entry is on top of
     * the back stack.
     */
    public void onFragmentBack(View v) {
        getSupportFragmentManager().popBackStack();
    }

    /**
     * Only logs the new intent; the extras are not read again, so the open issue and page stay the
     * same.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            Logger.logWtf(intent.toString());
        }
    }

    /**
     * Builds share text from the view's tags and opens the system chooser; nothing happens without
     * a String URL tag.
     */
    public void onShareButton(View v) {
        if (v != null) {
            Object urlObject = v.getTag(R.id.share_url);
            Object articleObject = v.getTag(R.id.share_article_id);
            Object pageObject = v.getTag(R.id.share_page);

            if (urlObject instanceof String) {
                String page = null;
                // A page tag wins; otherwise the reader's current page plus one is used. With
                // neither, no share happens.
                if (pageObject instanceof Integer) {
                    page = String.valueOf(pageObject);
                } else if (readerFragment != null) {
                    page = String.valueOf(readerFragment.getCurrentPage() + 1);
                }

                if (page != null) {
                    // The template "issue/{page}/article/{text_mode_article_id}" with page 3 and
                    // no article tag becomes "issue/3/"; with article "a1" it becomes
                    // "issue/3/article/a1".
                    String url = ((String) urlObject).replace("{page}", page);
                    if (articleObject instanceof String) {
                        url = url.replace("{text_mode_article_id}", (String) articleObject);
                    } else {
                        url = url.replace("article/{text_mode_article_id}", "");
                    }
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");

                    // FLAG_ACTIVITY_NEW_DOCUMENT exists only from API 21, so older devices get
                    // only the clear-on-reset flag.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                    } else {
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                    }
                    intent.putExtra(Intent.EXTRA_TEXT, url);

                    try {
                        startActivity(Intent.createChooser(intent, null));
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }
                }
            }
        }
    }
}
