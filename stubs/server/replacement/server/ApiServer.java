// A stand-in for the app's web service, which can't be had here. It is a small working
// replacement written from what the client sends and parses: accounts, recordings fetched from
// the URLs given to enqueue, the change log, memos, feeds, the content files and the pictures of
// linked Facebook accounts (the Facebook side of its sign-in stand-in). All state is kept in
// memory for the life of the process. It listens on 127.0.0.1 only.
package replacement.server;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer {
    private static final DateTimeFormatter DATE =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final int PAGE = 50;
    private static final List<String> SERVICES = Arrays.asList("facebook", "google", "twitter", "dropbox");
    private static final List<String> OWNER_ONLY = Arrays.asList("read_at", "archived_at", "favorited_at", "thanked_at");
    private static final Pattern CHARSET = Pattern.compile("(?i)charset\\s*=\\s*[\"']?([\\w.:-]+)");
    private static final Pattern IMG = Pattern.compile("(?is)(<img\\b[^>]*?\\bsrc\\s*=\\s*)([\"']?)([^\"'\\s>]+)\\2");
    private static final Pattern HREF = Pattern.compile("(?is)(<a\\b[^>]*?\\bhref\\s*=\\s*)([\"'])(.*?)\\2");
    private static final Pattern VIDEO_SITE = Pattern.compile("(?i)(.+\\.)?(youtube\\.com|youtu\\.be|vimeo\\.com)");
    private static final Pattern IFRAME = Pattern.compile("(?is)<iframe\\b[^>]*?\\bsrc\\s*=\\s*([\"']?)([^\"'\\s>]+)\\1");

    private final HttpServer http;
    private final String base;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Map<String, User> byToken = new HashMap<>();
    private final Map<String, User> byEmail = new HashMap<>();
    private final Map<String, User> byFacebookToken = new HashMap<>();
    private final Map<String, Rec> recs = new HashMap<>();
    private final List<Rec> order = new ArrayList<>();
    /** Content files by "<uuid>/<name>", served at content/<uuid>/<name>. */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** The sig= query a file needs, for files handed out as signed links (see signContentLinks). */
    private final Map<String, String> signatures = new ConcurrentHashMap<>();
    private volatile String contentSignature;
    private long lastCreated;
    /** The newest app release's versionCode, once one is published; user objects then carry it. */
    private volatile int androidVersion;

    private static class User {
        String uuid = id(), token = id(), enqueueKey = id(), email, name, password, deviceSettings;
        final Map<String, JSONObject> services = new HashMap<>();
        final List<String[]> log = new ArrayList<>();
        final List<JSONObject> memos = new ArrayList<>();
        final Map<String, String> devices = new HashMap<>();
        long memosSeen;
    }

    private static class Rec {
        User owner;
        JSONObject json = new JSONObject();
        boolean destroyed;
    }

    private ApiServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        int bound = http.getAddress().getPort();
        base = "http://127.0.0.1" + (bound == 80 ? "" : ":" + bound) + "/";
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    public static ApiServer start(int port) throws IOException {
        return new ApiServer(port);
    }

    public static void main(String[] args) throws IOException {
        ApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 80);
        System.out.println("Listening on " + server.baseUrl());
    }

    /** Publishes a new release of the app: sign-in, settings and motd replies report its versionCode. */
    public void publishAndroidVersion(int versionCode) {
        androidVersion = versionCode;
    }

    /** The push registrations the server holds for a user's devices: where a push to that user goes. */
    public synchronized List<String> pushRegistrations(String token) {
        User u = byToken.get(token);
        return u == null ? new ArrayList<>() : new ArrayList<>(u.devices.values());
    }

    /** From now on, files of new recordings are handed out as a CDN's signed links: https, with a query they need. */
    public void signContentLinks() {
        contentSignature = id();
    }

    public String baseUrl() {
        return base;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    // HTTP ----------------------------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
            if (path.startsWith("content/")) {
                String name = path.substring(8);
                String sig = signatures.get(name);
                serveFile(ex, sig == null || sig.equals(params(ex).get("sig")) ? name : "");
                return;
            }
            // Facebook's Graph API answers /{id}/picture with a redirect to the image, but this
            // replies with the avatar's PNG bytes itself, with 200.
            if (path.matches("graph/[^/]+/picture")) {
                // A linked Facebook account's picture: its id is the user's uuid (see link).
                serveFile(ex, path.split("/")[1] + "/avatar.png");
                return;
            }
            Map<String, String> p = params(ex);
            if (path.startsWith("oauth/") && !path.equals("oauth/unlink")) {
                send(ex, 200, "text/html; charset=utf-8", oauthPage(path.substring(6), p).getBytes(UTF_8));
            } else {
                send(ex, 200, "application/json; charset=utf-8", call(path, p).getBytes(UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
        for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
            if (!pair.isEmpty()) {
                int i = pair.indexOf('=');
                p.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), UTF_8),
                        i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), UTF_8));
            }
        }
        return p;
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }

    /** Exact bytes with Content-Length; "Range: bytes=N-[M]" gives 206 with the rest. */
    private void serveFile(HttpExchange ex, String key) throws IOException {
        byte[] data = files.get(key);
        if (data == null) {
            send(ex, 404, "application/json", "{\"error\":\"No such file\"}".getBytes(UTF_8));
            return;
        }
        String range = ex.getRequestHeaders().getFirst("Range");
        // Only a single range of the form bytes=N- or bytes=N-M is read. A suffix range such as
        // bytes=-100, or a list of ranges, does not match, so the whole file goes out with 200,
        // which HTTP permits since a server may ignore Range.
        Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range == null ? "" : range.trim());
        int from = 0;
        int to = data.length - 1;
        if (m.matches()) {
            from = (int) Math.min(Long.parseLong(m.group(1)), Integer.MAX_VALUE);
            if (!m.group(2).isEmpty()) {
                to = (int) Math.min(Long.parseLong(m.group(2)), to);
            }
            if (from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                send(ex, 416, "application/json", "{\"error\":\"Range not satisfiable\"}".getBytes(UTF_8));
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
        }
        String type = URLConnection.guessContentTypeFromName(key);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        send(ex, m.matches() ? 206 : 200, type == null ? "application/octet-stream" : type,
                Arrays.copyOfRange(data, from, to + 1));
    }

    // API -----------------------------------------------------------------------------------------

    private synchronized String call(String path, Map<String, String> p) {
        try {
            return api(path, p).toString();
        } catch (Exception e) {
            return error(String.valueOf(e.getMessage())).toString();
        }
    }

    private JSONObject api(String path, Map<String, String> p) throws Exception {
        switch (path) {
        case "api/auth_with_stats": {
            User u = byEmail.get(p.getOrDefault("userid", "").trim().toLowerCase());
            if (u == null || !u.password.equals(p.get("password"))) {
                return error("Wrong e-mail or password");
            }
            return userJson(u);
        }
        case "user/register": {
            String email = p.getOrDefault("email", "").trim();
            String password = p.getOrDefault("password", "");
            if (!email.matches("[^@\\s]+@[^@\\s]+")) {
                return error("Please enter a valid e-mail address");
            }
            if (byEmail.containsKey(email.toLowerCase())) {
                return error("This e-mail address is already registered");
            }
            if (password.length() < 6 || !password.equals(p.get("confirm_password"))) {
                return error("Passwords must match and have at least 6 characters");
            }
            String name = p.getOrDefault("name", "").trim();
            User u = newUser(email, name.isEmpty() ? email.substring(0, email.indexOf('@')) : name);
            u.password = password;
            return userJson(u);
        }
        case "user/auth_with_service_token": {
            String token = p.getOrDefault("access_token", "");
            if (!"facebook".equals(p.get("service")) || token.isEmpty()) {
                return error("Unsupported service or missing access token");
            }
            User u = byFacebookToken.get(token);
            if (u == null) {
                u = newUser(null, "Facebook user " + (byToken.size() + 1));
                byFacebookToken.put(token, u);
                link(u, "facebook", token);
            }
            return userJson(u);
        }
        case "api/public_feed":
            return feed(null, p);
        default:
            break;
        }

        User u = byToken.get(p.get("token"));
        if (u == null) {
            return error("Not signed in");
        }
        Rec r = recs.get(p.get("uuid"));
        Rec own = r != null && r.owner == u && !r.destroyed ? r : null;
        long ts = num(p.get("ts"), 0);
        switch (path) {
        case "user/settings":
            return userJson(u);
        case "api/motd":
            u.deviceSettings = p.get("android_settings");
            return userJson(u);
        case "oauth/unlink": {
            String service = p.get("service");
            if (!SERVICES.contains(service)) {
                return error("Unknown service");
            }
            u.services.remove(service);
            log(u, "", "set");
            return new JSONObject().put("success", true);
        }
        case "user/send_extension_reminder":
            return new JSONObject();
        case "api/list":
            return list(u, p.getOrDefault("since_id", ""), (int) num(p.get("limit"), 0));
        case "api/recording_status": {
            JSONArray out = new JSONArray();
            for (String uuid : p.getOrDefault("uuids", "").split(",")) {
                Rec s = recs.get(uuid.trim());
                if (s != null && s.owner == u && !s.destroyed) {
                    out.put(s.json);
                }
            }
            return new JSONObject().put("sync_id", u.log.size()).put("collection", out);
        }
        case "api/user_log": {
            int start = (int) num(p.get("start"), 0);
            int from = Math.max(start, 1);
            int limit = (int) num(p.get("limit"), 0);
            JSONArray out = new JSONArray();
            for (int id = from; id <= u.log.size() && (limit <= 0 || out.length() < limit); id++) {
                String[] entry = u.log.get(id - 1);
                out.put(new JSONObject().put("r", entry[0]).put("a", entry[1]));
            }
            return new JSONObject().put("start", out.length() > 0 ? from : start).put("collection", out);
        }
        case "api/enqueue":
            return enqueue(u, p);
        case "api/respool":
            return respool(u, r, p);
        case "api/mark_as_read":
            return mark(own, "read_at", ts, "mar");
        case "api/favorite":
            return mark(own, "favorited_at", ts, "fav");
        case "api/unfavorite":
            return mark(own, "favorited_at", 0, "unf");
        case "api/archive":
            return mark(own, "archived_at", ts, "arc");
        case "api/unarchive":
            return mark(own, "archived_at", 0, "una");
        case "api/destroy":
            if (own != null) {
                own.destroyed = true;
            }
            return mark(own, "destroyed_at", ts > 0 ? ts : System.currentTimeMillis(), "del");
        case "api/set_visibility": {
            if (own == null) {
                return error("No such recording");
            }
            if (p.containsKey("visibility") && !p.get("visibility").isEmpty()) {
                own.json.put("visibility", "public".equals(p.get("visibility")) ? "public" : "private");
            }
            setNote(own, p.get("note"));
            log(u, own.json.getString("uuid"), "chg");
            return new JSONObject();
        }
        case "api/thanks": {
            if (r == null || r.destroyed || !visible(r, u)) {
                return error("No such recording");
            }
            memo(r.owner, "thx_sent", r.json.getString("uuid"),
                    u.name + " thanked you for \"" + r.json.optString("page_title") + "\"")
                    .put("friend_uuid", u.uuid).put("sid", u.uuid).put("name", u.name);
            return new JSONObject();
        }
        case "api/batch_share":
            return new JSONObject();
        case "api/feed":
            return feed(u, p);
        case "api/memo/list": {
            long since = num(p.get("since_id"), 0);
            JSONArray out = new JSONArray();
            for (JSONObject memo : u.memos) {
                if (memo.getLong("id") > since) {
                    out.put(memo);
                }
            }
            return new JSONObject().put("collection", out);
        }
        case "api/memo/touch":
            u.memosSeen = Math.max(u.memosSeen, ts);
            return new JSONObject();
        case "recording/share_link":
            if (r == null || r.destroyed || !visible(r, u)) {
                return error("No such recording");
            }
            return new JSONObject().put("share_link", base + "s/" + r.json.getString("uuid"));
        case "api/store_android_token":
            u.devices.put(p.getOrDefault("device_id", ""), p.getOrDefault("registration_id", ""));
            return new JSONObject();
        case "api/expire_android_token":
            u.devices.remove(p.getOrDefault("device_id", ""));
            return new JSONObject();
        default:
            return error("Unknown request: " + path);
        }
    }

    // Users ---------------------------------------------------------------------------------------

    private User newUser(String email, String name) throws IOException {
        User u = new User();
        u.email = email;
        u.name = name;
        byToken.put(u.token, u);
        if (email != null) {
            byEmail.put(email.toLowerCase(), u);
        }
        BufferedImage avatar = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics g = avatar.getGraphics();
        g.setColor(new Color(u.uuid.hashCode()));
        g.fillRect(0, 0, 64, 64);
        g.dispose();
        files.put(u.uuid + "/avatar.png", png(avatar));
        return u;
    }

    private JSONObject userJson(User u) throws JSONException {
        JSONObject json = new JSONObject()
                .put("token", u.token)
                .put("enqueue_key", u.enqueueKey)
                .put("uuid", u.uuid)
                .put("name", u.name)
                .put("enqueue_email", u.enqueueKey + "@localhost")
                .put("tp_categories", new JSONObject().put("ext", false))
                .put("rec_count", active(u).size());
        if (u.email != null) {
            json.put("email", u.email);
        }
        if (androidVersion > 0) {
            json.put("versions", new JSONObject().put("android", androidVersion));
        }
        for (String service : SERVICES) {
            JSONObject keys = u.services.get(service);
            json.put(service, keys != null);
            if (keys != null) {
                for (Iterator<String> it = keys.keys(); it.hasNext(); ) {
                    String key = it.next();
                    json.put(key, keys.get(key));
                }
            }
        }
        return json;
    }

    /** Marks a service linked with the companion keys the client requires for it. */
    private void link(User u, String service, String token) throws JSONException {
        JSONObject keys = new JSONObject();
        switch (service) {
        case "facebook":
            keys.put("facebook_access_token", token).put("facebook_display_name", u.name)
                    .put("facebook_id", u.uuid).put("facebook_permissions",
                            new JSONObject().put("offline_access", true).put("publish_stream", true));
            break;
        case "google":
            keys.put("google_access_token", token).put("google_display_name", u.name);
            break;
        case "twitter":
            keys.put("twitter_oauth_token", token).put("twitter_oauth_token_secret", id())
                    .put("twitter_screen_name", u.name);
            break;
        default:
            keys.put("dropbox_oauth_token", token).put("dropbox_oauth_token_secret", id())
                    .put("dropbox_display_name", u.name);
            break;
        }
        u.services.put(service, keys);
    }

    private synchronized String oauthPage(String path, Map<String, String> p) throws JSONException {
        String[] parts = path.split("/");
        User u = byToken.get(p.get("token"));
        if (!SERVICES.contains(parts[0]) || parts.length > 2 || u == null) {
            return page("Not found", "Unknown service or not signed in.");
        }
        String q = "?token=" + u.token;
        if (parts.length == 1) {
            return page("Link " + parts[0], "<p>Allow the app to use your " + parts[0] + " account?</p>"
                    + "<p><a href=\"" + parts[0] + "/allow" + q + "\">Allow</a> "
                    + "<a href=\"" + parts[0] + "/failure" + q + "\">Deny</a></p>");
        }
        if (parts[1].equals("allow")) {
            // Linked before the success end is reached: the app checks the link when that page starts.
            link(u, parts[0], id());
            log(u, "", "set");
            return page("Linking", "<meta http-equiv=\"refresh\" content=\"0;url=success" + q + "\">");
        }
        if (parts[1].equals("success")) {
            return page("Linked", "Your " + parts[0] + " account is linked.");
        }
        return page("Not linked", "Your " + parts[0] + " account was not linked.");
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>"
                + body + "</body></html>";
    }

    // Recordings ----------------------------------------------------------------------------------

    private List<Rec> active(User u) {
        List<Rec> mine = new ArrayList<>();
        for (int i = order.size() - 1; i >= 0; i--) {
            if (order.get(i).owner == u && !order.get(i).destroyed) {
                mine.add(order.get(i));
            }
        }
        return mine;
    }

    /**
     * Newest first. No limit (or a positive one): the newest page of those newer than since_id,
     * or the newest page when since_id is empty or unknown. A negative limit: the page older
     * than since_id.
     */
    private JSONObject list(User u, String since, int limit) throws JSONException {
        List<Rec> mine = active(u);
        int at = -1;
        for (int i = 0; i < mine.size(); i++) {
            if (mine.get(i).json.getString("uuid").equals(since)) {
                at = i;
            }
        }
        int n = limit == 0 ? PAGE : Math.abs(limit);
        List<Rec> page;
        if (limit < 0) {
            page = at < 0 ? new ArrayList<>() : mine.subList(at + 1, Math.min(mine.size(), at + 1 + n));
        } else {
            page = mine.subList(0, Math.min(n, at < 0 ? mine.size() : at));
        }
        JSONArray out = new JSONArray();
        for (Rec r : page) {
            out.put(r.json);
        }
        return new JSONObject().put("sync_id", u.log.size())
                .put("all", new JSONObject().put("total", mine.size())).put("collection", out);
    }

    private Rec newRec(User u, Map<String, String> p) throws JSONException {
        Rec r = new Rec();
        r.owner = u;
        lastCreated = Math.max(System.currentTimeMillis(), lastCreated + 1);
        r.json.put("uuid", id()).put("created_at", date(lastCreated))
                .put("visibility", "public".equals(p.get("visibility")) ? "public" : "private");
        setNote(r, p.get("note"));
        recs.put(r.json.getString("uuid"), r);
        order.add(r);
        return r;
    }

    private JSONObject enqueue(User u, Map<String, String> p) throws Exception {
        if (!u.enqueueKey.equals(p.get("enqueue_key"))) {
            return error("Wrong enqueue key");
        }
        String url = new JSONObject(p.getOrDefault("recording", "{}")).optString("url", "").trim();
        URI uri;
        try {
            uri = new URI(url);
        } catch (Exception e) {
            uri = URI.create("");
        }
        if (!"http".equals(uri.getScheme()) && !"https".equals(uri.getScheme()) || uri.getHost() == null) {
            return error("Not a web address: " + url);
        }
        Rec r = newRec(u, p);
        String uuid = r.json.getString("uuid");
        r.json.put("status", "queued").put("url", url).put("source", uri.getHost()).put("page_title", url);
        log(u, uuid, "enq");
        pool.execute(() -> record(r, uuid, url));
        return new JSONObject().put("recording", r.json);
    }

    private JSONObject respool(User u, Rec src, Map<String, String> p) throws Exception {
        if (!u.enqueueKey.equals(p.get("enqueue_key"))) {
            return error("Wrong enqueue key");
        }
        if (src == null || src.destroyed || !visible(src, u) || !"complete".equals(src.json.optString("status"))) {
            return error("No such recording");
        }
        String from = src.json.getString("uuid");
        Rec r = newRec(u, p);
        String to = r.json.getString("uuid");
        for (Map.Entry<String, byte[]> f : files.entrySet()) {
            if (f.getKey().startsWith(from + "/")) {
                files.put(to + f.getKey().substring(from.length()), f.getKey().endsWith(".html")
                        ? new String(f.getValue(), UTF_8).replace(from, to).getBytes(UTF_8) : f.getValue());
            }
        }
        for (String key : new String[] {"url", "source", "page_title", "preview"}) {
            if (src.json.has(key)) {
                r.json.put(key, src.json.get(key));
            }
        }
        r.json.put("status", "complete")
                .put("content", new JSONObject(src.json.optJSONObject("content") == null ? "{}"
                        : src.json.getJSONObject("content").toString().replace(from, to)))
                .put("r_from", src.json.has("r_from") ? src.json.get("r_from") : person(src.owner));
        if (src.json.has("r_from")) {
            r.json.put("r_via", person(src.owner));
        }
        log(u, to, "enq");
        return new JSONObject().put("recording", r.json);
    }

    private JSONObject mark(Rec r, String key, long ts, String code) throws JSONException {
        if (r == null) {
            return error("No such recording");
        }
        if (ts > 0) {
            r.json.put(key, date(ts));
        } else {
            r.json.remove(key);
        }
        log(r.owner, r.json.getString("uuid"), code);
        return new JSONObject();
    }

    private JSONObject feed(User me, Map<String, String> p) throws JSONException {
        long skip = num(p.get("offset"), 0);
        long limit = num(p.get("limit"), PAGE);
        JSONArray out = new JSONArray();
        for (int i = order.size() - 1; i >= 0 && out.length() < (limit > 0 ? limit : PAGE); i--) {
            Rec r = order.get(i);
            if (r.destroyed || r.owner == me || !"public".equals(r.json.optString("visibility"))
                    || !"complete".equals(r.json.optString("status")) || skip-- > 0) {
                continue;
            }
            JSONObject item = new JSONObject(r.json.toString()).put("user", person(r.owner));
            for (String key : OWNER_ONLY) {
                item.remove(key);
            }
            out.put(item);
        }
        return new JSONObject().put("collection", out);
    }

    private JSONObject person(User u) throws JSONException {
        return new JSONObject().put("name", u.name).put("avatar", base + "content/" + u.uuid + "/avatar.png")
                .put("spool_id", u.uuid);
    }

    private static boolean visible(Rec r, User u) {
        return r.owner == u || "public".equals(r.json.optString("visibility"));
    }

    private static void setNote(Rec r, String note) throws JSONException {
        if (note == null || note.trim().isEmpty()) {
            r.json.remove("note");
        } else {
            r.json.put("note", note.trim());
        }
    }

    private static void log(User u, String uuid, String code) {
        u.log.add(new String[] {uuid, code});
    }

    private static JSONObject memo(User u, String type, String uuid, String message) throws JSONException {
        JSONObject memo = new JSONObject().put("id", u.memos.size() + 1).put("type", type).put("uuid", uuid)
                .put("message", message).put("ts", date(System.currentTimeMillis()));
        u.memos.add(memo);
        return memo;
    }

    // Recording work (off the request thread) -----------------------------------------------------

    private void record(Rec r, String uuid, String url) {
        JSONObject content = new JSONObject();
        String title = url;
        boolean ok = false;
        try {
            title = capture(uuid, url, content);
            ok = true;
        } catch (Exception e) {
            System.err.println("Recording " + url + " failed: " + e);
        }
        synchronized (this) {
            try {
                r.json.put("status", ok ? "complete" : "failed").put("page_title", title);
                if (ok) {
                    r.json.put("content", content);
                }
                if (content.has("preview")) {
                    r.json.put("preview", "@preview");
                }
                log(r.owner, uuid, "chg");
                memo(r.owner, "recording_finished", uuid,
                        "\"" + title + "\"" + (ok ? " is ready" : " could not be recorded"));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Fetches the URL, fills content with its items and files, and returns the title. */
    private String capture(String uuid, String url, JSONObject content) throws Exception {
        URL u = new URL(url);
        String[] type = new String[1];
        byte[] data = fetch(url, type);
        String name = u.getPath().replaceFirst(".*/", "");
        String title = name.isEmpty() ? u.getHost() : URLDecoder.decode(name, UTF_8);
        if (type[0].startsWith("image/")) {
            addImage(uuid, content, data, type[0]);
        } else if (type[0].startsWith("video/mp4")) {
            content.put("video", new JSONObject().put("type", "video").put("status", "succeeded").put("transcodings",
                    new JSONArray().put(file(uuid, "video.mp4", data).put("codec", "mp4"))));
        } else if (type[0].startsWith("application/pdf")) {
            return pdf(uuid, content, data, title);
        } else {
            return html(uuid, url, content, data, type[0]);
        }
        return title;
    }

    private static byte[] fetch(String url, String[] type) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(20000);
        c.setReadTimeout(20000);
        if (c.getResponseCode() / 100 != 2) {
            throw new IOException("HTTP " + c.getResponseCode() + " for " + url);
        }
        type[0] = c.getContentType() == null ? "" : c.getContentType().toLowerCase();
        if (type[0].isEmpty() || type[0].startsWith("application/octet-stream")) {
            String guess = URLConnection.guessContentTypeFromName(c.getURL().getPath());
            type[0] = guess == null ? type[0] : guess;
        }
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    private JSONObject file(String uuid, String name, byte[] data) throws JSONException {
        files.put(uuid + "/" + name, data);
        String url = base + "content/" + uuid + "/" + name;
        if (contentSignature != null) {
            signatures.put(uuid + "/" + name, contentSignature);
            url = url.replaceFirst("^http:", "https:") + "?sig=" + contentSignature;
        }
        return new JSONObject().put("url", url).put("filesize", data.length);
    }

    /** Adds the next image imgNN; the first one is also the preview. Returns its relative path. */
    private String addImage(String uuid, JSONObject content, byte[] data, String type) throws JSONException {
        String ext = type.substring(6).replaceFirst("[;+].*", "").trim().replace("jpeg", "jpg").replaceAll("\\W", "");
        int n = 1;
        while (content.has(String.format("img%02d", n))) {
            n++;
        }
        String id = String.format("img%02d", n);
        content.put(id, file(uuid, id + "." + ext, data).put("type", "image").put("status", "succeeded"));
        if (n == 1) {
            content.put("preview", new JSONObject().put("type", "preview").put("status", "succeeded")
                    .put("thumb", file(uuid, "thumb." + ext, data)));
        }
        return "content/" + uuid + "/" + id + "." + ext;
    }

    /** A text item holding the page's body as a fragment, with its images fetched and rewritten. */
    private String html(String uuid, String url, JSONObject content, byte[] data, String type) throws Exception {
        Charset charset = UTF_8;
        Matcher cm = CHARSET.matcher(type + " " + new String(data, 0, Math.min(data.length, 2048), ISO_8859_1));
        if (cm.find() && Charset.isSupported(cm.group(1))) {
            charset = Charset.forName(cm.group(1));
        }
        String doc = new String(data, charset);
        Matcher tm = Pattern.compile("(?is)<title[^>]*>(.*?)</title>").matcher(doc);
        String title = tm.find() ? unescape(tm.group(1)).replaceAll("\\s+", " ").trim() : "";
        Matcher bm = Pattern.compile("(?is)<body[^>]*>(.*)</body>").matcher(doc);
        String body = bm.find() ? bm.group(1)
                : doc.replaceAll("(?is)<!DOCTYPE[^>]*>|<head\\b.*?</head>|</?html[^>]*>|</?body[^>]*>", "");
        body = body.replaceAll("(?is)<script\\b.*?</script>|<noscript\\b.*?</noscript>", "")
                .replaceAll("(?is)\\s(srcset|sizes)\\s*=\\s*(\"[^\"]*\"|'[^']*')", "");

        URL page = new URL(url);
        Map<String, String> done = new HashMap<>();
        StringBuilder out = new StringBuilder();
        Matcher im = IMG.matcher(body);
        while (im.find()) {
            String src = unescape(im.group(3));
            String ref = src;
            if (!src.startsWith("data:")) {
                try {
                    String abs = new URL(page, src).toString();
                    ref = done.get(abs);
                    if (ref == null) {
                        ref = abs;
                        String[] t = new String[1];
                        byte[] img = fetch(abs, t);
                        if (t[0].startsWith("image/")) {
                            ref = addImage(uuid, content, img, t[0]);
                        }
                        done.put(abs, ref);
                    }
                } catch (Exception e) {
                    System.err.println("Image " + src + " skipped: " + e);
                }
            }
            im.appendReplacement(out, Matcher.quoteReplacement(im.group(1) + "\"" + ref + "\""));
        }
        im.appendTail(out);

        StringBuilder linked = new StringBuilder();
        Matcher hm = HREF.matcher(out);
        while (hm.find()) {
            String href = hm.group(3);
            try {
                href = new URL(page, unescape(href)).toString();
            } catch (Exception e) {
                // left as written
            }
            hm.appendReplacement(linked, Matcher.quoteReplacement(hm.group(1) + "\"" + href.replace("\"", "&quot;") + "\""));
        }
        hm.appendTail(linked);
        content.put("text", file(uuid, "text.html", linked.toString().trim().getBytes(UTF_8))
                .put("type", "text").put("status", "succeeded"));

        // A video site's page, and each video-site player the page embeds, is an embed item.
        List<String> players = new ArrayList<>();
        if (VIDEO_SITE.matcher(page.getHost()).matches()) {
            players.add(url);
        }
        Matcher fm = IFRAME.matcher(body);
        while (fm.find()) {
            try {
                URL player = new URL(page, unescape(fm.group(2)));
                if (VIDEO_SITE.matcher(player.getHost()).matches()) {
                    players.add(player.toString());
                }
            } catch (Exception e) {
                // not a player
            }
        }
        for (int i = 0; i < players.size(); i++) {
            content.put(i == 0 ? "embed" : "embed" + (i + 1), new JSONObject().put("type", "embed")
                    .put("status", "succeeded").put("perm", players.get(i)));
        }
        return title.isEmpty() ? url : title;
    }

    /** A pdf item whose tar transcoding holds the pages as pdf0.png, pdf1.png, ... */
    private String pdf(String uuid, JSONObject content, byte[] data, String name) throws Exception {
        try (PDDocument doc = PDDocument.load(data)) {
            PDFRenderer renderer = new PDFRenderer(doc);
            ByteArrayOutputStream tar = new ByteArrayOutputStream();
            long size = 0;
            try (TarArchiveOutputStream out = new TarArchiveOutputStream(tar)) {
                for (int i = 0; i < doc.getNumberOfPages(); i++) {
                    byte[] png = png(renderer.renderImageWithDPI(i, 96));
                    size += png.length;
                    files.put(uuid + "/pdf" + i + ".png", png);
                    TarArchiveEntry entry = new TarArchiveEntry("pdf" + i + ".png");
                    entry.setSize(png.length);
                    out.putArchiveEntry(entry);
                    out.write(png);
                    out.closeArchiveEntry();
                    if (i == 0) {
                        content.put("preview", new JSONObject().put("type", "preview").put("status", "succeeded")
                                .put("thumb", file(uuid, "thumb.png", png)));
                    }
                }
            }
            JSONObject pdf = new JSONObject().put("type", "pdf").put("status", "succeeded").put("transcodings",
                    new JSONArray().put(file(uuid, "doc.tar", tar.toByteArray()).put("codec", "tar")
                            .put("file_count", doc.getNumberOfPages()).put("contentsize", size)));
            if (content.has("preview")) {
                pdf.put("preview", "@preview");
            }
            content.put("pdf", pdf);
            String title = doc.getDocumentInformation().getTitle();
            return title == null || title.trim().isEmpty() ? name : title.trim();
        }
    }

    // Helpers -------------------------------------------------------------------------------------

    private static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static String unescape(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'")
                .replace("&nbsp;", " ").replace("&amp;", "&");
    }

    private static String date(long ms) {
        return DATE.format(Instant.ofEpochMilli(ms));
    }

    private static String id() {
        return UUID.randomUUID().toString();
    }

    private static long num(String s, long fallback) {
        try {
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("error", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
