package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The app's one HTTP client. Every header set with setHeader goes out on each request, image
 * requests included. Relative paths are resolved against the backend base URL, a setting: the
 * system property "backend.url", or setBaseUrl, else DEFAULT_BASE_URL. Absolute URLs pass through.
 */
public class AppConfig
{
	public static final String DEFAULT_BASE_URL = "https://www.publisher.example/api/v11/";

	private static final Map<String, String> headers = new LinkedHashMap<String, String>();
	private static String baseUrl = System.getProperty("backend.url", DEFAULT_BASE_URL);
	private static OkHttpClient client;
	private static Handler mainHandler;

	public static synchronized void init()
	{
		if (client != null)
			return;
		mainHandler = new Handler(Looper.getMainLooper());
		client = new OkHttpClient.Builder().addInterceptor(new Interceptor()
		{
			@Override
			public Response intercept(Chain chain) throws IOException
			{
				Request.Builder builder = chain.request().newBuilder();
				synchronized (headers)
				{
					for (Map.Entry<String, String> header : headers.entrySet())
						builder.header(header.getKey(), header.getValue());
				}
				return chain.proceed(builder.build());
			}
		}).build();
	}

	public static OkHttpClient getConfig()
	{
		init();
		return client;
	}

	/** A null value removes the header. */
	public static void setHeader(String name, String value)
	{
		synchronized (headers)
		{
			if (value == null)
				headers.remove(name);
			else
				headers.put(name, value);
		}
	}

	public static String getString(String name)
	{
		synchronized (headers)
		{
			return headers.get(name);
		}
	}

	public static void setBaseUrl(String url)
	{
		baseUrl = url.endsWith("/") ? url : url + "/";
	}

	/** Relative paths against the base URL; absolute URLs as they are. */
	public static String resolve(String pathOrUrl)
	{
		HttpUrl url = HttpUrl.parse(pathOrUrl);
		if (url != null)
			return url.toString();
		return HttpUrl.get(baseUrl).resolve(pathOrUrl).toString();
	}

	/**
	 * Sends the name/value pairs as a POST form (a GET without them). Any reply body goes to onBody
	 * ("" when empty), whatever its HTTP status; onFailure runs when no reply arrived. Both run on
	 * the main thread, neither for a cancelled call, and either may be null.
	 */
	public static Call request(final String tag, String pathOrUrl, final ResultCallback<String> onBody, final Runnable onFailure, String... nameValuePairs)
	{
		Request.Builder builder = new Request.Builder().url(resolve(pathOrUrl));
		if (nameValuePairs.length > 0)
		{
			FormBody.Builder form = new FormBody.Builder();
			for (int i = 0; i + 1 < nameValuePairs.length; i += 2)
				form.add(nameValuePairs[i], nameValuePairs[i + 1] == null ? "" : nameValuePairs[i + 1]);
			builder.post(form.build());
		}

		final Call call = getConfig().newCall(builder.build());
		call.enqueue(new Callback()
		{
			@Override
			public void onFailure(Call c, IOException e)
			{
				Log.w(tag, "Request failed: " + e);
				deliver(c, onFailure);
			}

			@Override
			public void onResponse(Call c, Response response) throws IOException
			{
				final String body;
				try
				{
					ResponseBody responseBody = response.body();
					body = responseBody == null ? "" : responseBody.string();
				}
				catch (IOException e)
				{
					onFailure(c, e);
					return;
				}
				finally
				{
					response.close();
				}
				deliver(c, onBody == null ? null : new Runnable()
				{
					@Override
					public void run()
					{
						onBody.onResult(body);
					}
				});
			}
		});
		return call;
	}

	/** A plain GET of an absolute URL, with the headers. */
	public static void request(String url, Callback callback)
	{
		getConfig().newCall(new Request.Builder().url(url).build()).enqueue(callback);
	}

	/** GETs the page with the headers; a failed fetch gives onHtml "" (the caller then loads the URL itself). */
	public static void fetchHtml(String tag, String url, final ResultCallback<String> onHtml, final Runnable onFailure)
	{
		request(tag, url, onHtml, new Runnable()
		{
			@Override
			public void run()
			{
				if (onFailure != null)
					onFailure.run();
				else if (onHtml != null)
					onHtml.onResult("");
			}
		});
	}

	private static void deliver(final Call call, final Runnable task)
	{
		if (task == null || call.isCanceled())
			return;
		mainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (!call.isCanceled())
					task.run();
			}
		});
	}
}
