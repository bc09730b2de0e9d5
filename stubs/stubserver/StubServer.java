/*
 * A stand-in for the app's server, for local runs and tests. It keeps everything in memory and
 * answers the calls DataHandler makes (login/, setProfile/, nearby/, match/, matchDelete/,
 * matchList/, messageList/, message/, registerPush/), serves shared pictures under /img/ and a
 * plain page for every address under /site/. Nothing is kept after it stops.
 *
 * Run (port 8089 by default, where serverUrl points):
 *   mvn -B -q compile exec:java -Dexec.mainClass=stubserver.StubServer -Dexec.classpathScope=compile
 * Tests: StubServer s = StubServer.start(0); ... s.port ... s.stop();
 * The state is in the public fields below; read it inside synchronized (server) { ... }, since
 * every request is handled while holding that lock.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public class StubServer {

	public static final int MATCH_PAGE = 15;
	public static final int MESSAGE_PAGE = 30;

	public static class User {
		public int id;
		public String sessionId;
		public String displayName = "";
		public int age = 0;
		public String gender = "male";
		public String genderMatch = "any";
		public boolean visible = false;
		public byte[] picture;
		public String deviceType = "";
		public String pushId = "";
		public boolean pushActive = false;
		// null until a nearby/ call sends a position
		public Double latitude;
		public Double longitude;
	}

	public static class Vote {
		public int fromUserId;
		public int toUserId;
		public boolean yes;
	}

	public static class Match {
		public int id;
		public int userA;
		public int userB;
		public long created;
		// users who have opened the match (messageList/ or message/); the others count it as new
		public final Set<Integer> openedBy = new HashSet<Integer>();
	}

	public static class Message {
		public int id;
		public int matchId;
		public int fromUserId;
		// text, image or location
		public String type;
		public String text = "";
		public byte[] image;
		public byte[] thumb;
		public String latitude;
		public String longitude;
		public long created;
		// seen by the other user of the match
		public boolean seen = false;
	}

	public final Map<String, User> usersBySession = new LinkedHashMap<String, User>();
	public final Map<Integer, User> usersById = new LinkedHashMap<Integer, User>();
	public final List<Vote> votes = new ArrayList<Vote>();
	public final List<Match> matches = new ArrayList<Match>();
	public final List<Message> messages = new ArrayList<Message>();
	public int port;

	private HttpServer server;
	private int nextUserId = 1;
	private int nextMatchId = 1;
	private int nextMessageId = 1;
	private long lastTime = 0;

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		StubServer s = start(port);
		System.out.println("StubServer listening on http://127.0.0.1:" + s.port + "/");
	}

	public static StubServer start(int port) throws IOException {
		StubServer s = new StubServer();
		s.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		s.server.createContext("/", s::handle);
		s.server.start();
		s.port = s.server.getAddress().getPort();
		return s;
	}

	public void stop() {
		server.stop(0);
	}

	// ---------------------------------------------------------------- HTTP

	private synchronized void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String method = ex.getRequestMethod();
			if (method.equals("GET") && path.startsWith("/img/")) {
				byte[] img = findImage(path.substring(5));
				if (img == null) {
					send(ex, 404, "text/plain; charset=UTF-8", "Not found".getBytes(StandardCharsets.UTF_8));
				} else {
					send(ex, 200, isPng(img) ? "image/png" : "image/jpeg", img);
				}
			} else if (method.equals("GET") && (path.equals("/site") || path.startsWith("/site/"))) {
				send(ex, 200, "text/html; charset=UTF-8", sitePage(path).getBytes(StandardCharsets.UTF_8));
			} else if (method.equals("POST") && isApi(path)) {
				Map<String, String> p = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				JSONObject answer = api(path.replace("/", ""), p);
				send(ex, 200, "application/json; charset=UTF-8", answer.toString().getBytes(StandardCharsets.UTF_8));
			} else {
				send(ex, 404, "text/plain; charset=UTF-8", "Not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			send(ex, 500, "text/plain; charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private static boolean isApi(String path) {
		String[] calls = {"login", "setProfile", "nearby", "match", "matchDelete", "matchList", "messageList", "message", "registerPush"};
		for (String c : calls) {
			if (path.equals("/" + c + "/") || path.equals("/" + c)) {
				return true;
			}
		}
		return false;
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}

	private static Map<String, String> parseForm(String body) {
		Map<String, String> p = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			p.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return p;
	}

	private static String sitePage(String path) {
		String name = path.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		return "<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>StubServer " + name + "</title></head>\n"
				+ "<body><h1>" + name + "</h1><p>Stand-in page of the local StubServer.</p></body></html>\n";
	}

	// ---------------------------------------------------------------- calls

	private JSONObject api(String call, Map<String, String> p) throws Exception {
		String sessionId = p.get("sessionId");
		if (call.equals("login")) {
			return login(sessionId, p);
		}
		User u = sessionId == null ? null : usersBySession.get(sessionId);
		if (u == null) {
			return error("SESSION_TIMED_OUT");
		}
		switch (call) {
			case "setProfile": return setProfile(u, p);
			case "nearby": return nearby(u, p);
			case "match": return match(u, p);
			case "matchDelete": return matchDelete(u, p);
			case "matchList": return matchList(u, p);
			case "messageList": return messageList(u, p);
			case "message": return message(u, p);
			default: return registerPush(u, p);
		}
	}

	private JSONObject login(String sessionId, Map<String, String> p) throws Exception {
		if (sessionId == null || sessionId.isEmpty()) {
			return error("BAD_REQUEST");
		}
		User u = usersBySession.get(sessionId);
		if (u == null) {
			u = new User();
			u.id = nextUserId++;
			u.sessionId = sessionId;
			u.picture = squarePicture(u.id);
			usersBySession.put(sessionId, u);
			usersById.put(u.id, u);
		}
		storePush(u, p, true);
		JSONObject o = userJson(u);
		o.put("visible", u.visible);
		o.put("unreadMessages", unreadMessages(u));
		o.put("newMatchCount", newMatchCount(u));
		return o;
	}

	private JSONObject registerPush(User u, Map<String, String> p) throws Exception {
		storePush(u, p, false);
		return new JSONObject();
	}

	private static void storePush(User u, Map<String, String> p, boolean activeByDefault) {
		if (p.containsKey("deviceType")) {
			u.deviceType = p.get("deviceType");
		}
		if (p.containsKey("pushId")) {
			u.pushId = p.get("pushId");
		}
		u.pushActive = p.containsKey("active") ? isTrue(p.get("active")) : activeByDefault;
	}

	private JSONObject setProfile(User u, Map<String, String> p) throws Exception {
		if (p.containsKey("displayName")) {
			u.displayName = p.get("displayName");
		}
		if (p.containsKey("age")) {
			try {
				u.age = Integer.parseInt(p.get("age").trim());
			} catch (NumberFormatException e) {
				u.age = 0;
			}
		}
		if (p.containsKey("gender")) {
			u.gender = p.get("gender");
		}
		if (p.containsKey("genderMatch")) {
			u.genderMatch = p.get("genderMatch");
		}
		if (p.containsKey("visible")) {
			u.visible = isTrue(p.get("visible"));
		}
		return new JSONObject();
	}

	private JSONObject nearby(User u, Map<String, String> p) throws Exception {
		if (p.containsKey("latitude") && p.containsKey("longitude")) {
			try {
				u.latitude = Double.parseDouble(p.get("latitude"));
				u.longitude = Double.parseDouble(p.get("longitude"));
			} catch (NumberFormatException e) {
				return error("BAD_REQUEST");
			}
		}
		List<User> found = new ArrayList<User>();
		for (User o : usersById.values()) {
			if (o != u && o.visible && fits(u, o) && fits(o, u) && findVote(u.id, o.id) == null) {
				found.add(o);
			}
		}
		found.sort(Comparator.comparingDouble(o -> distance(u, o)));
		JSONArray list = new JSONArray();
		for (User o : found) {
			JSONObject j = userJson(o);
			JSONArray pictures = new JSONArray();
			pictures.put(new JSONObject().put("image", base64(o.picture)));
			j.put("pictures", pictures);
			list.put(j);
		}
		return new JSONObject().put("nearby", list);
	}

	// whether b is someone a wants to see
	private static boolean fits(User a, User b) {
		return a.genderMatch.equals("any") || a.genderMatch.equals(b.gender);
	}

	// kilometres; users with no position sort after those with one
	private static double distance(User a, User b) {
		if (a.latitude == null || b.latitude == null) {
			return Double.MAX_VALUE;
		}
		double la1 = Math.toRadians(a.latitude), la2 = Math.toRadians(b.latitude);
		double dla = la2 - la1, dlo = Math.toRadians(b.longitude - a.longitude);
		double h = Math.sin(dla / 2) * Math.sin(dla / 2) + Math.cos(la1) * Math.cos(la2) * Math.sin(dlo / 2) * Math.sin(dlo / 2);
		return 2 * 6371 * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	private JSONObject match(User u, Map<String, String> p) throws Exception {
		User other = usersById.get(parseInt(p.get("userId")));
		String answer = p.get("match");
		if (other == null || other == u || answer == null || !(answer.equals("yes") || answer.equals("no"))) {
			return error("BAD_REQUEST");
		}
		Vote v = findVote(u.id, other.id);
		if (v == null) {
			v = new Vote();
			v.fromUserId = u.id;
			v.toUserId = other.id;
			votes.add(v);
		}
		v.yes = answer.equals("yes");
		Vote back = findVote(other.id, u.id);
		if (v.yes && back != null && back.yes && findMatch(u.id, other.id) == null) {
			Match m = new Match();
			m.id = nextMatchId++;
			m.userA = other.id;
			m.userB = u.id;
			m.created = tick();
			matches.add(m);
		}
		return new JSONObject();
	}

	private JSONObject matchDelete(User u, Map<String, String> p) throws Exception {
		Match m = callersMatch(u, p.get("matchId"));
		if (m == null) {
			return error("UNKNOWN_MATCH");
		}
		matches.remove(m);
		messages.removeIf(msg -> msg.matchId == m.id);
		return new JSONObject();
	}

	private JSONObject matchList(User u, Map<String, String> p) throws Exception {
		List<Match> mine = new ArrayList<Match>();
		for (Match m : matches) {
			if (m.userA == u.id || m.userB == u.id) {
				mine.add(m);
			}
		}
		mine.sort(Comparator.comparingLong((Match m) -> lastAction(m)).reversed());
		Long from = parseLong(p.get("listFrom"));
		JSONArray list = new JSONArray();
		for (Match m : mine) {
			if (list.length() == MATCH_PAGE) {
				break;
			}
			if (from != null && lastAction(m) > from) {
				continue;
			}
			JSONObject row = new JSONObject();
			row.put("id", m.id);
			row.put("toUser", userJson(partner(m, u)));
			row.put("lastAction", lastAction(m));
			Message last = newestMessage(m);
			if (last != null) {
				row.put("lastMessage", messageJson(last, u));
			}
			row.put("unread", unread(m, u));
			list.put(row);
		}
		JSONObject o = new JSONObject();
		o.put("matchList", list);
		o.put("unreadMessages", unreadMessages(u));
		o.put("newMatchCount", newMatchCount(u));
		return o;
	}

	private JSONObject messageList(User u, Map<String, String> p) throws Exception {
		Match m = callersMatch(u, p.get("matchId"));
		if (m == null) {
			return error("UNKNOWN_MATCH");
		}
		return messagePage(m, u, parseLong(p.get("listFrom")));
	}

	private JSONObject message(User u, Map<String, String> p) throws Exception {
		Match m = callersMatch(u, p.get("matchId"));
		if (m == null) {
			return error("UNKNOWN_MATCH");
		}
		Message msg = new Message();
		String text = p.get("text");
		String image = p.get("image");
		if (text != null && !text.isEmpty()) {
			msg.type = "text";
			msg.text = text;
		} else if (image != null && !image.isEmpty()) {
			msg.type = "image";
			try {
				msg.image = Base64.getMimeDecoder().decode(image);
			} catch (IllegalArgumentException e) {
				return error("BAD_REQUEST");
			}
			msg.thumb = thumbnail(msg.image);
		} else if (p.get("latitudeSend") != null && p.get("longitudeSend") != null) {
			msg.type = "location";
			msg.latitude = p.get("latitudeSend");
			msg.longitude = p.get("longitudeSend");
		} else {
			return error("BAD_REQUEST");
		}
		msg.id = nextMessageId++;
		msg.matchId = m.id;
		msg.fromUserId = u.id;
		msg.created = tick();
		messages.add(msg);
		return messagePage(m, u, null);
	}

	// newest first, from listFrom (inclusive) when given; marks the partner's messages and the
	// match as seen by u
	private JSONObject messagePage(Match m, User u, Long from) throws Exception {
		List<Message> list = messagesOf(m);
		list.sort(Comparator.comparingLong((Message msg) -> msg.created).reversed());
		JSONArray page = new JSONArray();
		for (Message msg : list) {
			if (page.length() == MESSAGE_PAGE) {
				break;
			}
			if (from == null || msg.created <= from) {
				page.put(messageJson(msg, u));
			}
		}
		for (Message msg : list) {
			if (msg.fromUserId != u.id) {
				msg.seen = true;
			}
		}
		m.openedBy.add(u.id);
		JSONObject o = new JSONObject();
		o.put("messages", page);
		o.put("toUser", userJson(partner(m, u)));
		return o;
	}

	// ---------------------------------------------------------------- state helpers

	// one clock for all stored times, in seconds, never repeating
	private long tick() {
		lastTime = Math.max(System.currentTimeMillis() / 1000, lastTime + 1);
		return lastTime;
	}

	private Vote findVote(int from, int to) {
		for (Vote v : votes) {
			if (v.fromUserId == from && v.toUserId == to) {
				return v;
			}
		}
		return null;
	}

	private Match findMatch(int a, int b) {
		for (Match m : matches) {
			if ((m.userA == a && m.userB == b) || (m.userA == b && m.userB == a)) {
				return m;
			}
		}
		return null;
	}

	private Match callersMatch(User u, String matchId) {
		Integer id = parseInt(matchId);
		for (Match m : matches) {
			if (id != null && m.id == id && (m.userA == u.id || m.userB == u.id)) {
				return m;
			}
		}
		return null;
	}

	private User partner(Match m, User u) {
		return usersById.get(m.userA == u.id ? m.userB : m.userA);
	}

	private List<Message> messagesOf(Match m) {
		List<Message> list = new ArrayList<Message>();
		for (Message msg : messages) {
			if (msg.matchId == m.id) {
				list.add(msg);
			}
		}
		return list;
	}

	private Message newestMessage(Match m) {
		Message last = null;
		for (Message msg : messagesOf(m)) {
			if (last == null || msg.created > last.created) {
				last = msg;
			}
		}
		return last;
	}

	private long lastAction(Match m) {
		Message last = newestMessage(m);
		return last == null ? m.created : Math.max(m.created, last.created);
	}

	private int unread(Match m, User u) {
		int n = 0;
		for (Message msg : messagesOf(m)) {
			if (msg.fromUserId != u.id && !msg.seen) {
				n++;
			}
		}
		return n;
	}

	private int unreadMessages(User u) {
		int n = 0;
		for (Match m : matches) {
			if (m.userA == u.id || m.userB == u.id) {
				n += unread(m, u);
			}
		}
		return n;
	}

	private int newMatchCount(User u) {
		int n = 0;
		for (Match m : matches) {
			if ((m.userA == u.id || m.userB == u.id) && !m.openedBy.contains(u.id)) {
				n++;
			}
		}
		return n;
	}

	private byte[] findImage(String name) {
		for (Message msg : messages) {
			if (msg.image != null && name.equals(msg.id + ".jpg")) {
				return msg.image;
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- JSON

	private static JSONObject userJson(User u) throws Exception {
		JSONObject o = new JSONObject();
		o.put("id", u.id);
		o.put("displayName", u.displayName);
		o.put("age", u.age);
		o.put("gender", u.gender);
		o.put("genderMatch", u.genderMatch);
		o.put("profilePictureSquare", new JSONObject().put("image", base64(u.picture)));
		return o;
	}

	// the message as viewer sees it
	private static JSONObject messageJson(Message msg, User viewer) throws Exception {
		JSONObject o = new JSONObject();
		o.put("id", msg.id);
		o.put("direction", msg.fromUserId == viewer.id ? "from" : "to");
		o.put("type", msg.type);
		o.put("created", msg.created);
		o.put("message", msg.type.equals("text") ? msg.text : "");
		if (msg.type.equals("image")) {
			o.put("imageThumb", new JSONObject().put("image", base64(msg.thumb)));
			o.put("imageUrl", "/img/" + msg.id + ".jpg");
		} else if (msg.type.equals("location")) {
			o.put("latitude", msg.latitude);
			o.put("longitude", msg.longitude);
		}
		return o;
	}

	private static JSONObject error(String message) throws Exception {
		return new JSONObject().put("error", true).put("errorMessage", message);
	}

	// ---------------------------------------------------------------- small helpers

	private static boolean isTrue(String s) {
		return s != null && (s.equalsIgnoreCase("true") || s.equals("1"));
	}

	private static Integer parseInt(String s) {
		try {
			return s == null ? null : Integer.valueOf(s.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static Long parseLong(String s) {
		try {
			return s == null || s.isEmpty() ? null : Long.valueOf(s.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static String base64(byte[] bytes) {
		return Base64.getEncoder().encodeToString(bytes);
	}

	private static boolean isPng(byte[] b) {
		return b.length > 3 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G';
	}

	// a 96x96 PNG of one colour derived from the user id
	private static byte[] squarePicture(int userId) throws IOException {
		BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.getHSBColor((userId * 0.618034f) % 1f, 0.55f, 0.85f));
		g.fillRect(0, 0, 96, 96);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	// the picture scaled down to at most 120 px wide, as JPEG; the same bytes when ImageIO can't
	// read them
	private static byte[] thumbnail(byte[] bytes) {
		try {
			BufferedImage src = ImageIO.read(new ByteArrayInputStream(bytes));
			if (src == null) {
				return bytes;
			}
			int w = Math.min(120, src.getWidth());
			int h = Math.max(1, (int) Math.round((double) src.getHeight() * w / src.getWidth()));
			BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, w, h);
			g.drawImage(src, 0, 0, w, h, null);
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (!ImageIO.write(img, "jpg", out)) {
				return bytes;
			}
			return out.toByteArray();
		} catch (Exception e) {
			return bytes;
		}
	}
}
