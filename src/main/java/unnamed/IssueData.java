package unnamed;

import java.util.List;

/**
 * Issue record of the old library, turned into an Issue by StorageManager.storeLegacyIssue.
 */
public class IssueData {
    public String id;
    public String name;
    public int endPage;
    /** JSON of the bookmark, {"page": n} */
    public String bookmark;
    public int pageWidth;
    public int pageHeight;
    public List<DynamicContentData> dynamicContent;
}
