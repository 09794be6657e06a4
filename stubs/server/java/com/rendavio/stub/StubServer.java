/*
 * Stand-in for the game servers (api.example, game-server.example, api.game-server.example, store.example,
 * board-host.example, board.example) and the analytics server (analytics.example) the app reaches by name.
 * stubs/hosts points those names at 127.0.0.1; this serves http on port 80 and https on port 443 (key from the
 * PKCS12 store named by -Dstub.keystore). State lives in memory, seeded from stub-catalog.json (catalog, bots,
 * boards, experiments); every answer is computed from that state and from what was sent.
 */
package com.rendavio.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;

@SuppressWarnings("unchecked")
public class StubServer {
	// The running server registers its inspector here, so a copy of this class loaded by another class
	// loader (a second Robolectric sandbox) reaches the same server and state instead of binding again.
	private static final String KEY = "com.rendavio.stub.StubServer";
	private static final Object lock = new Object();
	private static final SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd H:m:s", Locale.ENGLISH);

	private static JSONObject catalog;
	private static Map<String, User> users;
	private static Map<Long, Game> games;
	private static List<JSONObject> topics;
	private static List<JSONObject> messages;
	private static List<Map<String, String>> analytics;
	private static Map<String, Long> device_groups;
	private static long next_id;
	private static int question_round;
	private static Set<String> down;

	static class User {
		long id, score, coins, correct_count, win_count, games_played, fbshare_count, profile_image_id, last_round;
		String username, profile_tag = "", fbid;
		boolean bot;
		Set<Long> owned = new TreeSet<Long>();
		Set<String> following = new LinkedHashSet<String>();
	}

	static class Game {
		long id, playlist_id, playlist_type, player_score, opponent_score;
		String playlist_item_list;
		User player, opponent; // player opened the game; opponent is null for a solo round
		JSONArray player_response = new JSONArray(), opponent_response = new JSONArray();
		boolean finished;
		Date date_created = new Date();
	}

	/** Starts the servers once per JVM, with the seeded state. */
	public static synchronized void start() {
		if (System.getProperties().get(KEY) != null) return;
		try {
			synchronized (lock) { reseed(); }
			HttpHandler handler = StubServer::handle;
			HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
			http.createContext("/", handler);
			http.start();
			String keystore = System.getProperty("stub.keystore");
			if (keystore != null) {
				char[] password = "changeit".toCharArray();
				KeyStore ks = KeyStore.getInstance("PKCS12");
				try (InputStream in = new FileInputStream(keystore)) { ks.load(in, password); }
				KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				kmf.init(ks, password);
				SSLContext ssl = SSLContext.getInstance("TLS");
				ssl.init(kmf.getKeyManagers(), null, null);
				ssl.createSSLEngine(); // builds the JDK's TLS tables now, before Robolectric puts Conscrypt first
				HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
				https.setHttpsConfigurator(new HttpsConfigurator(ssl));
				https.createContext("/", handler);
				https.start();
			}
			System.getProperties().put(KEY, (BiFunction<String, String, Object>) StubServer::inspect);
		} catch (Exception e) {
			throw new IllegalStateException("stand-in server did not start", e);
		}
	}

	/** Back to the seeded catalog, bots and boards: no other users, games, posts or analytics records. */
	public static void reset() { ask("reset", null); }

	/** A copy of a user's state (username, id, score, coins, correct_count, win_count, games_played,
	 *  fbshare_count, profile_image_id, profile_tag, fbid, owned, following), or null when never seen. */
	public static Map<String, Object> user(String username) { return (Map<String, Object>) ask("user", username); }

	/** The analytics posts received, oldest first: maps of type, message, uuid, group_id. */
	public static List<Map<String, String>> analyticsRecords() { return (List<Map<String, String>>) ask("analytics", null); }

	/** Until the next reset, requests to this path (as "/app/games") fail: the connection closes with no answer. */
	public static void down(String path) { ask("down", path); }

	private static Object ask(String what, String name) {
		start();
		return ((BiFunction<String, String, Object>) System.getProperties().get(KEY)).apply(what, name);
	}

	private static Object inspect(String what, String name) {
		synchronized (lock) {
			if (what.equals("reset")) { reseed(); return null; }
			if (what.equals("analytics")) return new ArrayList<Map<String, String>>(analytics);
			if (what.equals("down")) return down.add(name);
			User u = users.get(name);
			if (u == null) return null;
			Map<String, Object> m = new HashMap<String, Object>(userJson(u));
			m.put("coins", u.coins); m.put("correct_count", u.correct_count); m.put("games_played", u.games_played);
			m.put("fbshare_count", u.fbshare_count); m.put("fbid", u.fbid);
			m.put("owned", new ArrayList<Long>(u.owned)); m.put("following", new ArrayList<String>(u.following));
			return m;
		}
	}

	private static void reseed() {
		try (Reader r = new InputStreamReader(StubServer.class.getResourceAsStream("/stub-catalog.json"), StandardCharsets.UTF_8)) {
			catalog = (JSONObject) new JSONParser().parse(r);
		} catch (Exception e) {
			throw new IllegalStateException("stub-catalog.json unreadable", e);
		}
		users = new LinkedHashMap<String, User>();
		games = new LinkedHashMap<Long, Game>();
		topics = new ArrayList<JSONObject>();
		messages = new ArrayList<JSONObject>();
		analytics = new ArrayList<Map<String, String>>();
		device_groups = new HashMap<String, Long>();
		next_id = 1;
		question_round = 0;
		down = new HashSet<String>();
		for (JSONObject b : list("bots")) {
			User u = seen((String) b.get("username"));
			u.bot = true;
			u.owned.clear();
			u.coins = 0;
			u.score = num(b.get("score"));
			u.win_count = num(b.get("win_count"));
			u.games_played = num(b.get("games_played"));
			u.profile_image_id = num(b.get("profile_image_id"));
			u.profile_tag = (String) b.get("profile_tag");
		}
		for (JSONObject t : list("topics"))
			postTopic(seen((String) t.get("username")), num(t.get("board_id")), (String) t.get("title"), (String) t.get("message"));
	}

	private static void handle(HttpExchange ex) throws IOException {
		int status = 200;
		String type = "application/json; charset=UTF-8";
		byte[] body;
		String path = ex.getRequestURI().getPath().replaceAll("/+", "/").replaceAll("(.)/$", "$1");
		synchronized (lock) { if (down.contains(path)) throw new IOException("stand-in: " + path + " is down"); }
		try {
			Map<String, String> form = form(ex);
			Object answer;
			synchronized (lock) { answer = answer(path, form); }
			if (answer == null) {
				status = 404;
				body = "{\"error\":\"not found\"}".getBytes(StandardCharsets.UTF_8);
			} else if (answer instanceof byte[]) {
				type = "video/mp4";
				body = (byte[]) answer;
			} else {
				body = JSONValue.toJSONString(answer).getBytes(StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			status = 500;
			body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	/** Query and form-encoded body fields, URL-decoded (the app's forms are ISO-8859-1 unless a charset is named). */
	private static Map<String, String> form(HttpExchange ex) throws IOException {
		String content_type = ex.getRequestHeaders().getFirst("Content-Type");
		Matcher m = Pattern.compile("charset=([^;\\s]+)").matcher(content_type == null ? "" : content_type);
		String charset = m.find() ? m.group(1) : "ISO-8859-1";
		String query = ex.getRequestURI().getRawQuery();
		String all = (query == null ? "" : query) + "&" + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		Map<String, String> fields = new HashMap<String, String>();
		for (String part : all.split("&")) {
			if (part.isEmpty()) continue;
			int eq = part.indexOf('=');
			fields.put(URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), charset),
					eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), charset));
		}
		return fields;
	}

	private static Object answer(String path, Map<String, String> f) {
		switch (path) {
		case "/rendavio/playlist/getPlaylist": return getPlaylist(seen(f.get("username")));
		case "/rendavio/register/updateFBID": {
			User u = seen(f.get("username"));
			u.fbid = f.get("fbid");
			return success();
		}
		case "/rendavio/playlist/purchasePlaylist": return purchase(seen(f.get("username")), num(f.get("playlist_id")));
		case "/app/games": return gameList(f.get("username"));
		case "/rendavio/games/getGame": {
			User u = seen(f.get("username"));
			Game g = games.get(num(f.get("game_id")));
			return g == null || g.opponent == null ? null : gameJson(g, u);
		}
		case "/rendavio/games/getGameResponses":
		case "/app/games/getGameResponses": return gameResponses(seen(f.get("username")), num(f.get("game_id")));
		case "/app/games/postGame": return postGame(f);
		case "/app/user/getUser": {
			User u = seen(f.get("username"));
			JSONObject o = userJson(u);
			o.put("win_ratio", u.games_played == 0 ? 0 : Math.round(u.win_count * 100.0 / u.games_played));
			return o;
		}
		case "/app/user/updateprofile": {
			User u = seen(f.get("username"));
			if (f.containsKey("profile_image_id")) u.profile_image_id = num(f.get("profile_image_id"));
			if (f.containsKey("profile_tag")) u.profile_tag = f.get("profile_tag");
			return userJson(u);
		}
		case "/app/friend/checkFriendStatus": {
			User u = seen(f.get("username"));
			return object("is_friend", u.following.contains(seen(f.get("friend_username")).username) ? "1" : "0");
		}
		case "/app/friend/changeFriendStatus": {
			User u = seen(f.get("username"));
			String friend = seen(f.get("friend_username")).username;
			String action = String.valueOf(f.get("action"));
			if (action.equals("add")) u.following.add(friend);
			if (action.equals("remove")) u.following.remove(friend);
			return object("is_success", action.equals("add") ? "1" : action.equals("remove") ? "2" : "0");
		}
		case "/rendavio/friend/getFriendList": {
			JSONArray a = new JSONArray();
			for (String name : seen(f.get("username")).following) a.add(userJson(users.get(name)));
			return a;
		}
		case "/rendavio/games/getLeaderboard2": {
			User me = seen(f.get("username"));
			List<User> ranked = new ArrayList<User>(users.values());
			ranked.sort((a, b) -> Long.compare(b.score, a.score));
			JSONArray top = new JSONArray();
			for (int i = 0; i < Math.min(10, ranked.size()); i++) top.add(userJson(ranked.get(i)));
			JSONObject o = object("leaderboard", top);
			o.put("position", ranked.indexOf(me) + 1);
			return o;
		}
		case "/rendavio/messageboard": return catalog.get("boards");
		case "/messageboard/getBoard": {
			JSONArray a = new JSONArray();
			for (JSONObject t : topics) if (num(t.get("board_id")) == num(f.get("board_id"))) a.add(0, poster(t));
			return a;
		}
		case "/rendavio/messageboard/post":
			return poster(postTopic(seen(f.get("username")), num(f.get("board_id")), f.get("title"), f.get("message")));
		case "/app/messageboard/getMessages": {
			JSONArray a = new JSONArray();
			for (JSONObject m : messages) if (num(m.get("topic_id")) == num(f.get("topic_id"))) a.add(poster(m));
			return a;
		}
		case "/app/messageboard/postMessage":
			return poster(postMessage(seen(f.get("username")), num(f.get("topic_id")), f.get("message")));
		case "/app/Fbsharing/update": {
			User u = seen(f.get("username"));
			if (u.fbshare_count++ == 0)
				for (JSONObject p : list("playlists")) if (num(p.get("status")) != 2) u.owned.add(num(p.get("playlist_id")));
			return success();
		}
		case "/tracker/post": {
			Map<String, String> record = new HashMap<String, String>();
			for (String k : new String[] { "type", "message", "uuid", "group_id" }) record.put(k, f.get(k));
			analytics.add(record);
			if ("updateGroupId".equals(f.get("type")) && num(f.get("group_id")) > 0) device_groups.put(f.get("uuid"), num(f.get("group_id")));
			return success();
		}
		case "/tracker/experiments": {
			long groups = 1;
			for (JSONObject e : list("experiments")) groups = Math.max(groups, num(e.get("group_id")));
			String uuid = String.valueOf(f.get("uuid"));
			if (!device_groups.containsKey(uuid)) device_groups.put(uuid, device_groups.size() % groups + 1);
			JSONObject o = object("group_id", device_groups.get(uuid));
			o.put("experiments", catalog.get("experiments"));
			return o;
		}
		case "/rendavio/playlist/getPlaylistItems":
			seen(f.get("username"));
			return catalog.get("items");
		case "/rendavio/games/getQuestions": return questions();
		}
		Matcher m = Pattern.compile("/rendavio/videos/(.+)\\.mp4").matcher(path);
		if (m.matches())
			for (JSONObject item : list("items")) if (item.get("yt_id").equals(m.group(1))) return video(m.group(1));
		return null;
	}

	/** The user by name; a name never seen becomes a user with a few coins, avatar 0, no tagline, the free playlists. */
	private static User seen(String username) {
		String name = username == null ? "" : username;
		User u = users.get(name);
		if (u == null) {
			u = new User();
			u.id = next_id++;
			u.username = name;
			u.coins = num(catalog.get("new_user_coins"));
			for (JSONObject p : list("playlists"))
				if (num(p.get("coins")) == 0 && num(p.get("status")) == 2) u.owned.add(num(p.get("playlist_id")));
			users.put(name, u);
		}
		return u;
	}

	private static JSONObject getPlaylist(User u) {
		JSONObject o = object("score", u.score);
		o.put("coins", u.coins);
		o.put("correct_count", u.correct_count);
		o.put("win_count", u.win_count);
		o.put("fbshare_count", u.fbshare_count);
		o.put("playlist_count", u.owned.size());
		o.put("profile_image_id", u.profile_image_id);
		o.put("referral_code", "RV" + u.id);
		JSONArray a = new JSONArray();
		for (JSONObject p : list("playlists")) {
			JSONObject copy = new JSONObject();
			copy.putAll(p);
			copy.put("purchased", u.owned.contains(num(p.get("playlist_id"))) ? 1 : 0);
			a.add(copy);
		}
		o.put("response", a);
		return o;
	}

	private static JSONObject purchase(User u, long playlist_id) {
		JSONObject p = null;
		for (JSONObject q : list("playlists")) if (num(q.get("playlist_id")) == playlist_id) p = q;
		String error = p == null || num(p.get("status")) != 2 ? "This playlist is not for sale"
				: u.owned.contains(playlist_id) ? "You already own this playlist"
				: u.coins < num(p.get("coins")) ? "Not enough coins to buy this playlist" : "";
		if (error.isEmpty()) {
			u.coins -= num(p.get("coins"));
			u.owned.add(playlist_id);
		}
		JSONObject o = object("success", error.isEmpty() ? "1" : "0");
		o.put("error", error);
		o.put("playlist_id", playlist_id);
		return o;
	}

	private static JSONObject gameList(String username) {
		if (username == null || username.isEmpty()) return object("code", 400);
		User u = seen(username);
		JSONObject o = object("code", 200);
		o.put("score", u.score);
		o.put("profile_img", "default");
		o.put("user_id", u.id);
		List<Game> newest_first = new ArrayList<Game>(games.values());
		Collections.reverse(newest_first);
		JSONArray a = new JSONArray();
		for (Game g : newest_first) if (g.opponent != null && (g.player == u || g.opponent == u)) a.add(gameJson(g, u));
		o.put("response", a);
		return o;
	}

	/** A game from u's side: player_* is u, turn 1 your turn, 2 waiting for the opponent, 3 won, 4 lost, 5 draw. */
	private static JSONObject gameJson(Game g, User u) {
		boolean mine = g.player == u;
		User me = mine ? g.player : g.opponent, other = mine ? g.opponent : g.player;
		long my_score = mine ? g.player_score : g.opponent_score, other_score = mine ? g.opponent_score : g.player_score;
		JSONObject o = object("game_id", g.id);
		o.put("playlist_id", g.playlist_id);
		o.put("player_id", me.id);
		o.put("player_profile_image_id", me.profile_image_id);
		o.put("player_name", me.username);
		o.put("player_score", my_score);
		o.put("opponent_id", other.id);
		o.put("opponent_name", other.username);
		o.put("opponent_profile_image_id", other.profile_image_id);
		o.put("opponent_score", other_score);
		o.put("playlist_type", g.playlist_type);
		o.put("playlist_item_list", g.playlist_item_list);
		o.put("turn", !g.finished ? (mine ? 2 : 1) : my_score > other_score ? 3 : my_score < other_score ? 4 : 5);
		o.put("date_created", date_format.format(g.date_created));
		return o;
	}

	/** game_id 0 or -1 (what ShowGameEnd asks after posting) means the round the user posted last. */
	private static JSONArray gameResponses(User u, long game_id) {
		Game g = games.get(game_id > 0 ? game_id : u.last_round);
		JSONArray a = new JSONArray();
		if (g == null) return a;
		boolean mine = g.player == u;
		User other = mine ? g.opponent : g.player;
		JSONObject o = object("player_score", mine ? g.player_score : g.opponent_score);
		o.put("opponent_username", other == null ? "" : other.username);
		o.put("opponent_score", mine ? g.opponent_score : g.player_score);
		o.put("turn", g.finished ? 3 : mine ? 2 : 1);
		o.put("opponent_profile_image_id", other == null ? 0 : other.profile_image_id);
		o.put("bot_played", other != null && other.bot ? 1 : 0);
		o.put("player_response", mine ? g.player_response : g.opponent_response);
		o.put("opponent_response", !g.finished ? new JSONArray() : mine ? g.opponent_response : g.player_response);
		a.add(o);
		return a;
	}

	/** game_id 0 opens a game (a bot when no opponent is named, which plays at once), > 0 answers one, -1 is solo. */
	private static JSONObject postGame(Map<String, String> f) {
		User u = seen(f.get("username"));
		long game_id = num(f.get("game_id")), score = num(f.get("score"));
		JSONArray responses = new JSONArray();
		Object sent = JSONValue.parse(f.get("gameResponses") == null ? "[]" : f.get("gameResponses"));
		if (sent instanceof JSONArray) for (Object r : (JSONArray) sent) {
			JSONObject s = (JSONObject) r;
			JSONObject k = object("playlist_item_id", num(s.get("playlist_item_id")));
			k.put("user_answer", String.valueOf(s.get("user_answer")));
			k.put("response_time", num(s.get("reponse_time")));
			k.put("user_correct_flag", num(s.get("user_correct_flag")));
			responses.add(k);
		}
		Game g;
		if (game_id > 0) {
			g = games.get(game_id);
			if (g == null || g.opponent != u || g.finished) {
				JSONObject o = object("success", "0");
				o.put("error", "No game " + game_id + " is waiting for " + u.username);
				return o;
			}
			g.opponent_score = score;
			g.opponent_response = responses;
			finish(g);
		} else {
			g = new Game();
			g.id = next_id++;
			g.playlist_id = num(f.get("playlist_id"));
			g.playlist_type = num(f.get("playlist_type"));
			g.playlist_item_list = f.get("playlist_item_list");
			g.player = u;
			g.player_score = score;
			g.player_response = responses;
			games.put(g.id, g);
			if (game_id == 0) {
				String name = f.get("opponent_username");
				if (name == null || name.isEmpty() || name.equals(u.username)) {
					List<JSONObject> bots = list("bots");
					g.opponent = seen((String) bots.get((int) (g.id % bots.size())).get("username"));
					botPlays(g);
					finish(g);
				} else {
					g.opponent = seen(name);
				}
			} else {
				g.finished = true;
			}
		}
		u.last_round = g.id;
		u.score += score;
		u.coins += num(f.get("coins_earned"));
		u.correct_count += num(f.get("correct_count"));
		JSONObject o = success();
		o.put("game_id", g.id);
		return o;
	}

	/** The bot answers the same items at once: right unless (item id + bot id) % 3 == 0, 2 to 10 seconds each. */
	private static void botPlays(Game g) {
		User bot = g.opponent;
		for (String s : String.valueOf(g.playlist_item_list).split(",")) {
			long id = num(s);
			JSONObject item = null;
			for (JSONObject i : list("items")) if (num(i.get("id")) == id) item = i;
			String answer = item == null ? "" : (String) item.get("answer");
			boolean right = (id + bot.id) % 3 != 0;
			long time = 2000 + (id * 7 + bot.id * 3) % 9 * 1000;
			if (!right && item != null)
				for (String choice : ((String) item.get("answer_set")).split(","))
					if (!choice.equals(answer)) { answer = choice; break; }
			JSONObject r = object("playlist_item_id", id);
			r.put("user_answer", answer);
			r.put("response_time", time);
			r.put("user_correct_flag", right ? 1 : 0);
			g.opponent_response.add(r);
			if (right) {
				g.opponent_score += 150 - time / 100;
				bot.correct_count++;
			}
		}
		bot.score += g.opponent_score;
	}

	private static void finish(Game g) {
		g.finished = true;
		g.player.games_played++;
		g.opponent.games_played++;
		if (g.player_score > g.opponent_score) g.player.win_count++;
		if (g.player_score < g.opponent_score) g.opponent.win_count++;
	}

	/** A new topic (its "message" is the title, as the topics list shows it); the text opens its thread. */
	private static JSONObject postTopic(User u, long board_id, String title, String message) {
		JSONObject t = object("id", next_id++);
		t.put("board_id", board_id);
		t.put("username", u.username);
		t.put("message", title);
		t.put("user_id", u.id);
		t.put("date_created", date_format.format(new Date()));
		topics.add(t);
		postMessage(u, num(t.get("id")), message);
		return t;
	}

	private static JSONObject postMessage(User u, long topic_id, String message) {
		JSONObject m = object("id", next_id++);
		m.put("topic_id", topic_id);
		m.put("username", u.username);
		m.put("message", message);
		m.put("user_id", u.id);
		m.put("date_created", date_format.format(new Date()));
		messages.add(m);
		return m;
	}

	/** A topic or message with its poster's current avatar. */
	private static JSONObject poster(JSONObject post) {
		JSONObject o = new JSONObject();
		o.putAll(post);
		o.put("profile_image_id", users.get(post.get("username")).profile_image_id);
		return o;
	}

	/** Five questions over the catalog's items in turn; the fifth choice is another answer of the same type. */
	private static JSONArray questions() {
		List<JSONObject> items = list("items");
		JSONArray a = new JSONArray();
		for (int i = 0; i < 5; i++) {
			JSONObject item = items.get((question_round * 5 + i) % items.size());
			long type = type(item);
			List<String> choices = new ArrayList<String>(Arrays.asList(((String) item.get("answer_set")).split(",")));
			for (JSONObject other : items)
				if (choices.size() < 5 && type(other) == type && !choices.contains(other.get("answer"))) choices.add((String) other.get("answer"));
			JSONObject q = object("question_id", item.get("id"));
			q.put("video_id", item.get("id"));
			q.put("yt_id", item.get("yt_id"));
			q.put("question", type == 1 ? "Who is the artist of this video?" : "What is the title of this song?");
			q.put("answer", item.get("answer"));
			JSONArray set = new JSONArray();
			set.addAll(choices);
			q.put("answer_set", set);
			a.add(q);
		}
		question_round++;
		return a;
	}

	private static long type(JSONObject item) {
		for (JSONObject p : list("playlists")) if (num(p.get("playlist_id")) == num(item.get("playlist_id"))) return num(p.get("type"));
		return 0;
	}

	/** A small placeholder file for the video: an mp4 'ftyp' box, then a 'free' box naming it. */
	private static byte[] video(String yt_id) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(24);
			out.writeBytes("ftypisom");
			out.writeInt(0x200);
			out.writeBytes("isommp41");
			byte[] text = Arrays.copyOf(("placeholder video " + yt_id).getBytes(StandardCharsets.US_ASCII), 256);
			out.writeInt(8 + text.length);
			out.writeBytes("free");
			out.write(text);
			return bytes.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static JSONObject userJson(User u) {
		JSONObject o = object("user_id", u.id);
		o.put("id", u.id);
		o.put("username", u.username);
		o.put("score", u.score);
		o.put("win_count", u.win_count);
		o.put("profile_image_id", u.profile_image_id);
		o.put("profile_tag", u.profile_tag);
		return o;
	}

	private static JSONObject success() { return object("success", "1"); }

	private static JSONObject object(String key, Object value) {
		JSONObject o = new JSONObject();
		o.put(key, value);
		return o;
	}

	private static List<JSONObject> list(String key) { return (List<JSONObject>) catalog.get(key); }

	private static long num(Object value) {
		try { return Long.parseLong(String.valueOf(value).trim()); }
		catch (NumberFormatException e) { return 0; }
	}
}
