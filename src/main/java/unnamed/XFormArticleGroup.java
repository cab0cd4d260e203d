/*
 * Ties a list of XForm articles to the id of the issue they belong to; only the id has a getter.
 */
package unnamed;

import com.valnomex.whitelabel.managers.issue.model.xform.XFormArticle;

import java.util.List;

public class XFormArticleGroup {
    private List<XFormArticle> articles;
    private String issueId;

    public XFormArticleGroup(String id, List<XFormArticle> articles) {
        issueId = id;
        this.articles = articles;
    }

    public String getIssueId() {
        return issueId;
    }
}
