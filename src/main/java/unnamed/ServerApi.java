/*
 * Static wrappers that send each backend request through AppConfig.request and hand a typed result
 * to a callback supplied by the caller. Most methods check the callback and their arguments first
 * and bail out with a null Call; some also report null, false or an error-coded response to the
 * callback. For requests that are sent, a ResultCallback<String> usually parses the body with
 * AppUtils.fromJson or JSONObject and substitutes a CODE_INVALID reply when parsing yields
 * nothing, while the accompanying Runnable reports CODE_FAILED. Extra request parameters are
 * passed as alternating name and value strings.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.valnomex.whitelabel.managers.issue.model.SearchInMagazineModel;
import com.valnomex.whitelabel.managers.issue.model.xform.XFormArticle;
import com.valnomex.whitelabel.managers.store.model.StoreObject;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerApi
{
	/**
	 * Passes the category id itself where the other methods pass an endpoint path such as
	 * "store/index", with no extra parameters. A null id reports null rather than a
	 * CategoryResponse, so callers must null-check before calling isSuccess; a null callback
	 * aborts with only a log entry.
	 */
	public static Call fetchCategory(final String categoryId, final ResultCallback<CategoryResponse> onComplete)
	{
		if (categoryId == null)
		{
			if (onComplete != null)
				onComplete.onResult(null);
			return null;
		}

		final String tag = String.format(Locale.UK, "FetchCategory[%s]", categoryId);

		if (onComplete == null)
		{
			Log.e(tag, "onComplete == null, aborting call");
			return null;
		}

		return AppConfig.request(tag, categoryId, new ResultCallback<String>()
		{
			@Override
			public void onResult(String result)
			{
				// fromJson yields null for a body it can't map; the body is logged and replaced
				// with CODE_INVALID (-1), so the callback still gets a response object whose
				// isSuccess is false.
				CategoryResponse resp = AppUtils.fromJson(result, CategoryResponse.class);

				if (resp == null)
				{
					Logger.logError(tag, "Returned invalid JSON!: " + (TextUtils.isEmpty(result) ? "null" : result));
					resp = new CategoryResponse(CategoryResponse.CODE_INVALID);
				}

				onComplete.onResult(resp);
			}
		}, new Runnable()
		{
			@Override
			public void run()
			{
				// The Runnable given after the result callback reports CODE_FAILED (-2), which
				// keeps this case distinct from the -1 used for an unparseable body.
				onComplete.onResult(new CategoryResponse(CategoryResponse.CODE_FAILED));
			}
		});
	}

	/**
	 * Sends productId to purchase/androidCreateOrder; as in fetchCategory, a null productId
	 * reports null to the callback instead of an error-coded NonceResponse.
	 */
	public static Call makeNonce(final ResultCallback<NonceResponse> onComplete, String productId)
	{
		if (productId == null)
		{
			if (onComplete != null)
				onComplete.onResult(null);
			return null;
		}

		final String tag = String.format(Locale.UK, "MakeNorthwindNonce[%s]", productId);

		if (onComplete == null)
		{
			Log.e(tag, "onComplete == null, aborting call");
			return null;
		}

		return AppConfig.request(tag, "purchase/androidCreateOrder", new ResultCallback<String>()
		{
			@Override
			public void onResult(String result)
			{
				// The TypeToken hands fromJson a Type; for this non-generic class it resolves to
				// NonceResponse itself.
				NonceResponse resp = AppUtils.fromJson(result, new TypeToken<NonceResponse>()
				{
				}.getType());

				if (resp == null)
				{
					Logger.logError(tag, "Returned invalid JSON!: " + (TextUtils.isEmpty(result) ? "null" : result));
					resp = new NonceResponse(NonceResponse.CODE_INVALID);
				}

				onComplete.onResult(resp);
			}
		}, new Runnable()
		{
			@Override
			public void run()
			{
				onComplete.onResult(new NonceResponse(NonceResponse.CODE_FAILED));
			}
		}, "productId", productId);
	}

	/**
	 * limit appears in the log tag and is sent as text, so a limit of 20 becomes the parameter
	 * "limit"="20". A null keyword reports null, but an empty keyword is still sent.
	 */
	public static Call fetchSearch(final ResultCallback<SearchResponse> onComplete, String keyword, int limit)
	{
		if (keyword == null)
		{
			if (onComplete != null)
				onComplete.onResult(null);
			return null;
		}

		final String tag = String.format(Locale.UK, "FetchSearch[%s, %d]", keyword, limit);

		if (onComplete == null)
		{
			Log.e(tag, "onComplete == null, aborting call");
			return null;
		}

		return AppConfig.request(tag, "magazine/search", new ResultCallback<String>()
		{
			@Override
			public void onResult(String result)
			{
				SearchResponse resp = AppUtils.fromJson(result, SearchResponse.class);

				if (resp == null)
				{
					Logger.logError(tag, "Returned invalid JSON!: " + (TextUtils.isEmpty(result) ? "null" : result));
					resp = new SearchResponse(SearchResponse.CODE_INVALID);
				}

				onComplete.onResult(resp);
			}
		}, new Runnable()
		{
			@Override
			public void run()
			{
				onComplete.onResult(new SearchResponse(SearchResponse.CODE_FAILED));
			}
		}, "keyword", keyword, "limit", String.valueOf(limit));
	}

	/**
	 * Unlike the methods above, the callback is checked first, and a null or empty magazine id or
	 * search term reports a GenericResponse carrying CODE_INVALID_ARGUMENT (-3) instead of null.
	 */
	public static Call searchInMagazine(final ResultCallback<GenericResponse<SearchInMagazineModel>> onSearchInMagazineComplete, String magazineId, String searchTerm)
	{
		final String tag = "SearchInMagazine";
		if (onSearchInMagazineComplete == null)
		{
			Log.e(tag, "onSearchInMagazineComplete == null, aborting call");
			return null;
		}
		if (TextUtils.isEmpty(magazineId))
		{
			Log.e(tag, "magazineId == null or is empty, aborting call");
			onSearchInMagazineComplete.onResult(new GenericResponse<SearchInMagazineModel>(GenericResponse.CODE_INVALID_ARGUMENT));
			return null;
		}
		if (TextUtils.isEmpty(searchTerm))
		{
			Log.e(tag, "searchTerm == null or is empty, aborting call");
			onSearchInMagazineComplete.onResult(new GenericResponse<SearchInMagazineModel>(GenericResponse.CODE_INVALID_ARGUMENT));
			return null;
		}

		return AppConfig.request(tag, "magazine/searchInMagazine", new ResultCallback<String>()
		{
			@Override
			public void onResult(String result)
			{
				GenericResponse<SearchInMagazineModel> resp = AppUtils.fromJson(result, new TypeToken<GenericResponse<SearchInMagazineModel>>()
				{
				}.getType());
				if (resp == null)
				{
					// Only a fixed message is logged here; the other parse failures also log the
					// raw body.
					Logger.logError(tag, "Returned invalid JSON!!");
					resp = new GenericResponse<SearchInMagazineModel>(GenericResponse.CODE_INVALID);
					onSearchInMagazineComplete.onResult(resp);
				}
				else
					onSearchInMagazineComplete.onResult(resp);
			}
		}, new Runnable()
		{
			@Override
			public void run()
			{
				onSearchInMagazineComplete.onResult(new GenericResponse<SearchInMagazineModel>(GenericResponse.CODE_FAILED));
			}
		}, "id", magazineId, "keyword", searchTerm);
	}

	/**
	 * Sends receipt, signature and nonce to purchase/androidCheckoutOrder and passes the raw
	 * response body to the callback without parsing it. The nonce goes as text, so 12345L is sent
	 * as "12345". An empty or missing argument reports null, and so does the Runnable path, so a
	 * null result can't tell these cases apart.
	 */
	public static Call verifyPurchase(final ResultCallback<String> onComplete, String receipt, String signature, Long nonce)
	{
		final String tag = "VerifyPurchase";

		if (onComplete == null)
		{
			Log.e(tag, "onComplete == null, aborting call");
			return null;
		}
		else if (TextUtils.isEmpty(receipt) || TextUtils.isEmpty(signature) || nonce == null)
		{
			Log.e(tag, String.format(Locale.UK, "Aborting call [SignedData: %s, Signature: %s, Nonce: %s]", receipt == null ? "null" : receipt, signature == null ? "null" : signature, nonce == null ? "null" : String.valueOf(nonce)));
			onComplete.onResult(null);
			return null;
		}

		return AppConfig.request(tag, "purchase/androidCheckoutOrder", new ResultCallback<String>()
		{
			@Override
			public void onResult(String result)
			{
				Logger.logDebug(tag, result == null ? "null" : result);

				onComplete.onResult(result);
			}
		}, new Runnable()
		{
			@Override
			public void run()
			{
				onComplete.onResult(null);
			}
		}, "receipt", receipt, "signature", signature, "nonce", String.valueOf(nonce));
	}

	/**
	 * Both flags are sent as "1" or "0": withAllPageUrls=true and withBookmark=false give
	 * withAllPageUrls=1 and withBookmark=0. A null id reports null. The error codes come from
	 * GenericResponse's constants, which hold the same -1 and -2 as IssueResponse's.
	 */
	public static Call findIssueById(final ResultCallback<IssueResponse> onComplete, String id, boolean withAllPageUrls, boolean withBookmark)
	{
		if (id == null)
		{
			if (onComplete != null)
				onComplete.onResult(null);
			return null;
		}

		final String tag = String.format(Locale.UK, "FindIssueById[%s]", id);

		if (onComplete == null)
		{
			Log.e(tag, "onComplete == null, aborting call");
			return null;
		}

		return AppConfig.request(tag, "magazine/findById", new ResultCallback<String>()
		{
			@Override
			public void onResult(String result)
			{
				IssueResponse resp = AppUtils.fromJson(result, IssueResponse.class);

				if (resp == null)
				{
					Logger.logError(tag, "Returned invalid JSON!: " + (TextUtils.isEmpty(result) ? "null" : result));
					resp = new IssueResponse(GenericResponse.CODE_INVALID);
				}

				onComplete.onResult(resp);
			}
		}, new Runnable()
		{
			@Override
			public void run()
			{
				onComplete.onResult(new IssueResponse(GenericResponse.CODE_FAILED));
			}
		}, "id", id, "withAllPageUrls", String.valueOf(withAllPageUrls ? 1 : 0), "withBookmark", String.valueOf(withBookmark ? 1 : 0));
	}

	/**
	 * Sends a fire-and-forget request to a complete URL through the okhttp Callback overload of
	 * AppConfig.request; a null or empty URL sends nothing, and failures are ignored.
	 */
	public static void ping(String pingUrl)
	{
		if (!TextUtils.isEmpty(pingUrl))
			AppConfig.request(pingUrl, new Callback()
			{
				@Override
				public void onFailure(Call call, IOException e)
				{

				}

				@Override
				public void onResponse(Call call, Response response) throws IOException
				{
					// An okhttp Response keeps its connection and body held until it is closed, so
					// it is closed here unread.
					response.close();
				}
			});
	}

	/**
	 * Sends magazineId and page to user/updateBookmark with both handlers null, so no result
	 * reaches the caller; page 12 is sent as "12". A null issueId only logs an error.
	 */
	public static void postBookmark(String issueId, int pageNumber)
	{
		String tag = "PostBookmark";

		if (issueId == null)
			Logger.logError(tag, "issueId == null");
		else
			AppConfig.request(tag, "user/updateBookmark", null, null, "magazineId", issueId, "page", String.valueOf(pageNumber));
	}

	/**
	 * Returns no Call, so the caller has no handle on this request. The body is parsed with
	 * org.json instead of Gson.
	 */
	public static void createGuestAccount(final ResultCallback<JSONObject> onComplete)
	{
		final String tag = "FetchGuestAccount";

		if (onComplete == null)
		{
			Log.e(tag, "onComplete == null, aborting call");
			return;
		}

		AppConfig.request(tag, "user/createGuestAccount", new ResultCallback<String>()
		{
			@Override
			public void onResult(String result)
			{
				try
				{
					JSONObject resp = new JSONObject(result);
					onComplete.onResult(resp);
				}
				catch (JSONException e)
				{
					// A parse error reports null, the same value the Runnable path reports.
					Logger.logError(tag, "Returned invalid JSON!: " + (TextUtils.isEmpty(result) ? "null" : result));
					onComplete.onResult(null);
				}
			}
		}, new Runnable()
		{
			@Override
			public void run()
			{
				onComplete.onResult(null);
			}
		});
	}

	// Assumes a connection when the network state can't be determined
	public static boolean isNetworkAvailable(Context context)
	{
		if (context == null)
			return true;
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// No active network, or one that reports not connected, yields false.
		return (activeNetworkInfo != null && activeNetworkInfo.isConnected());
	}

	/**
	 * Issues up to three independent requests for the same magazine id, one for each non-null
	 * callback. A null id, or all three callbacks null, returns null without calling any callback,
	 * so callers must check the array as well as each slot.
	 */
	public static Call[] fetchXForm(final ResultCallback<GenericResponse<List<HotItem>>> onHotspotsFetched, final ResultCallback<GenericResponse<List<XFormArticle>>> onArticlesFetched, final ResultCallback<GenericResponse<List<XFormCategory>>> onCategoriesFetched, String id)
	{
		if (id == null)
		{
			Log.e("FetchXForm", "id == null, aborting call");
			return null;
		}

		if (onHotspotsFetched == null && onArticlesFetched == null && onCategoriesFetched == null)
		{
			Log.e("FetchXFormHotspots", "All 3 onCompleteRunnables are null, aborting call");
			return null;
		}

		// The array is sized for all three endpoints so each keeps a fixed index: 0 hotspots, 1
		// articles, 2 categories. A skipped callback leaves its slot null; for example, passing
		// only onArticlesFetched yields {null, call, null}.
		Call[] calls = new Call[3];

		if (onHotspotsFetched != null)
			calls[0] = AppConfig.request("FetchXFormHotspots", "hotspot/findByMagazineId", new ResultCallback<String>()
			{
				@Override
				public void onResult(String result)
				{
					// The anonymous TypeToken subclass keeps the full generic type, so Gson builds
					// the List<HotItem> inside the reply; a plain class literal would lose T and
					// leave the payload as Gson's default maps and lists.
					GenericResponse<List<HotItem>> resp = AppUtils.fromJson(result, new TypeToken<GenericResponse<List<HotItem>>>()
					{
					}.getType());

					if (resp == null)
					{
						Logger.logError("FetchXFormHotspots", "Returned invalid JSON!: " + (TextUtils.isEmpty(result) ? "null" : result));
						resp = new GenericResponse<List<HotItem>>(GenericResponse.CODE_INVALID);
					}

					onHotspotsFetched.onResult(resp);
				}
			}, new Runnable()
			{
				@Override
				public void run()
				{
					onHotspotsFetched.onResult(new GenericResponse<List<HotItem>>(GenericResponse.CODE_FAILED));
				}
			}, "id", id);

		if (onArticlesFetched != null)
			calls[1] = AppConfig.request("FetchXFormArticles", "textModeArticle/findByMagazineId", new ResultCallback<String>()
			{
				@Override
				public void onResult(String result)
				{
					GenericResponse<List<XFormArticle>> resp = AppUtils.fromJson(result, new TypeToken<GenericResponse<List<XFormArticle>>>()
					{
					}.getType());

					if (resp == null)
					{
						Logger.logError("FetchXFormArticles", "Returned invalid JSON!: " + (TextUtils.isEmpty(result) ? "null" : result));
						resp = new GenericResponse<List<XFormArticle>>(GenericResponse.CODE_INVALID);
					}

					onArticlesFetched.onResult(resp);
				}
			}, new Runnable()
			{
				@Override
				public void run()
				{
					onArticlesFetched.onResult(new GenericResponse<List<XFormArticle>>(GenericResponse.CODE_FAILED));
				}
			}, "id", id);

		if (onCategoriesFetched != null)
			calls[2] = AppConfig.request("FetchXFormCategories", "textModeArticleCategory/findByMagazineId", new ResultCallback<String>()
			{
				@Override
				public void onResult(String result)
				{
					GenericResponse<List<XFormCategory>> resp = AppUtils.fromJson(result, new TypeToken<GenericResponse<List<XFormCategory>>>()
					{
					}.getType());

					if (resp == null)
					{
						Logger.logError("FetchXFormCategories", "Returned invalid JSON!: " + (TextUtils.isEmpty(result) ? "null" : result));
						resp = new GenericResponse<List<XFormCategory>>(GenericResponse.CODE_INVALID);
					}

					onCategoriesFetched.onResult(resp);
				}
			}, new Runnable()
			{
				@Override
				public void run()
				{
					onCategoriesFetched.onResult(new GenericResponse<List<XFormCategory>>(GenericResponse.CODE_FAILED));
				}
			}, "id", id);

		return calls;
	}

	/**
	 * Sends no parameters besides the endpoint. The body's "result" field becomes AppSettings
	 * inside a ResultResponse, and failures are coded as in fetchCategory: -1 for an unparseable
	 * body and -2 from the Runnable.
	 */
	public static Call fetchSettings(final ResultCallback<ResultResponse<AppSettings>> onComplete)
	{
		final String tag = "FetchSettings";

		if (onComplete == null)
		{
			Log.e(tag, "onComplete == null, aborting call");
			return null;
		}

		return AppConfig.request(tag, "settings/index", new ResultCallback<String>()
		{
			@Override
			public void onResult(String result)
			{
				ResultResponse<AppSettings> resp = AppUtils.fromJson(result, new TypeToken<ResultResponse<AppSettings>>()
				{
				}.getType());

				if (resp == null)
				{
					Logger.logError(tag, "Returned invalid JSON!: " + (TextUtils.isEmpty(result) ? "null" : result));
					resp = new ResultResponse<AppSettings>(ResultResponse.CODE_INVALID);
				}

				onComplete.onResult(resp);
			}
		}, new Runnable()
		{
			@Override
			public void run()
			{
				onComplete.onResult(new ResultResponse<AppSettings>(ResultResponse.CODE_FAILED));
			}
		});
	}

	/**
	 * Reduces the reply to a boolean: true only when the JSON has "code" equal to 100. optInt
	 * defaults to 0, so a body without a code, such as {"ok":1}, gives false; an empty product id,
	 * a parse error and the Runnable path also give false.
	 */
	public static Call unlockFreeIssue(final ResultCallback<Boolean> onComplete, String productId)
	{
		final String tag = "UnlockFreeIssue";

		if (onComplete == null)
		{
			Log.e(tag, "onComplete == null, aborting call");
			return null;
		}

		if (TextUtils.isEmpty(productId))
		{
			Log.e(tag, "productId == null");
			onComplete.onResult(false);
			return null;
		}

		return AppConfig.request(tag, "purchase/addFreeProduct", new ResultCallback<String>()
		{
			@Override
			public void onResult(String result)
			{
				try
				{
					JSONObject obj = new JSONObject(result);
					onComplete.onResult(obj.optInt("code", 0) == 100);
				}
				catch (JSONException e)
				{
					Logger.logDebug(e);
					onComplete.onResult(false);
				}
			}
		}, new Runnable()
		{
			@Override
			public void run()
			{
				onComplete.onResult(false);
			}
		}, "id", productId);
	}

	/**
	 * Same shape as fetchSettings, with the store/index reply mapped into a
	 * ResultResponse<StoreObject>.
	 */
	public static Call fetchStore(final ResultCallback<ResultResponse<StoreObject>> onComplete)
	{
		final String tag = "FetchStore";

		if (onComplete == null)
		{
			Log.e(tag, "onComplete == null, aborting call");
			return null;
		}

		return AppConfig.request(tag, "store/index", new ResultCallback<String>()
		{
			@Override
			public void onResult(String result)
			{
				ResultResponse<StoreObject> resp = AppUtils.fromJson(result, new TypeToken<ResultResponse<StoreObject>>()
				{
				}.getType());

				if (resp == null)
				{
					Logger.logError(tag, "Returned invalid JSON!: " + (TextUtils.isEmpty(result) ? "null" : result));
					resp = new ResultResponse<StoreObject>(ResultResponse.CODE_INVALID);
				}

				onComplete.onResult(resp);
			}
		}, new Runnable()
		{
			@Override
			public void run()
			{
				onComplete.onResult(new ResultResponse<StoreObject>(ResultResponse.CODE_FAILED));
			}
		});
	}
}
