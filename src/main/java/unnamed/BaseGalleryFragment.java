/*
 * Holds the pager views that a subclass binds, plus the article whose images the gallery shows.
 * loadArticle looks the article up in the stored issue, and setupPager later builds the adapter
 * from that article's images. loadArticle has to run before setupPager for any images to appear;
 * otherwise the adapter factory receives null.
 */
package unnamed;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.crashlytics.android.Crashlytics;
import com.valnomex.whitelabel.managers.issue.model.xform.XFormArticle;
import com.valnomex.whitelabel.views.indicator.CirclePageIndicator;

public class BaseGalleryFragment extends Fragment
{
	protected ViewPager viewPager;
	protected CirclePageIndicator pageIndicator;

	private XFormArticle article;

	protected void setupPager()
	{
		// viewPager and pageIndicator must already be bound by the subclass, or this dereferences
		// null.
		viewPager.setAdapter(GalleryAdapterFactory.create(getContext()).createAdapter(article == null ? null : article.getImages()));
		pageIndicator.setViewPager(viewPager);
		pageIndicator.setSnap(true);
	}

	protected void loadArticle(String issueId, String articleId)
	{
		if (issueId != null && articleId != null)
		{
			Issue storedItem = StorageManager.getInstance().getIssue(issueId);

			if (storedItem != null)
			{
				article = storedItem.getXFormArticle(articleId);
				// Records the article id for crash reports; it is null when the stored issue has
				// no article with this id.
				Crashlytics.setString("CurrentArticleId", article == null ? null : article.getId());
			}
		}
	}
}
