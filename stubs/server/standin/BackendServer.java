/*
 * Stand-in for the publisher's backend (https://www.publisher.example/api/v11/), which can't be
 * had here. It serves every path the app calls under /api/v11/ and
 * computes each answer from the JSON files in its data folder: settings.json, store.json,
 * magazines.json, users.json, xform/<issue id>.json, audio/*.mp3, pages/*.html and the
 * placeholder images thumbnail.jpg, overlay.jpg. Page PDFs are written per page on request. URLs in the data may
 * name the server itself as "{base}". Only the JDK is used.
 *
 *   java stubs/server/standin/BackendServer.java PORT DATA_DIR
 *
 * Tests start it in-process: new BackendServer(0, dataDir).start(), getBaseUrl(), stop().
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

public class BackendServer
{
	static final String PREFIX = "/api/v11/";
	static final int OK = 100, BAD_REQUEST = 101, ALREADY_OWNED = 102, REFUSED = 104, NOT_FOUND = 105;

	private final File dataDir;
	private final HttpServer server;
	private ExecutorService executor;
	private final SecureRandom random = new SecureRandom();
	private final AtomicInteger guestCount = new AtomicInteger();

	/**
	 * What the server keeps while it runs: bookmarks by device (the app sends no account, only its
	 * X_VALNOMEX_ANDROID_DEVICE_ID header) and issue id, unlocked product ids, open orders.
	 */
	final Map<String, Integer> bookmarks = new ConcurrentHashMap<>();
	final Set<String> unlocked = ConcurrentHashMap.newKeySet();
	final Map<Long, String> orders = new ConcurrentHashMap<>();
	final Map<String, String> tokens = new ConcurrentHashMap<>();

	public static void main(String[] args) throws IOException
	{
		if (args.length != 2)
		{
			System.err.println("usage: java stubs/server/standin/BackendServer.java PORT DATA_DIR");
			System.exit(2);
		}
		BackendServer server = new BackendServer(Integer.parseInt(args[0]), new File(args[1]));
		server.start();
		System.out.println("Backend stand-in at " + server.getBaseUrl());
	}

	public BackendServer(int port, File dataDir) throws IOException
	{
		this.dataDir = dataDir;
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::handle);
	}

	public void start()
	{
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.start();
	}

	public void stop()
	{
		server.stop(0);
		executor.shutdownNow();
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	/** The value to give the app as its backend base URL. */
	public String getBaseUrl()
	{
		return "http://localhost:" + getPort() + PREFIX;
	}

	// ---------------------------------------------------------------- dispatch

	private void handle(HttpExchange ex) throws IOException
	{
		try
		{
			String path = ex.getRequestURI().getPath();
			if (!path.startsWith(PREFIX))
			{
				send(ex, 404, "application/json", json(map("code", 404, "message", "Unknown path " + path)));
				return;
			}
			path = path.substring(PREFIX.length());
			Map<String, String> p = params(ex);
			String base = "http://" + ex.getRequestHeaders().getFirst("Host") + PREFIX;
			String device = ex.getRequestHeaders().getFirst("X_VALNOMEX_ANDROID_DEVICE_ID") + "/";

			if (path.startsWith("files/"))
			{
				serveFile(ex, path.substring("files/".length()));
				return;
			}
			if (path.equals("user/login"))
			{
				send(ex, 200, "text/html; charset=utf-8", loginPage(ex.getRequestMethod().equals("POST"), p));
				return;
			}

			Object reply;
			switch (path)
			{
				case "settings/index": reply = map("code", OK, "result", read("settings.json")); break;
				case "store/index": reply = map("code", OK, "result", store()); break;
				case "category/index": reply = category(p.get("id"), p.get("page")); break;
				case "user/createGuestAccount": reply = guest(); break;
				case "user/updateBookmark": reply = bookmark(device, p.get("magazineId"), p.get("page")); break;
				case "magazine/findById": reply = findById(device, p.get("id"), "1".equals(p.get("withAllPageUrls")), "1".equals(p.get("withBookmark"))); break;
				case "magazine/search": reply = search(p.get("keyword"), p.get("limit")); break;
				case "magazine/searchInMagazine": reply = searchInMagazine(p.get("id"), p.get("keyword")); break;
				case "hotspot/findByMagazineId": reply = xform(p.get("id"), "hotspots"); break;
				case "textModeArticle/findByMagazineId": reply = xform(p.get("id"), "articles"); break;
				case "textModeArticleCategory/findByMagazineId": reply = xform(p.get("id"), "categories"); break;
				case "purchase/androidCreateOrder": reply = createOrder(p.get("productId")); break;
				case "purchase/androidCheckoutOrder": reply = checkout(p.get("receipt"), p.get("signature"), p.get("nonce")); break;
				case "purchase/addFreeProduct": reply = addFreeProduct(p.get("id")); break;
				default:
					send(ex, 404, "application/json", json(map("code", 404, "message", "Unknown path " + path)));
					return;
			}
			send(ex, 200, "application/json", json(reply).replace("{base}", base));
		}
		catch (Exception e)
		{
			e.printStackTrace();
			send(ex, 500, "application/json", json(map("code", 500, "message", String.valueOf(e))));
		}
	}

	// ---------------------------------------------------------------- answers

	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> magazines() throws IOException
	{
		return (List<Map<String, Object>>) read("magazines.json");
	}

	private Map<String, Object> magazine(String id) throws IOException
	{
		for (Map<String, Object> m : magazines())
			if (m.get("id").equals(id))
				return m;
		return null;
	}

	private boolean isFree(Map<String, Object> m)
	{
		return Boolean.TRUE.equals(m.get("free"));
	}

	/** Owned: a free issue the app has added (purchase/addFreeProduct). Nothing else unlocks. */
	private boolean isUnlocked(Map<String, Object> m)
	{
		return unlocked.contains(str(m.get("product_id")));
	}

	/** A magazine as the store shows it. */
	private Map<String, Object> storeMagazine(Map<String, Object> m)
	{
		String id = str(m.get("id"));
		Map<String, Object> out = map("id", id, "name", m.get("name"), "title", m.get("title"), "end_page", m.get("end_page"),
				"xform_capable", m.get("xform_capable"), "unlocked", isUnlocked(m), "free", isFree(m),
				"product_id", m.get("product_id"), "android_product_id", m.get("android_product_id"),
				"backend_product_id", m.get("backend_product_id"), "price", m.get("price"),
				"cover_url", "{base}files/" + id + "/cover.jpg", "image_url", "{base}files/" + id + "/image.jpg");
		return out;
	}

	/**
	 * The store lists each category's first three pages: a store row shows "more" only where the
	 * store holds more of the category than a row (2 to 6 columns), which one page may not. The
	 * gallery starts from them and goes on from the fourth page through category/index.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Object> store() throws IOException
	{
		Map<String, Object> store = (Map<String, Object>) read("store.json");
		List<Object> categories = new ArrayList<>();
		for (Object c : (List<Object>) store.get("categories"))
			categories.add(categoryPages((Map<String, Object>) c, 1, 3));
		store.put("categories", categories);
		store.remove("page_size");
		return store;
	}

	/** Pages first to last of a category: their magazines from the store data, with the URL of the page after them. */
	@SuppressWarnings("unchecked")
	private Map<String, Object> categoryPages(Map<String, Object> c, int first, int last) throws IOException
	{
		Map<String, Object> storeData = (Map<String, Object>) read("store.json");
		int size = ((Number) storeData.get("page_size")).intValue();
		List<Object> ids = (List<Object>) c.get("magazines");
		List<Object> mags = new ArrayList<>();
		for (int i = (first - 1) * size; i < Math.min(ids.size(), last * size); i++)
			mags.add(storeMagazine(magazine(str(ids.get(i)))));
		String id = str(c.get("id"));
		String url = "{base}category/index?id=" + enc(id) + "&page=";
		return map("id", id, "name", id, "title", c.get("title"), "first_url", url + 1,
				"next_url", last * size < ids.size() ? url + (last + 1) : "", "magazines", mags);
	}

	@SuppressWarnings("unchecked")
	private Object category(String id, String page) throws IOException
	{
		int n = page == null ? 1 : Integer.parseInt(page);
		for (Object c : (List<Object>) ((Map<String, Object>) read("store.json")).get("categories"))
			if (((Map<String, Object>) c).get("id").equals(id) && n >= 1)
				return map("code", OK, "category", categoryPages((Map<String, Object>) c, n, n));
		return map("code", NOT_FOUND, "message", "No such category");
	}

	private Object guest()
	{
		String uid = "guest-" + guestCount.incrementAndGet();
		String token = token();
		tokens.put(uid, token);
		return map("code", OK, "uid", uid, "token", token);
	}

	private Object bookmark(String device, String issueId, String page) throws IOException
	{
		if (issueId == null || page == null || magazine(issueId) == null)
			return map("code", BAD_REQUEST, "message", "Unknown issue");
		bookmarks.put(device + issueId, Integer.parseInt(page));
		return map("code", OK);
	}

	@SuppressWarnings("unchecked")
	private Object findById(String device, String id, boolean withAllPageUrls, boolean withBookmark) throws IOException
	{
		Map<String, Object> m = id == null ? null : magazine(id);
		if (m == null)
			return map("code", NOT_FOUND, "message", "This issue does not exist.");
		if (!isFree(m) && !isUnlocked(m))
			return map("code", REFUSED, "message", "This issue has not been purchased.");
		int pages = ((Number) m.get("end_page")).intValue();
		Map<String, Object> previews = new LinkedHashMap<>(), overlays = new LinkedHashMap<>(), pdfs = new LinkedHashMap<>();
		for (int i = 1; i <= (withAllPageUrls ? pages : 1); i++)
		{
			String files = "{base}files/" + id + "/";
			previews.put(String.valueOf(i), files + "thumbnail_" + i + ".jpg");
			overlays.put(String.valueOf(i), files + "overlay_" + i + ".jpg");
			pdfs.put(String.valueOf(i), files + "pdf_" + i + ".pdf");
		}
		Map<String, Object> issue = map("id", id, "name", m.get("name"), "end_page", pages,
				"publish_date", m.get("publish_date"), "page_width", m.get("page_width"), "page_height", m.get("page_height"),
				"share_url", m.get("share_url"), "preview_service", previews, "overlay_service", overlays, "pdf_service", pdfs,
				"asset_version", m.get("asset_version"), "dynamic_content", m.containsKey("dynamic_content") ? m.get("dynamic_content") : new ArrayList<>(),
				"xform_capable", m.get("xform_capable"));
		if (withBookmark)
			issue.put("bookmark", map("page", bookmarks.getOrDefault(device + id, 1)));
		return map("code", OK, "response", issue, "message", "");
	}

	/** Pages (1-based) whose text in the data holds the keyword. */
	@SuppressWarnings("unchecked")
	private List<Integer> matchingPages(Map<String, Object> m, String keyword)
	{
		List<Integer> pages = new ArrayList<>();
		Map<String, Object> texts = (Map<String, Object>) m.get("page_texts");
		if (texts != null)
			for (Map.Entry<String, Object> e : texts.entrySet())
				if (contains(e.getValue(), keyword))
					pages.add(Integer.valueOf(e.getKey()));
		Collections.sort(pages);
		return pages;
	}

	private Object search(String keyword, String limit) throws IOException
	{
		if (keyword == null || keyword.trim().isEmpty())
			return map("code", BAD_REQUEST, "message", "Please enter a search term.");
		int max = limit == null ? Integer.MAX_VALUE : Integer.parseInt(limit);
		List<Object> found = new ArrayList<>();
		for (Map<String, Object> m : magazines())
		{
			List<Integer> pages = matchingPages(m, keyword);
			if (found.size() >= max || (pages.isEmpty() && !contains(m.get("title"), keyword) && !contains(m.get("name"), keyword) && !contains(m.get("description"), keyword)))
				continue;
			int page = pages.isEmpty() ? 1 : pages.get(0);
			String files = "{base}files/" + m.get("id") + "/";
			Map<String, Object> s = storeMagazine(m);
			s.put("description", m.get("description"));
			s.put("page", page);
			s.put("thumb_service", map("1", files + "thumbnail_" + page + ".jpg"));
			s.put("preview_service", map("1", files + "cover.jpg"));
			s.put("image_service", map("1", files + "image.jpg"));
			found.add(s);
		}
		return map("code", OK, "response", found, "message", "");
	}

	@SuppressWarnings("unchecked")
	private Object searchInMagazine(String id, String keyword) throws IOException
	{
		Map<String, Object> m = id == null ? null : magazine(id);
		if (m == null || keyword == null || keyword.isEmpty())
			return map("code", NOT_FOUND, "message", "Nothing to search.");
		List<Object> titleMatches = new ArrayList<>(), textMatches = new ArrayList<>();
		for (Object o : (List<Object>) xformData(id).get("articles"))
		{
			Map<String, Object> a = (Map<String, Object>) o;
			Map<String, Object> hit = map("page", str(a.get("page")), "is_article", true, "article_id", a.get("id"), "title", a.get("title"));
			if (contains(a.get("title"), keyword))
				titleMatches.add(hit);
			else if (contains(a.get("description"), keyword))
				textMatches.add(hit);
		}
		for (int page : matchingPages(m, keyword))
			textMatches.add(map("page", String.valueOf(page), "is_article", false, "article_id", null, "title", m.get("title")));
		return map("code", OK, "response", map("title_matches", titleMatches, "text_matches", textMatches));
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> xformData(String id) throws IOException
	{
		File f = new File(dataDir, "xform/" + id + ".json");
		if (f.isFile())
			return (Map<String, Object>) read("xform/" + id + ".json");
		return map("hotspots", new ArrayList<>(), "articles", new ArrayList<>(), "categories", new ArrayList<>());
	}

	private Object xform(String id, String part) throws IOException
	{
		if (id == null || magazine(id) == null)
			return map("code", NOT_FOUND, "message", "This issue does not exist.");
		return map("code", OK, "response", xformData(id).get(part));
	}

	@SuppressWarnings("unchecked")
	private Object createOrder(String productId) throws IOException
	{
		boolean known = false;
		for (Map<String, Object> m : magazines())
			if (m.get("backend_product_id").equals(productId))
			{
				if (isUnlocked(m))
					return map("code", ALREADY_OWNED, "message", "You already own this issue.");
				known = true;
			}
		Map<String, Object> buttons = (Map<String, Object>) ((Map<String, Object>) read("store.json")).get("buttons");
		for (Object s : (List<Object>) buttons.get("subscriptions"))
			known |= ((Map<String, Object>) s).get("backend_product_id").equals(productId);
		if (!known)
			return map("code", NOT_FOUND, "message", "Unknown product.");
		long nonce = random.nextLong() & Long.MAX_VALUE;
		orders.put(nonce, productId);
		return map("code", OK, "response", map("nonce", nonce));
	}

	/** Refuses every receipt: Google Play's signature can't be checked here. */
	private Object checkout(String receipt, String signature, String nonce)
	{
		if (receipt == null || signature == null || nonce == null)
			return map("code", BAD_REQUEST, "message", "Missing receipt, signature or nonce.");
		if (!orders.containsKey(Long.valueOf(nonce)))
			return map("code", NOT_FOUND, "message", "Unknown order.");
		return map("code", REFUSED, "message", "The receipt could not be verified.");
	}

	private Object addFreeProduct(String productId) throws IOException
	{
		for (Map<String, Object> m : magazines())
			if (productId != null && productId.equals(m.get("product_id")))
			{
				if (!isFree(m))
					return map("code", REFUSED, "message", "This issue is not free.");
				unlocked.add(productId);
				return map("code", OK);
			}
		return map("code", NOT_FOUND, "message", "Unknown product.");
	}

	// ---------------------------------------------------------------- login page

	@SuppressWarnings("unchecked")
	private String loginPage(boolean post, Map<String, String> p) throws IOException
	{
		String result = "null";
		if (post)
		{
			result = "{\"success\":false,\"message\":\"Wrong e-mail address or password.\"}";
			for (Object o : (List<Object>) read("users.json"))
			{
				Map<String, Object> u = (Map<String, Object>) o;
				if (u.get("email").equals(p.get("email")) && u.get("password").equals(p.get("password")))
				{
					String token = token();
					tokens.put(str(u.get("uid")), token);
					result = json(map("success", true, "uid", u.get("uid"), "token", token));
				}
			}
		}
		// A failure is handed over once, then the page reports nothing again.
		return "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\"><title>Login</title>"
				+ "<script>var KD=(function(){var r=" + result + ";return{getResult:function(){var x=r;if(x&&!x.success)r=null;return x;}};})();</script>"
				+ "</head><body><h1>Log in</h1><form method=\"post\" action=\"login\">"
				+ "<p><input type=\"email\" name=\"email\" placeholder=\"E-mail\"></p>"
				+ "<p><input type=\"password\" name=\"password\" placeholder=\"Password\"></p>"
				+ "<p><button type=\"submit\">Log in</button></p></form></body></html>";
	}

	// ---------------------------------------------------------------- files

	private void serveFile(HttpExchange ex, String path) throws IOException
	{
		String[] parts = path.split("/");
		if (parts.length == 1 && parts[0].matches("[\\w-]+\\.html") && new File(dataDir, "pages/" + parts[0]).isFile())
		{
			send(ex, 200, "text/html; charset=utf-8", Files.readAllBytes(new File(dataDir, "pages/" + parts[0]).toPath()));
			return;
		}
		if (parts.length == 2 && parts[0].equals("audio") && parts[1].matches("[\\w.-]+\\.mp3") && new File(dataDir, "audio/" + parts[1]).isFile())
		{
			send(ex, 200, "audio/mpeg", Files.readAllBytes(new File(dataDir, "audio/" + parts[1]).toPath()));
			return;
		}
		if (parts.length == 2 && parts[0].equals("images") && parts[1].endsWith(".jpg"))
		{
			send(ex, 200, "image/jpeg", Files.readAllBytes(new File(dataDir, "overlay.jpg").toPath()));
			return;
		}
		Map<String, Object> m = parts.length == 2 ? magazine(parts[0]) : null;
		if (m == null)
		{
			send(ex, 404, "text/plain", "Not found");
			return;
		}
		String name = parts[1];
		if (name.equals("cover.jpg") || name.equals("image.jpg"))
		{
			send(ex, 200, "image/jpeg", Files.readAllBytes(new File(dataDir, "overlay.jpg").toPath()));
			return;
		}
		java.util.regex.Matcher match = java.util.regex.Pattern.compile("(thumbnail|overlay|pdf)_(\\d+)\\.(jpg|pdf)").matcher(name);
		int pages = ((Number) m.get("end_page")).intValue();
		if (!match.matches() || Integer.parseInt(match.group(2)) < 1 || Integer.parseInt(match.group(2)) > pages)
		{
			send(ex, 404, "text/plain", "Not found");
			return;
		}
		if (!match.group(1).equals("thumbnail") && !isFree(m) && !isUnlocked(m))
		{
			send(ex, 403, "text/plain", "Not purchased");
			return;
		}
		switch (match.group(1))
		{
			case "thumbnail": send(ex, 200, "image/jpeg", Files.readAllBytes(new File(dataDir, "thumbnail.jpg").toPath())); break;
			case "overlay": send(ex, 200, "image/jpeg", Files.readAllBytes(new File(dataDir, "overlay.jpg").toPath())); break;
			default: send(ex, 200, "application/pdf", pdf(str(m.get("title")) + " - page " + match.group(2)));
		}
	}

	/** A one-page PDF showing one line of text. */
	static byte[] pdf(String text)
	{
		String safe = text.replaceAll("[^ -~]", "?").replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
		String stream = "BT /F1 24 Tf 40 700 Td (" + safe + ") Tj ET";
		String[] objects = {
				"<< /Type /Catalog /Pages 2 0 R >>",
				"<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 5 0 R >> >> /Contents 4 0 R >>",
				"<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream",
				"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>" };
		StringBuilder out = new StringBuilder("%PDF-1.4\n");
		int[] offsets = new int[objects.length];
		for (int i = 0; i < objects.length; i++)
		{
			offsets[i] = out.length();
			out.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
		}
		int xref = out.length();
		out.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
		for (int offset : offsets)
			out.append(String.format(Locale.ROOT, "%010d 00000 n \n", offset));
		out.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
		return out.toString().getBytes(StandardCharsets.ISO_8859_1);
	}

	// ---------------------------------------------------------------- HTTP helpers

	/** Query parameters and the form body, urlencoded or multipart. */
	private static Map<String, String> params(HttpExchange ex) throws IOException
	{
		Map<String, String> p = new LinkedHashMap<>();
		decodeForm(ex.getRequestURI().getRawQuery(), p);
		byte[] body;
		try (InputStream in = ex.getRequestBody())
		{
			body = in.readAllBytes();
		}
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		String text = new String(body, StandardCharsets.UTF_8);
		if (type != null && type.startsWith("multipart/form-data"))
		{
			String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
			for (String part : text.split(java.util.regex.Pattern.quote(boundary)))
			{
				int head = part.indexOf("\r\n\r\n");
				java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(part);
				if (head >= 0 && name.find())
				{
					String value = part.substring(head + 4);
					p.put(name.group(1), value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value);
				}
			}
		}
		else
			decodeForm(text, p);
		return p;
	}

	private static void decodeForm(String form, Map<String, String> p)
	{
		if (form == null || form.isEmpty())
			return;
		for (String pair : form.split("&"))
		{
			int eq = pair.indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			p.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange ex, int status, String type, String body) throws IOException
	{
		send(ex, status, type.contains("charset") ? type : type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException
	{
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody())
		{
			out.write(body);
		}
	}

	private Object read(String name) throws IOException
	{
		return new Json(new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8)).value();
	}

	private String token()
	{
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		StringBuilder s = new StringBuilder();
		for (byte b : bytes)
			s.append(String.format(Locale.ROOT, "%02x", b));
		return s.toString();
	}

	private static String enc(String s)
	{
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	private static String str(Object o)
	{
		if (o instanceof Double && (Double) o == Math.rint((Double) o))
			return String.valueOf(((Double) o).longValue());
		return o == null ? null : String.valueOf(o);
	}

	private static boolean contains(Object text, String keyword)
	{
		return text != null && String.valueOf(text).toLowerCase(Locale.ROOT).contains(keyword.toLowerCase(Locale.ROOT));
	}

	static Map<String, Object> map(Object... kv)
	{
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	// ---------------------------------------------------------------- JSON

	@SuppressWarnings("unchecked")
	static String json(Object o)
	{
		if (o == null)
			return "null";
		if (o instanceof String)
		{
			StringBuilder s = new StringBuilder("\"");
			for (char c : ((String) o).toCharArray())
			{
				if (c == '"' || c == '\\')
					s.append('\\').append(c);
				else if (c < 0x20 || c == '<')
					s.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
				else
					s.append(c);
			}
			return s.append('"').toString();
		}
		if (o instanceof Double)
			return str(o);
		if (o instanceof Number || o instanceof Boolean)
			return String.valueOf(o);
		StringBuilder s = new StringBuilder();
		if (o instanceof Map)
		{
			s.append('{');
			for (Map.Entry<String, Object> e : ((Map<String, Object>) o).entrySet())
				s.append(s.length() > 1 ? "," : "").append(json(e.getKey())).append(':').append(json(e.getValue()));
			return s.append('}').toString();
		}
		s.append('[');
		for (Object item : (List<Object>) o)
			s.append(s.length() > 1 ? "," : "").append(json(item));
		return s.append(']').toString();
	}

	/** A small JSON reader: objects to LinkedHashMap, arrays to ArrayList, numbers to Long or Double. */
	static final class Json
	{
		private final String s;
		private int i;

		Json(String s)
		{
			this.s = s;
		}

		Object value()
		{
			skip();
			char c = s.charAt(i);
			if (c == '{')
			{
				Map<String, Object> m = new LinkedHashMap<>();
				i++;
				skip();
				if (s.charAt(i) == '}')
				{
					i++;
					return m;
				}
				while (true)
				{
					skip();
					String key = (String) value();
					skip();
					expect(':');
					m.put(key, value());
					skip();
					if (s.charAt(i++) == '}')
						return m;
				}
			}
			if (c == '[')
			{
				List<Object> l = new ArrayList<>();
				i++;
				skip();
				if (s.charAt(i) == ']')
				{
					i++;
					return l;
				}
				while (true)
				{
					l.add(value());
					skip();
					if (s.charAt(i++) == ']')
						return l;
				}
			}
			if (c == '"')
			{
				StringBuilder b = new StringBuilder();
				i++;
				while ((c = s.charAt(i++)) != '"')
				{
					if (c == '\\')
					{
						c = s.charAt(i++);
						switch (c)
						{
							case 'n': b.append('\n'); break;
							case 't': b.append('\t'); break;
							case 'r': b.append('\r'); break;
							case 'b': b.append('\b'); break;
							case 'f': b.append('\f'); break;
							case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
							default: b.append(c);
						}
					}
					else
						b.append(c);
				}
				return b.toString();
			}
			for (String word : new String[] { "true", "false", "null" })
				if (s.startsWith(word, i))
				{
					i += word.length();
					return word.equals("null") ? null : Boolean.valueOf(word);
				}
			int start = i;
			while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0)
				i++;
			String n = s.substring(start, i);
			if (n.isEmpty())
				throw new IllegalArgumentException("Bad JSON at " + start);
			return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
		}

		private void skip()
		{
			while (i < s.length() && Character.isWhitespace(s.charAt(i)))
				i++;
		}

		private void expect(char c)
		{
			if (s.charAt(i++) != c)
				throw new IllegalArgumentException("Expected " + c + " at " + (i - 1));
		}
	}
}
