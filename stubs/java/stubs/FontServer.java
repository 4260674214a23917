// FontServer: a stand-in for the font SDK's font, list, apk and stats servers
// (cdn.fontcenter.example, download.fontcenter.example, cdn5/cdn6/upaicdn.fontservice.example,
// dc.stats.example), for the tests and the example. Every answer is computed from the catalog
// (system property fontserver.catalog, default stubs/catalog.json) and the font files it names.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.fontbox.ttf.CmapLookup;
import org.apache.fontbox.ttf.TTFParser;
import org.apache.fontbox.ttf.TTFSubsetter;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.io.RandomAccessReadBufferedFile;
import org.json.JSONArray;
import org.json.JSONObject;

public final class FontServer {

	public static final List<String> requests = Collections.synchronizedList(new ArrayList<>());
	public static final List<String> posts = Collections.synchronizedList(new ArrayList<>());

	private static final String DOWNLOAD = "http://download.fontcenter.example";
	private static final String PREVIEW = "http://cdn5.fontservice.example/cdndata/sdkapi/cloudFont?font_key=";

	// The tables a subset keeps: those FontBox renumbers, and hinting tables that name no glyphs (not GSUB, GPOS, kern...).
	private static final List<String> TABLES = List.of("head", "hhea", "maxp", "hmtx", "loca", "glyf", "cmap", "name", "OS/2", "post", "cvt ", "fpgm", "prep", "gasp");

	private static HttpServer http;
	private static HttpsServer https;
	private static ExecutorService executor;
	private static final List<JSONObject> categories = new ArrayList<>();
	private static final Map<String, JSONObject> fonts = new LinkedHashMap<>();
	private static final Map<String, byte[]> zips = new ConcurrentHashMap<>();

	public static synchronized void start() {
		if (http != null) return;
		try {
			loadCatalog();
			executor = Executors.newCachedThreadPool();
			http = HttpServer.create(new InetSocketAddress(80), 0);
			https = HttpsServer.create(new InetSocketAddress(443), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
			for (HttpServer server : new HttpServer[] { http, https }) {
				server.createContext("/", FontServer::handle);
				server.setExecutor(executor);
				server.start();
			}
		} catch (Exception e) {
			stop();
			throw new IllegalStateException("FontServer could not start", e);
		}
	}

	public static synchronized void stop() {
		if (http != null) http.stop(0);
		if (https != null) https.stop(0);
		if (executor != null) executor.shutdownNow();
		http = https = null;
		executor = null;
	}

	public static void main(String[] args) {
		start();
		System.out.println("FontServer: http on port " + http.getAddress().getPort() + ", https on port " + https.getAddress().getPort());
	}

	private static void loadCatalog() throws Exception {
		if (!fonts.isEmpty()) return;
		JSONObject catalog = new JSONObject(Files.readString(Paths.get(System.getProperty("fontserver.catalog", "stubs/catalog.json"))));
		JSONArray list = catalog.getJSONArray("fonts");
		for (int i = 0; i < list.length(); i++) {
			JSONObject font = list.getJSONObject(i);
			try (TrueTypeFont ttf = new TTFParser().parse(new RandomAccessReadBufferedFile(str(font, "file")))) {
				font.put("family", ttf.getNaming().getFontFamily());
			}
			fonts.put(str(font, "key"), font);
		}
		list = catalog.getJSONArray("categories");
		for (int i = 0; i < list.length(); i++) categories.add(list.getJSONObject(i));
	}

	private static SSLContext sslContext() throws Exception {
		// The build's PKCS12 key store (CN upaicdn.fontservice.example) is also the JVM's trust store.
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
		KeyStore store = KeyStore.getInstance(new File(System.getProperty("javax.net.ssl.trustStore")), password);
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), null, null);
		return context;
	}

	// --- requests

	private static void handle(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getRawPath(), query = ex.getRequestURI().getRawQuery();
			requests.add(query == null ? path : path + "?" + query);
			try {
				answer(ex, path, query(query));
			} catch (IllegalArgumentException e) {
				send(ex, 200, "application/json", "{\"error_msg\":" + JSONObject.quote(e.getMessage()) + "}");
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				if (ex.getResponseCode() == -1) send(ex, 500, "text/plain", "error: " + e);
			} catch (IOException ignored) {
			}
		} finally {
			ex.close();
		}
	}

	private static void answer(HttpExchange ex, String path, Map<String, String> q) throws IOException {
		JSONObject font;
		switch (path) {
		case "/cdndata/sdkfontlist/sdkfontlist": {
			need(q, "channel_mark");
			String type = need(q, "type");
			if (!type.equals("hot") && !type.equals("new")) throw new IllegalArgumentException("unknown type " + type);
			List<String> list = new ArrayList<>();
			for (JSONObject f : fonts.values())
				if (f.optBoolean(type)) list.add(fontJson(f));
			sendList(ex, list);
			return;
		}
		case "/cdndata/sdkcategoryfont/sdkcategoryfont":
		case "/cdndata/sdkapi/categoryFont": {
			need(q, path.startsWith("/cdndata/sdkapi/") ? "app_key" : "channel_mark");
			String id = need(q, "cate_id");
			for (JSONObject c : categories)
				if (str(c, "id").equals(id)) {
					sendList(ex, categoryFonts(id));
					return;
				}
			throw new IllegalArgumentException("unknown cate_id " + id);
		}
		case "/cdndata/sdkcategory/sdkcategory": {
			need(q, "channel_mark");
			List<String> list = new ArrayList<>();
			for (JSONObject c : categories) list.add(categoryJson(c, true));
			sendList(ex, list);
			return;
		}
		case "/cdndata/sdkapi/appAllFont":
		case "/cdndata/sdkapi/appcategory": {
			need(q, "app_key");
			String country = need(q, "country");
			List<String> list = new ArrayList<>();
			for (JSONObject c : categories)
				if (str(c, "country").equals(country)) list.add(categoryJson(c, path.endsWith("appAllFont")));
			if (list.isEmpty()) throw new IllegalArgumentException("unknown country " + country);
			sendList(ex, list);
			return;
		}
		case "/cdndata/sdkapi/cloudFont":
			font = fonts.get(q.get("font_key"));
			if (font == null) break;
			send(ex, 200, "font/ttf", subset(font, q.getOrDefault("text", "")));
			return;
		case "/api.php":
			if (!ex.getRequestMethod().equals("POST")) break;
			posts.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			send(ex, 200, "text/plain", "ok");
			return;
		default:
			if (path.startsWith("/fonts/") && path.endsWith(".zip") && (font = fonts.get(between(path, "/fonts/", ".zip"))) != null) {
				send(ex, 200, "application/zip", zip(str(font, "key")));
				return;
			}
			if (path.startsWith("/thumbs/") && path.endsWith(".dat") && (font = fonts.get(between(path, "/thumbs/", ".dat"))) != null) {
				send(ex, 200, "font/ttf", subset(font, str(font, "name")));
				return;
			}
			if (path.startsWith("/newwfs/support/FontManager_sdk") && path.endsWith(".apk")) {
				byte[] manifest = "<manifest package=\"com.torberio.font\" />\n".getBytes(StandardCharsets.UTF_8);
				send(ex, 200, "application/vnd.android.package-archive", zipOf(new String[] { "AndroidManifest.xml" }, new byte[][] { manifest }));
				return;
			}
		}
		send(ex, 404, "text/plain", "not found: " + path);
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw == null) return q;
		for (String pair : raw.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
			q.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return q;
	}

	private static String need(Map<String, String> q, String name) {
		String value = q.get(name);
		if (value == null) throw new IllegalArgumentException("missing parameter " + name);
		return value;
	}

	private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
		send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		ex.getResponseBody().write(body);
	}

	private static void sendList(HttpExchange ex, List<String> items) throws IOException {
		send(ex, 200, "application/json", "{\"error_msg\":\"success\",\"data\":[" + String.join(",", items) + "]}");
	}

	// --- answers

	private static List<String> categoryFonts(String id) {
		List<String> list = new ArrayList<>();
		for (JSONObject f : fonts.values())
			if (f.optJSONArray("categories").toString().contains(JSONObject.quote(id))) list.add(fontJson(f));
		return list;
	}

	private static String categoryJson(JSONObject c, boolean withFonts) {
		String json = "{\"id\":" + JSONObject.quote(str(c, "id")) + ",\"name\":" + JSONObject.quote(str(c, "name"));
		return json + (withFonts ? ",\"fonts\":[" + String.join(",", categoryFonts(str(c, "id"))) + "]}" : "}");
	}

	private static String fontJson(JSONObject f) {
		String key = str(f, "key"), zipUrl = DOWNLOAD + "/fonts/" + key + ".zip";
		return "{\"id\":" + JSONObject.quote(str(f, "id")) + ",\"fontIdNo\":" + JSONObject.quote(key) + ",\"name\":" + JSONObject.quote(str(f, "name"))
				+ ",\"zipSize\":" + zip(key).length + ",\"userName\":\"DejaVu\",\"zipUrl\":" + JSONObject.quote(zipUrl) + ",\"backupUrl\":" + JSONObject.quote(zipUrl)
				+ ",\"preview\":" + JSONObject.quote(DOWNLOAD + "/thumbs/" + key + ".dat") + ",\"hot\":" + f.optBoolean("hot") + ",\"new\":" + f.optBoolean("new")
				+ ",\"lau\":" + JSONObject.quote(str(f, "lau")) + ",\"ft_sdk_support\":" + f.optInt("ft_sdk_support")
				+ ",\"aliases\":[" + JSONObject.quote(str(f, "family")) + "],\"preview_text_ttf\":" + JSONObject.quote(PREVIEW + key) + "}";
	}

	private static byte[] subset(JSONObject font, String text) throws IOException {
		try (TrueTypeFont ttf = new TTFParser().parse(new RandomAccessReadBufferedFile(str(font, "file")))) {
			// FontBox writes only a BMP cmap, and keeps the whole original cmap when no character is mapped:
			// so characters the font lacks or beyond the BMP are left out, and a space stands in for none.
			TTFSubsetter subsetter = new TTFSubsetter(ttf, TABLES);
			CmapLookup cmap = ttf.getUnicodeCmapLookup();
			boolean any = false;
			for (int c : text.codePoints().toArray())
				if (c <= 0xFFFF && cmap.getGlyphId(c) != 0) {
					subsetter.add(c);
					any = true;
				}
			if (!any) subsetter.add(' ');
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			subsetter.writeToStream(out);
			return out.toByteArray();
		}
	}

	private static byte[] zip(String key) {
		return zips.computeIfAbsent(key, k -> {
			try {
				byte[] ttf = Files.readAllBytes(Paths.get(str(fonts.get(k), "file")));
				return zipOf(new String[] { "font-zh.ttf", "font-en.ttf" }, new byte[][] { ttf, ttf });
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		});
	}

	private static byte[] zipOf(String[] names, byte[][] contents) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			for (int i = 0; i < names.length; i++) {
				zip.putNextEntry(new ZipEntry(names[i]));
				zip.write(contents[i]);
				zip.closeEntry();
			}
		}
		return out.toByteArray();
	}

	// --- small helpers

	private static String str(JSONObject json, String name) {
		return json.optString(name);
	}

	private static String between(String s, String prefix, String suffix) {
		return s.substring(prefix.length(), s.length() - suffix.length());
	}
}
