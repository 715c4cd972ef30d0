/*
 * Stand-in for the app's server, which cannot be had here; written from the client's code alone
 * (ApiAgent, Model, LocalStorageManager, DownloadManager, the api wire classes). One program on
 * 127.0.0.1 serves:
 *  - the REST API under /api: accounts (signup, login by email/password, Facebook token or library
 *    card/PIN, auto-login, logout, forgotPassword, one-time tokens), JSESSIONID sessions, signed
 *    calls checked with DigestUtils (Content-Md5 and HMAC), each user's library (shelves, books,
 *    order), reading data (bookmarks, position, font size), pay-per-read consumption and balance,
 *    and the store (/api/warehouse, purchase, follow);
 *  - the client settings JSON (/client_settings.json), book files and covers under /static (books
 *    built by BookMaker as encrypted EPUB archives), and plain web pages (terms, privacy, catalog,
 *    invitation, top-up whose billing answers unpaid, logout).
 * State lives in memory; the catalog is read from stubs/server/catalog.json (or -Dstandin.catalog).
 * Start: java -cp <app classes and jackson> com.syvozo.server.StandInServer [port] (default 18080, or
 * -Dstandin.port), or mvn -q compile exec:java -Dexec.mainClass=com.syvozo.server.StandInServer;
 * tests call StandInServer.start(port) and stop().
 */
package com.syvozo.server;

import com.syvozo.common.DigestUtils;
import com.syvozo.common.IntervalMap;
import com.syvozo.common.SC_CODES;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

public class StandInServer {

	public static final int DEFAULT_PORT = 18080;
	public static final String DEFAULT_CATALOG = "stubs/server/catalog.json";
	private static final ObjectMapper JSON = new ObjectMapper();
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final int[] COVER_SIZES = {'x', 300, 450, 'm', 200, 300, 'h', 150, 225, 's', 100, 150, 'l', 75, 112};
	private static final int MY_BOOKS = 0, TYPE_PRIVATE = 10, TYPE_SUGGESTIONS = 13, TYPE_SHARED = 20, TYPE_MY_BOOKS = 40;
	private static final int DELETED = 10, OTP_MINUTES = 10;

	static class ApiError extends Exception {
		final int code;

		ApiError(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	static class Account {
		long id;
		String email, password, key, nick, fbToken, referer, resetToken;
		int authType, status;
		boolean freeReading;
		double balance;
		long signupTime, loginTime, profileTime, balanceTime;
		final Set<String> devices = new HashSet<String>();
		final List<Long> myBooks = new ArrayList<Long>();
		final Map<Long, Integer> links = new HashMap<Long, Integer>(); // shelf id -> priority
		final Set<Long> dropped = new HashSet<Long>();
		final Map<Long, Long> purchases = new TreeMap<Long, Long>();
		final Map<Long, Usage> usage = new TreeMap<Long, Usage>();
		final Map<Long, ObjectNode> readingData = new TreeMap<Long, ObjectNode>();
		final List<String> invited = new ArrayList<String>();
	}

	static class ShelfRec {
		long id, ownerId; // ownerId 0: the catalog's public shelves
		String name, description, creatorEmail, creatorNick;
		int color, type, status;
		List<Long> books = new ArrayList<Long>();
	}

	static class Usage {
		final IntervalMap map = new IntervalMap();
		long earliest = Long.MAX_VALUE, latest;
		double spending;
	}

	static class BookRec {
		long id;
		double price;
		int color;
		String provider, fileName;
		Map<String, Object> json;
		byte[] file;
	}

	static class Otp {
		long userId, expires;
	}

	private final HttpServer http;
	private final ExecutorService pool;
	private final String base;
	private final JsonNode catalog;
	private final long started = System.currentTimeMillis();
	private final Map<Long, BookRec> books = new LinkedHashMap<Long, BookRec>();
	private final Map<String, BookRec> bookFiles = new HashMap<String, BookRec>();
	private final Map<String, byte[]> covers = new HashMap<String, byte[]>();
	private final Map<Long, ShelfRec> shelves = new TreeMap<Long, ShelfRec>();
	private final Map<Long, Account> users = new TreeMap<Long, Account>();
	private final Map<String, Long> sessions = new HashMap<String, Long>(), webSessions = new HashMap<String, Long>();
	private final Map<String, Otp> otps = new HashMap<String, Otp>();
	private long nextUserId = 5, nextShelfId = 10000;
	private boolean log;

	public static void main(String[] args) throws IOException {
		StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("standin.port", DEFAULT_PORT));
		server.log = true;
		System.out.println("Server stand-in listening on " + server.base);
	}

	public static StandInServer start(int port) throws IOException {
		return start(port, new File(System.getProperty("standin.catalog", DEFAULT_CATALOG)));
	}

	public static StandInServer start(int port, File catalogFile) throws IOException {
		StandInServer server = new StandInServer(port, catalogFile);
		server.http.start();
		return server;
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	/** Test-only: sets a user's status, 0 normal, 683 blocked or 684 suspended. */
	public synchronized void setUserStatus(long userId, int status) {
		users.get(userId).status = status;
	}

	private StandInServer(int port, File catalogFile) throws IOException {
		catalog = JSON.readTree(catalogFile);
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
		base = "http://127.0.0.1:" + http.getAddress().getPort();
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stand-in-server");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(pool);
		http.createContext("/", this::handle);
		loadCatalog();
	}

	// ---------------------------------------------------------------- catalog

	private void loadCatalog() throws IOException {
		Map<Long, List<String>> genreNames = new HashMap<Long, List<String>>();
		for (JsonNode g : catalog.path("genres"))
			for (JsonNode id : g.path("books")) {
				genreNames.computeIfAbsent(id.asLong(), k -> new ArrayList<String>()).add(g.path("name").asText());
			}
		for (JsonNode b : catalog.path("books")) {
			BookRec r = new BookRec();
			r.id = b.path("id").asLong();
			r.price = b.path("price_usd").asDouble();
			r.provider = b.path("provider").asText();
			r.color = color(b.path("color").asText());
			String title = b.path("title").asText(), authors = b.path("authors").asText();
			List<String[]> chapters = new ArrayList<String[]>();
			int words = 0;
			for (JsonNode c : b.path("chapters")) {
				chapters.add(new String[] {c.path("title").asText(), c.path("text").asText()});
				words += c.path("text").asText().split("\\s+").length;
			}
			byte[] plain = BookMaker.epub(r.id, title, authors, chapters), key = BookMaker.key(r.id, title);
			r.file = BookMaker.encrypt(plain, key);
			r.fileName = r.id + "_" + hex(BookMaker.sha256(plain)).substring(0, 8) + ".epub";
			String description = b.path("description").asText();
			List<String> genres = genreNames.getOrDefault(r.id, new ArrayList<String>());
			r.json = obj("book_id", r.id, "isbn", b.path("isbn").asText(), "title", title, "authors", authors, "genres", String.join(", ", genres),
					"publisher_name", b.path("publisher_name").asText(), "publication_date", date(b.path("publication_date").asText()),
					"price_usd", r.price, "book_description", description, "book_description_short",
					description.length() > 80 ? description.substring(0, 77) + "..." : description, "num_of_pages", words / 250 + 1,
					"book_url", "/books/" + r.fileName, "cover_url", "/covers/" + r.id + "_?.png", "book_key", key, "book_status", 0,
					"provider", r.provider);
			books.put(r.id, r);
			bookFiles.put(r.fileName, r);
		}
		for (JsonNode s : catalog.path("shelves")) {
			ShelfRec r = newShelf(s.path("id").asLong(), 0, staff("email"), staff("nick_name"), TYPE_SHARED);
			r.name = s.path("name").asText();
			r.description = s.path("description").asText();
			r.color = color(s.path("color").asText());
			r.books = knownBooks(s.path("books"));
		}
		for (JsonNode u : catalog.path("users")) {
			Account a = newAccount(u.path("email").asText(), u.path("password").asText(), u.path("nick_name").asText(), 0);
			a.balance = u.path("balance_usd").asDouble();
			a.status = u.path("status").asInt();
			a.myBooks.addAll(knownBooks(u.path("books")));
		}
	}

	private String staff(String field) {
		return catalog.path("staff").path(field).asText();
	}

	private List<Long> knownBooks(JsonNode ids) {
		List<Long> list = new ArrayList<Long>();
		for (JsonNode id : ids)
			if (books.containsKey(id.asLong()) && !list.contains(id.asLong()))
				list.add(id.asLong());
		return list;
	}

	private JsonNode library(int code) {
		for (JsonNode lib : catalog.path("libraries"))
			if (lib.path("code").asText().equals(String.valueOf(code)))
				return lib;
		return null;
	}

	private Map<String, Object> clientSettings() {
		Map<String, Object> s = new LinkedHashMap<String, Object>();
		s.put("static_content_url", base + "/static");
		s.put("facebook_share_url", base + "/book/id-#");
		JsonNode levels = catalog.path("settings");
		for (String k : new String[] {"charge_start_time_in_millisec", "balance_notice_level", "balance_warn_level", "balance_block_level"})
			s.put(k, levels.get(k));
		List<Object> libraries = new ArrayList<Object>();
		for (JsonNode lib : catalog.path("libraries"))
			libraries.add(obj("name", lib.path("name").asText(), "code", lib.path("code").asText(), "loginDisplay", lib.path("loginDisplay").asText()));
		s.put("libraries", libraries);
		return s;
	}

	// ---------------------------------------------------------------- accounts and shelves

	private Account newAccount(String email, String password, String nick, int authType) {
		Account a = new Account();
		a.id = nextUserId++;
		a.email = email;
		a.password = password;
		a.nick = nick != null ? nick : email.substring(0, Math.max(0, email.indexOf('@')));
		a.authType = authType;
		a.key = hex(random(24));
		a.signupTime = a.profileTime = a.balanceTime = System.currentTimeMillis();
		a.balance = catalog.path("signup_bonus_usd").asDouble();
		users.put(a.id, a);
		// Every user gets a suggestions shelf of the catalog's picks, second after My Books.
		ShelfRec suggestions = newShelf(nextShelfId++, a.id, staff("email"), staff("nick_name"), TYPE_SUGGESTIONS);
		suggestions.name = "We Recommend";
		suggestions.description = "Books picked for you by the editors";
		suggestions.color = color("#27a598");
		suggestions.books = knownBooks(catalog.path("suggested_books"));
		a.links.put(suggestions.id, 1);
		return a;
	}

	private ShelfRec newShelf(long id, long ownerId, String creatorEmail, String creatorNick, int type) {
		ShelfRec s = new ShelfRec();
		s.id = id;
		s.ownerId = ownerId;
		s.creatorEmail = creatorEmail;
		s.creatorNick = creatorNick;
		s.type = type;
		shelves.put(id, s);
		return s;
	}

	private Account byEmail(String email) {
		for (Account a : users.values())
			if (a.email.equalsIgnoreCase(email))
				return a;
		return null;
	}

	private Account account(Long id) throws ApiError {
		Account a = id == null ? null : users.get(id);
		if (a == null)
			throw new ApiError(SC_CODES.UNKNOWN_USER_ID, "Unknown user");
		return a;
	}

	private static boolean publicShelf(ShelfRec s) {
		return s.status != DELETED && s.type == TYPE_SHARED;
	}

	// ---------------------------------------------------------------- HTTP plumbing

	private void handle(HttpExchange x) throws IOException {
		try {
			String path = x.getRequestURI().getPath();
			if (log)
				System.out.println(x.getRequestMethod() + " " + x.getRequestURI());
			if (path.startsWith("/api/"))
				api(x, path);
			else if (path.startsWith("/static/"))
				staticFile(x, path.substring("/static".length()));
			else if (path.equals("/client_settings.json"))
				send(x, 200, "application/json; charset=utf-8", JSON.writeValueAsBytes(clientSettings()));
			else
				synchronized (this) {
					web(x, path);
				}
		} catch (Exception e) {
			e.printStackTrace();
			send(x, 500, "text/plain; charset=utf-8", ("Server error: " + e).getBytes(StandardCharsets.UTF_8));
		} finally {
			x.close();
		}
	}

	private void api(HttpExchange x, String path) throws IOException {
		String body = new String(readAll(x.getRequestBody()), StandardCharsets.UTF_8);
		Object reply;
		int status = 200;
		try {
			JsonNode in;
			try {
				in = body.trim().isEmpty() ? JSON.createObjectNode() : JSON.readTree(body);
			} catch (IOException e) {
				throw new ApiError(SC_CODES.SYS_WRONG_PARAMETER, "The request body is not JSON");
			}
			synchronized (this) {
				reply = route(x, x.getRequestMethod() + " " + path, in, body, query(x.getRequestURI().getRawQuery()));
			}
		} catch (ApiError e) {
			status = e.code;
			reply = obj("errCode", e.code, "errMsg", e.getMessage());
		}
		if (reply == null)
			send(x, 404, "text/plain; charset=utf-8", ("No such API: " + path).getBytes(StandardCharsets.UTF_8));
		else
			send(x, status, "application/json; charset=utf-8", JSON.writeValueAsBytes(reply));
	}

	private static void send(HttpExchange x, int status, String type, byte[] body) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(status, body.length);
		x.getResponseBody().write(body);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
		return out.toByteArray();
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null)
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		return q;
	}

	private static List<String> cookies(HttpExchange x, String name) {
		List<String> values = new ArrayList<String>();
		List<String> headers = x.getRequestHeaders().get("Cookie");
		if (headers != null)
			for (String header : headers)
				for (String part : header.split(";"))
					if (part.trim().startsWith(name + "="))
						values.add(part.trim().substring(name.length() + 1));
		return values;
	}

	private String newSession(HttpExchange x, Map<String, Long> table, String cookie, long userId) {
		String id = hex(random(16));
		table.put(id, userId);
		x.getResponseHeaders().add("Set-Cookie", cookie + "=" + id + "; Path=/");
		return id;
	}

	/** The user of any valid session among the request's cookies (the client may send several). */
	private Account sessionUser(HttpExchange x, Map<String, Long> table, String cookie) {
		for (String id : cookies(x, cookie))
			if (table.containsKey(id) && users.containsKey(table.get(id)))
				return users.get(table.get(id));
		return null;
	}

	/** Signed calls: HMAC(user key, timestamp + Content-Md5) with the shared DigestUtils; the body MD5 is checked when the body is ASCII. */
	private void verify(HttpExchange x, Account a, String body) throws ApiError {
		String md5 = x.getRequestHeaders().getFirst("Content-Md5"), hmac = x.getRequestHeaders().getFirst("HMAC");
		int comma = hmac == null ? -1 : hmac.indexOf(',');
		if (md5 == null || comma <= 0)
			throw new ApiError(SC_CODES.SECURITY_HMAC_ERROR, "Missing or malformed HMAC header");
		byte[] expected = DigestUtils.calculateHMAC(a.key, hmac.substring(0, comma).getBytes(StandardCharsets.UTF_8),
				md5.getBytes(StandardCharsets.UTF_8));
		byte[] given;
		try {
			given = Base64.getDecoder().decode(hmac.substring(comma + 1).trim());
		} catch (IllegalArgumentException e) {
			given = new byte[0];
		}
		if (!MessageDigest.isEqual(expected, given))
			throw new ApiError(SC_CODES.SECURITY_HMAC_MISMATCH, "The request signature does not match");
		if (StandardCharsets.US_ASCII.newEncoder().canEncode(body)
				&& !md5.equals(Base64.getEncoder().encodeToString(DigestUtils.calculateMd5(body.getBytes(StandardCharsets.UTF_8)))))
			throw new ApiError(SC_CODES.SECURITY_HMAC_MISMATCH, "Content-Md5 does not match the body");
		checkStatus(a);
	}

	private static void checkStatus(Account a) throws ApiError {
		if (a.status == SC_CODES.LOGIN_BLOCKED_USER)
			throw new ApiError(a.status, "This account is blocked.");
		if (a.status == SC_CODES.LOGIN_SUSPENDED_USER)
			throw new ApiError(a.status, "This account is suspended.");
	}

	/** A session call: the session's user, signed with its key; no session gives 631. */
	private Account sessionCall(HttpExchange x, String body) throws ApiError {
		Account a = sessionUser(x, sessions, "JSESSIONID");
		if (a == null)
			throw new ApiError(SC_CODES.LOGIN_REQUIRED, "Please log in");
		verify(x, a, body);
		return a;
	}

	/** A call naming its user (path or query); a session, if any, must be that user's. */
	private Account namedCall(HttpExchange x, String id, String body) throws ApiError {
		Account a;
		try {
			a = account(Long.valueOf(id));
		} catch (NumberFormatException e) {
			throw new ApiError(SC_CODES.SYS_WRONG_PARAMETER, "Bad user id");
		}
		verify(x, a, body);
		Account s = sessionUser(x, sessions, "JSESSIONID");
		if (s != null && s != a)
			throw new ApiError(SC_CODES.SYS_WRONG_PARAMETER, "The user id is not the session's");
		return a;
	}

	// ---------------------------------------------------------------- API

	private Object route(HttpExchange x, String call, JsonNode in, String body, Map<String, String> q) throws ApiError {
		String[] p = call.split("/");
		String last = p[p.length - 1];
		if (call.equals("POST /api/auth/signup"))
			return signup(in);
		if (call.equals("POST /api/auth/forgotPassword")) {
			Account a = byEmail(String.valueOf(text(in, "email")));
			if (a == null)
				throw new ApiError(SC_CODES.UNKNOWN_EMAIL_ADDRESS, "No account has this email address");
			a.resetToken = hex(random(12));
			return obj("email", a.email);
		}
		if (call.equals("POST /api/auth/login"))
			return login(x, in, body);
		if (call.equals("POST /api/auth/logout")) {
			Account a = account(lng(in, "user_id"));
			verify(x, a, body);
			for (String id : cookies(x, "JSESSIONID"))
				sessions.remove(id);
			a.devices.remove(in.path("device").path("muid").asText());
			return obj("user_id", a.id);
		}
		if (call.equals("POST /api/auth/generateOTP")) {
			Account a = namedCall(x, q.get("user_id"), body);
			Otp otp = new Otp();
			otp.userId = a.id;
			otp.expires = System.currentTimeMillis() + OTP_MINUTES * 60000L;
			String token = hex(random(16));
			otps.put(token, otp);
			return obj("token", token, "request_time", iso(System.currentTimeMillis()), "auto_expiration_time", iso(otp.expires));
		}
		if (call.startsWith("POST /api/consume/"))
			return consume(namedCall(x, last, body), in);
		if (call.startsWith("GET /api/warehouse/") || call.startsWith("POST /api/warehouse/"))
			return warehouse(call, p, q);
		if (!call.startsWith("GET /api/user/") && !call.startsWith("POST /api/user/") && !call.startsWith("GET /api/interact/")
				&& !call.startsWith("POST /api/interact/"))
			return null;
		Account a = sessionCall(x, body);
		switch (call) {
		case "GET /api/user/library":
			return snapshot(a);
		case "POST /api/user/library":
			return applyLibrary(a, in);
		case "GET /api/user/profile":
			return userJson(a);
		case "POST /api/user/profile":
			return setProfile(a, in);
		case "GET /api/user/libraryBookIds":
			return libraryBooks(a);
		case "GET /api/user/libraryShelfIds":
			List<Long> ids = new ArrayList<Long>(Collections.singletonList(0L));
			ids.addAll(linkedShelves(a));
			return ids;
		case "POST /api/interact/bookUpdate":
			return saveReadingData(a, in);
		case "GET /api/interact/bookUpdates":
			return obj("books_data", new ArrayList<Object>(a.readingData.values()));
		}
		if (call.startsWith("POST /api/user/purchase/")) {
			BookRec b = book(last);
			if (!a.myBooks.contains(b.id))
				a.myBooks.add(0, b.id);
			if (!a.purchases.containsKey(b.id))
				a.purchases.put(b.id, System.currentTimeMillis());
			return obj("book", b.json, "purchase", purchaseJson(a, b.id));
		}
		if (call.startsWith("POST /api/user/follow/")) {
			ShelfRec s = shelves.get(parseId(last));
			if (s == null || !publicShelf(s))
				throw new ApiError(SC_CODES.UNKNOWN_SHELF_ID, "Unknown shelf");
			if (!a.links.containsKey(s.id))
				a.links.put(s.id, maxPriority(a) + 1);
			a.dropped.remove(s.id);
			return storeShelfJson(s);
		}
		return null;
	}

	private Object signup(JsonNode in) throws ApiError {
		String email = text(in, "email"), password = text(in, "password"), nick = text(in, "nick_name");
		checkProfile(email, password, nick, null);
		Account a = newAccount(email.trim(), password, nick, 0);
		a.referer = text(in, "referer");
		return userJson(a);
	}

	private void checkProfile(String email, String password, String nick, Account self) throws ApiError {
		if (email != null || self == null) {
			if (email == null || !email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
				throw new ApiError(SC_CODES.SIGNUP_INVALID_EMAIL_ADDRESS, "Please enter a valid email address");
			Account other = byEmail(email.trim());
			if (other != null && other != self)
				throw new ApiError(SC_CODES.SIGNUP_EMAIL_ADDRESS_ALREADY_USED, "This email address is already registered");
		}
		if ((password != null || self == null) && (password == null || password.length() < 6))
			throw new ApiError(SC_CODES.SIGNUP_INVALID_PASSWORD, "The password must have at least 6 characters");
		if (nick != null && (nick.trim().isEmpty() || nick.length() > 40))
			throw new ApiError(SC_CODES.PROFILE_INVALID_NICK_NAME, "The nick name must have 1 to 40 characters");
	}

	private Object login(HttpExchange x, JsonNode in, String body) throws ApiError {
		Long userId = lng(in, "user_id");
		int type = in.path("authentication_type").asInt(0);
		String muid = text(in.path("device"), "muid"), password = text(in, "password"), token = text(in, "authentication_token");
		Account a;
		if (userId != null) {
			a = account(userId);
			verify(x, a, body);
			if (!in.has("authentication_type") && password == null && token == null) {
				// auto-login: only from a device this user logged in on
				if (muid == null || !a.devices.contains(muid))
					throw new ApiError(SC_CODES.LOGIN_AUTO_LOGIN_FORBIDDEN, "Please log in again on this device");
			} else if (type == 1 ? token == null || token.isEmpty() || a.fbToken == null : !String.valueOf(password).equals(a.password)) {
				throw new ApiError(type >= 3 ? SC_CODES.LOGIN_LIBRARY_INCORRECT_CARD_NUMBER_OR_PIN
						: type == 1 ? SC_CODES.LOGIN_SSO_TOKEN_INVALID : SC_CODES.LOGIN_INCORRECT_PASSWORD, "Incorrect login details");
			}
		} else if (type == 1) {
			String email = text(in, "email");
			if (token == null || token.isEmpty())
				throw new ApiError(SC_CODES.LOGIN_SSO_TOKEN_INVALID, "Facebook login failed: no access token");
			if (email == null || !email.contains("@"))
				throw new ApiError(SC_CODES.SIGNUP_INVALID_EMAIL_ADDRESS, "Facebook gave no email address");
			a = byEmail(email);
			if (a == null) {
				// a new account needs a password: the app asks for one on 625 and logs in again with it
				if (password == null)
					throw new ApiError(SC_CODES.SIGNUP_NO_PASSWORD, "Please choose a password");
				checkProfile(email, password, null, null);
				a = newAccount(email, password, null, 1);
				a.referer = text(in, "referer");
			}
			a.fbToken = token;
		} else if (type >= 3) {
			JsonNode lib = library(type);
			if (lib == null)
				throw new ApiError(SC_CODES.INTEGRATION_UNKNOWN_ERC_LIBRARY, "Unknown library");
			boolean noPin = "BARCODENOPASSWORD".equals(lib.path("loginDisplay").asText());
			JsonNode card = null;
			for (JsonNode c : lib.path("cards"))
				if (c.path("card").asText().equals(token) && (noPin || c.path("pin").asText().equals(password)))
					card = c;
			if (card == null)
				throw new ApiError(SC_CODES.LOGIN_LIBRARY_INCORRECT_CARD_NUMBER_OR_PIN, "Incorrect card number or PIN");
			String email = token.toLowerCase(Locale.US) + "@" + lib.path("name").asText().toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", "-") + ".library";
			a = byEmail(email);
			if (a == null) {
				a = newAccount(email, card.path("pin").asText(), "Card " + token, type);
				a.balance = lib.path("balance_usd").asDouble();
				a.freeReading = lib.path("free_reading").asBoolean();
			}
		} else {
			a = byEmail(String.valueOf(text(in, "email")));
			if (a == null)
				throw new ApiError(SC_CODES.UNKNOWN_EMAIL_ADDRESS, "Incorrect email address and/or password");
			if (a.password == null || !a.password.equals(password))
				throw new ApiError(SC_CODES.LOGIN_INCORRECT_PASSWORD, "Incorrect email address and/or password");
		}
		checkStatus(a);
		if (muid != null)
			a.devices.add(muid);
		a.loginTime = System.currentTimeMillis();
		newSession(x, sessions, "JSESSIONID", a.id);
		return userJson(a);
	}

	private Object setProfile(Account a, JsonNode in) throws ApiError {
		String email = text(in, "email"), password = text(in, "password"), nick = text(in, "nick_name");
		checkProfile(email, password, nick, a);
		if (email != null)
			a.email = email.trim();
		if (password != null)
			a.password = password;
		if (nick != null)
			a.nick = nick;
		a.profileTime = System.currentTimeMillis();
		return userJson(a);
	}

	private Map<String, Object> userJson(Account a) {
		return obj("user_id", a.id, "email", a.email, "user_key", a.key, "authentication_type", a.authType,
				"balance_usd", round(a.balance), "preferred_currency", "USD", "nick_name", a.nick, "signup_time", a.signupTime,
				"profile_update_time", a.profileTime, "latest_login_time", a.loginTime == 0 ? null : a.loginTime,
				"balance_update_time", a.balanceTime);
	}

	// ---------------------------------------------------------------- library

	private List<Long> linkedShelves(Account a) {
		List<Long> ids = new ArrayList<Long>();
		for (Long id : a.links.keySet())
			if (shelves.get(id).status != DELETED)
				ids.add(id);
		ids.sort((l, r) -> a.links.get(l).equals(a.links.get(r)) ? Long.compare(l, r) : Integer.compare(a.links.get(l), a.links.get(r)));
		return ids;
	}

	private List<Long> libraryBooks(Account a) {
		List<Long> ids = new ArrayList<Long>(a.myBooks);
		for (Long shelf : linkedShelves(a))
			for (Long book : shelves.get(shelf).books)
				if (!ids.contains(book))
					ids.add(book);
		return ids;
	}

	private int maxPriority(Account a) {
		int max = 1;
		for (int p : a.links.values())
			max = Math.max(max, p);
		return max;
	}

	/** GET /api/user/library: a full snapshot whatever "full" says (the client sends no "since" time). */
	private Object snapshot(Account a) {
		List<Object> bookUpdates = new ArrayList<Object>(), consumption = new ArrayList<Object>(), shelfUpdates = new ArrayList<Object>();
		for (Long id : libraryBooks(a))
			bookUpdates.add(obj("book", books.get(id).json, "purchase", purchaseJson(a, id)));
		for (Long id : a.usage.keySet())
			consumption.add(usageJson(a, id));
		ShelfRec mine = new ShelfRec();
		mine.name = "My Library";
		mine.description = "Books you've recently opened or downloaded";
		mine.color = -9101934;
		mine.type = TYPE_MY_BOOKS;
		mine.creatorEmail = a.email;
		mine.creatorNick = a.nick;
		mine.books = a.myBooks;
		shelfUpdates.add(shelfUpdate(a, mine, 0));
		for (Long id : linkedShelves(a))
			shelfUpdates.add(shelfUpdate(a, shelves.get(id), a.links.get(id)));
		for (Long id : a.dropped)
			shelfUpdates.add(obj("update_flags", 1, "shelf", obj("shelf_id", id)));
		return obj("thisUpdateTime", System.currentTimeMillis(), "bookUpdates", bookUpdates, "consumptionUpdates", consumption,
				"shelfUpdates", shelfUpdates);
	}

	private Map<String, Object> shelfUpdate(Account a, ShelfRec s, int priority) {
		List<Object> refs = new ArrayList<Object>();
		for (int i = 0; i < s.books.size(); i++)
			refs.add(obj("book_id", s.books.get(i), "shelf_id", s.id, "book_priority", i));
		return obj("update_flags", 4, "shelf", shelfJson(s), "user_to_shelf", obj("user_id", a.id, "shelf_id", s.id, "shelf_priority", priority,
				"is_external", s.ownerId != a.id && s.id != MY_BOOKS, "is_followed", true), "shelf_to_book", refs);
	}

	private Map<String, Object> shelfJson(ShelfRec s) {
		return obj("shelf_id", s.id, "name", s.name, "color", s.color, "shelf_description", s.description, "shelf_type", s.type,
				"shelf_status", s.status, "staff_ranking", 0, "creator_email", s.creatorEmail, "creator_nick_name", s.creatorNick);
	}

	/** POST /api/user/library: the client's dirty shelves (flag bits: 1/2 remove, 4 add, 16/32/64 metadata and priority, 128 books). */
	private Object applyLibrary(Account a, JsonNode in) {
		List<Object> idUpdates = new ArrayList<Object>();
		List<JsonNode> updates = new ArrayList<JsonNode>();
		in.path("shelfUpdates").forEach(updates::add);
		// Removals first: the client moves the shelves after a removed one up a place without
		// sending them, and sends its other changes with the places that gives.
		updates.sort((l, r) -> Boolean.compare((l.path("update_flags").asInt() & 3) == 0, (r.path("update_flags").asInt() & 3) == 0));
		for (JsonNode u : updates) {
			int flags = u.path("update_flags").asInt();
			JsonNode shelf = u.path("shelf"), ref = u.path("user_to_shelf");
			long id = shelf.path("shelf_id").asLong();
			ShelfRec s = id == MY_BOOKS ? null : shelves.get(id);
			if ((flags & 4) != 0 && id < 0) {
				s = newShelf(nextShelfId++, a.id, a.email, a.nick, shelf.path("shelf_type").asInt(TYPE_PRIVATE));
				s.color = shelf.path("color").asInt(color("#663333"));
				s.status = 0;
				a.links.put(s.id, ref.has("shelf_priority") ? ref.path("shelf_priority").asInt() : maxPriority(a) + 1);
				idUpdates.add(obj("old_shelf_id", id, "new_shelf_id", s.id));
				id = s.id;
			} else if (id != MY_BOOKS && (s == null || (s.ownerId != a.id && !publicShelf(s) && !a.links.containsKey(id)))) {
				continue; // unknown shelves, such as one created and deleted before a sync, are ignored
			}
			boolean owned = s != null && s.ownerId == a.id;
			if ((flags & 3) != 0) {
				if (id != MY_BOOKS) {
					Integer place = a.links.remove(id);
					if (place != null)
						a.links.replaceAll((k, p) -> p > place ? p - 1 : p);
					a.dropped.add(id);
					if (owned && s.type != TYPE_SUGGESTIONS)
						s.status = DELETED;
				}
				continue;
			}
			if ((flags & 4) != 0 && id != MY_BOOKS && !a.links.containsKey(id))
				a.links.put(id, ref.has("shelf_priority") ? ref.path("shelf_priority").asInt() : maxPriority(a) + 1);
			if (owned && s.type != TYPE_SUGGESTIONS) {
				if (shelf.has("name"))
					s.name = shelf.path("name").asText();
				if (shelf.has("shelf_description"))
					s.description = shelf.path("shelf_description").asText();
				if (shelf.has("color"))
					s.color = shelf.path("color").asInt();
				if (shelf.has("shelf_type"))
					s.type = shelf.path("shelf_type").asInt();
			}
			if ((flags & (32 | 64)) != 0 && ref.has("shelf_priority") && a.links.containsKey(id))
				a.links.put(id, ref.path("shelf_priority").asInt());
			if (u.has("shelf_to_book") && (id == MY_BOOKS || owned)) {
				Map<Integer, List<Long>> byPriority = new TreeMap<Integer, List<Long>>();
				for (JsonNode b : u.path("shelf_to_book")) {
					byPriority.computeIfAbsent(b.path("book_priority").asInt(), k -> new ArrayList<Long>()).add(b.path("book_id").asLong());
				}
				List<Long> list = id == MY_BOOKS ? a.myBooks : s.books;
				list.clear();
				for (List<Long> ids : byPriority.values())
					for (Long book : ids)
						if (books.containsKey(book) && !list.contains(book))
							list.add(book);
			}
		}
		return obj("shelfIdUpdates", idUpdates);
	}

	private Map<String, Object> purchaseJson(Account a, long bookId) {
		Long time = a.purchases.get(bookId);
		return time == null ? null : obj("user_id", a.id, "book_id", bookId, "purchase_time", time, "purchase_price_usd", 0.0,
				"purchase_method", 0);
	}

	// ---------------------------------------------------------------- reading data and consumption

	private Object saveReadingData(Account a, JsonNode in) throws ApiError {
		BookRec b = book(String.valueOf(lng(in, "book_id")));
		ObjectNode data = JSON.createObjectNode();
		data.put("user_id", a.id);
		data.put("book_id", b.id);
		data.put("reading_position", str(in, "reading_position"));
		data.put("font_size", in.path("font_size").asDouble());
		data.put("chapter_weights", str(in, "chapter_weights"));
		ObjectNode old = a.readingData.get(b.id);
		if (in.has("bookmarks") || old == null) {
			ArrayNode marks = data.putArray("bookmarks");
			for (JsonNode m : in.path("bookmarks"))
				if (m.has("chapter") && m.has("chapter_percent") && m.has("book_percent")) {
					ObjectNode mark = marks.addObject();
					mark.put("user_id", a.id);
					mark.put("book_id", b.id);
					mark.put("chapter", m.path("chapter").asInt());
					mark.put("chapter_percent", m.path("chapter_percent").asDouble());
					mark.put("book_percent", m.path("book_percent").asDouble());
				}
		} else {
			data.put("bookmarks", old.path("bookmarks"));
		}
		a.readingData.put(b.id, data);
		return data;
	}

	/** POST /api/consume/{userId}: unions each session's intervals into the book's map and charges only new coverage. */
	private Object consume(Account a, JsonNode in) {
		double total = 0;
		List<Object> updates = new ArrayList<Object>();
		for (JsonNode session : in.path("sessions")) {
			BookRec b = books.get(session.path("book_id").asLong());
			if (b == null)
				continue;
			Usage u = a.usage.computeIfAbsent(b.id, k -> new Usage());
			boolean els = "els".equalsIgnoreCase(b.provider);
			String[] parts = str(session, "session_map").split(",");
			for (int i = 0; i + 1 < parts.length; i += 2) {
				int from, to;
				try {
					from = Math.max(0, Integer.parseInt(parts[i].trim()));
					to = Math.min(10000, Integer.parseInt(parts[i + 1].trim()));
				} catch (NumberFormatException e) {
					continue;
				}
				if (to <= from)
					continue;
				boolean free = a.freeReading || (els && u.map.size() > 6666);
				int added = u.map.merge(from, to);
				double charge = free ? 0 : added * b.price / 10000 * (els ? 1.5 : 1);
				u.spending += charge;
				total += charge;
			}
			u.earliest = Math.min(u.earliest, session.path("session_start_time").asLong(System.currentTimeMillis()));
			u.latest = Math.max(u.latest, session.path("session_end_time").asLong(u.earliest));
			updates.add(usageJson(a, b.id));
		}
		if (total > 0) {
			a.balance -= total;
			a.balanceTime = System.currentTimeMillis();
		}
		return obj("user_id", a.id, "new_user_balance_usd", round(a.balance), "total_extra_spending_usd", round(total),
				"consumptionUpdates", updates);
	}

	private Map<String, Object> usageJson(Account a, long bookId) {
		Usage u = a.usage.get(bookId);
		return obj("user_id", a.id, "book_id", bookId, "earliest_session_time", u.earliest, "latest_session_time", u.latest,
				"merged_spending", round(u.spending), "merged_usage_pct", u.map.size(), "merged_map", u.map.toDbString());
	}

	// ---------------------------------------------------------------- store

	private Object warehouse(String call, String[] p, Map<String, String> q) throws ApiError {
		if (call.equals("GET /api/warehouse/genres")) {
			List<Object> genres = new ArrayList<Object>();
			for (JsonNode g : catalog.path("genres"))
				genres.add(obj("id", g.path("id").asLong(), "type", g.path("type").asInt(1), "name", g.path("name").asText()));
			return genres;
		}
		if (call.startsWith("GET /api/warehouse/genres/")) {
			for (JsonNode g : catalog.path("genres"))
				if (g.path("id").asText().equals(p[p.length - 1])) {
					List<Object> list = new ArrayList<Object>();
					for (Long id : page(knownBooks(g.path("books")), q))
						list.add(books.get(id).json);
					return list;
				}
			throw new ApiError(SC_CODES.SYS_WRONG_PARAMETER, "Unknown genre");
		}
		if (call.startsWith("GET /api/warehouse/books/"))
			return book(p[p.length - 1]).json;
		if (call.equals("GET /api/warehouse/search"))
			return search(q.getOrDefault("q", ""));
		List<ShelfRec> open = new ArrayList<ShelfRec>();
		for (ShelfRec s : shelves.values())
			if (publicShelf(s))
				open.add(s);
		if (call.equals("GET /api/warehouse/shelves")) {
			List<Object> list = new ArrayList<Object>();
			for (ShelfRec s : page(open, q))
				list.add(storeShelfJson(s));
			return list;
		}
		if (call.equals("GET /api/warehouse/shelfIds")) {
			List<Long> ids = new ArrayList<Long>();
			for (ShelfRec s : open)
				ids.add(s.id);
			return ids;
		}
		return null;
	}

	/** GET /api/warehouse/search?q=: store books whose title, authors or description hold the text (any case), and public shelves whose name or description do. */
	private Object search(String text) {
		String t = text.trim().toLowerCase(Locale.ROOT);
		List<Object> byTitle = new ArrayList<Object>(), byAuthor = new ArrayList<Object>(), byDescription = new ArrayList<Object>();
		List<Object> found = new ArrayList<Object>();
		if (!t.isEmpty()) {
			for (BookRec b : books.values()) {
				if (String.valueOf(b.json.get("title")).toLowerCase(Locale.ROOT).contains(t))
					byTitle.add(b.json);
				if (String.valueOf(b.json.get("authors")).toLowerCase(Locale.ROOT).contains(t))
					byAuthor.add(b.json);
				if (String.valueOf(b.json.get("book_description")).toLowerCase(Locale.ROOT).contains(t))
					byDescription.add(b.json);
			}
			for (ShelfRec s : shelves.values())
				if (publicShelf(s) && (s.name + "\n" + s.description).toLowerCase(Locale.ROOT).contains(t))
					found.add(storeShelfJson(s));
		}
		return obj("by_title", byTitle, "by_author", byAuthor, "by_description", byDescription, "shelves", found);
	}

	/** The store's shelf form: the books themselves in shelf_to_book. */
	private Map<String, Object> storeShelfJson(ShelfRec s) {
		Map<String, Object> json = shelfJson(s);
		List<Object> list = new ArrayList<Object>();
		for (Long id : s.books)
			list.add(books.get(id).json);
		json.put("shelf_to_book", list);
		return json;
	}

	/** from and to are inclusive item indexes. */
	private static <T> List<T> page(List<T> all, Map<String, String> q) throws ApiError {
		try {
			int from = Math.max(0, Integer.parseInt(q.getOrDefault("from", "0")));
			int to = Math.min(all.size() - 1, Integer.parseInt(q.getOrDefault("to", String.valueOf(all.size() - 1))));
			return from > to ? new ArrayList<T>() : all.subList(from, to + 1);
		} catch (NumberFormatException e) {
			throw new ApiError(SC_CODES.SYS_WRONG_PARAMETER, "from and to must be numbers");
		}
	}

	private BookRec book(String id) throws ApiError {
		BookRec b = books.get(parseId(id));
		if (b == null)
			throw new ApiError(SC_CODES.UNKNOWN_BOOK_ID, "Unknown book");
		return b;
	}

	private static long parseId(String id) {
		try {
			return Long.parseLong(id);
		} catch (NumberFormatException e) {
			return Long.MIN_VALUE;
		}
	}

	// ---------------------------------------------------------------- static content

	private void staticFile(HttpExchange x, String path) throws IOException {
		byte[] data = null;
		if (path.startsWith("/books/") && bookFiles.containsKey(path.substring(7)))
			data = bookFiles.get(path.substring(7)).file;
		else if (path.matches("/covers/\\d+_[a-z]\\.png"))
			data = cover(path.substring(8));
		if (data == null) {
			send(x, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		x.getResponseHeaders().set("Content-Type", path.endsWith(".png") ? "image/png" : "application/epub+zip");
		x.getResponseHeaders().set("Last-Modified", httpDate(started));
		x.getResponseHeaders().set("Accept-Ranges", "bytes");
		if (x.getRequestMethod().equals("HEAD")) {
			x.getResponseHeaders().set("Content-Length", String.valueOf(data.length));
			x.sendResponseHeaders(200, -1);
			return;
		}
		String range = x.getRequestHeaders().getFirst("Range");
		int from = 0, to = data.length - 1;
		if (range != null && range.trim().matches("bytes=\\d*-\\d*") && !range.trim().equals("bytes=-")) {
			String[] fromTo = range.trim().substring(6).split("-", -1);
			from = fromTo[0].isEmpty() ? Math.max(0, data.length - Integer.parseInt(fromTo[1])) : Integer.parseInt(fromTo[0]);
			to = fromTo[0].isEmpty() || fromTo[1].isEmpty() ? data.length - 1 : Math.min(data.length - 1, Integer.parseInt(fromTo[1]));
			if (from > to) {
				x.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
				send(x, 416, "text/plain", "Range not satisfiable".getBytes(StandardCharsets.UTF_8));
				return;
			}
			x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
		}
		x.sendResponseHeaders(from == 0 && to == data.length - 1 ? 200 : 206, to - from + 1);
		x.getResponseBody().write(data, from, to - from + 1);
	}

	private synchronized byte[] cover(String name) throws IOException {
		BookRec b = books.get(Long.parseLong(name.substring(0, name.indexOf('_'))));
		char code = name.charAt(name.indexOf('_') + 1);
		if (b == null)
			return null;
		for (int i = 0; i < COVER_SIZES.length; i += 3)
			if (COVER_SIZES[i] == code) {
				if (!covers.containsKey(name))
					covers.put(name, BookMaker.png(COVER_SIZES[i + 1], COVER_SIZES[i + 2], b.color));
				return covers.get(name);
			}
		return null;
	}

	// ---------------------------------------------------------------- web pages

	private void web(HttpExchange x, String path) throws IOException {
		Map<String, String> q = query(x.getRequestURI().getRawQuery());
		boolean post = x.getRequestMethod().equals("POST");
		if (post)
			q.putAll(query(new String(readAll(x.getRequestBody()), StandardCharsets.UTF_8)));
		Account a = sessionUser(x, webSessions, "WEBSESSION");
		if (path.equals("/terms")) {
			page(x, 200, "Terms of service", "<p>This is a local stand-in of the book shop. Books are read pay-per-read: you pay only for "
					+ "the pages you read the first time, at the book's price, from your balance. Free books cost nothing.</p>");
		} else if (path.equals("/privacy")) {
			page(x, 200, "Privacy policy", "<p>This local stand-in keeps your account, library and reading data in memory only, "
					+ "on this machine, until it stops. Nothing is sent anywhere else.</p>");
		} else if (path.equals("/auth2/logout")) {
			for (String id : cookies(x, "WEBSESSION"))
				webSessions.remove(id);
			x.getResponseHeaders().add("Set-Cookie", "WEBSESSION=; Path=/; Max-Age=0");
			page(x, 200, "Signed out", "<p>You are signed out of the web site.</p>");
		} else if (path.equals("/account/sync") || path.startsWith("/account/topup")) {
			Account signed = redeem(q.get("u"), q.get("v"));
			if (signed != null) {
				a = signed;
				newSession(x, webSessions, "WEBSESSION", a.id);
			}
			if (a == null) {
				page(x, 403, "Link expired", "<p>This link is no longer valid. Close this page and open it again from the app.</p>");
			} else if (path.equals("/account/sync")) {
				String target = q.getOrDefault("r", "/");
				x.getResponseHeaders().set("Location", target.startsWith("/") && !target.startsWith("//") ? target : "/");
				send(x, 302, "text/html; charset=utf-8", "<html><body>Redirecting</body></html>".getBytes(StandardCharsets.UTF_8));
			} else if (post) {
				page(x, 200, "Top up", "<p>The payment was not completed: billing is not available here. Nothing was charged.</p>"
						+ "<p>Your balance is still <b>" + money(a.balance) + "</b>.</p><p><a href=\"/account/topup/\">Back</a></p>");
			} else {
				page(x, 200, "Top up", "<p>Your balance: <b>" + money(a.balance) + "</b></p><form method=\"post\" action=\"/account/topup/\">"
						+ "<p><label><input type=\"radio\" name=\"amount\" value=\"5\" checked> $5.00</label> <label><input type=\"radio\" "
						+ "name=\"amount\" value=\"10\"> $10.00</label> <label><input type=\"radio\" name=\"amount\" value=\"20\"> $20.00</label></p>"
						+ "<p><button type=\"submit\">Pay</button></p></form>");
			}
		} else if (path.equals("/") || path.equals("/account/library/add")) {
			if (post) {
				if (a != null && books.containsKey(parseId(q.get("book_id"))) && !a.myBooks.contains(parseId(q.get("book_id"))))
					a.myBooks.add(0, parseId(q.get("book_id")));
				x.getResponseHeaders().set("Location", "/");
				send(x, 303, "text/html; charset=utf-8", "<html><body>Added</body></html>".getBytes(StandardCharsets.UTF_8));
				return;
			}
			StringBuilder html = new StringBuilder(a == null ? "<p>Open the catalog from the app to add books to your library.</p>"
					: "<p>Signed in as " + BookMaker.esc(a.email) + ". Balance: " + money(a.balance) + ".</p>");
			for (BookRec b : books.values()) {
				html.append("<div class=\"book\"><h3>").append(BookMaker.esc(b.json.get("title"))).append("</h3><p>")
						.append(BookMaker.esc(b.json.get("authors"))).append(" &middot; ")
						.append(b.price == 0 ? "Free" : money(b.price) + " for the whole book, pay as you read").append("<br>")
						.append(BookMaker.esc(b.json.get("book_description"))).append("</p>");
				if (a != null && a.myBooks.contains(b.id))
					html.append("<p><em>In your library</em></p>");
				else if (a != null)
					html.append("<form method=\"post\" action=\"/account/library/add\"><input type=\"hidden\" name=\"book_id\" value=\"")
							.append(b.id).append("\"><button type=\"submit\">Add to my library</button></form>");
				html.append("</div>");
			}
			page(x, 200, "Catalog", html.toString());
		} else if (path.equals("/invite/friends_by_mail")) {
			if (a == null) {
				page(x, 403, "Invite friends", "<p>Open this page from the app to invite friends.</p>");
				return;
			}
			StringBuilder note = new StringBuilder();
			if (post) {
				List<String> sent = new ArrayList<String>();
				for (String email : q.getOrDefault("emails", "").split("[,;\\s]+"))
					if (email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") && !a.invited.contains(email)) {
						a.invited.add(email);
						sent.add(email);
					}
				note.append(sent.isEmpty() ? "<p>Please enter at least one new email address.</p>"
						: "<p>Invitations recorded for: " + BookMaker.esc(String.join(", ", sent)) + "</p>");
			}
			page(x, 200, "Invite friends", note + "<form method=\"post\" action=\"/invite/friends_by_mail\"><p>Your friends' email "
					+ "addresses:</p><p><textarea name=\"emails\" rows=\"3\" cols=\"30\"></textarea></p><p><button type=\"submit\">"
					+ "Send invitations</button></p></form><p>Invited so far: " + a.invited.size() + "</p>");
		} else {
			page(x, 404, "Not found", "<p>There is no page here.</p>");
		}
	}

	/** A one-time token from generateOTP: valid once, for its user, for OTP_MINUTES. */
	private Account redeem(String userId, String token) {
		Otp otp = token == null ? null : otps.remove(token);
		if (otp == null || otp.expires < System.currentTimeMillis() || !String.valueOf(otp.userId).equals(userId))
			return null;
		return users.get(otp.userId);
	}

	private static void page(HttpExchange x, int status, String title, String body) throws IOException {
		send(x, status, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" "
				+ "content=\"width=device-width\"><title>" + title + "</title></head><body><h1>" + title + "</h1>" + body
				+ "</body></html>").getBytes(StandardCharsets.UTF_8));
	}

	// ---------------------------------------------------------------- small helpers

	/** A JSON object from key/value pairs; null values are left out, as the client's mapper does. */
	static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2)
			if (kv[i + 1] != null)
				m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	private static String text(JsonNode n, String field) {
		JsonNode v = n.get(field);
		return v == null || v.isNull() ? null : v.asText();
	}

	private static String str(JsonNode n, String field) {
		String v = text(n, field);
		return v == null ? "" : v;
	}

	private static Long lng(JsonNode n, String field) {
		JsonNode v = n.get(field);
		return v == null || v.isNull() ? null : v.asLong();
	}

	private static int color(String hex) {
		return 0xff000000 | Integer.parseInt(hex.substring(1), 16);
	}

	private static long date(String day) {
		try {
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			f.setTimeZone(TimeZone.getTimeZone("UTC"));
			return f.parse(day).getTime();
		} catch (java.text.ParseException e) {
			return 0;
		}
	}

	private static String iso(long time) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(time));
	}

	private static String httpDate(long time) {
		SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(time));
	}

	private static double round(double usd) {
		return Math.round(usd * 1e6) / 1e6;
	}

	private static String money(double usd) {
		return String.format(Locale.US, "$%.2f", usd);
	}

	private static byte[] random(int n) {
		byte[] b = new byte[n];
		RANDOM.nextBytes(b);
		return b;
	}

	private static String hex(byte[] bytes) {
		StringBuilder s = new StringBuilder();
		for (byte b : bytes)
			s.append(String.format("%02x", b));
		return s.toString();
	}
}
