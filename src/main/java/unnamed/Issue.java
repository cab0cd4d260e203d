/*
 * Models one magazine issue: its metadata, which Gson fills through the annotated fields or which
 * comes from a Magazine, an IssueData or another Issue, and the download state of its pages. Two
 * page collections are kept. Download pages are filled with service URLs by applyServiceUrls.
 * Storage pages are rebuilt on demand by scanning the issue's entry directory for files named
 * type_index.ext. startDownload, stopDownload and removeIssue drive a lazily created
 * PageDownloader, whose callback updates progress and storage pages. State changes are published
 * to java.util.Observable observers as IssueAsset or XForm group objects.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Build;
import android.text.TextUtils;
import android.util.SparseArray;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.valnomex.whitelabel.managers.issue.model.DynamicContent;
import com.valnomex.whitelabel.managers.issue.model.Page;
import com.valnomex.whitelabel.managers.issue.model.xform.XFormArticle;
import com.valnomex.whitelabel.managers.store.model.Magazine;
import com.valnomex.wl.bmwmotorrad.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Represents a single issue of a magazine.
 * Holds information about a specific issue.
 */
public class Issue extends Observable {
    private final String TAG = "Issue";

    //@region Persisted

    @Expose
    @SerializedName("id")
    private String mId;

    @Expose
    @SerializedName("name")
    private String mName;

    /**
     * Page count of the issue. Pages get zero-based indexes 0..mEndPage-1 and one-based numbers
     * 1..mEndPage, and three asset files per page make up a full download.
     */
    @Expose
    @SerializedName("end_page")
    private int mEndPage;

    @Expose
    @SerializedName("publish_date")
    private String mPublishDate;

    /**
     * Page dimensions, left at zero when the issue is built from a Magazine.
     */
    @Expose
    @SerializedName("page_width")
    private int mPageWidth;

    @Expose
    @SerializedName("page_height")
    private int mPageHeight;

    /**
     * May be null after deserialization; getBookmark replaces null with an empty PageReference.
     */
    @Expose
    @SerializedName("bookmark")
    private PageReference mBookmark;

    /**
     * An empty value or the literal "false" is treated as no URL by getShareUrl.
     */
    @Expose
    @SerializedName("share_url")
    private String mShareUrl;

    //--

    @Expose
    @SerializedName("preview_service")
    private Map mPreviewService;

    /**
     * Like the preview map, this map and the PDF map are raw maps from a one-based page number, as
     * a string, to a value that applyServiceUrls casts to String. For example, key "1" applies to
     * download page index 0.
     */
    @Expose
    @SerializedName("overlay_service")
    private Map mOverlayService;

    @Expose
    @SerializedName("pdf_service")
    private Map mPDFService;

    /**
     * Nullable. getAssetVersion treats null or anything below 1 as 1, and copyFrom compares
     * versions to decide whether the downloaded files still apply.
     */
    @Expose
    @SerializedName("asset_version")
    private Integer mAssetVersion;

    /**
     * Starts as an empty list, but setDynamicContentJson or Gson can replace it, so
     * getDynamicContentForPage still checks for null.
     */
    @Expose
    @SerializedName("dynamic_content")
    private List<DynamicContent> mDynamicContent = new ArrayList<>();

    @Expose
    @SerializedName("xform_capable")
    private boolean mXFormCapable;

    //--

    private List<Page> mDownloadPages;

    /**
     * While false, the downloader callback drops every event, so clearing it in stopDownload
     * silences late callbacks.
     */
    private boolean mIsDownloading;
    /**
     * Counts downloaded asset files, not pages. scanDownloadedFiles recomputes it from disk, and
     * the downloader callback overwrites it as files arrive.
     */
    private int mProgress;
    /**
     * Seconds since the epoch; null until getLastTimeRead or startDownload fills it.
     */
    private Long mLastTimeRead;

    /**
     * Created lazily by getDownloader and reused afterwards.
     */
    private PageDownloader mDownloader;

    //@endregion

    //@region Not Persisted
    private SparseArray<Page> mStoragePages;

    //@endregion

    //@region XForm Data
    private List<HotItem> mXFormHotspots;
    /**
     * Null until fetchXFormContent succeeds or a JSON setter assigns them; getXFormArticle handles
     * null articles.
     */
    private List<XFormArticle> mXFormArticles;
    private List<XFormCategory> mXFormCategories;

    //@endregion

    public Issue() {

    }

    /**
     * Takes only the identity, name, page count and XForm capability from the magazine and blanks
     * the rest. No disk scan runs here, so progress stays zero until getStoragePages or a download
     * updates it.
     */
    public Issue(Magazine magazine){
        mId = magazine.getId();
        mName = magazine.getName();
        mEndPage = magazine.getEndPage();
        mXFormCapable = magazine.isXFormCapable();

        mPublishDate = "";
        mPageWidth = 0;
        mPageHeight = 0;
        mShareUrl = null;
    }

    /**
     * Dynamic content is replaced only when the data carries a list; otherwise the empty default
     * stays. The scan must come after mEndPage is set, because it returns at once while the page
     * count is zero.
     */
    public Issue(IssueData issueData){
        mId = issueData.id;
        mName = issueData.name;
        mEndPage = issueData.endPage;
        mBookmark = new PageReference(issueData.bookmark);

        mPageWidth = issueData.pageWidth;
        mPageHeight = issueData.pageHeight;
        mIsDownloading = false;
        mXFormCapable = false;
        mShareUrl = null;

        if (issueData.dynamicContent != null) {
            mDynamicContent = new ArrayList<>();

            for (DynamicContentData dynamicContentData : issueData.dynamicContent) {
                mDynamicContent.add(new DynamicContent(dynamicContentData));
            }
        }

        scanDownloadedFiles();
    }

    //@region Accessors

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public int getProgress() {
        return mProgress;
    }

    public boolean isDownloading() {
        return mIsDownloading;
    }

    public int getEndPage() {
        return mEndPage;
    }

    public String getPublishDate() {
        return mPublishDate;
    }

    public int getPageWidth() {
        return mPageWidth;
    }

    public int getPageHeight() {
        return mPageHeight;
    }

    public boolean isXFormCapable(){
        return mXFormCapable;
    }

    /**
     * Normalizes an empty value or the literal "false" to null and stores that, so callers see
     * either null or a usable URL.
     */
    public String getShareUrl(){
        if(TextUtils.isEmpty(mShareUrl) || mShareUrl.equals("false")){
            mShareUrl = null;
        }

        return mShareUrl;
    }

    /**
     * Returns the asset version number, which is at least 1.
     *
     * @return Asset version number.
     */
    public int getAssetVersion() {
        // A stored 0, a negative value or a missing value becomes 1 and is written back, so later
        // reads and copyFrom compare against 1.
        if (mAssetVersion == null || mAssetVersion < 1) {
            mAssetVersion = 1;
        }

        return mAssetVersion;
    }

    public PageReference getBookmark() {
        // Lazily replaces a missing bookmark, so the result is never null; copyFrom shares this
        // same object.
        if (mBookmark == null) {
            mBookmark = new PageReference();
        }

        return mBookmark;
    }

    public long getLastTimeRead() {
        // Dividing by 1000 gives seconds. A missing value becomes the time of this first read and
        // stays fixed after that.
        if (mLastTimeRead == null) {
            mLastTimeRead = System.currentTimeMillis() / 1000L;
        }

        return mLastTimeRead;
    }

    //--

    public List<DynamicContent> getDynamicContent(){
        return mDynamicContent;
    }

    public List<DynamicContent> getDynamicContentForPage(int page){
        // Returns null when the issue has no dynamic content at all, but an empty list when
        // content exists and none of it is on the requested page; callers must handle both cases.
        List<DynamicContent> dynamicContents = null;

        if (mDynamicContent != null && mDynamicContent.size() != 0) {
            dynamicContents = new ArrayList<>();
            for (DynamicContent content : mDynamicContent) {
                if (content.getPage() == page) {
                    dynamicContents.add(content);
                }
            }
        }

        return dynamicContents;
    }

    public List<HotItem> getXFormHotspots() {
        return mXFormHotspots;
    }

    public List<XFormArticle> getXFormArticles() {
        return mXFormArticles;
    }

    /**
     * Finds the XForm article with the provided id.
     *
     * @param id Article id
     * @return Matching article or null
     */
    public XFormArticle getXFormArticle(String id) {
        if (mXFormArticles == null) {
            return null;
        }

        // The id is the receiver of equals, so it must not be null; the first match in list order
        // wins.
        for (XFormArticle article : mXFormArticles) {
            if (id.equals(article.getId())) {
                return article;
            }
        }

        return null;
    }

    public List<XFormCategory> getXFormCategories() {
        return mXFormCategories;
    }

    //--

    public SparseArray<Page> getStoragePages() {
        // The map is assigned before scanning, so the scan's own call to getStoragePages returns
        // this map instead of recursing. Keys are zero-based and page numbers one-based: with 3
        // pages the keys are 0, 1, 2 and the numbers 1, 2, 3.
        if (mStoragePages == null) {
            mStoragePages = new SparseArray<>();
            for (int i = 0; i < mEndPage; i++) {
                Page page = new Page();
                page.setNumber(i + 1);
                mStoragePages.put(i, page);
            }

            scanDownloadedFiles();
        }

        return mStoragePages;
    }

    public Page getStoragePage(int index) {
        // Returns null for an index outside 0..mEndPage-1, as SparseArray.get does for a missing
        // key.
        return getStoragePages().get(index);
    }

    private List<Page> getDownloadPages() {
        // Built the same way as the storage pages unless setDownloadPagesJson or copyFrom supplied
        // a list. Unlike the storage pages, it is never rebuilt from a disk scan.
        if (mDownloadPages == null) {
            mDownloadPages = new ArrayList<>();
            for (int i = 0; i < mEndPage; i++) {
                Page page = new Page();
                page.setNumber(i + 1);
                mDownloadPages.add(page);
            }
        }

        return mDownloadPages;
    }

    public Page getDownloadPage(int index) {
        // Throws IndexOutOfBoundsException for an index outside the list, whereas getStoragePage
        // returns null.
        return getDownloadPages().get(index);
    }

    //@endregion

    //@region Mutators

    public void setId(String id) {
        this.mId = id;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public void setDownloading(boolean mIsDownloading) {
        this.mIsDownloading = mIsDownloading;
    }

    public void setProgress(int mProgress) {
        this.mProgress = mProgress;
    }

    public void setEndPage(int endPage) {
        this.mEndPage = endPage;
    }

    /**
     * Stores the value as given; getAssetVersion raises anything below 1 when it is read.
     */
    public void setAssetVersion(int assetVersion) {
        mAssetVersion = assetVersion;
    }

    public void setLastTimeRead(long lastTimeRead) {
        this.mLastTimeRead = lastTimeRead;
    }

    public void setPublishDate(String publishDate) {
        this.mPublishDate = publishDate;
    }

    public void setPageWidth(int pageWidth) {
        this.mPageWidth = pageWidth;
    }

    public void setPageHeight(int pageHeight) {
        this.mPageHeight = pageHeight;
    }

    public void setBookmark(PageReference bookmark) {
        this.mBookmark = bookmark;
    }

    public void setXFormCapable(boolean xFormCapable){
        this.mXFormCapable = xFormCapable;
    }

    public void setShareUrl(String shareUrl) {
        this.mShareUrl = shareUrl;
    }

    //--

    public void setDynamicContentJson(String json){
        // A null argument leaves the current list untouched. The JSON setters below follow the
        // same rule.
        if (json != null) {
            mDynamicContent = AppUtils.fromJson(json,
                    new TypeToken<List<DynamicContent>>(){}.getType());
        }
    }

    public void setXFormHotspotsJson(String json){
        if (json != null) {
            mXFormHotspots = AppUtils.fromJson(json,
                    new TypeToken<List<HotItem>>() {}.getType());
        }
    }

    public void setXFormArticlesJson(String json){
        if (json != null) {
            mXFormArticles = AppUtils.fromJson(json,
                    new TypeToken<List<XFormArticle>>() {}.getType());
        }
    }

    public void setXFormCategoriesJson(String json){
        if (json != null) {
            mXFormCategories = AppUtils.fromJson(json,
                    new TypeToken<List<XFormCategory>>() {}.getType());
        }
    }

    public void setDownloadPagesJson(String json){
        if (json != null) {
            mDownloadPages = AppUtils.fromJson(json,
                    new TypeToken<List<Page>>() {}.getType());
        }
    }

    //@endregion

    //@region JSON Serialization

    /**
     * Serializes dynamic content data array to its JSON representation.
     *
     * @return Dynamic content JSON representation
     */
    public String getDynamicContentJson() {
        return AppUtils.toJson(mDynamicContent,
                new TypeToken<List<DynamicContent>>(){}.getType(), "[]");
    }

    public String getXFormHotspotsJson() {
        return AppUtils.toJson(mXFormHotspots,
                new TypeToken<List<HotItem>>() {}.getType(), "[]");
    }

    public String getXFormArticlesJson() {
        return AppUtils.toJson(mXFormArticles,
                new TypeToken<List<XFormArticle>>() {}.getType(), "[]");
    }

    public String getXFormCategoriesJson() {
        return AppUtils.toJson(mXFormCategories,
                new TypeToken<List<XFormCategory>>() {}.getType(), "[]");
    }

    public String getDownloadPagesJson(){
        // Uses getDownloadPages rather than the field, so a full page list is built first when
        // none exists.
        return AppUtils.toJson(getDownloadPages(),
                new TypeToken<List<Page>>(){}.getType(), "[]");
    }

    //@endregion

    //@region Utility

    /**
     * Checks already downloaded files and syncs containing pages with files.
     */
    private void scanDownloadedFiles() {
        if (mEndPage == 0) {
            return;
        }

        File entryDirectory = getDownloader().getEntryDir();
        // A missing directory means nothing is on disk, so progress is reset instead of keeping a
        // stale value.
        if (entryDirectory == null || !entryDirectory.exists()) {
            //Issue hasn't been downloaded yet
            setProgress(0);
            return;
        }

        File[] files = entryDirectory.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                // Skips partial .tmp files and the image written by getSquaredThumbnail, so
                // neither counts towards progress.
                return !filename.endsWith(".tmp")
                        && !filename.startsWith("squared_thumbnail");
            }
        });

        //No files downloaded
        if (files == null || files.length == 0) {
            setProgress(0);
            return;
        }

        int fileCount = 0;

        //Iterate over all files that were downloaded so far
        for (File file : files) {
            String fileName = file.getName();

            if (TextUtils.isEmpty(fileName)) {
                continue;
            }

            // Names follow type_index.ext. For thumbnail_4.jpg, the text between '_' and '.' is
            // "4", which is used directly as the zero-based storage key and so selects the Page
            // numbered 5.
            String fileIndex = fileName.substring(fileName.indexOf('_') + 1, fileName.indexOf('.'));

            // An index outside the page range yields null, and the file is skipped without being
            // counted.
            Page page = getStoragePages().get(Integer.valueOf(fileIndex));
            if (page == null) {
                continue;
            }

            String pageType = fileName.substring(0, fileName.indexOf('_'));
            switch (pageType) {
                case "thumbnail":
                    page.setThumbnail(file.getPath());
                    break;

                case "overlay":
                    page.setOverlay(file.getPath());
                    break;

                case "pdf":
                    page.setPdf(file.getPath());
                    break;

                default:
                    // Inside the switch, continue moves on to the next file and skips the count,
                    // so only thumbnail, overlay and pdf files add to progress.
                    continue;
            }

            fileCount = fileCount + 1;
        }

        // With all three asset types present for every page, the count reaches mEndPage * 3, which
        // startDownload treats as complete; for 20 pages that is 60.
        setProgress(fileCount);
    }

    /**
     * Creates and saves if not already there, a page reference image that is squared in order to be used for notification.
     * @param context Context to be used
     * @return Squared bitmap path
     */
    public String getSquaredThumbnail(Context context) {
        // Locks on the issue, so two callers cannot both find the file missing and write it at the
        // same time.
        synchronized (this) {
            String notificationBitmapPath = null;

            File entryDirectory = getDownloader().getEntryDir();
            if (entryDirectory == null || !entryDirectory.exists()) {
                return notificationBitmapPath;
            }

            File notificationBitmapFile = new File(entryDirectory, "squared_thumbnail.jpg");

            //Check if bitmap already exists
            if (notificationBitmapFile.exists()) {
                notificationBitmapPath = notificationBitmapFile.getAbsolutePath();
                Logger.logDebug(TAG, "SquaredThumbnail exists! Returning: " + notificationBitmapPath);
                return notificationBitmapPath;
            }

            //Fetch data in order to create bitmap
            Page page = getStoragePage(0);
            // Storage page 0 is the first page. Null is returned when that page or its thumbnail
            // file cannot be loaded.
            if (page == null) {
                return notificationBitmapPath;
            }
            Bitmap original = BitmapFactory.decodeFile(page.getThumbnail());
            if (original == null) {
                return notificationBitmapPath;
            }

            // The square side is the longer edge, so a 600x800 thumbnail gives an 800x800 bitmap.
            int dimension = Math.max(original.getWidth(), original.getHeight());
            Bitmap.Config conf = Bitmap.Config.ARGB_8888;
            Bitmap squared = Bitmap.createBitmap(dimension, dimension, conf);
            Canvas canvas = new Canvas(squared);
            // Context.getColor exists from API 23; older releases use the Resources method.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                canvas.drawColor(context.getColor(R.color.notification_background));
            } else {
                canvas.drawColor(context.getResources().getColor(R.color.notification_background));
            }

            // Centers the original: for 600x800, left = (800 - 600) / 2 = 100 and top = 0, leaving
            // 100-pixel background bands on each side.
            int left = (dimension - original.getWidth()) / 2;
            int top = (dimension - original.getHeight()) / 2;
            canvas.drawBitmap(original, left, top, null);

            //Save created bitmap
            FileOutputStream stream = null;
            try {
                // Only a completed write reaches the code that returns the path; an IOException
                // returns null instead.
                stream = new FileOutputStream(notificationBitmapFile.getAbsolutePath());
                squared.compress(Bitmap.CompressFormat.JPEG, 90, stream);
            } catch (IOException ex) {
                Logger.logDebug(ex);
                return notificationBitmapPath;
            } finally {
                try {
                    if (stream != null) {
                        stream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            notificationBitmapPath = notificationBitmapFile.getAbsolutePath();

            Logger.logDebug(TAG, "SquaredThumbnail created! Returning: " + notificationBitmapPath);

            return notificationBitmapPath;
        }
    }

    /**
     * Copies the properties from the provided issue.
     *
     * @param issue Issue that will be used to clone
     * @return Current issue for chaining
     */
    public Issue copyFrom(Issue issue) {
        // Copies references, not contents: the bookmark, service maps, dynamic content and both
        // page collections are shared with the source issue afterwards.
        mId = issue.mId;
        mName = issue.mName;
        mEndPage = issue.mEndPage;

        mXFormCapable = issue.mXFormCapable;

        mPublishDate = issue.mPublishDate;
        mPageWidth = issue.mPageWidth;
        mPageHeight = issue.mPageHeight;

        // Getters are used here so that a missing bookmark, read time or share URL is normalized
        // on the source before it is copied.
        mBookmark = issue.getBookmark();

        mLastTimeRead = issue.getLastTimeRead();

        //Share URL
        mShareUrl = issue.getShareUrl();

        //Internal service addresses
        mPreviewService = issue.mPreviewService;
        mOverlayService = issue.mOverlayService;
        mPDFService = issue.mPDFService;

		//Dynamic content
        mDynamicContent = issue.mDynamicContent;

        //Set download pages directly
        mDownloadPages = issue.getDownloadPages();
        //Storage pages
        mStoragePages = issue.getStoragePages();

        // A changed asset version makes the files on disk obsolete. removeIssue stops the
        // download, deletes cached files and drops the storage pages copied above, and only then
        // is the new version stored. With the same version, the source's progress and downloading
        // flag are kept.
        int fetchedVersion = issue.getAssetVersion();
        if (getAssetVersion() != fetchedVersion) {
            setProgress(0);
            setDownloading(false);
            removeIssue();
            setAssetVersion(fetchedVersion);
        } else {
            setProgress(issue.mProgress);
            setDownloading(issue.mIsDownloading);
        }

        // Runs in both branches, after removeIssue's own notifications, so the last event
        // observers receive reflects the copied state.
        notifyStateChanged();

        return this;
    }

    private PageDownloader getDownloader() {
        if (mDownloader != null) {
            return mDownloader;
        }

        // The callback reads the issue back through this weak reference only for saving and skips
        // that step if the issue is gone; its other calls use the enclosing instance directly.
        final WeakReference<Issue> weakReference = new WeakReference<>(this);
        mDownloader = new PageDownloader(this, new FileCallback() {
            @Override
            public void onFileReady(int progress, File file, boolean completed) {
                // Events that arrive after stopDownload or removeIssue cleared the flag are
                // dropped entirely.
                if (!mIsDownloading) {
                    return;
                }

                setProgress(progress);
                // The final event clears the downloading flag; earlier events keep it set.
                setDownloading(!completed);

                // On completion the issue is saved with its final progress and its storage pages
                // are dropped. The applyFileToPage call below then rebuilds them at once from a
                // fresh disk scan when a file came with the last event.
                if (completed) {
                    //Download completed, update issue state
                    Issue issue = weakReference.get();
                    if (issue != null) {
                        //Save issue since property values changed
                        StorageManager.getInstance().saveIssue(issue);
                        //Reset storage pages
                        issue.mStoragePages = null;
                    }
                }

                // A file event updates the matching storage page and notifies observers with its
                // page and type; an event without a file only reports the state change.
                if (file != null) {
                    applyFileToPage(file);
                    //Notify file downloaded
                    notifyFileDownloaded(file);
                } else {
                    notifyStateChanged();
                }
            }
        });

        return mDownloader;
    }

    /**
     * Applies the provided file to corresponding storage page.
     *
     * @param file File to apply
     */
    private void applyFileToPage(File file) {
        String fileName = file.getName();
        if (TextUtils.isEmpty(fileName)) {
            return;
        }

        Page storagePage = null;
        try {
            // Uses the same type_index.ext parsing as scanDownloadedFiles. A malformed name, such
            // as one without a number, is logged at verbose level and leaves storagePage null, so
            // the method returns.
            String fileIndex = fileName.substring(fileName.indexOf('_') + 1,
                    fileName.indexOf('.'));

            storagePage = getStoragePages().get(Integer.valueOf(fileIndex));
        } catch (Exception ex) {
            Logger.logVerbose(String.format(Locale.UK,
                    "%s %s (%s)",
                    TAG,
                    mName == null ? "" : mName,
                    mId == null ? "" : mId), ex);
        }
        if (storagePage == null) {
            return;
        }

        String pageType = fileName.substring(0, fileName.indexOf('_'));
        switch (pageType) {
            case "thumbnail":
                storagePage.setThumbnail(file.getPath());
                break;

            case "overlay":
                storagePage.setOverlay(file.getPath());
                break;

            case "pdf":
                storagePage.setPdf(file.getPath());
                break;

            default:
                // Unknown prefixes change nothing.
                break;
        }
    }

    /**
     * Sends file ready event for new downloaded file.
     *
     * @param file New downloaded file
     */
    private void notifyFileDownloaded(File file) {
        String fileName = file.getName();
        String fileType = null;
        // For overlay_12.png the event carries page 12 and type "overlay". If the name cannot be
        // parsed, pageNo stays -1 and fileType null, and observers are still notified with those
        // values.
        int pageNo = -1;

        try {
            //Taking the page number part between '_' and '.' of the file name and parsing
            pageNo = Integer.valueOf(fileName.substring(fileName.indexOf('_') + 1, fileName.indexOf('.')));
            //Taking the file type part before '_'
            fileType = fileName.substring(0, fileName.indexOf('_'));
        } catch (Exception ex) {
            Logger.logDebug(String.format(Locale.UK,
                    "%s %s (%s)",
                    TAG,
                    mName == null ? "" : mName,
                    mId == null ? "" : mId), ex);
        }

        //Notify file ready
        setChanged();
        notifyObservers(new IssueAsset(this, pageNo, fileType));
    }

    /**
     * Walks the download pages by zero-based position and looks up each service map under the
     * one-based page number as a string, so index 0 uses key "1". A missing map is skipped, and
     * pages without an entry keep their previous value.
     */
    public void applyServiceUrls() {
        List<Page> pages = getDownloadPages();
        for (int i = 0; i < pages.size(); i++) {
            Page page = pages.get(i);
            String key = String.valueOf(i + 1);

            if (mPreviewService != null && mPreviewService.containsKey(key)) {
                page.setThumbnail((String) mPreviewService.get(key));
            }

            if (mOverlayService != null && mOverlayService.containsKey(key)) {
                page.setOverlay((String) mOverlayService.get(key));
            }

            if (mPDFService != null && mPDFService.containsKey(key)) {
                page.setPdf((String) mPDFService.get(key));
            }
        }
    }


    private void fetchXFormContent() {
        // The counter starts at three, one for each callback passed to fetchXForm. Each callback
        // decrements it whether or not its response succeeded, so the issue is saved once, by
        // whichever callback answers last; decrementAndGet is atomic, so exactly one callback sees
        // zero.
        final AtomicInteger batchCount = new AtomicInteger();
        batchCount.set(3);

        ServerApi.fetchXForm(new ResultCallback<GenericResponse<List<HotItem>>>() {
            @Override
            public void onResult(GenericResponse<List<HotItem>> result) {
                // A failed response keeps the previous hotspots and only logs the code.
                if (result.isSuccess()) {
                    // Assign hotspots
                    mXFormHotspots = result.getResponse();
                    //Notify issue updated
                    setChanged();
                    notifyObservers(new XFormGroup(mId, mXFormHotspots));
                } else {
                    Logger.logError("Error fetching hotspots: " + result.getCode());
                }

                if (batchCount.decrementAndGet() <= 0) {
                    // Update issue
                    StorageManager.getInstance().saveIssue(Issue.this);
                }
            }
        }, new ResultCallback<GenericResponse<List<XFormArticle>>>() {
            @Override
            public void onResult(GenericResponse<List<XFormArticle>> result) {
                // On failure the earlier articles stay.
                if (result.isSuccess()) {
                    // Assign page articles
                    mXFormArticles = result.getResponse();
                    //Notify issue updated
                    setChanged();
                    notifyObservers(new XFormArticleGroup(mId, mXFormArticles));
                } else {
                    Logger.logError("Error fetching articles: " + result.getCode());
                }

                if (batchCount.decrementAndGet() <= 0) {
                    // Update issue
                    StorageManager.getInstance().saveIssue(Issue.this);
                }
            }
        }, new ResultCallback<GenericResponse<List<XFormCategory>>>() {
            @Override
            public void onResult(GenericResponse<List<XFormCategory>> result) {
                // On failure the earlier categories stay.
                if (result.isSuccess()) {
                    // Assign article categories
                    mXFormCategories = result.getResponse();
                    //Notify issue updated
                    setChanged();
                    notifyObservers(new XFormItemList(mId, mXFormCategories));
                } else {
                    Logger.logError("Error fetching categories: " + result.getCode());
                }

                if (batchCount.decrementAndGet() <= 0) {
                    // Update issue
                    StorageManager.getInstance().saveIssue(Issue.this);
                }
            }
        }, mId);
    }

    /**
     * Starts or continues downloading for current issue.
     */
    public void startDownload() {
        Logger.logVerbose(String.format("Download started for issue %s with id %s", mName, mId));

        //Do nothing if already downloading or progress is full
        if (!mIsDownloading && mProgress < mEndPage * 3) {
            // Full means three files per page: with 20 pages, a progress of 60 skips the
            // downloader, while 59 resumes it.
            mLastTimeRead = System.currentTimeMillis() / 1000L;
            //Start fetching the magazine pages
            getDownloader().start();
        }

        // XForm content is fetched on every call, even when the download is skipped as running or
        // complete.
        fetchXFormContent();
    }

    /**
     * Cancels all running tasks and download.
     */
    public void stopDownload() {
        Logger.logVerbose(String.format("Download stopped for issue %s with id %s", mName, mId));
        //Cancel downloader
        getDownloader().release();
        // Cleared after release and before the save and notification, so late downloader callbacks
        // are ignored and both observers and the save see the download as stopped.
        mIsDownloading = false;

        notifyStateChanged();

        StorageManager.getInstance().saveIssue(this);

        //Reset storage pages
        mStoragePages = null;
    }

    public void prioritizeDownload(int page) {
        // Requests made while no download is running are ignored rather than starting one.
        if (mIsDownloading) {
            getDownloader().prioritize(page);
        }
    }

    /**
     * Removes the existing files and resets the issue storage state.
     */
    public void removeIssue() {
        // stopDownload already saves the issue and notifies observers with the old progress. After
        // the files are deleted, the reset below zeroes progress and sends a second notification.
        Logger.logVerbose(String.format("Issue %s with id %s removed", mName, mId));
        //First make sure we don't have any running download
        //Stop all downloads
        stopDownload();
        //Remove downloaded assets
        getDownloader().deleteCachedFiles();

        //Reset storage pages
        mStoragePages = null;
        //Reset progress
        setProgress(0);

        //Notify state changed
        notifyStateChanged();
    }

    private void notifyStateChanged() {
        // Observable delivers only after setChanged, and notifyObservers clears the flag again, so
        // every notification in this class is preceded by it.
        setChanged();
        notifyObservers(new IssueAsset(this));
    }

    //@endregion
}
