/*
 * Stand-in for the app's backend servers (test code, not part of the app). It answers what the app asks
 * for: server info, account and purchase, message, version, channels, TV guide, images, help pages, play
 * channel, playlists, stream segments and server change. HTTPS on 127.0.0.1:18443 (main) and :18444
 * (backup streaming server, same handlers), keystore from -Dstub.keystore (PKCS12, password changeit).
 * Tests: StandInServer.start() (once per JVM), set the public fields, reset(), stop().
 * Command line: java -cp <test classes>:<gson jar> backend.StandInServer
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {

	public static final String HOST = "127.0.0.1";
	public static final int MAIN_PORT = 18443;
	public static final int BACKUP_PORT = 18444;
	/** Segment length in seconds; segment keys count from the epoch (key = unix seconds / TD). */
	public static final int TD = 10;
	public static final int DVR_WINDOW = 86400;
	public static final int LIVE_WINDOW = 90;

	public static final class Product {
		public final String sku, title, price;
		/** Subscription length a verified purchase adds. */
		public volatile long seconds;

		Product(String sku, String title, String price, int days) {
			this.sku = sku;
			this.title = title;
			this.price = price;
			this.seconds = days * 86400L;
		}
	}

	static final class Channel {
		final String name, chName, address, type, subs;
		final boolean guide;

		Channel(String name, String chName, String address, String type, String subs, boolean guide) {
			this.name = name;
			this.chName = chName;
			this.address = address;
			this.type = type;
			this.subs = subs;
			this.guide = guide;
		}

		boolean dvr() { return address.contains("DVR"); }
		boolean external() { return address.startsWith("ext/"); }
	}

	static final Channel[] CHANNELS = {
		new Channel("Haber 1", "haber1", "DVR/haber1", "0", "NO", true),
		new Channel("Spor Plus", "sporplus", "DVR/sporplus", "0", "YES", true),
		new Channel("Film TV", "filmtv", "live/filmtv", "0", "YES", true),
		new Channel("Cocuk TV", "cocuktv", "live/cocuktv", "0", "NO", false),
		new Channel("Muzik TV", "muziktv", "ext/muziktv", "0", "NO", true),
		new Channel("Magaza", "magaza", "store/magaza", "1", "NO", false),
	};
	static final String[] TITLES = { "Sabah Haberleri", "Gunun Ozeti", "Belgesel", "Dizi", "Sinema",
		"Spor Saati", "Ana Haber", "Gece Kusagi", "Muzik Listesi", "Cizgi Film" };

	static final class Account {
		final String userId, email;
		final String password;
		long expiry;
		final Set<String> devices = new HashSet<>();

		Account(String userId, String email, String password) {
			this.userId = userId;
			this.email = email;
			this.password = password;
		}
	}

	/** so in the server info: 1 off, 2 on. */
	public volatile int serverOptimization;
	/** Message and AdViewUrl of the message XML; null leaves the element out. */
	public volatile String message, adViewUrl;
	/** UserMessage and AppUrl of the version XML; null leaves the element out. */
	public volatile String userMessage, appUrl;
	public volatile String channelsVersion;
	/** A server change report whose speed (kbit/s) is below this gets the other server. */
	public volatile int lowSpeedKbps;
	public volatile int sleepTime;
	/** Delay before each segment answer, to make downloads slow. */
	public volatile int segmentDelayMs;
	/** Segments answered in chunks, without a length. */
	public volatile boolean chunkedSegments;
	/** Spaces before the server info reply's JSON, to make it long. */
	public volatile int serverInfoPadding;
	/** The TV guide zip answered only up to its middle. */
	public volatile boolean guideCutShort;
	/** Requests whose ":port/path" or path starts with an entry get 503. */
	public final Set<String> failing = ConcurrentHashMap.newKeySet();
	/** Last requests seen, as "port METHOD path?query". */
	public final List<String> requests = new ArrayList<>();
	public final List<Product> products = new ArrayList<>();

	private final Map<String, Account> accountsByEmail = new HashMap<>();
	private final Map<String, Account> accountsById = new HashMap<>();
	private final Map<String, Long> deviceExpiry = new HashMap<>();
	private final Map<String, Account> deviceAccount = new HashMap<>();
	private final Set<String> usedTokens = new HashSet<>();
	/** sid to {uid, stream}. */
	private final Map<String, String[]> sessions = new HashMap<>();

	private static StandInServer running;
	private final List<HttpsServer> servers = new ArrayList<>();
	private ExecutorService executor;
	private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
	private final SecureRandom random = new SecureRandom();

	private StandInServer() {
		reset();
	}

	public static synchronized StandInServer start() {
		if (running == null) {
			StandInServer s = new StandInServer();
			s.open();
			running = s;
		}
		return running;
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("Stand-in backend on https://" + HOST + ":" + MAIN_PORT + " and :" + BACKUP_PORT);
		Thread.currentThread().join();
	}

	private void open() {
		try {
			char[] pw = "changeit".toCharArray();
			KeyStore ks = KeyStore.getInstance("PKCS12", "SUN");
			try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub-keystore.p12"))) {
				ks.load(in, pw);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
			kmf.init(ks, pw);
			SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
			ctx.init(kmf.getKeyManagers(), null, null);
			executor = Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "stand-in-backend");
				t.setDaemon(true);
				return t;
			});
			for (int port : new int[] { MAIN_PORT, BACKUP_PORT }) {
				HttpsServer s = HttpsServer.create(new InetSocketAddress(HOST, port), 50);
				s.setHttpsConfigurator(new HttpsConfigurator(ctx));
				s.createContext("/", ex -> handle(ex, port));
				s.setExecutor(executor);
				s.start();
				servers.add(s);
			}
		} catch (IOException e) {
			stop();
			throw new UncheckedIOException(e);
		} catch (Exception e) {
			stop();
			throw new IllegalStateException(e);
		}
	}

	public void stop() {
		synchronized (StandInServer.class) {
			for (HttpsServer s : servers)
				s.stop(0);
			servers.clear();
			if (executor != null)
				executor.shutdownNow();
			if (running == this)
				running = null;
		}
	}

	/** Forgets accounts, subscriptions, tokens, sessions and requests, and restores the settings. */
	public synchronized void reset() {
		serverOptimization = 2;
		message = adViewUrl = userMessage = appUrl = null;
		channelsVersion = "1";
		lowSpeedKbps = 500;
		sleepTime = 30;
		segmentDelayMs = 0;
		chunkedSegments = guideCutShort = false;
		serverInfoPadding = 0;
		failing.clear();
		synchronized (requests) {
			requests.clear();
		}
		products.clear();
		products.add(new Product("abonelik_1ay", "1 Aylık Abonelik", "₺49,99", 30));
		products.add(new Product("abonelik_3ay", "3 Aylık Abonelik", "₺129,99", 90));
		products.add(new Product("abonelik_1yil", "1 Yıllık Abonelik", "₺449,99", 365));
		accountsByEmail.clear();
		accountsById.clear();
		deviceExpiry.clear();
		deviceAccount.clear();
		usedTokens.clear();
		sessions.clear();
	}

	public Product product(String sku) {
		for (Product p : products)
			if (p.sku.equals(sku))
				return p;
		return null;
	}

	/** Creates an account as a register would, without a device; returns its user id. */
	public synchronized String addAccount(String email, String password) {
		Account a = new Account(String.valueOf(1001 + accountsById.size()), email, password);
		accountsByEmail.put(email.toLowerCase(), a);
		accountsById.put(a.userId, a);
		return a.userId;
	}

	/** Sets the subscription end (unix seconds; 0 none) of an account (by e-mail) or else a device id. */
	public synchronized void setExpiry(String emailOrUid, long unixSeconds) {
		Account a = accountsByEmail.get(emailOrUid.toLowerCase());
		if (a != null)
			a.expiry = unixSeconds;
		else
			deviceExpiry.put(emailOrUid, unixSeconds);
	}

	/** The subscription end (unix seconds, 0 none) that a query from this device gets. */
	public synchronized long expiryOf(String uid) {
		Account a = deviceAccount.get(uid);
		return Math.max(deviceExpiry.getOrDefault(uid, 0L), a == null ? 0 : a.expiry);
	}

	public int count(String pathPrefix) {
		int n = 0;
		synchronized (requests) {
			for (String r : requests)
				if (r.split(" ")[2].startsWith(pathPrefix))
					n++;
		}
		return n;
	}

	public static long now() {
		return System.currentTimeMillis() / 1000;
	}

	private void handle(HttpExchange ex, int port) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String rawQuery = ex.getRequestURI().getRawQuery();
			synchronized (requests) {
				requests.add(port + " " + ex.getRequestMethod() + " " + path + (rawQuery == null ? "" : "?" + rawQuery));
				if (requests.size() > 1000)
					requests.remove(0);
			}
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			for (String f : failing) {
				if ((":" + port + path).startsWith(f) || path.startsWith(f)) {
					send(ex, 503, "text/plain", "unavailable");
					return;
				}
			}
			Map<String, String> q = query(rawQuery);
			if (path.equals("/serverinfo")) {
				send(ex, 200, "application/json; charset=utf-8", " ".repeat(serverInfoPadding) + gson.toJson(map(
						"msip", HOST + ":" + MAIN_PORT, "lsip", HOST + ":" + MAIN_PORT, "bsip", HOST + ":" + BACKUP_PORT,
						"so", serverOptimization, "t", now())));
			} else if (path.equals("/account")) {
				sendJson(ex, account(parse(body)));
			} else if (path.equals("/purchase")) {
				sendJson(ex, purchase(parse(body)));
			} else if (path.equals("/message")) {
				send(ex, 200, "text/xml; charset=utf-8", messageXml());
			} else if (path.equals("/version")) {
				send(ex, 200, "text/xml; charset=utf-8", versionXml());
			} else if (path.equals("/channels.xml")) {
				send(ex, 200, "text/xml; charset=utf-8", channelsXml());
			} else if (path.equals("/tvguide.zip")) {
				byte[] zip = tvGuideZip();
				send(ex, 200, "application/zip", guideCutShort ? Arrays.copyOf(zip, zip.length / 2) : zip);
			} else if (path.startsWith("/images/") && path.length() > 8) {
				send(ex, 200, "image/png", png(path.substring(8)));
			} else if (path.equals("/help") || path.startsWith("/forgetpassword") || path.equals("/ad") || path.equals("/app")) {
				send(ex, 200, "text/html; charset=utf-8", page(path, q));
			} else if (path.equals("/playchannel")) {
				sendJson(ex, playChannel(q, port));
			} else if (path.equals("/playlist")) {
				Object playlist = playlist(q);
				if (!q.getOrDefault("liveoffset", "").matches("-?[0-9]+"))
					send(ex, 400, "text/plain", "");
				else if (playlist == null)
					send(ex, 404, "text/plain", "");
				else
					sendJson(ex, playlist);
			} else if (path.startsWith("/dvr/") && path.endsWith(".ts")) {
				segment(ex, path, q);
			} else if (path.startsWith("/hls/") && path.endsWith(".m3u8")) {
				String stream = path.substring(5, path.length() - 5);
				Channel c = channelOfStream(stream);
				if (c == null || !sessionHas(q.get("sid"), stream))
					send(ex, 404, "text/plain", "");
				else
					send(ex, 200, "application/x-mpegURL", hlsPlaylist(stream, q.get("sid"), c));
			} else if (path.equals("/requestsc")) {
				sendJson(ex, serverChange(parse(body)));
			} else {
				send(ex, 404, "text/plain", "not found");
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e));
		} finally {
			ex.close();
		}
	}

	// ---- account and purchase ----

	private synchronized Map<String, Object> account(JsonObject r) {
		String action = str(r, "action"), uid = str(r, "uid"), a = action.toLowerCase();
		if (uid.isEmpty())
			return map("action", action, "status", -1);
		if (a.contains("logout") || a.contains("signout")) {
			Account acc = accountsById.get(str(r, "userid"));
			if (acc == null)
				return map("action", action, "status", -1);
			acc.devices.remove(uid);
			deviceAccount.remove(uid, acc);
			return map("action", action, "status", 0);
		}
		if (a.contains("login") || a.contains("signin") || a.contains("register") || a.contains("signup")) {
			String email = str(r, "username"), password = str(r, "password");
			Account acc = accountsByEmail.get(email.toLowerCase());
			if (a.contains("register") || a.contains("signup")) {
				if (acc != null)
					return map("action", action, "status", -11);
				if (email.isEmpty() || password.isEmpty())
					return map("action", action, "status", -10);
				acc = accountsById.get(addAccount(email, password));
			} else if (acc == null || !acc.password.equals(password)) {
				return map("action", action, "status", -10);
			}
			acc.devices.add(uid);
			deviceAccount.put(uid, acc);
			long exp = expiryOf(uid);
			return map("action", action, "status", 0, "userid", acc.userId, "premium", 0, "premiumuid", "",
					"expired", exp > now() ? 0 : 1, "expirydate", exp > 0 ? String.valueOf(exp) : null);
		}
		// subscription query: from start-up (with userid, getusername) or from the store (uid only)
		String userId = str(r, "userid");
		Account acc = userId.isEmpty() ? deviceAccount.get(uid) : accountsById.get(userId);
		boolean active = acc != null && acc.devices.contains(uid);
		long exp = Math.max(deviceExpiry.getOrDefault(uid, 0L), active ? acc.expiry : 0);
		return map("action", action, "status", 0, "userid", active ? acc.userId : "",
				"expired", exp > now() ? 0 : 1, "expirydate", exp > 0 ? String.valueOf(exp) : null,
				"username", active && r.has("getusername") && r.get("getusername").getAsInt() == 1 ? acc.email : null,
				"premium", 0, "premiumuid", "", "deviceactive", active || userId.isEmpty() ? 1 : 0);
	}

	private synchronized Map<String, Object> purchase(JsonObject r) {
		String action = str(r, "action"), uid = str(r, "uid"), receiptData = str(r, "receiptData");
		Map<String, Object> answer = map("action", action, "receiptData", receiptData, "expired", 1);
		JsonObject receipt;
		try {
			receipt = JsonParser.parseString(receiptData).getAsJsonObject();
		} catch (Exception e) {
			receipt = new JsonObject();
		}
		Product p = product(str(receipt, "productId"));
		String token = str(receipt, "purchaseToken");
		if (uid.isEmpty() || str(r, "signature").isEmpty() || p == null || token.isEmpty()
				|| !p.sku.equals(str(r, "productid"))) {
			answer.put("status", -2);
			return answer;
		}
		if (!usedTokens.add(token)) {
			answer.put("status", -4);
			return answer;
		}
		Account acc = accountsById.get(str(r, "userid"));
		if (acc == null)
			acc = deviceAccount.get(uid);
		if (acc != null)
			acc.expiry = Math.max(now(), acc.expiry) + p.seconds;
		else
			deviceExpiry.put(uid, Math.max(now(), deviceExpiry.getOrDefault(uid, 0L)) + p.seconds);
		long exp = expiryOf(uid);
		answer.put("status", 0);
		answer.put("expired", exp > now() ? 0 : 1);
		answer.put("expirydate", String.valueOf(exp));
		return answer;
	}

	// ---- XML, zip, images, pages ----

	private byte[] messageXml() {
		StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Messages>");
		element(x, "Message", message);
		element(x, "AdViewUrl", adViewUrl);
		return x.append("</Messages>\n").toString().getBytes(StandardCharsets.UTF_8);
	}

	private byte[] versionXml() {
		StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<VersionInfo>");
		element(x, "Version", channelsVersion);
		element(x, "ChannelsURL", "https://" + HOST + ":" + MAIN_PORT + "/channels.xml");
		element(x, "UserMessage", userMessage);
		element(x, "AppUrl", appUrl);
		x.append("<Products>");
		for (Product p : products) {
			x.append("<Product>");
			element(x, "SKU", p.sku);
			element(x, "Image", p.sku + ".png");
			element(x, "Price", p.price);
			element(x, "Title", p.title);
			element(x, "Type", "1");
			x.append("</Product>");
		}
		return x.append("</Products></VersionInfo>\n").toString().getBytes(StandardCharsets.UTF_8);
	}

	private byte[] channelsXml() {
		StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Channels>");
		element(x, "Version", channelsVersion);
		for (Channel c : CHANNELS) {
			x.append("\n<Channel>");
			element(x, "Name", c.name);
			element(x, "ChName", c.chName);
			element(x, "Image", c.chName + ".png");
			element(x, "Address", c.address);
			element(x, "Type", c.type);
			element(x, "Subs", c.subs);
			x.append("</Channel>");
		}
		return x.append("\n</Channels>\n").toString().getBytes(StandardCharsets.UTF_8);
	}

	/** Programmes from yesterday 00:00 to the end of tomorrow (local time), 30 to 120 minutes each. */
	static byte[] tvGuideZip() throws IOException {
		long from = LocalDate.now().minusDays(1).atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
		StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<TVGuide>");
		for (Channel c : CHANNELS) {
			if (!c.guide)
				continue;
			x.append("\n<Channel>");
			element(x, "Name", c.name);
			int h = Math.floorMod(c.chName.hashCode(), TITLES.length);
			for (long t = from, i = 0; t < from + 3 * 86400; i++) {
				x.append("<Program>");
				element(x, "unixtime", String.valueOf(t));
				element(x, "ProgramName", TITLES[(int) ((h + i) % TITLES.length)]);
				x.append("</Program>");
				t += 1800L * (1 + (h + i * 7) % 4);
			}
			x.append("</Channel>");
		}
		x.append("\n</TVGuide>\n");
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bos)) {
			zip.putNextEntry(new ZipEntry("tvguide.xml"));
			zip.write(x.toString().getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		}
		return bos.toByteArray();
	}

	/** A 64x64 PNG of one colour that follows from the name. */
	static byte[] png(String name) throws IOException {
		BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		int rgb = java.awt.Color.HSBtoRGB(Math.floorMod(name.hashCode(), 360) / 360f, 0.6f, 0.85f);
		for (int y = 0; y < 64; y++)
			for (int x = 0; x < 64; x++)
				img.setRGB(x, y, rgb);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ImageIO.write(img, "png", bos);
		return bos.toByteArray();
	}

	static byte[] page(String path, Map<String, String> q) {
		String title = path.equals("/help") ? "Yardım" : path.startsWith("/forgetpassword") ? "Şifremi unuttum"
				: path.equals("/ad") ? "Reklam" : "Uygulama";
		StringBuilder h = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
				.append(esc(title)).append("</title></head><body><h1>").append(esc(title)).append("</h1>");
		if (path.startsWith("/forgetpassword/"))
			h.append("<p>Kullanıcı: ").append(esc(path.substring(16))).append("</p>");
		h.append("<ul>");
		for (Map.Entry<String, String> e : q.entrySet())
			for (String part : e.getValue().split(";"))
				h.append("<li>").append(esc(e.getKey())).append(": ").append(esc(decode(part))).append("</li>");
		return h.append("</ul></body></html>\n").toString().getBytes(StandardCharsets.UTF_8);
	}

	// ---- streaming ----

	private synchronized Map<String, Object> playChannel(Map<String, String> q, int port) throws Exception {
		String name = q.getOrDefault("channel", ""), uid = q.getOrDefault("uid", ""), t = q.getOrDefault("t", "");
		if (uid.isEmpty() || !md5("uid" + uid + "ch" + name + "t" + t).equals(q.get("token")))
			return map("status", -2, "message", "Geçersiz istek.");
		Channel c = null;
		for (Channel ch : CHANNELS)
			if (ch.chName.equals(name) && !ch.type.equals("1"))
				c = ch;
		if (c == null)
			return map("status", -3, "message", "Kanal bulunamadı.");
		if (c.subs.equalsIgnoreCase("YES") && expiryOf(uid) <= now())
			return map("status", -1, "message", "Bu kanalı izlemek için abone olmalısınız.");
		String sid = q.get("sid");
		if (sid == null || !sessions.containsKey(sid) || !sessions.get(sid)[0].equals(uid)) {
			byte[] b = new byte[8];
			random.nextBytes(b);
			sid = hex(b);
		}
		String quality = q.getOrDefault("quality", "0");
		String stream = c.chName + "_q" + (quality.matches("[0-9]") ? quality : "0");
		sessions.put(sid, new String[] { uid, stream });
		String base = "https://" + HOST + ":" + port;
		boolean own = !c.external();
		return map("status", 0, "message", "", "external", own ? 0 : 1,
				"url", own ? "/playlist?stream=" + stream + "&sid=" + sid : base + "/hls/" + stream + ".m3u8?sid=" + sid,
				"server", HOST.substring(0, HOST.indexOf('.')), "si", port == MAIN_PORT ? 0 : 1,
				"dvr", c.dvr() ? 1 : 0, "sid", sid, "playlist", own ? window(stream, c) : null);
	}

	/** The playlist window now: end is the live segment, start lies the DVR (or live) window before. */
	static Map<String, Object> window(String stream, Channel c) {
		long now = now();
		long end = now / TD, start = end - (c.dvr() ? DVR_WINDOW : LIVE_WINDOW) / TD;
		return map("stream", stream, "td", TD, "time", now, "start", start, "end", end,
				"totalDuration", (end - start) * TD);
	}

	private Map<String, Object> playlist(Map<String, String> q) {
		String stream = q.getOrDefault("stream", "");
		Channel c = channelOfStream(stream);
		if (c == null || !sessionHas(q.get("sid"), stream))
			return null;
		return window(stream, c);
	}

	private synchronized boolean sessionHas(String sid, String stream) {
		String[] s = sid == null ? null : sessions.get(sid);
		return s != null && s[1].equals(stream);
	}

	static Channel channelOfStream(String stream) {
		int i = stream.lastIndexOf("_q");
		for (Channel c : CHANNELS)
			if (i > 0 && c.chName.equals(stream.substring(0, i)) && !c.type.equals("1"))
				return c;
		return null;
	}

	private static String hlsPlaylist(String stream, String sid, Channel c) {
		long end = (Long) window(stream, c).get("end");
		StringBuilder p = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + TD
				+ "\n#EXT-X-MEDIA-SEQUENCE:" + (end - 3) + "\n");
		for (long k = end - 3; k <= end; k++)
			p.append("#EXTINF:").append(TD).append(",\n/dvr/").append(stream).append('/').append(k).append(".ts?sid=").append(sid).append('\n');
		return p.toString();
	}

	private void segment(HttpExchange ex, String path, Map<String, String> q) throws Exception {
		String[] parts = path.split("/");
		String stream = parts.length == 4 ? parts[2] : "";
		Channel c = channelOfStream(stream);
		String keyStr = parts.length == 4 ? parts[3].substring(0, parts[3].length() - 3) : "";
		if (c == null || !keyStr.matches("[0-9]{1,12}") || !sessionHas(q.get("sid"), stream)) {
			send(ex, 404, "text/plain", "");
			return;
		}
		long key = Long.parseLong(keyStr);
		Map<String, Object> w = window(stream, c);
		if (key < (Long) w.get("start") || key > (Long) w.get("end")) {
			send(ex, 404, "text/plain", "");
			return;
		}
		if (segmentDelayMs > 0)
			Thread.sleep(segmentDelayMs);
		byte[] ts = transportStream(stream, key);
		if (!chunkedSegments) {
			send(ex, 200, "video/mp2t", ts);
			return;
		}
		ex.getResponseHeaders().set("Content-Type", "video/mp2t");
		ex.sendResponseHeaders(200, 0);
		ex.getResponseBody().write(ts);
	}

	/**
	 * An MPEG-TS segment of 188-byte packets: PAT, PMT (one H.264 stream on PID 0x100), then a PES
	 * packet whose PTS follows the key, with payload bytes generated from stream and key.
	 */
	static byte[] transportStream(String stream, long key) {
		int quality = stream.charAt(stream.length() - 1) - '0';
		int packets = 300 * (1 + Math.max(0, Math.min(quality, 2))) + (int) (key % 50);
		byte[] b = new byte[packets * 188];
		Random r = new Random(stream.hashCode() * 1_000_003L + key);
		r.nextBytes(b);
		int[] pat = { 0x00, 0xB0, 13, 0, 1, 0xC1, 0, 0, 0, 1, 0xF0, 0x00 };
		int[] pmt = { 0x02, 0xB0, 18, 0, 1, 0xC1, 0, 0, 0xE1, 0x00, 0xF0, 0, 0x1B, 0xE1, 0x00, 0xF0, 0 };
		long pts = (key * TD * 90000L) & 0x1FFFFFFFFL;
		int[] pes = { 0, 0, 1, 0xE0, 0, 0, 0x80, 0x80, 5,
				(int) (0x21 | (pts >> 29 & 0x0E)), (int) (pts >> 22 & 0xFF), (int) (pts >> 14 | 1) & 0xFF,
				(int) (pts >> 7 & 0xFF), (int) (pts << 1 | 1) & 0xFF, 0, 0, 0, 1, 0x09, 0xF0 };
		for (int i = 0; i < packets; i++) {
			int o = i * 188, pid = i == 0 ? 0 : i == 1 ? 0x1000 : 0x100;
			b[o] = 0x47;
			b[o + 1] = (byte) ((i < 3 ? 0x40 : 0) | pid >> 8);
			b[o + 2] = (byte) pid;
			b[o + 3] = (byte) (0x10 | (i < 2 ? 0 : (i - 2) & 0x0F));
			if (i < 2) {
				int[] section = i == 0 ? pat : pmt;
				b[o + 4] = 0;
				for (int j = 0; j < section.length; j++)
					b[o + 5 + j] = (byte) section[j];
				int crc = crc32Mpeg(b, o + 5, section.length);
				for (int j = 0; j < 4; j++)
					b[o + 5 + section.length + j] = (byte) (crc >>> (24 - 8 * j));
				for (int j = o + 9 + section.length; j < o + 188; j++)
					b[j] = (byte) 0xFF;
			} else if (i == 2) {
				for (int j = 0; j < pes.length; j++)
					b[o + 4 + j] = (byte) pes[j];
			}
		}
		return b;
	}

	static int crc32Mpeg(byte[] b, int off, int len) {
		int crc = 0xFFFFFFFF;
		for (int i = off; i < off + len; i++) {
			crc ^= (b[i] & 0xFF) << 24;
			for (int k = 0; k < 8; k++)
				crc = crc < 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
		}
		return crc;
	}

	private synchronized Map<String, Object> serverChange(JsonObject report) {
		JsonObject req = report.has("request") && report.get("request").isJsonObject()
				? report.getAsJsonObject("request") : null;
		if (req == null || !sessions.containsKey(str(report, "sid")) || !req.has("speed")
				|| req.get("speed").getAsInt() >= lowSpeedKbps)
			return map("si", -1, "sleeptime", 0);
		int si = req.has("si") && req.get("si").getAsInt() == 1 ? 0 : 1;
		return map("sip", HOST + ":" + (si == 0 ? MAIN_PORT : BACKUP_PORT), "si", si, "sleeptime", sleepTime);
	}

	// ---- helpers ----

	private void sendJson(HttpExchange ex, Object o) throws IOException {
		send(ex, 200, "application/json; charset=utf-8", gson.toJson(o));
	}

	static void send(HttpExchange ex, int code, String type, String body) throws IOException {
		send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0)
			ex.getResponseBody().write(body);
	}

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	/** The JSON object of a body; a form-encoded body is decoded first. Anything else gives an empty object. */
	static JsonObject parse(String body) {
		try {
			String s = body.trim().startsWith("{") ? body : decode(body);
			return JsonParser.parseString(s.substring(s.indexOf('{'))).getAsJsonObject();
		} catch (Exception e) {
			return new JsonObject();
		}
	}

	static String str(JsonObject o, String key) {
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
	}

	static Map<String, String> query(String raw) {
		Map<String, String> m = new LinkedHashMap<>();
		if (raw != null)
			for (String part : raw.split("&")) {
				int i = part.indexOf('=');
				if (!part.isEmpty())
					m.put(decode(i < 0 ? part : part.substring(0, i)), i < 0 ? "" : decode(part.substring(i + 1)));
			}
		return m;
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	static void element(StringBuilder x, String name, String value) {
		if (value != null)
			x.append('<').append(name).append('>').append(esc(value)).append("</").append(name).append('>');
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String md5(String s) throws Exception {
		return hex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
	}

	static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02x", x & 0xFF));
		return sb.toString();
	}
}
