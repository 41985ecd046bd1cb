/*
 * Stand-in for the app's server, which can't be had here: a small HTTP server on localhost that
 * serves the catalog, story files and images (with MD5 hashes it computes) from the data folder
 * beside it, messages and other apps, and keeps comments, users, synced settings and analytics
 * events in memory.
 */
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppServer {

    private final HttpServer http;
    private final File data;

    private final Map<String, String> userTokens = new HashMap<String, String>();
    private final List<JSONObject> comments = new ArrayList<JSONObject>();
    private final Map<String, Map<String, String>> settings = new HashMap<String, Map<String, String>>();
    private final List<JSONObject> events = new ArrayList<JSONObject>();
    private int nextCommentId = 1;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        new AppServer(port, new File(args.length > 1 ? args[1] : "stubs/server/data"));
        System.out.println("App server on http://localhost:" + port);
    }

    public AppServer(int port, File data) throws IOException {
        this.data = data;
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        route("/api/stories", this::stories);
        route("/api/messages", exchange -> readData("messages.json"));
        route("/api/other_apps", this::otherApps);
        route("/api/comments/save_user", this::saveUser);
        route("/api/comments/list", exchange -> commentsAnswer(bodyJSON(exchange)));
        route("/api/comments/add", this::addComment);
        route("/api/comments/delete", this::deleteComment);
        route("/api/settings", this::syncSettings);
        route("/api/analytics", this::analytics);
        http.createContext("/files/", this::file);
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    /** Forgets every comment, user, synced setting and analytics event. */
    public synchronized void reset() {
        userTokens.clear();
        comments.clear();
        settings.clear();
        events.clear();
    }

    public synchronized Map<String, String> settingsOf(String userId) {
        return settings.get(userId);
    }

    public synchronized List<JSONObject> analyticsEvents() {
        return new ArrayList<JSONObject>(events);
    }

    private interface Handler {
        Object answer(HttpExchange exchange) throws Exception;
    }

    private void route(String path, final Handler handler) {
        http.createContext(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    Object answer;
                    synchronized (AppServer.this) {
                        answer = handler.answer(exchange);
                    }
                    send(exchange, 200, answer.toString().getBytes("UTF-8"));
                } catch (Exception e) {
                    send(exchange, 500, String.valueOf(e).getBytes("UTF-8"));
                }
            }
        });
    }

    // CATALOG

    private JSONArray stories(HttpExchange exchange) throws Exception {
        long time = Long.parseLong(query(exchange.getRequestURI()).getOrDefault("time", "0"));
        JSONArray catalog = readData("catalog.json");
        JSONArray answer = new JSONArray();
        for (int i = 0; i < catalog.length(); i++) {
            JSONObject story = new JSONObject(catalog.getJSONObject(i).toString());
            if (story.getLong("created") <= time && story.getLong("modified") <= time)
                continue;
            story.put("thumbnail", fileInfo(exchange, story.getString("thumbnail")));
            story.put("story_file", fileInfo(exchange, story.getString("story_file")));
            JSONArray images = story.getJSONArray("images");
            JSONArray imageInfos = new JSONArray();
            for (int k = 0; k < images.length(); k++) {
                imageInfos.put(fileInfo(exchange, images.getString(k)));
            }
            story.put("images", imageInfos);
            answer.put(story);
        }
        return answer;
    }

    private JSONObject fileInfo(HttpExchange exchange, String filename) throws Exception {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        StringBuilder hash = new StringBuilder();
        for (byte b : md5.digest(Files.readAllBytes(new File(data, filename).toPath()))) {
            hash.append(String.format("%02x", b & 0xff));
        }
        return new JSONObject().put("url", fileUrl(exchange, filename)).put("filename", filename)
                .put("hash", hash.toString());
    }

    private static String fileUrl(HttpExchange exchange, String filename) {
        return "http://" + exchange.getRequestHeaders().getFirst("Host") + "/files/" + filename;
    }

    private void file(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/files/".length());
        File file = new File(data, name);
        if (name.contains("/") || name.contains("..") || !file.isFile()) {
            send(exchange, 404, "Not found".getBytes("UTF-8"));
        } else {
            send(exchange, 200, Files.readAllBytes(file.toPath()));
        }
    }

    private JSONArray otherApps(HttpExchange exchange) throws Exception {
        JSONArray apps = readData("other_apps.json");
        for (int i = 0; i < apps.length(); i++) {
            JSONObject app = apps.getJSONObject(i);
            app.put("icon", fileUrl(exchange, app.getString("icon")));
        }
        return apps;
    }

    // COMMENTS

    private JSONObject saveUser(HttpExchange exchange) throws Exception {
        JSONObject auth = bodyJSON(exchange);
        boolean saved = auth.has("service") && auth.has("id") && auth.has("access_token");
        if (saved)
            userTokens.put(userKey(auth), auth.getString("access_token"));
        return new JSONObject().put("saved", saved);
    }

    private static String userKey(JSONObject auth) {
        return auth.optString("service") + ":" + auth.optString("id");
    }

    /** The key of the saved user that the request's auth info names, or null. */
    private String signedInUser(JSONObject request) {
        JSONObject auth = request.optJSONObject("auth");
        if (auth == null)
            return null;
        String token = userTokens.get(userKey(auth));
        return token != null && token.equals(auth.optString("access_token")) ? userKey(auth) : null;
    }

    private JSONObject addComment(HttpExchange exchange) throws Exception {
        JSONObject request = bodyJSON(exchange);
        String user = signedInUser(request);
        boolean added = user != null && request.optString("text").trim().length() > 0;
        if (added) {
            comments.add(new JSONObject()
                    .put("_id", String.valueOf(nextCommentId++))
                    .put("story_id", request.getString("story_id"))
                    .put("author", user)
                    .put("text", request.getString("text"))
                    .put("name", request.optString("name"))
                    .put("profile_image", request.optString("profile_image"))
                    .put("time", System.currentTimeMillis() / 1000));
        }
        return new JSONObject().put("added", added);
    }

    private JSONObject deleteComment(HttpExchange exchange) throws Exception {
        JSONObject request = bodyJSON(exchange);
        String user = signedInUser(request);
        for (int i = 0; i < comments.size(); i++) {
            JSONObject comment = comments.get(i);
            if (comment.getString("_id").equals(request.optString("comment_id")) && comment.getString("author").equals(user)) {
                comments.remove(i);
                break;
            }
        }
        return commentsAnswer(request);
    }

    /** The story's comments, oldest first, each telling whether the asking user may delete it. */
    private JSONObject commentsAnswer(JSONObject request) throws Exception {
        String user = signedInUser(request);
        JSONArray list = new JSONArray();
        for (JSONObject comment : comments) {
            if (!comment.getString("story_id").equals(request.optString("story_id")))
                continue;
            JSONObject item = new JSONObject(comment.toString());
            item.remove("author");
            item.put("canDelete", comment.getString("author").equals(user));
            list.put(item);
        }
        return new JSONObject().put("comments", list);
    }

    // SETTINGS AND ANALYTICS

    private String syncSettings(HttpExchange exchange) throws Exception {
        Map<String, String> fields = query(bodyText(exchange));
        if (!fields.containsKey("user_id"))
            return "Error";
        settings.put(fields.get("user_id"), fields);
        return "Ok";
    }

    private int analytics(HttpExchange exchange) throws Exception {
        JSONArray posted = new JSONArray(query(bodyText(exchange)).get("data"));
        for (int i = 0; i < posted.length(); i++) {
            events.add(posted.getJSONObject(i));
        }
        return posted.length();
    }

    // PLUMBING

    private JSONArray readData(String name) throws Exception {
        return new JSONArray(new String(Files.readAllBytes(new File(data, name).toPath()), "UTF-8"));
    }

    private static Map<String, String> query(URI uri) throws IOException {
        return query(uri.getRawQuery());
    }

    private static Map<String, String> query(String text) throws IOException {
        Map<String, String> fields = new LinkedHashMap<String, String>();
        if (text == null || text.isEmpty())
            return fields;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return fields;
    }

    private static String bodyText(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return new String(out.toByteArray(), "UTF-8");
    }

    private static JSONObject bodyJSON(HttpExchange exchange) throws Exception {
        return new JSONObject(bodyText(exchange));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
