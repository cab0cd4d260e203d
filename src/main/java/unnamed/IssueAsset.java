/*
 * Pairs an issue with an optional page number and an asset kind parsed from a lowercase string.
 * The one-argument constructor leaves both the page and the kind null.
 */
package unnamed;

public class IssueAsset {
    private Issue issue;
    private Integer page;
    private AssetType assetType;

    public IssueAsset(Issue issue) {
        this.issue = issue;
        this.page = null;
    }

    public IssueAsset(Issue issue, Integer page, String assetType) {
        this.issue = issue;
        this.page = page;
        // Only "thumbnail", "overlay" and "pdf" set a kind, and any other string leaves assetType
        // null. A null string makes the switch throw NullPointerException.
        switch (assetType) {
            case "thumbnail":
                this.assetType = AssetType.Thumbnail;
                break;
            case "overlay":
                this.assetType = AssetType.Overlay;
                break;
            case "pdf":
                this.assetType = AssetType.PDF;
                break;
        }
    }

    public Issue getIssue() {
        return issue;
    }

    public Integer getPage() {
        return page;
    }

    public AssetType getAssetType() {
        return this.assetType;
    }

    public enum AssetType {
        Thumbnail,
        Overlay,
        PDF
    }
}
