/*
 * Lists an issue's articles as a table of contents with sticky category headers. loadIssue turns
 * each article into a TocItem under its category, or under one synthetic category when the issue
 * has none, and sorts the items by category order and then article order. The header id is the
 * category's numeric id, and the header title is looked up again in sectionTitles by that id as a
 * string. Each row shows title, page number, a cover taken from the stored page file, and icons
 * for images and an mp3 link. The constructor does not set context, which loadIssue and getView
 * need, so a subclass has to assign it.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valnomex.whitelabel.managers.issue.model.Page;
import com.valnomex.whitelabel.managers.issue.model.xform.XFormArticle;
import com.valnomex.whitelabel.views.WrapContentDraweeView;
import com.valnomex.wl.bmwmotorrad.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class TocAdapter extends BaseAdapter implements StickyListHeadersAdapter {
    /**
     * Set by a subclass after construction, since the constructor here uses its context only for
     * the inflater.
     */
    protected Context context;

    private LayoutInflater inflater;

    /**
     * Maps category id strings to display names, filled during loadIssue.
     */
    private HashMap<String, String> sectionTitles;

    private final ArrayList<TocItem> items = new ArrayList<>();

    private Issue issue;

    protected TocAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    @Override
    public long getHeaderId(int position) {
        // Rows whose categories share a numeric id share one header. Categories with ids that do
        // not parse all fall under -1.
        return items.get(position).sectionId;
    }

    public TocAdapter loadIssue(Issue issue) {
        this.issue = issue;

        // A null issue keeps the previous items but clears issue, so getView then shows no covers.
        if (this.issue != null) {
            items.clear();
            sectionTitles = new HashMap<>();

            List<XFormArticle> articles = this.issue.getXFormArticles();
            List<XFormCategory> categories = this.issue.getXFormCategories();
            // With no categories, every non-null article is placed in one category with id "0" and
            // order 0, named by the uncategorized string. setCategoryId changes each article
            // object to match.
            if (categories == null || categories.isEmpty()) {
                XFormCategory category = new XFormCategory();
                category.setName(context.getString(R.string.reader_uncategorized));
                category.setId("0");
                category.setOrder(0);

                sectionTitles.put(category.getId(), category.getName());

                if (articles != null) {
                    for (XFormArticle article : articles) {
                        if (article != null) {
                            article.setCategoryId("0");
                            items.add(new TocItem(category, article));
                        }
                    }
                }
            } else {
                HashMap<String, XFormArticle> articlesMap = new HashMap<>();
                if (articles != null) {
                    for (XFormArticle article : articles) {
                        if (article != null) {
                            // Articles are indexed by id. If two share an id, the later one wins.
                            articlesMap.put(article.getId(), article);
                        }
                    }
                }

                for (XFormCategory category : categories) {
                    if (category != null) {
                        sectionTitles.put(category.getId(), category.getName());

                        List<String> textmodeArticleIds = category.getTextmodeArticleIds();
                        // Items follow the category's id list. An id with no matching article
                        // yields an item with a null article, which getView hides, and an id
                        // listed under two categories yields two rows.
                        for (String id : textmodeArticleIds) {
                            if (id != null) {
                                items.add(new TocItem(category, articlesMap.get(id)));
                            }
                        }
                    }
                }
            }

            // Sorting uses TocItem.compareItems: category order first, then null articles, then
            // article order.
            Collections.sort(items);
        }

        return this;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        final HeaderHolder holder;
        if (convertView == null) {
            holder = new HeaderHolder();
            convertView = inflater.inflate(R.layout.holder_toc_header, parent, false);
            holder.title = (TextView) convertView.findViewById(android.support.design.R.id.text);
            convertView.setTag(holder);
        } else {
            holder = (HeaderHolder) convertView.getTag();
        }

        TocItem item = items.get(position);

        String title = "";
        if (item != null) {
            // The lookup uses the parsed number as a string, so an id of "007" is looked up as "7"
            // and gets an empty title.
            title = sectionTitles.get(String.valueOf(item.sectionId));
            if (title == null) {
                title = "";
            }
        }

        holder.title.setText(title);

        return convertView;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position).article;
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they do not stay with an article across reloads.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final TocItemHolder holder;
        if (convertView == null) {
            holder = new TocItemHolder();
            convertView = inflater.inflate(R.layout.holder_toc_item, parent, false);
            holder.pageNumber = (TextView) convertView.findViewById(R.id.page);
            holder.title = (TextView) convertView.findViewById(android.support.design.R.id.title);
            holder.cover = (WrapContentDraweeView) convertView.findViewById(R.id.page_cover);
            holder.hasImagesIcon = (ImageView) convertView.findViewById(R.id.has_images_icon);
            holder.hasMp3Icon = (ImageView) convertView.findViewById(R.id.has_mp3_icon);
            convertView.setTag(holder);
        } else {
            holder = (TocItemHolder) convertView.getTag();
        }

        XFormArticle article = items.get(position).article;
        if (article != null) {
            convertView.setVisibility(View.VISIBLE);
            holder.title.setText(article.getTitle());
            // Formats as the page label, a space and the number, such as label plus " 12".
            // Locale.UK fixes the digit format.
            holder.pageNumber.setText(String.format(Locale.UK, "%s %d", context.getString(R.string.page), article.getPage()));

            // A reused row drops the cover it showed, so a missing page file leaves it empty.
            holder.cover.setImageURI((Uri) null);
            if (issue != null) {
                // Article pages are 1-based and storage indices 0-based, so page 12 reads index
                // 11.
                Page page = issue.getStoragePage(article.getPage() - 1);
                if (page != null && page.getFilePath() != null) {
                    File file = new File(page.getFilePath());
                    if (file.exists()) {
                        holder.cover.setImageURI(Uri.fromFile(file));
                    }
                }
            }

            if (article.getImages().isEmpty()) {
                holder.hasImagesIcon.setVisibility(View.GONE);
            } else {
                holder.hasImagesIcon.setVisibility(View.VISIBLE);
            }

            if (TextUtils.isEmpty(article.getMp3Url())) {
                holder.hasMp3Icon.setVisibility(View.GONE);
            } else {
                holder.hasMp3Icon.setVisibility(View.VISIBLE);
            }
        } else {
            // A row with no article is hidden but still occupies its position in the list.
            convertView.setVisibility(View.GONE);
        }

        return convertView;
    }

    class HeaderHolder {
        TextView title;

        private HeaderHolder() {}
    }

    class TocItemHolder {
        TextView pageNumber;
        TextView title;
        WrapContentDraweeView cover;
        ImageView hasImagesIcon;
        ImageView hasMp3Icon;

        private TocItemHolder() {}
    }

    class TocItem implements Comparable {
        XFormArticle article;
        long sectionId;
        int sectionOrder;

        TocItem(XFormCategory category, XFormArticle article) {
            // A null category gives order -1 and id -1.
            sectionOrder = category == null ? -1 : category.getOrder();
            this.article = article;

            try {
                // An id that does not parse as a number, such as "abc", falls back to -1.
                sectionId = Long.valueOf(category == null ? "-1" : category.getId());
            } catch (NumberFormatException e) {
                sectionId = -1;
            }
        }

        public int compareItems(TocItem other) {
            if (sectionOrder == other.sectionOrder) {
                if (article == null) {
                    if (other.article == null) {
                        return 0;
                    }
                    return -1;
                }
                if (other.article == null) {
                    return 1;
                }
                // Within one category order, items are ranked by the difference of article order,
                // so orders 2 and 5 give -3 and 2 sorts first.
                return article.getOrder() - other.article.getOrder();
            } else {
                return sectionOrder - other.sectionOrder;
            }
        }

        @Override
        public int compareTo(Object another) {
            return compareItems((TocItem) another);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            TocItem other = (TocItem) o;

            // Equality uses the same three values as hashCode: category order, category id and
            // article equality, with two null articles counting as equal.
            return sectionOrder == other.sectionOrder
                    && sectionId == other.sectionId
                    && !(article != null ? !article.equals(other.article) : other.article != null);
        }

        @Override
        public int hashCode() {
            int result = sectionOrder;
            // Folds the 64-bit id into the 32-bit hash by combining its high and low halves.
            result = 31 * result + (int) (sectionId ^ (sectionId >>> 32));
            result = 31 * result + (article != null ? article.hashCode() : 0);
            return result;
        }

    }
}
