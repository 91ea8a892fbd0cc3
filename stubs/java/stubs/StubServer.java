/*
 * Runs an HTTP server whose handler sends paths under /files/ to range-aware file serving before
 * any token check, creates a device token in the handshake unless the device id is in
 * disabledDevices, and requires a known X-Device-Token header on every other route. JSON answers
 * are built fresh from the catalogue on each request, so edits to it show up in the next response.
 * They are wrapped as ok with data or as ok false with an error code, and parse failures become
 * 400. Posted heartbeats and event batches are appended to the public concurrent lists. Each
 * exchange is closed in a finally block.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.sourceforge.pinyin4j.PinyinHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the WeTV catalogue server (stubs/, not part of the app): a small HTTP server on
 * 127.0.0.1 that answers the app's /api/v1 calls from stubs/catalogue.json and serves the files in
 * stubs/files. Episode aids are tid * 1000 + idx. Tests and the start example run it
 * in their own JVM with {@code StubServer.start(port)}.
 */
public final class StubServer implements AutoCloseable {
    public static final File HOME = new File(System.getProperty("stubs.dir", "stubs"));

    /** The catalogue the answers are computed from; tests may change it. */
    public final JSONObject catalogue;
    public final List<JSONObject> events = new CopyOnWriteArrayList<>();
    public final List<JSONObject> heartbeats = new CopyOnWriteArrayList<>();
    public final Set<String> disabledDevices = Collections.newSetFromMap(new ConcurrentHashMap<>());

    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final HttpServer server;

    private StubServer(int port) throws IOException, JSONException {
        catalogue = new JSONObject(Files.readString(new File(HOME, "catalogue.json").toPath()));
        JSONArray disabled = catalogue.optJSONArray("disabled_devices");
        for (int i = 0; disabled != null && i < disabled.length(); i++) disabledDevices.add(disabled.getString(i));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static StubServer start(int port) throws IOException, JSONException {
        return new StubServer(port);
    }


    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/files/")) {
                serveFile(ex, new File(new File(HOME, "files"), path.substring(7)));
                return;
            }
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            JSONObject body = "POST".equals(ex.getRequestMethod()) ? new JSONObject(read(ex.getRequestBody())) : null;
            if (path.equals("/api/v1/handshake")) {
                handshake(ex, body);
                return;
            }
            String token = ex.getRequestHeaders().getFirst("X-Device-Token");
            if (token == null || !tokens.containsKey(token)) {
                error(ex, 401, "unauthorized", "设备未登录");
                return;
            }
            switch (path) {
                case "/api/v1/home": ok(ex, home()); break;
                case "/api/v1/channels": ok(ex, channels()); break;
                case "/api/v1/series": series(ex, intParam(q, "tid")); break;
                case "/api/v1/play": play(ex, intParam(q, "aid"), intParam(q, "tid")); break;
                case "/api/v1/search": ok(ex, search(q.getOrDefault("q", ""))); break;
                case "/api/v1/heartbeat":
                    heartbeats.add(body);
                    ok(ex, withUpdate(new JSONObject().put("announcement", catalogue.optString("announcement"))));
                    break;
                case "/api/v1/events":
                    JSONArray batch = body.getJSONArray("events");
                    for (int i = 0; i < batch.length(); i++) events.add(batch.getJSONObject(i));
                    ok(ex, new JSONObject().put("accepted", batch.length()));
                    break;
                default: error(ex, 404, "not_found", "接口不存在");
            }
        } catch (JSONException | NumberFormatException e) {
            error(ex, 400, "bad_request", "请求格式错误：" + e.getMessage());
        } finally {
            ex.close();
        }
    }

    private void handshake(HttpExchange ex, JSONObject body) throws IOException, JSONException {
        String deviceId = body.getString("device_id");
        if (disabledDevices.contains(deviceId)) {
            error(ex, 403, "device_disabled", "设备已停用");
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, deviceId);
        ok(ex, withUpdate(new JSONObject()
                .put("token", token)
                .put("heartbeat_interval", catalogue.optInt("heartbeat_interval", 60))
                .put("announcement", catalogue.optString("announcement"))));
    }

    /** Adds the catalogue's update, with the file's size and sha256, when it names one. */
    private JSONObject withUpdate(JSONObject data) throws IOException, JSONException {
        JSONObject u = catalogue.optJSONObject("update");
        if (u == null) return data;
        byte[] apk = Files.readAllBytes(new File(new File(HOME, "files"), u.getString("file")).toPath());
        return data.put("update", new JSONObject()
                .put("version_code", u.getInt("version_code"))
                .put("version_name", u.optString("version_name"))
                .put("url", baseUrl() + "/files/" + u.getString("file"))
                .put("size", apk.length)
                .put("sha256", sha256(apk))
                .put("changelog", u.optString("changelog"))
                .put("force", u.optBoolean("force")));
    }

    private JSONObject home() throws JSONException {
        JSONObject home = catalogue.getJSONObject("home");
        JSONArray banners = new JSONArray();
        JSONArray ids = home.getJSONArray("banners");
        for (int i = 0; i < ids.length(); i++) banners.put(seriesCard(findSeries(ids.getInt(i))));
        JSONArray rows = new JSONArray();
        JSONArray defs = home.getJSONArray("rows");
        for (int i = 0; i < defs.length(); i++) {
            JSONObject def = defs.getJSONObject(i);
            JSONArray items = new JSONArray();
            JSONArray series = def.optJSONArray("series");
            for (int j = 0; series != null && j < series.length(); j++) items.put(seriesCard(findSeries(series.getInt(j))));
            JSONArray episodes = def.optJSONArray("episodes");
            for (int j = 0; episodes != null && j < episodes.length(); j++) {
                int aid = episodes.getInt(j);
                items.put(episodeCard(findSeries(aid / 1000), aid % 1000));
            }
            rows.put(new JSONObject().put("key", def.getString("key")).put("title", def.getString("title"))
                    .put("channel_tid", def.optInt("channel_tid")).put("items", items));
        }
        return new JSONObject().put("announcement", catalogue.optString("announcement"))
                .put("banners", banners).put("rows", rows);
    }

    private JSONObject channels() throws JSONException {
        JSONArray out = new JSONArray();
        JSONArray channels = catalogue.getJSONArray("channels");
        for (int i = 0; i < channels.length(); i++) {
            JSONObject c = channels.getJSONObject(i);
            JSONArray series = new JSONArray();
            JSONArray all = catalogue.getJSONArray("series");
            for (int j = 0; j < all.length(); j++) {
                if (all.getJSONObject(j).getInt("channel") == c.getInt("tid")) series.put(seriesCard(all.getJSONObject(j)));
            }
            out.put(new JSONObject().put("tid", c.getInt("tid")).put("name", c.getString("name")).put("series", series));
        }
        return new JSONObject().put("channels", out);
    }

    private void series(HttpExchange ex, int tid) throws IOException, JSONException {
        JSONObject s = findSeries(tid);
        if (s == null) {
            error(ex, 404, "not_found", "剧集不存在");
            return;
        }
        JSONArray episodes = new JSONArray();
        for (int idx = 1; idx <= s.getJSONArray("episodes").length(); idx++) {
            episodes.put(new JSONObject().put("aid", tid * 1000 + idx).put("idx", idx)
                    .put("title", title(s, idx)).put("media_type", s.getString("media_type"))
                    .put("thumb", fileUrl(s.getString("cover"))));
        }
        ok(ex, new JSONObject().put("series", seriesCard(s)).put("episodes", episodes));
    }

    private void play(HttpExchange ex, int aid, int tid) throws IOException, JSONException {
        JSONObject s = findSeries(tid);
        int idx = aid - tid * 1000;
        if (s == null || idx < 1 || idx > s.getJSONArray("episodes").length()) {
            error(ex, 404, "not_found", "节目不存在");
            return;
        }
        JSONArray sources = new JSONArray();
        JSONArray names = s.getJSONArray("sources");
        for (int i = 0; i < names.length(); i++) {
            sources.put(new JSONObject().put("name", names.getString(i))
                    .put("url", fileUrl(s.getString("media")) + "?source=" + (i + 1)));
        }
        ok(ex, episodeCard(s, idx).put("sources", sources));
    }

    private JSONObject search(String text) throws JSONException {
        String needle = text.toLowerCase(Locale.ROOT);
        JSONArray series = new JSONArray();
        JSONArray episodes = new JSONArray();
        JSONArray all = catalogue.getJSONArray("series");
        for (int i = 0; !needle.isEmpty() && i < all.length(); i++) {
            JSONObject s = all.getJSONObject(i);
            if (matches(s.getString("name"), needle)) series.put(seriesCard(s));
            for (int idx = 1; idx <= s.getJSONArray("episodes").length(); idx++) {
                if (matches(title(s, idx), needle)) episodes.put(episodeCard(s, idx));
            }
        }
        return new JSONObject().put("series", series).put("episodes", episodes);
    }

    /** A lower-case needle found in the text, or in its initials (Chinese by the first letter of its pinyin). */
    private static boolean matches(String text, String needle) {
        StringBuilder initials = new StringBuilder();
        for (char c : text.toCharArray()) {
            String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(c);
            if (pinyin != null && pinyin.length > 0) initials.append(pinyin[0].charAt(0));
            else if (Character.isLetterOrDigit(c)) initials.append(c);
        }
        return text.toLowerCase(Locale.ROOT).contains(needle) || initials.toString().toLowerCase(Locale.ROOT).contains(needle);
    }

    private JSONObject findSeries(int tid) throws JSONException {
        JSONArray all = catalogue.getJSONArray("series");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getInt("tid") == tid) return all.getJSONObject(i);
        }
        return null;
    }

    private String channelName(int tid) throws JSONException {
        JSONArray channels = catalogue.getJSONArray("channels");
        for (int i = 0; i < channels.length(); i++) {
            if (channels.getJSONObject(i).getInt("tid") == tid) return channels.getJSONObject(i).getString("name");
        }
        return "";
    }

    private static String title(JSONObject series, int idx) throws JSONException {
        return series.getJSONArray("episodes").getString(idx - 1);
    }

    private JSONObject seriesCard(JSONObject s) throws JSONException {
        return new JSONObject().put("kind", "series").put("tid", s.getInt("tid")).put("name", s.getString("name"))
                .put("channel_name", channelName(s.getInt("channel"))).put("cover", fileUrl(s.getString("cover")))
                .put("episode_count", s.getJSONArray("episodes").length()).put("media_type", s.getString("media_type"));
    }

    private JSONObject episodeCard(JSONObject s, int idx) throws JSONException {
        return new JSONObject().put("kind", "episode").put("aid", s.getInt("tid") * 1000 + idx)
                .put("tid", s.getInt("tid")).put("idx", idx).put("title", title(s, idx))
                .put("series_name", s.getString("name")).put("thumb", fileUrl(s.getString("cover")))
                .put("media_type", s.getString("media_type"));
    }

    private String fileUrl(String name) {
        return baseUrl() + "/files/" + name;
    }

    /** Sends a file whole, or the part a "Range: bytes=N-" header asks for (416 when N is past the end). */
    private static void serveFile(HttpExchange ex, File file) throws IOException {
        if (!file.isFile()) {
            ex.sendResponseHeaders(404, -1);
            return;
        }
        long length = file.length();
        long from = 0;
        long to = length - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        boolean partial = range != null && range.startsWith("bytes=");
        if (partial) {
            String[] parts = range.substring(6).split("-", -1);
            from = Long.parseLong(parts[0]);
            if (!parts[1].isEmpty()) to = Math.min(to, Long.parseLong(parts[1]));
            if (from >= length) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
        }
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.getResponseHeaders().set("Content-Type", file.getName().endsWith(".wav") ? "audio/wav"
                : file.getName().endsWith(".mp4") ? "video/mp4" : "application/octet-stream");
        ex.sendResponseHeaders(partial ? 206 : 200, to - from + 1);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = ex.getResponseBody()) {
            in.seek(from);
            byte[] buffer = new byte[16384];
            long left = to - from + 1;
            while (left > 0) {
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                if (n < 0) break;
                out.write(buffer, 0, n);
                left -= n;
            }
        } catch (IOException e) {
            // The client went away (e.g. a player that stopped reading).
        }
    }

    private static void ok(HttpExchange ex, JSONObject data) throws IOException, JSONException {
        send(ex, 200, new JSONObject().put("ok", true).put("data", data).toString());
    }

    private static void error(HttpExchange ex, int status, String code, String message) throws IOException {
        send(ex, status, "{\"ok\":false,\"error\":{\"code\":" + JSONObject.quote(code)
                + ",\"message\":" + JSONObject.quote(message) + "}}");
    }

    private static void send(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static int intParam(Map<String, String> q, String name) {
        return Integer.parseInt(q.getOrDefault(name, ""));
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    private static String sha256(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
