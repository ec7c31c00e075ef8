package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Replacement for the app's backend (every *.example host), its push server and the outside services it
 * calls (Yahoo YQL weather and exchange rates, the open.baidu.com time page, images, pages, the APK).
 * Listens on 127.0.0.1: 80 (http), 443 (https) and 7531 (push, over TLS). Answers are computed from the request,
 * the data file (stubs/server/data.json) and the state kept in memory while it runs.
 * Usage: java -cp <classes>:<org.json jar> stubserver.Server [data.json] [keystore.p12]
 */
public class Server {
	static final String SITE = "http://www.travel.example";
	static final TimeZone BEIJING = TimeZone.getTimeZone("GMT+8");
	static final SecureRandom random = new SecureRandom();

	static JSONObject data;
	static List<JSONObject> cities, places, comments, users, activities, notifications;
	static Map<String, JSONObject> tokens = new HashMap<String, JSONObject>();
	static Set<String> publicTokens = new HashSet<String>();
	static Map<String, LinkedHashSet<String>> favorites = new HashMap<String, LinkedHashSet<String>>();
	static Map<String, Set<String>> readBy = new HashMap<String, Set<String>>();
	static Map<String, Set<String>> removedBy = new HashMap<String, Set<String>>();
	static Map<String, byte[]> images = new HashMap<String, byte[]>();
	static List<Push> pushes = new CopyOnWriteArrayList<Push>();

	public static void main(String[] args) throws Exception {
		System.setProperty("java.awt.headless", "true");
		load(args.length > 0 ? args[0] : "stubs/server/data.json");
		String keystore = args.length > 1 ? args[1] : "stubs/stub.p12";
		KeyStore ks = KeyStore.getInstance("PKCS12");
		char[] password = "changeit".toCharArray();
		FileInputStream in = new FileInputStream(keystore);
		ks.load(in, password);
		in.close();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		for (HttpServer s : new HttpServer[] { http, https }) {
			s.createContext("/", Server::handle);
			s.setExecutor(Executors.newCachedThreadPool());
			s.start();
		}
		final ServerSocket push = ssl.getServerSocketFactory().createServerSocket();
		push.setReuseAddress(true);
		push.bind(new InetSocketAddress("127.0.0.1", 7531));
		new Thread(() -> {
			while (true) {
				try {
					new Push(push.accept()).start();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
		System.out.println("stub server on 127.0.0.1:80, :443 and :7531");
	}

	static void load(String file) throws IOException {
		data = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
		cities = list(data.getJSONArray("cities"));
		places = list(data.getJSONArray("places"));
		comments = list(data.getJSONArray("comments"));
		users = list(data.getJSONArray("users"));
		activities = list(data.getJSONArray("activities"));
		notifications = list(data.getJSONArray("notifications"));
	}

	static List<JSONObject> list(JSONArray a) {
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (int i = 0; i < a.length(); i++)
			l.add(a.getJSONObject(i));
		return l;
	}

	// ---------------------------------------------------------------- HTTP

	static void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			JSONObject in = params(ex);
			if (path.startsWith("/api/")) {
				JSONObject out;
				synchronized (Server.class) {
					out = api(path.substring(5), in);
				}
				if (out == null)
					send(ex, 404, "application/json", ascii(new JSONObject().put("error", "9").toString()));
				else
					send(ex, 200, "application/json", ascii(out.toString()));
			} else if (path.equals("/v1/public/yql")) {
				JSONObject answer = yql(in);
				String body = ascii(answer.toString());
				String callback = in.optString("callback");
				send(ex, answer.has("error") ? 400 : 200, "application/json", callback.isEmpty() ? body : callback + "(" + body + ");");
			} else if (path.startsWith("/special/time")) {
				// The app reads only the Date header, which the JDK server sets on every answer.
				send(ex, 200, "text/html; charset=utf-8", html("北京时间", "<p>" + now() + "</p>"));
			} else if (path.matches(".*\\.(png|jpe?g)")) {
				sendBytes(ex, path.endsWith(".png") ? "image/png" : "image/jpeg", image(path));
			} else if (path.endsWith(".apk")) {
				sendBytes(ex, "application/vnd.android.package-archive", apk(path));
			} else {
				String page;
				synchronized (Server.class) {
					page = page(path, in);
				}
				if (page == null)
					send(ex, 404, "text/html; charset=utf-8", html("404", "<p>" + esc(path) + "</p>"));
				else
					send(ex, 200, "text/html; charset=utf-8", page);
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e));
		}
	}

	static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(status, b.length);
		OutputStream os = ex.getResponseBody();
		os.write(b);
		os.close();
	}

	static void sendBytes(HttpExchange ex, String type, byte[] b) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, b.length);
		OutputStream os = ex.getResponseBody();
		os.write(b);
		os.close();
	}

	/** Query string, form body and JSON body all land in one object (form values as strings). */
	static JSONObject params(HttpExchange ex) throws IOException {
		JSONObject p = new JSONObject();
		form(ex.getRequestURI().getRawQuery(), p);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		InputStream is = ex.getRequestBody();
		byte[] buf = new byte[4096];
		for (int n; (n = is.read(buf)) > 0;)
			bytes.write(buf, 0, n);
		String body = text(bytes.toByteArray()).trim();
		if (body.startsWith("{")) {
			JSONObject json = new JSONObject(body);
			for (String k : json.keySet())
				p.put(k, json.get(k));
		} else
			form(body, p);
		return p;
	}

	/** Most JSON bodies come ISO-8859-1 encoded, two come as UTF-8: UTF-8 when the bytes are valid. */
	static String text(byte[] b) {
		try {
			return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
					.decode(ByteBuffer.wrap(b)).toString();
		} catch (CharacterCodingException e) {
			return new String(b, StandardCharsets.ISO_8859_1);
		}
	}

	static void form(String s, JSONObject p) throws IOException {
		if (s == null || s.isEmpty())
			return;
		for (String pair : s.split("&")) {
			int i = pair.indexOf('=');
			String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8");
			p.put(k, i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
		}
	}

	/** JSON with every non-ASCII character escaped, so any reader's default charset decodes it. */
	static String ascii(String s) {
		StringBuilder b = new StringBuilder(s.length());
		for (char c : s.toCharArray())
			if (c < 128)
				b.append(c);
			else
				b.append(String.format("\\u%04x", (int) c));
		return b.toString();
	}

	// ---------------------------------------------------------------- backend

	static JSONObject api(String path, JSONObject in) {
		Matcher m = Pattern.compile("(pois|activities)/(\\d+)\\.json").matcher(path);
		if (m.matches())
			return m.group(1).equals("pois") ? poi(m.group(2), in) : activity(m.group(2));
		switch (path) {
		case "start_screen_pics/the_latest.json":
			return ok().put("start_screen", data.getJSONObject("start_screen"));
		case "updates/latest.json":
			JSONObject update = data.getJSONObject("updates").optJSONObject(in.optString("type"));
			if (update == null)
				return error("5");
			JSONObject out = ok();
			for (String k : update.keySet())
				out.put(k, update.get(k));
			return out;
		case "users/anonymous_sign_up.json":
			String token = "pub" + newToken();
			publicTokens.add(token);
			return ok().put("anonymous_user", new JSONObject().put("private_token", token)
					.put("info", obj(in, "anonymous_user").optString("info")));
		case "notifications/new_count.json":
			int count = 0;
			for (JSONObject n : notes(in.optString("private_token"), in.optString("location_key")))
				if (!read(in.optString("private_token")).contains(n.getString("id")))
					count++;
			return ok().put("count", count);
		case "notifications/list.json":
			return noteList(in);
		case "notifications/detail.json":
		case "notifications/remove.json":
			return noteAction(path.contains("detail"), in);
		case "users/nickname_login.json":
			return nicknameLogin(in);
		case "users/login.json":
		case "users/sign_up.json":
		case "users/reset_password.json":
			return phoneAccount(path, obj(in, "user"));
		case "users/update_info.json":
		case "users/change_password.json":
			return updateUser(path.contains("change"), in);
		case "users/activities.json":
			JSONObject me = user(in);
			if (me == null)
				return error("12");
			return activityPage(in, a -> me.getString("id").equals(a.optString("user_id")));
		case "hots.json":
		case "search.json":
			return searchCities(path.equals("hots.json"), in);
		case "locations/api_show.json":
			return showCity(in);
		case "locations/find_by_point.json":
			return nearestCity(obj(in, "coordinate"));
		case "weather_infos/detail.json":
			JSONObject city = city(in.optString("location_key"));
			if (city == null || !city.has("local"))
				return error("5");
			return ok().put("local", city.getString("local")).put("best_season", city.getString("best_season"));
		case "pois/location_search.json":
			return locationSearch(in);
		case "pois/map_center_search.json":
			return mapCenterSearch(in);
		case "pois/poi_search.json":
			return poiSearch(in);
		case "pois/more_comments.json":
			return moreComments(in);
		case "comments.json":
			return addComment(in);
		case "favorites/add.json":
		case "favorites/remove.json":
		case "favorites/list.json":
			return favorite(path, in);
		case "activities/list.json":
			final String poiId = in.optString("poi_id");
			final String key = in.optString("location_key");
			return activityPage(in, a -> poiId.isEmpty() ? key.equals(a.getString("city")) : poiId.equals(a.optString("poi_id")));
		case "activities.json":
			return publish(in);
		default:
			return null;
		}
	}

	static JSONObject ok() {
		return error("0");
	}

	static JSONObject error(String code) {
		return new JSONObject().put("error", code);
	}

	static JSONObject obj(JSONObject in, String key) {
		JSONObject o = in.optJSONObject(key);
		return o == null ? new JSONObject() : o;
	}

	static int num(JSONObject in, String key, int def) {
		try {
			return Integer.parseInt(in.optString(key).trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** Inclusive 1-based begin..end page of a list. */
	static <T> List<T> page(List<T> all, int begin, int end) {
		int from = Math.max(begin, 1) - 1;
		int to = Math.min(end, all.size());
		return from < to ? new ArrayList<T>(all.subList(from, to)) : new ArrayList<T>();
	}

	static String newToken() {
		return String.format("%032x", new java.math.BigInteger(128, random));
	}

	static String now() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		f.setTimeZone(BEIJING);
		return f.format(new Date());
	}

	static JSONObject find(List<JSONObject> l, String key, String value) {
		for (JSONObject o : l)
			if (o.optString(key).equals(value))
				return o;
		return null;
	}

	static JSONObject city(String key) {
		return find(cities, "key", key);
	}

	// ---------------------------------------------------------------- users

	static JSONObject user(JSONObject in) {
		return tokens.get(in.optString("private_token"));
	}

	static JSONObject userJson(JSONObject u) {
		JSONObject o = new JSONObject();
		for (String k : new String[] { "nickname", "uuid", "sex", "phone", "headimgurl" })
			o.put(k, u.optString(k));
		return o.put("private_token", u.getString("token"));
	}

	/** A new token for the user: the one before stops working (signed in elsewhere). */
	static JSONObject signIn(JSONObject u) {
		tokens.remove(u.optString("token"));
		u.put("token", newToken());
		tokens.put(u.getString("token"), u);
		return ok().put("user", userJson(u));
	}

	static JSONObject newUser(String nickname, String phone, String password) {
		String id = String.valueOf(users.size() + 1);
		JSONObject u = new JSONObject().put("id", id).put("zone", "86").put("phone", phone).put("password", password)
				.put("nickname", nickname).put("sex", "").put("headimgurl", "").put("uuid", String.format("u-%04d", users.size() + 1));
		users.add(u);
		return u;
	}

	static JSONObject nicknameLogin(JSONObject in) {
		String nickname = in.optString("nickname").trim();
		String token = in.optString("private_token");
		if (token.isEmpty() || publicTokens.contains(token))
			return nickname.isEmpty() ? error("9") : signIn(newUser(nickname, "", ""));
		JSONObject u = tokens.get(token);
		if (u == null)
			return error("12");
		if (!nickname.isEmpty())
			u.put("nickname", nickname);
		return ok().put("user", userJson(u));
	}

	static JSONObject phoneAccount(String path, JSONObject in) {
		String phone = in.optString("phone").trim();
		String password = in.optString("password").trim();
		if (phone.isEmpty() || password.isEmpty())
			return error("9");
		JSONObject u = find(users, "phone", phone);
		if (path.contains("sign_up"))
			return u != null ? error("6") : signIn(newUser("用户" + phone.substring(Math.max(0, phone.length() - 4)), phone, password));
		if (u == null)
			return error("5");
		if (path.contains("reset"))
			u.put("password", password);
		else if (!u.getString("password").equals(password))
			return error("18");
		return signIn(u);
	}

	static JSONObject updateUser(boolean changePassword, JSONObject in) {
		JSONObject u = user(in);
		if (u == null)
			return error("12");
		JSONObject change = obj(in, "user");
		if (changePassword) {
			if (!u.getString("password").equals(change.optString("original_password")))
				return error("18");
			if (change.optString("new_password").isEmpty())
				return error("9");
			u.put("password", change.getString("new_password"));
			return signIn(u);
		}
		String phone = change.optString("phone");
		if (change.has("phone") && (phone.isEmpty() || (find(users, "phone", phone) != null && !phone.equals(u.getString("phone")))))
			return error("9");
		if (change.has("nickname") && change.optString("nickname").trim().isEmpty())
			return error("9");
		for (String k : new String[] { "sex", "nickname", "phone", "password" })
			if (change.has(k))
				u.put(k, change.getString(k));
		return ok().put("user", userJson(u));
	}

	// ---------------------------------------------------------------- notifications

	static Set<String> read(String token) {
		Set<String> s = readBy.get(token);
		if (s == null)
			readBy.put(token, s = new HashSet<String>());
		return s;
	}

	static Set<String> removed(String token) {
		Set<String> s = removedBy.get(token);
		if (s == null)
			removedBy.put(token, s = new HashSet<String>());
		return s;
	}

	/** The city's notifications this token has not removed, newest first. */
	static List<JSONObject> notes(String token, String city) {
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (JSONObject n : notifications)
			if (n.getString("city").equals(city) && !removed(token).contains(n.getString("id")))
				l.add(0, n);
		return l;
	}

	static JSONObject noteList(JSONObject in) {
		String token = in.optString("private_token");
		JSONObject q = obj(in, "notification");
		boolean unreadOnly = "0".equals(q.optString("read"));
		int limit = num(q, "limit", 8);
		int before = num(obj(in, "anchor"), "before_id", Integer.MAX_VALUE);
		List<JSONObject> all = new ArrayList<JSONObject>();
		for (JSONObject n : notes(token, q.optString("location_key")))
			if (!(unreadOnly && read(token).contains(n.getString("id"))))
				all.add(n);
		List<JSONObject> rest = new ArrayList<JSONObject>();
		for (JSONObject n : all)
			if (Integer.parseInt(n.getString("id")) < before)
				rest.add(n);
		JSONArray list = new JSONArray();
		JSONObject anchor = new JSONObject();
		if (before != Integer.MAX_VALUE)
			anchor.put("before_id", String.valueOf(before));
		for (JSONObject n : page(rest, 1, limit)) {
			list.put(new JSONObject().put("id", n.getString("id")).put("title", n.getString("title"))
					.put("sent_time", n.getString("sent_time")).put("content", n.getString("content"))
					.put("read", read(token).contains(n.getString("id"))));
			anchor.put("before_id", n.getString("id"));
		}
		return error(all.isEmpty() ? "5" : "0").put("list", list).put("anchor", anchor)
				.put("exhausted", rest.size() > limit ? "0" : "1");
	}

	static JSONObject noteAction(boolean detail, JSONObject in) {
		String token = in.optString("private_token");
		String id = obj(in, "notification").optString("id");
		JSONObject n = find(notifications, "id", id);
		if (n == null || removed(token).contains(id))
			return error("5");
		if (!detail) {
			removed(token).add(id);
			return ok();
		}
		read(token).add(id);
		return ok().put("notification", new JSONObject().put("id", id).put("title", n.getString("title"))
				.put("url", "/pages/notifications/" + id + ".html"));
	}

	/** A notification for a city, pushed to every connection registered for that city. */
	static void notify(String city, String title, String content, JSONObject link) {
		String id = String.valueOf(Integer.parseInt(notifications.get(notifications.size() - 1).getString("id")) + 1);
		notifications.add(new JSONObject().put("id", id).put("city", city).put("title", title).put("content", content)
				.put("sent_time", now()).put("links", new JSONArray().put(link)));
		for (Push p : pushes)
			if (city.equals(p.city))
				p.send(new JSONObject().put("new_notification", id).toString());
	}

	// ---------------------------------------------------------------- destinations

	static JSONObject searchCities(boolean hots, JSONObject in) {
		String q = in.optString("q").trim().toLowerCase(Locale.ROOT);
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject c : cities)
			if (hots ? c.optBoolean("hot") : !q.isEmpty() && (c.getString("name").contains(q)
					|| c.getString("english_name").toLowerCase(Locale.ROOT).contains(q) || c.getString("key").contains(q)
					|| c.getJSONArray("tags").toList().contains(q)))
				found.add(c);
		if (!hots)
			found = page(found, num(in, "begin", 1), num(in, "end", 16));
		JSONArray results = new JSONArray();
		for (JSONObject c : found)
			results.put(new JSONObject().put("id", c.getString("id")).put("key", c.getString("key"))
					.put("title", c.getString("name")).put("updated_at", c.getString("updated_at")));
		return error(results.length() == 0 ? "5" : "0").put("results", results);
	}

	static JSONObject showCity(JSONObject in) {
		JSONObject c = city(in.optString("key"));
		if (c == null || c.optBoolean("withdrawn"))
			return error("5");
		String key = c.getString("key");
		String code = c.getString("currency_code");
		int count = 0;
		for (JSONObject a : activities)
			if (a.getString("city").equals(key) && !a.optBoolean("withdrawn"))
				count++;
		JSONObject exchange = new JSONObject().put("country", c.getString("country")).put("currency_code", code)
				.put("currency_name", c.getString("currency_name")).put("other_to_rmb", rate(code, "CNY"))
				.put("rmb_to_other", rate("CNY", code)).put("icon_url", SITE + "/images/flags/" + code + ".png")
				.put("updated_at", now());
		return ok().put("location", new JSONObject().put("id", c.getString("id")).put("key", key)
				.put("name", c.getString("name")).put("english_name", c.getString("english_name"))
				.put("activities_count", String.valueOf(count)).put("updated_at", c.getString("updated_at"))
				.put("guide_url", SITE + "/pages/guide/" + key + ".html").put("help_url", SITE + "/pages/help/" + key + ".html")
				.put("image_url", SITE + "/size_image/cw_img/" + key + ".jpg?width=" + num(in, "width", 720) + "&height=" + num(in, "height", 1280))
				.put("android_list_image", SITE + "/images/cities/" + key + "_list.jpg")
				.put("tags", c.getJSONArray("tags")).put("exchange", exchange));
	}

	static JSONObject nearestCity(JSONObject coordinate) {
		if (!coordinate.has("lat") || !coordinate.has("lon"))
			return error("5");
		JSONObject best = null;
		double bestDistance = Double.MAX_VALUE;
		for (JSONObject c : cities) {
			if (!c.has("lat"))
				continue;
			double dLat = c.getDouble("lat") - coordinate.getDouble("lat");
			double dLon = c.getDouble("lon") - coordinate.getDouble("lon");
			if (dLat * dLat + dLon * dLon < bestDistance) {
				bestDistance = dLat * dLat + dLon * dLon;
				best = c;
			}
		}
		return ok().put("location", new JSONObject().put("key", best.getString("key")));
	}

	/** From the rate table (CNY per unit): units of `to` for one `from`, four decimals, or N/A. */
	static String rate(String from, String to) {
		JSONObject rates = data.getJSONObject("rates");
		if (!rates.has(from) || !rates.has(to))
			return "N/A";
		return String.format(Locale.ROOT, "%.4f", rates.getDouble(from) / rates.getDouble(to));
	}

	// ---------------------------------------------------------------- places

	static JSONObject poiJson(JSONObject p, JSONObject user) {
		JSONObject o = new JSONObject(p.toString());
		o.remove("city");
		o.put("is_favorite", user != null && favs(user).contains(p.getString("id")) ? "1" : "0");
		return o.put("comments_count", String.valueOf(commentsOf(p.getString("id")).size()));
	}

	static JSONObject pois(JSONObject out, List<JSONObject> found, JSONObject user) {
		JSONArray a = new JSONArray();
		for (JSONObject p : found)
			a.put(poiJson(p, user));
		out.put("pois", a);
		if (user != null)
			out.put("favorite_total_num", favs(user).size());
		return out;
	}

	static JSONObject locationSearch(JSONObject in) {
		String category = in.optString("category");
		List<JSONObject> all = new ArrayList<JSONObject>();
		for (JSONObject p : places)
			if (p.getString("city").equals(in.optString("location")) && (category.isEmpty() || p.getString("category").equals(category)))
				all.add(p);
		int begin = num(in, "begin", 1);
		int end = num(in, "end", begin + 8);
		JSONObject out = error(all.isEmpty() ? "5" : "0");
		if (end >= all.size())
			out.put("exhausted", "1");
		return pois(out, page(all, begin, end), user(in));
	}

	static JSONObject mapCenterSearch(JSONObject in) {
		String category = in.optString("category");
		JSONObject center = obj(in, "center");
		JSONObject delta = obj(in, "delta");
		double lat = center.optDouble("lat", 0), lon = center.optDouble("lon", 0);
		double dLat = delta.optDouble("lat", 0.02), dLon = delta.optDouble("lon", 0.02);
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject p : places)
			if ((category.isEmpty() || p.getString("category").equals(category))
					&& Math.abs(Double.parseDouble(p.getString("lat")) - lat) <= dLat
					&& Math.abs(Double.parseDouble(p.getString("lon")) - lon) <= dLon)
				found.add(p);
		return pois(error(found.isEmpty() ? "5" : "0"), found, user(in));
	}

	static JSONObject poiSearch(JSONObject in) {
		String q = in.optString("q").trim().toLowerCase(Locale.ROOT);
		String key = in.optString("location_key");
		String category = in.optString("category");
		JSONArray found = new JSONArray();
		for (JSONObject p : places)
			if (!q.isEmpty() && (key.isEmpty() || p.getString("city").equals(key))
					&& (category.isEmpty() || p.getString("category").equals(category))
					&& (p.getString("name").toLowerCase(Locale.ROOT).contains(q) || p.getString("address").toLowerCase(Locale.ROOT).contains(q)))
				found.put(new JSONObject().put("id", p.getString("id")).put("name", p.getString("name"))
						.put("address", p.getString("address")).put("category", p.getString("category")));
		return error(found.length() == 0 ? "5" : "0").put("pois", found);
	}

	static JSONObject poi(String id, JSONObject in) {
		JSONObject p = find(places, "id", id);
		if (p == null)
			return error("5");
		JSONObject user = user(in);
		int count = 0;
		for (JSONObject a : activities)
			if (id.equals(a.optString("poi_id")) && !a.optBoolean("withdrawn"))
				count++;
		JSONObject out = ok().put("poi", poiJson(p, user)).put("activities_count", String.valueOf(count));
		if (user != null)
			out.put("favorite_total_num", favs(user).size());
		return withComments(out, id);
	}

	/** The place's comments, newest first. */
	static List<JSONObject> commentsOf(String poiId) {
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (JSONObject c : comments)
			if (c.getString("poi_id").equals(poiId))
				l.add(c);
		l.sort((a, b) -> b.getString("commented_at").compareTo(a.getString("commented_at")));
		return l;
	}

	static JSONObject withComments(JSONObject out, String poiId) {
		List<JSONObject> all = commentsOf(poiId);
		return out.put("comments_count", String.valueOf(all.size())).put("comments", new JSONArray(page(all, 1, 5)));
	}

	static JSONObject moreComments(JSONObject in) {
		String id = in.optString("poi_id");
		if (find(places, "id", id) == null)
			return error("5");
		List<JSONObject> all = commentsOf(id);
		int begin = num(in, "begin", 1);
		int end = num(in, "end", begin + 7);
		return ok().put("comments", new JSONArray(page(all, begin, end))).put("exhausted", end >= all.size() ? "1" : "0");
	}

	static JSONObject addComment(JSONObject in) {
		JSONObject u = user(in);
		if (u == null)
			return error("12");
		String id = in.optString("poi_id");
		if (find(places, "id", id) == null)
			return error("5");
		if (in.optString("description").trim().isEmpty())
			return error("9");
		comments.add(new JSONObject().put("poi_id", id).put("username", u.getString("nickname"))
				.put("head_image_url", u.getString("headimgurl")).put("data_source", "旅游点评")
				.put("star", in.optString("star")).put("description", in.getString("description").trim())
				.put("commented_at", now()));
		return withComments(ok(), id);
	}

	static LinkedHashSet<String> favs(JSONObject user) {
		LinkedHashSet<String> s = favorites.get(user.getString("id"));
		if (s == null)
			favorites.put(user.getString("id"), s = new LinkedHashSet<String>());
		return s;
	}

	static JSONObject favorite(String path, JSONObject in) {
		JSONObject u = user(in);
		if (u == null)
			return error("12");
		JSONObject f = obj(in, "favorite");
		if (path.contains("list")) {
			List<JSONObject> all = new ArrayList<JSONObject>();
			for (String id : favs(u))
				all.add(0, find(places, "id", id));
			int end = num(f, "end", num(f, "begin", 1) + 8);
			JSONObject out = ok();
			if (end >= all.size())
				out.put("exhausted", "1");
			return pois(out, page(all, num(f, "begin", 1), end), u);
		}
		String id = f.optString("rel_id");
		if (find(places, "id", id) == null)
			return error("5");
		if (path.contains("add"))
			favs(u).add(id);
		else
			favs(u).remove(id);
		return ok().put("favorite_total_num", favs(u).size());
	}

	// ---------------------------------------------------------------- activities

	interface Filter {
		boolean accept(JSONObject activity);
	}

	static JSONObject activityJson(JSONObject a) {
		JSONObject o = new JSONObject(a.toString());
		o.remove("user_id");
		o.put("location_key", o.remove("city"));
		o.put("img_urls", new JSONArray().put(data.getJSONObject("activity_covers").getString(a.getString("activity_type"))));
		JSONObject u = find(users, "id", a.optString("user_id"));
		if (u != null)
			o.put("user", new JSONObject().put("nickname", u.getString("nickname")).put("head_img_url", u.getString("headimgurl")));
		return o;
	}

	/** Listed activities that pass the filter, newest first, paged by begin/end. */
	static JSONObject activityPage(JSONObject in, Filter filter) {
		List<JSONObject> all = new ArrayList<JSONObject>();
		for (JSONObject a : activities)
			if (!a.optBoolean("withdrawn") && filter.accept(a))
				all.add(0, a);
		int begin = num(in, "begin", 1);
		int end = num(in, "end", begin + 3);
		JSONArray list = new JSONArray();
		for (JSONObject a : page(all, begin, end))
			list.put(activityJson(a));
		JSONObject out = error(all.isEmpty() ? "5" : "0").put("activities", list);
		return end >= all.size() ? out.put("exhausted", "1") : out;
	}

	static JSONObject activity(String id) {
		JSONObject a = find(activities, "id", id);
		if (a == null || a.optBoolean("withdrawn"))
			return error("5");
		return ok().put("activity", activityJson(a));
	}

	static JSONObject publish(JSONObject in) {
		JSONObject u = user(in);
		if (u == null)
			return error("12");
		String name = in.optString("name").trim();
		String start = in.optString("started_at"), end = in.optString("ended_at");
		String type = in.optString("activity_type");
		JSONObject place = find(places, "id", in.optString("poi_id"));
		String city = in.optString("location_key");
		if (city.isEmpty() && place != null)
			city = place.getString("city");
		if (name.isEmpty() || name.length() > 255 || city(city) == null || !data.getJSONObject("activity_covers").has(type)
				|| !start.matches("\\d{4}-\\d{2}-\\d{2}") || !end.matches("\\d{4}-\\d{2}-\\d{2}") || end.compareTo(start) < 0)
			return error("3");
		String id = String.valueOf(Integer.parseInt(activities.get(activities.size() - 1).getString("id")) + 1);
		JSONObject a = new JSONObject().put("id", id).put("city", city).put("poi_id", place == null ? "" : place.getString("id"))
				.put("category", place == null ? in.optString("category") : place.getString("category")).put("name", name)
				.put("activity_type", type).put("started_at", start).put("ended_at", end).put("created_at", now())
				.put("user_id", u.getString("id")).put("description", in.optString("description"))
				.put("contact", in.optString("contact"));
		activities.add(a);
		notify(city, "新活动：" + name, u.getString("nickname") + "在" + city(city).getString("name") + "发起了新活动，" + start + "开始。",
				new JSONObject().put("text", "查看活动").put("type", "activity").put("scheme", "http").put("location", id));
		return ok().put("activity", activityJson(a));
	}

	// ---------------------------------------------------------------- outside services

	static JSONObject yql(JSONObject in) {
		String q = in.optString("q");
		// A quote left open (e.g. a place name with an apostrophe put in unescaped) is a syntax
		// error, which YQL answers with 400 and an error object instead of a query.
		if (q.replaceAll("[^']", "").length() % 2 != 0)
			return new JSONObject().put("error", new JSONObject().put("lang", "en-US")
					.put("description", "Query syntax error(s) [line 1:" + q.lastIndexOf('\'') + " expecting ')']"));
		JSONObject query = new JSONObject().put("lang", "en-US").put("created", iso(new Date()));
		Matcher weather = Pattern.compile("text='([^']*)'").matcher(q);
		if (q.contains("weather.forecast") && weather.find() && city(weather.group(1)) != null && city(weather.group(1)).has("weather")) {
			JSONObject c = city(weather.group(1));
			JSONObject w = c.getJSONObject("weather");
			TimeZone tz = TimeZone.getTimeZone(c.getString("tz"));
			SimpleDateFormat full = new SimpleDateFormat("EEE, d MMM yyyy hh:mm a z", Locale.US);
			SimpleDateFormat day = new SimpleDateFormat("d MMM yyyy", Locale.US);
			SimpleDateFormat weekday = new SimpleDateFormat("EEE", Locale.US);
			full.setTimeZone(tz);
			day.setTimeZone(tz);
			weekday.setTimeZone(tz);
			Calendar cal = Calendar.getInstance(tz);
			JSONArray forecast = new JSONArray();
			JSONArray days = w.getJSONArray("forecast");
			for (int i = 0; i < days.length(); i++) {
				JSONArray d = days.getJSONArray(i);
				forecast.put(new JSONObject().put("code", d.getString(0)).put("date", day.format(cal.getTime()))
						.put("day", weekday.format(cal.getTime())).put("high", d.getString(1)).put("low", d.getString(2))
						.put("text", d.getString(3)));
				cal.add(Calendar.DAY_OF_MONTH, 1);
			}
			JSONObject condition = new JSONObject().put("code", w.getString("code")).put("date", full.format(new Date()))
					.put("temp", w.getString("temp")).put("text", w.getString("text"));
			JSONObject item = new JSONObject().put("title", "Conditions for " + c.getString("english_name"))
					.put("condition", condition).put("forecast", forecast);
			// The channel carries only the temperature unit, the city, the current condition and
			// the forecast. The Yahoo Weather answer also has wind, atmosphere and astronomy
			// blocks and more units, none of which the app gets from this stub.
			JSONObject channel = new JSONObject().put("title", "Yahoo! Weather - " + c.getString("english_name"))
					.put("units", new JSONObject().put("temperature", "F"))
					.put("location", new JSONObject().put("city", c.getString("english_name"))).put("item", item);
			return new JSONObject().put("query", query.put("count", 1).put("results", new JSONObject().put("channel", channel)));
		}
		Matcher pair = Pattern.compile("\"([A-Za-z]{3})([A-Za-z]{3})\"").matcher(q);
		if (q.contains("yahoo.finance.xchange")) {
			Calendar cal = Calendar.getInstance(BEIJING);
			String date = (cal.get(Calendar.MONTH) + 1) + "/" + cal.get(Calendar.DAY_OF_MONTH) + "/" + cal.get(Calendar.YEAR);
			SimpleDateFormat time = new SimpleDateFormat("h:mma", Locale.US);
			time.setTimeZone(BEIJING);
			JSONArray rates = new JSONArray();
			while (pair.find()) {
				String from = pair.group(1).toUpperCase(Locale.ROOT), to = pair.group(2).toUpperCase(Locale.ROOT);
				String r = rate(from, to);
				rates.put(new JSONObject().put("id", from + to).put("Name", from + "/" + to).put("Rate", r)
						.put("Date", r.equals("N/A") ? "N/A" : date).put("Time", time.format(new Date()).toLowerCase(Locale.ROOT))
						.put("Ask", r).put("Bid", r));
			}
			if (rates.length() > 0)
				return new JSONObject().put("query", query.put("count", rates.length())
						.put("results", new JSONObject().put("rate", rates.length() == 1 ? rates.get(0) : rates)));
		}
		return new JSONObject().put("query", query.put("count", 0).put("results", JSONObject.NULL));
	}

	static String iso(Date d) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(d);
	}

	// ---------------------------------------------------------------- pages and files

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String html(String title, String body) {
		return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
				+ "<title>" + esc(title) + "</title></head>\n<body><h1>" + esc(title) + "</h1>\n" + body + "\n</body></html>\n";
	}

	/** Guide, help (phone), notification and place pages. */
	static String page(String path, JSONObject in) throws IOException {
		Matcher m = Pattern.compile("/pages/(guide|help|notifications|poi)/([\\w-]+)\\.html").matcher(path);
		if (!m.matches())
			return null;
		String kind = m.group(1), id = m.group(2);
		StringBuilder b = new StringBuilder();
		if (kind.equals("notifications")) {
			JSONObject n = find(notifications, "id", id);
			if (n == null)
				return null;
			b.append("<p>").append(esc(n.getString("sent_time"))).append("</p>\n<p>").append(esc(n.getString("content"))).append("</p>\n");
			// The app opens a link by dropping its first 7 characters ("json://") and reading the
			// rest, URL-decoded, as {type, scheme, location}.
			JSONArray links = n.getJSONArray("links");
			for (int i = 0; i < links.length(); i++) {
				JSONObject l = links.getJSONObject(i);
				JSONObject jump = new JSONObject().put("type", l.getString("type")).put("scheme", l.getString("scheme"))
						.put("location", l.getString("location"));
				b.append("<p><a href=\"json://").append(URLEncoder.encode(jump.toString(), "UTF-8")).append("\">")
						.append(esc(l.getString("text"))).append("</a></p>\n");
			}
			return html(n.getString("title"), b.toString());
		}
		if (kind.equals("poi")) {
			JSONObject p = find(places, "id", id);
			if (p == null)
				return null;
			if (!in.optString("book").isEmpty())
				b.append("<p>预订：").append(esc(p.getString("price"))).append("</p>\n");
			b.append("<p>").append(esc(p.getString("description"))).append("</p>\n<p>地址：").append(esc(p.getString("address")))
					.append("</p>\n<p>电话：").append(esc(p.getString("phone_num"))).append("</p>\n");
			return html(p.getString("name"), b.toString());
		}
		JSONObject c = city(id);
		if (c == null || !c.has("guide"))
			return null;
		if (kind.equals("guide")) {
			b.append("<p>").append(esc(c.getString("local"))).append("</p>\n<h2>最佳季节</h2><p>").append(esc(c.getString("best_season")))
					.append("</p>\n<h2>交通与贴士</h2><p>").append(esc(c.getString("guide"))).append("</p>\n<h2>必游景点</h2><ul>\n");
			for (JSONObject p : places)
				if (p.getString("city").equals(id) && p.getString("category").equals("play"))
					b.append("<li>").append(esc(p.getString("name"))).append("：").append(esc(p.getString("subtitle"))).append("</li>\n");
			return html(c.getString("name") + "旅行手册", b.append("</ul>").toString());
		}
		b.append("<ul>\n");
		JSONArray phones = c.getJSONArray("phones");
		for (int i = 0; i < phones.length(); i++) {
			String number = phones.getJSONArray(i).getString(1);
			b.append("<li>").append(esc(phones.getJSONArray(i).getString(0))).append("：<a href=\"tel:").append(esc(number))
					.append("\">").append(esc(number)).append("</a></li>\n");
		}
		return html(c.getString("name") + "紧急电话", b.append("</ul>").toString());
	}

	/** A plain one-colour placeholder, its colour taken from the path. */
	static synchronized byte[] image(String path) throws IOException {
		byte[] b = images.get(path);
		if (b == null) {
			boolean png = path.endsWith(".png");
			BufferedImage img = new BufferedImage(64, 64, png ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
			int rgb = java.awt.Color.HSBtoRGB((path.hashCode() & 0xff) / 255f, 0.45f, 0.75f);
			for (int y = 0; y < 64; y++)
				for (int x = 0; x < 64; x++)
					img.setRGB(x, y, rgb);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, png ? "png" : "jpg", out);
			images.put(path, b = out.toByteArray());
		}
		return b;
	}

	/** A small archive standing for the update's APK (the app installs only its own signed build). */
	static byte[] apk(String path) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(out);
		zip.putNextEntry(new ZipEntry("README.txt"));
		zip.write(("Placeholder for " + path + "\n").getBytes(StandardCharsets.UTF_8));
		zip.closeEntry();
		zip.close();
		return out.toByteArray();
	}

	// ---------------------------------------------------------------- push

	/** One push connection: \r\n-framed JSON lines, a registration {private_token, location_key} or a ping. */
	static class Push extends Thread {
		final Socket socket;
		volatile String token, city;

		Push(Socket socket) {
			this.socket = socket;
			setDaemon(true);
		}

		public void run() {
			pushes.add(this);
			try {
				BufferedReader r = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
				for (String line; (line = r.readLine()) != null;) {
					if (line.trim().isEmpty())
						continue;
					try {
						JSONObject msg = new JSONObject(line);
						if (msg.has("pingreq"))
							send("{\"pingresp\":1}");
						else {
							token = msg.optString("private_token");
							city = msg.optString("location_key");
						}
					} catch (RuntimeException e) {
						System.out.println("push: bad message " + line);
					}
				}
			} catch (IOException e) {
				// the connection ended
			} finally {
				pushes.remove(this);
				try {
					socket.close();
				} catch (IOException e) {
					// already closed
				}
			}
		}

		synchronized void send(String flatJson) {
			try {
				OutputStream os = socket.getOutputStream();
				os.write((flatJson + "\r\n").getBytes(StandardCharsets.UTF_8));
				os.flush();
			} catch (IOException e) {
				pushes.remove(this);
			}
		}
	}
}
