/*
 * Shows one article's image gallery, with the issue and article ids passed in as fragment
 * arguments by ArticleGalleryFragmentBuilder.setIds. onCreate reads those ids and has
 * BaseGalleryFragment load the article. onCreateView supplies the root view. onViewCreated then
 * notifies the injector, whose onViewChanged binds the pager and indicator and calls setupPager.
 * onDestroyView drops the view references so nothing keeps pointing at a destroyed view.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valnomex.wl.bmwmotorrad.R;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ArticleGalleryFragment extends BaseGalleryFragment implements HasViews, OnViewChangedListener
{
	private View rootView;
	private final OnViewChangedNotifier injector = new OnViewChangedNotifier();

	private void injectDependencies(Bundle savedInstanceState)
	{
		// The static call registers with whichever notifier is current, which is why onCreate
		// swaps in this fragment's injector before calling here.
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		loadArguments();
	}

	public static ArticleGalleryFragmentBuilder builder()
	{
		return new ArticleGalleryFragmentBuilder();
	}

	private void loadArguments()
	{
		Bundle args = getArguments();

		if (args != null)
		{
			// A missing key gives null, and loadArticle then leaves the article unset, so the
			// gallery gets a null image list.
			String issueId = args.containsKey("issueId") ? args.getString("issueId") : null;
			String articleId = args.containsKey("articleId") ? args.getString("articleId") : null;

			loadArticle(issueId, articleId);
		}
	}

	/**
	 * Returns null before onCreateView and after onDestroyView, since rootView is unset then.
	 */
	@Override public <T extends View> T internalFindViewById(int id)
	{
		return rootView == null ? null : (T)rootView.findViewById(id);
	}

	@Override public void onViewChanged(HasViews view)
	{
		viewPager = view.internalFindViewById(R.id.gallery_pager);
		pageIndicator = view.internalFindViewById(R.id.gallery_indicator);
		setupPager();
	}

	/**
	 * Arguments are loaded before super.onCreate, so article is ready before onViewChanged calls
	 * setupPager. The injector returned by swap is put back afterwards.
	 */
	@Override public void onCreate(Bundle savedInstanceState)
	{
		OnViewChangedNotifier curInjector = OnViewChangedNotifier.replaceNotifier(injector);
		injectDependencies(savedInstanceState);
		super.onCreate(savedInstanceState);
		OnViewChangedNotifier.replaceNotifier(curInjector);
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// A root view from the superclass wins; otherwise fragment_article_gallery is inflated
		// without attaching it, because the fragment manager attaches the returned view itself.
		rootView = super.onCreateView(inflater, container, savedInstanceState);
		if (rootView == null)
		{
			rootView = inflater.inflate(R.layout.fragment_article_gallery, container, false);
		}
		return rootView;
	}

	@Override public void onDestroyView()
	{
		super.onDestroyView();
		rootView = null;
		viewPager = null;
		pageIndicator = null;
	}

	@Override public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// Binding runs only once the view exists, because onViewChanged looks up views through
		// rootView.
		injector.notifyViewChanged(this);
	}

	public static class ArticleGalleryFragmentBuilder extends FragmentBuilder<ArticleGalleryFragmentBuilder, BaseGalleryFragment>
	{
		public BaseGalleryFragment build()
		{
			// The result is typed as BaseGalleryFragment, so callers see only the base type.
			ArticleGalleryFragment fragment = new ArticleGalleryFragment();
			fragment.setArguments(args);
			return fragment;
		}

		public ArticleGalleryFragmentBuilder setIds(String issueId, String articleId)
		{
			args.putString("issueId", issueId);
			args.putString("articleId", articleId);

			return this;
		}
	}
}
