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
	private static List<Map<String, Object>> categories;
	private static final Map<String, Map<String, Object>> fonts = new LinkedHashMap<>();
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

	@SuppressWarnings("unchecked")
	private static void loadCatalog() throws IOException {
		if (categories != null) return;
		String text = Files.readString(Paths.get(System.getProperty("fontserver.catalog", "stubs/catalog.json")));
		Map<String, Object> catalog = (Map<String, Object>) parse(text, new int[1]);
		for (Object o : (List<Object>) catalog.get("fonts")) {
			Map<String, Object> font = (Map<String, Object>) o;
			try (TrueTypeFont ttf = new TTFParser().parse(new RandomAccessReadBufferedFile(str(font, "file")))) {
				font.put("family", ttf.getNaming().getFontFamily());
			}
			fonts.put(str(font, "key"), font);
		}
		categories = (List<Map<String, Object>>) catalog.get("categories");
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
				send(ex, 200, "application/json", "{\"error_msg\":" + quote(e.getMessage()) + "}");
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
		Map<String, Object> font;
		switch (path) {
		case "/cdndata/sdkfontlist/sdkfontlist": {
			need(q, "channel_mark");
			String type = need(q, "type");
			if (!type.equals("hot") && !type.equals("new")) throw new IllegalArgumentException("unknown type " + type);
			List<String> list = new ArrayList<>();
			for (Map<String, Object> f : fonts.values())
				if (Boolean.TRUE.equals(f.get(type))) list.add(fontJson(f));
			sendList(ex, list);
			return;
		}
		case "/cdndata/sdkcategoryfont/sdkcategoryfont":
		case "/cdndata/sdkapi/categoryFont": {
			need(q, path.startsWith("/cdndata/sdkapi/") ? "app_key" : "channel_mark");
			String id = need(q, "cate_id");
			for (Map<String, Object> c : categories)
				if (str(c, "id").equals(id)) {
					sendList(ex, categoryFonts(id));
					return;
				}
			throw new IllegalArgumentException("unknown cate_id " + id);
		}
		case "/cdndata/sdkcategory/sdkcategory": {
			need(q, "channel_mark");
			List<String> list = new ArrayList<>();
			for (Map<String, Object> c : categories) list.add(categoryJson(c, true));
			sendList(ex, list);
			return;
		}
		case "/cdndata/sdkapi/appAllFont":
		case "/cdndata/sdkapi/appcategory": {
			need(q, "app_key");
			String country = need(q, "country");
			List<String> list = new ArrayList<>();
			for (Map<String, Object> c : categories)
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
		for (Map<String, Object> f : fonts.values())
			if (((List<?>) f.get("categories")).contains(id)) list.add(fontJson(f));
		return list;
	}

	private static String categoryJson(Map<String, Object> c, boolean withFonts) {
		String json = "{\"id\":" + quote(str(c, "id")) + ",\"name\":" + quote(str(c, "name"));
		return json + (withFonts ? ",\"fonts\":[" + String.join(",", categoryFonts(str(c, "id"))) + "]}" : "}");
	}

	private static String fontJson(Map<String, Object> f) {
		String key = str(f, "key"), zipUrl = DOWNLOAD + "/fonts/" + key + ".zip";
		return "{\"id\":" + quote(str(f, "id")) + ",\"fontIdNo\":" + quote(key) + ",\"name\":" + quote(str(f, "name"))
				+ ",\"zipSize\":" + zip(key).length + ",\"userName\":\"DejaVu\",\"zipUrl\":" + quote(zipUrl) + ",\"backupUrl\":" + quote(zipUrl)
				+ ",\"preview\":" + quote(DOWNLOAD + "/thumbs/" + key + ".dat") + ",\"hot\":" + f.get("hot") + ",\"new\":" + f.get("new")
				+ ",\"lau\":" + quote(str(f, "lau")) + ",\"ft_sdk_support\":" + f.get("ft_sdk_support")
				+ ",\"aliases\":[" + quote(str(f, "family")) + "],\"preview_text_ttf\":" + quote(PREVIEW + key) + "}";
	}

	private static byte[] subset(Map<String, Object> font, String text) throws IOException {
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

	// --- small helpers: strings and a minimal JSON reader for the catalog

	private static String str(Map<String, Object> map, String name) {
		return String.valueOf(map.get(name));
	}

	private static String between(String s, String prefix, String suffix) {
		return s.substring(prefix.length(), s.length() - suffix.length());
	}

	private static String quote(String s) {
		StringBuilder b = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') b.append('\\').append(c);
			else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
			else b.append(c);
		}
		return b.append('"').toString();
	}

	private static char skip(String s, int[] at) {
		while (Character.isWhitespace(s.charAt(at[0])) || s.charAt(at[0]) == ':' || s.charAt(at[0]) == ',') at[0]++;
		return s.charAt(at[0]);
	}

	// Reads one JSON value at at[0]; ':' and ',' are skipped like white space, which is enough for a trusted catalog.
	private static Object parse(String s, int[] at) {
		char c = skip(s, at);
		if (c == '{' || c == '[') {
			Map<String, Object> map = new LinkedHashMap<>();
			List<Object> list = new ArrayList<>();
			for (at[0]++; skip(s, at) != (c == '{' ? '}' : ']');) {
				if (c == '{') map.put((String) parse(s, at), parse(s, at));
				else list.add(parse(s, at));
			}
			at[0]++;
			return c == '{' ? map : list;
		}
		if (c == '"') {
			StringBuilder b = new StringBuilder();
			for (char d; (d = s.charAt(++at[0])) != '"';) {
				if (d == '\\') {
					d = s.charAt(++at[0]);
					if (d == 'u') {
						d = (char) Integer.parseInt(s.substring(at[0] + 1, at[0] + 5), 16);
						at[0] += 4;
					} else {
						d = "\"\\/\b\f\n\r\t".charAt("\"\\/bfnrt".indexOf(d));
					}
				}
				b.append(d);
			}
			at[0]++;
			return b.toString();
		}
		int start = at[0];
		while (at[0] < s.length() && ",:}] \t\r\n".indexOf(s.charAt(at[0])) < 0) at[0]++;
		String word = s.substring(start, at[0]);
		if (word.equals("true") || word.equals("false")) return Boolean.valueOf(word);
		if (word.equals("null")) return null;
		return word.matches("-?\\d+") ? (Object) Long.valueOf(word) : (Object) Double.valueOf(word);
	}

}
