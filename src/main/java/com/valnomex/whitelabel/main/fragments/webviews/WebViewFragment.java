/*
 * Shows a web page in a retained fragment that slides or fades in and out, and can log the user in
 * from data the page reports. loadUrl asks AppConfig.fetchHtml for the content, and the callback
 * loads either the fetched HTML or the URL itself into the WebView on the main thread. If the
 * WebView is not built yet, pendingLoad is set and onCreateView repeats the load. A bridge named
 * JSInterface receives login results: on success the account is logged in, the fragment closes and
 * the login callbacks run. Closing animates out, pops the back stack and runs the animation-end
 * callbacks; cookies are cleared on destroy.
 */
package com.valnomex.whitelabel.main.fragments.webviews;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valnomex.wl.bmwmotorrad.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.androidannotations.api.UiThreadExecutor;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AnimationListenerAdapter;
import unnamed.AppConfig;
import unnamed.AppUtils;
import unnamed.ContextWebViewClient;
import unnamed.Account;
import unnamed.LoginManager;
import unnamed.Logger;
import unnamed.ServerApi;
import unnamed.ResultCallback;

public class WebViewFragment extends Fragment
	implements View.OnClickListener
{

	protected TextView titleView;
	protected String title;
	public String url;
	protected boolean useCache;
	/**
	 * Set when fetched content arrives before onCreateView has made the WebView; onCreateView
	 * clears it and calls loadUrl again.
	 */
	public boolean pendingLoad = false;
	protected ProgressBar progressBar;
	public WebView webView;
	private boolean zoomEnabled = true;
	/**
	 * Run in order after a successful login through the bridge; setLoginCallbacks replaces this
	 * list, addLoginCallbacks appends to it.
	 */
	private ArrayList<Runnable> loginCallbacks;
	/**
	 * Run after the exit animation ends and the back stack is popped; not run when close finds no
	 * view.
	 */
	private ArrayList<Runnable> animationEndCallbacks;
	private JavaScriptInterface javaScriptInterface;

	public WebViewFragment() {
		// A retained instance keeps url, title, pendingLoad and the callback lists across
		// configuration changes.
		setRetainInstance(true);
	}

	/**
	 * Must run on the main thread; close handles that. Exceptions here are swallowed, so a failed
	 * close leaves the fragment in place.
	 */
	private void closeWithAnimation() {
		try {
			final View view = getView();
			// Without a view there is nothing to animate, so the back stack is popped at once and
			// the animation-end callbacks are skipped.
			if (view == null) {
				getFragmentManager().popBackStack();
				return;
			}

			Animation animation = null;
			// Phones slide down to the bottom; tablets fade out.
			if (!AppUtils.isTablet(getContext())) {
				animation = AnimationUtils.loadAnimation(getContext(), R.anim.exit_to_bottom);
			} else {
				animation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
			}
			animation.setAnimationListener(new AnimationListenerAdapter() {
				@Override
				public void onAnimationEnd(Animation anim) {
					try {
						view.setVisibility(View.VISIBLE);

						FragmentManager fm = getFragmentManager();
						if (fm!= null) {
							fm.popBackStack();
						}

						if (animationEndCallbacks!= null) {
							for (Runnable runnable : animationEndCallbacks) {
								if (runnable!= null) {
									runnable.run();
								}
							}
						}
					} catch (Exception e) {
						Logger.logDebug(e);
					}
				}
			});

			view.startAnimation(animation);
		} catch (Exception ex) {
		}
	}

	private void showContent() {
		if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
			animateIn();
		} else {
			UiThreadExecutor.runTask("", new Runnable() {
				@Override
				public void run() {
					animateIn();
				}
			}, 0L);
		}
	}

	/**
	 * The view starts INVISIBLE (see onCreateView) and is made visible before the animation, so it
	 * shows even if loading the animation fails.
	 */
	private void animateIn() {
		try {
			final View view = getView();
			if (view == null) {
				return;
			}

			view.setVisibility(View.VISIBLE);

			Animation animation = null;
			if (!AppUtils.isTablet(getContext())) {
				animation = AnimationUtils.loadAnimation(getActivity(), R.anim.enter_from_bottom);
				// Delays the start by 600 ms on phones and 250 ms on tablets.
				animation.setStartOffset(600);
			} else {
				animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
				animation.setStartOffset(250);
			}
			animation.setAnimationListener(new AnimationListenerAdapter() {
				@Override
				public void onAnimationStart(Animation anim) {
					view.setVisibility(View.VISIBLE);
				}
			});
			view.startAnimation(animation);

		} catch (Exception e) {

		}
	}

	public void setTitle(String title) {
		this.title = title;
		if (titleView!= null) {
			titleView.setText(title);
		}
	}
	
	/**
	 * Does nothing for a null or empty url; otherwise stores url and useCache and asks fetchHtml
	 * for the content, so loading finishes later through the callback.
	 */
	@SuppressLint("AddJavascriptInterface")
	public void loadUrl(String url, boolean useCache) {

		if (TextUtils.isEmpty(url)) {
			return;
		}

		this.url = url;
		this.useCache = useCache;

		final ResultCallback<String> callback = new ResultCallback<String>() {
			@Override
			public void onResult(final String result) {

				// No WebView yet: mark the load as pending so onCreateView repeats it, which
				// fetches the content again.
				if (webView== null) {
					pendingLoad = true;
					return;
				}

				// Logs the class name three frames up the current stack, the caller of this
				// callback.
				Logger.logWtf("loadUrl: " + Thread.currentThread().getStackTrace()[3].getClassName());
				try {
					UiThreadExecutor.runTask("", new Runnable() {
						@Override
						public void run() {
							// With a network the cache follows normal HTTP rules; offline, cached
							// content is used even if stale.
							if (ServerApi.isNetworkAvailable(getActivity())) {
								webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
							} else {
								webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
							}

							try {
								// Defines pollKD in the page: each time it runs it reads
								// KD.getResult(), forwards it to the bridge as a JSON string, and
								// retries after 500 ms while there is no result or it lacks
								// success.
								webView.loadUrl("javascript:var pollKD=function(){var e=KD.getResult();e?(JSInterface.handleKD(JSON.stringify(e)),e.success||setTimeout(pollKD,500)):setTimeout(pollKD,500)};");
								// Drops any bridge from an earlier load before a new instance is
								// registered under the same name.
								webView.removeJavascriptInterface("JSInterface");
								webView.addJavascriptInterface(new JavaScriptInterface(), "JSInterface");

								// Empty fetched content means the URL itself is loaded; otherwise
								// the HTML is shown with the URL as base, so relative links
								// resolve against it.
								if (TextUtils.isEmpty(result)) {
									webView.loadUrl(WebViewFragment.this.url);
								} else {
									webView.loadDataWithBaseURL(WebViewFragment.this.url,  result, "text/html", "UTF-8", null);
								}
							} catch (Exception e) {
								Logger.logDebug(e);
								// A failure while loading closes the fragment instead of leaving a
								// blank page.
								close();
							}
						}
					}, 0L);
				} catch (Exception e) {
				}
			}
		};

		AppConfig.fetchHtml("WebView", this.url, callback, null);
	}

	public void setZoomEnabled(boolean zoomEnabled) {
		this.zoomEnabled = zoomEnabled;
	}

	/**
	 * A null array leaves the existing list unchanged.
	 */
	public void setLoginCallbacks(Runnable[] callbacks) {
		if (callbacks!= null) {
			loginCallbacks = new ArrayList<>(Arrays.asList(callbacks));
		}
	}

	public class JavaScriptInterface {
		@JavascriptInterface
		public void handleKD(String rawKD) {
			try {
				JSONObject kd = new JSONObject(rawKD);
				if (kd.optString("success").equals("true")) {
					final String uid = kd.getString("uid");
					final String token = kd.getString("token");

					LoginManager.getInstance().login(
							new Account(uid, token, Account.AccountType.User)
					);

					// close posts itself to the main thread, so the login callbacks below run
					// before the exit animation starts.
					close();

					if (loginCallbacks!= null) {
						for (Runnable runnable : loginCallbacks) {
							runnable.run();
						}
					}
				} else {
					// A failed result with a non-empty message shows it briefly; no message, or no
					// view, shows nothing.
					final String message = kd.optString("message", "");
					if (!message.isEmpty()) {
						final View view = getView();
						if (view!= null) {
							Snackbar.make(view, message, Snackbar.LENGTH_SHORT).show();
						}
					}
				}
			} catch (JSONException e) {
				Logger.logDebug(e);
			}
		}
	}

	/**
	 * Returns the instance created in onCreateView, so null before the view exists; loadUrl
	 * registers a separate new instance with the page.
	 */
	public JavaScriptInterface getJavaScriptInterface() {
		return javaScriptInterface;
	}

	public void addLoginCallbacks(Runnable... callbacks) {
		if (loginCallbacks == null) {
			loginCallbacks = new ArrayList<>();
		}
		loginCallbacks.addAll(Arrays.asList(callbacks));
	}

	/**
	 * Safe to call from any thread: off the main thread the close is posted there.
	 */
	public void close() {
		if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
			closeWithAnimation();
		} else {
			UiThreadExecutor.runTask("", new Runnable() {
				@Override
				public void run() {
					closeWithAnimation();
				}
			}, 0L);
		}
	}

	public void addAnimationEndCallbacks(Runnable... callbacks) {
		if (animationEndCallbacks == null) {
			animationEndCallbacks = new ArrayList<>();
		}
		animationEndCallbacks.addAll(Arrays.asList(callbacks));
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.button_back_webview) {
			close();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_webview, container, false);

		// Hidden until onViewCreated shows it, so the enter animation does not start from a view
		// already on screen.
		view.setVisibility(View.INVISIBLE);

		progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);

		titleView = (TextView) view.findViewById(R.id.button_back_webview);
		titleView.setOnClickListener(this);
		if (title!= null) {
			titleView.setText(title);
		}		
		javaScriptInterface = new JavaScriptInterface();
		webView = (WebView) view.findViewById(R.id.webView);
		webView.getSettings().setSavePassword(false);
		webView.getSettings().setAppCacheEnabled(true);
		webView.getSettings().setAppCachePath(getContext().getCacheDir().getAbsolutePath());
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setJavaScriptEnabled(true);

		// Zoom settings must be chosen before onCreateView; changing zoomEnabled later has no
		// effect on this WebView.
		if (zoomEnabled) {
			webView.getSettings().setBuiltInZoomControls(true);
			webView.getSettings().setDisplayZoomControls(false);
			webView.getSettings().setLoadWithOverviewMode(true);
			webView.getSettings().setUseWideViewPort(true);
		}

		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);

				progressBar.setProgress(newProgress);

				// The bar hides once progress reaches 100 and shows again for any lower value,
				// such as when a new page starts.
				if (newProgress >= 100) {
					progressBar.setVisibility(View.GONE);
				} else {
					progressBar.setVisibility(View.VISIBLE);
				}				
			}
		});
		webView.setWebViewClient(ContextWebViewClient.create(getContext()).withFragment(this));

		// Repeats a load whose result arrived before the WebView existed; this runs at the end so
		// the WebView and its clients are set up first.
		if (pendingLoad) {
			pendingLoad = false;
			loadUrl(url, useCache);
		}
		
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears every cookie in the app's WebView cookie store when the fragment is destroyed,
		// using the asynchronous call from API 21 up.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			CookieManager.getInstance().removeAllCookies(null);
		} else {
			CookieManager.getInstance().removeAllCookie();
		}
	}

	@Override
	public void onDestroyView() {
		// With a retained instance the WebView field outlives this view, so it is detached from
		// its parent here.
		if (getRetainInstance()) {
			if (webView.getParent() instanceof ViewGroup) {
				ViewGroup viewGroup = (ViewGroup) webView.getParent();
				viewGroup.removeView(webView);
			}
		}
		super.onDestroyView();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (view!= null) {
			// On a fresh start the view animates in; when restoring state it is made visible at
			// once without animating.
			if (savedInstanceState == null) {
				showContent();
			} else {
				view.setVisibility(View.VISIBLE);

			}
		}
	}
}
