package unnamed;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.valnomex.whitelabel.managers.issue.model.xform.XFormArticle;
import com.valnomex.wl.bmwmotorrad.R;

import java.io.InputStream;
import java.util.List;
import java.util.Scanner;

/**
 * Pages through the text articles of an ArticlePagerFragment, one ArticleFragment per article. It
 * keeps the live fragments by position and keeps their text zoom in step.
 */
public class ArticleTextPagerAdapter extends FragmentStatePagerAdapter {
    private final ArticlePagerFragment articlePagerFragment;
    private final List<XFormArticle> articles;
    private final String templateHtml;
    private final SparseArray<BaseArticleFragment> fragments = new SparseArray<>();
    private Float fontSize;

    public ArticleTextPagerAdapter(Context context, ArticlePagerFragment articlePagerFragment, FragmentManager fm,
            List<XFormArticle> articles) {
        super(fm);
        this.articlePagerFragment = articlePagerFragment;
        this.articles = articles;
        InputStream in = context.getResources().openRawResource(R.raw.article_template);
        this.templateHtml = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
    }

    @Override
    public int getCount() {
        return articles.size();
    }

    @Override
    public Fragment getItem(int position) {
        // A page made after a zoom change starts at that zoom.
        String template = templateHtml.replace("%zoom%", fontSize == null ? "null" : String.valueOf(fontSize));
        return ArticleFragment.newBuilder().withArticle(AppUtils.toJson(articles.get(position)), template).build();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        BaseArticleFragment fragment = (BaseArticleFragment) super.instantiateItem(container, position);
        // Also reaches fragments the manager restored without getItem.
        fragment.setScrollListener(articlePagerFragment);
        fragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        fragments.remove(position);
        super.destroyItem(container, position, object);
    }

    public BaseArticleFragment getFragment(int position) {
        return fragments.get(position);
    }

    /**
     * Remembers the zoom the article with this id was set to and gives it to the other live pages.
     */
    public void setFontSize(String articleId, float scale) {
        fontSize = scale;
        for (int i = 0; i < fragments.size(); i++) {
            BaseArticleFragment fragment = fragments.valueAt(i);
            if (fragment.getArticle() != null && !articleId.equals(fragment.getArticle().getId())) {
                fragment.updateZoom(scale);
            }
        }
    }
}
