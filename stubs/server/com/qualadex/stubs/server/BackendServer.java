/*
 * Serves a small JSON API from memory over HTTP on the loopback address, at a port the system
 * picks when start is called; port, baseUrl and stop need start to have run first. Each request
 * goes through handle, which splits the path, reads the body and query, and calls route while
 * holding this object's lock, so the maps and id counters change one request at a time. Every
 * handler returns a two-element array of status code and JSON body, and any RuntimeException
 * becomes a 400 with an error message. Sign up, sign in and password updates issue a new token
 * mapped to the user's id, and routes under a user's path accept only a token of that same user.
 */
package com.qualadex.stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the app's own backend, which cannot be had here: a small in-memory HTTP server
 * (JDK HttpServer + Gson) on a free local port. It keeps accounts (sign up, sign in, update
 * password, the user's test date), each user's uploaded states and purchase receipts, discussions per asset, and a
 * plain assistant that answers from the asset text sent with the question.
 */
public class BackendServer {

    private final Gson gson = new Gson();
    private final Map<Integer, JsonObject> users = new LinkedHashMap<>();
    private final Map<Integer, String> passwords = new HashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<Integer, Map<String, JsonObject>> states = new HashMap<>();
    private final Map<Integer, JsonArray> receipts = new HashMap<>();
    private final Map<String, JsonArray> discussions = new HashMap<>();
    private int nextUserId = 1;
    private int nextDiscussionId = 1;
    private HttpServer server;

    /** Starts the server on a free port of the loopback address. */
    public synchronized BackendServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Base URL of the API, as the app's backend setting takes it. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        JsonElement body;
        try {
            String[] path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
            JsonObject request = readBody(exchange.getRequestBody());
            Object[] answer;
            synchronized (this) {
                answer = route(exchange.getRequestMethod(), path, query(exchange.getRequestURI().getRawQuery()),
                        request, exchange.getRequestHeaders().getFirst("Authorization"));
            }
            status = (Integer) answer[0];
            body = (JsonElement) answer[1];
        } catch (RuntimeException e) {
            status = 400;
            body = error("Bad request: " + e.getMessage());
        }
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object[] route(String method, String[] path, Map<String, String> query, JsonObject request,
                           String authorization) {
        String route = method + " " + String.join("/", path);
        if (route.equals("POST users")) {
            return signUp(request);
        } else if (route.equals("POST sessions")) {
            return signIn(request);
        } else if (route.equals("PUT users/password")) {
            return updatePassword(request);
        } else if (route.equals("GET discussions")) {
            return ok(discussionsFor(query.get("asset_type"), query.get("asset_id")));
        } else if (route.equals("POST discussions")) {
            return postDiscussion(request, userFor(authorization));
        } else if (route.equals("POST assistant")) {
            JsonObject answer = new JsonObject();
            answer.addProperty("answer", answerFromText(string(request, "question"), string(request, "asset_text")));
            return ok(answer);
        } else if (path.length >= 2 && path[0].equals("users")) {
            // Per-user resources: the token must belong to the user named in the path.
            Integer userId = userFor(authorization);
            if (userId == null || !String.valueOf(userId).equals(path[1])) {
                return new Object[]{401, error("Not signed in")};
            }
            String resource = path.length > 2 ? path[2] : "";
            if (method.equals("GET") && resource.isEmpty()) {
                return ok(users.get(userId));
            } else if (method.equals("PUT") && resource.isEmpty()) {
                // The user field the app changes: its test date (epoch seconds).
                users.get(userId).addProperty("test_date", request.get("test_date").getAsLong());
                return ok(users.get(userId));
            } else if (method.equals("GET") && resource.equals("states")) {
                return ok(downloadStates(userId, query.get("since")));
            } else if (method.equals("POST") && resource.equals("states")) {
                return ok(uploadStates(userId, request));
            } else if (method.equals("GET") && resource.equals("purchase_receipts")) {
                return ok(receipts.computeIfAbsent(userId, k -> new JsonArray()));
            } else if (method.equals("POST") && resource.equals("purchase_receipts")) {
                JsonObject receipt = request.deepCopy();
                receipt.addProperty("user_id", userId);
                receipts.computeIfAbsent(userId, k -> new JsonArray()).add(receipt);
                return ok(receipt);
            }
        }
        return new Object[]{404, error("Not found: " + route)};
    }

    private Object[] signUp(JsonObject request) {
        String email = string(request, "email").trim().toLowerCase(Locale.US);
        String password = string(request, "password");
        if (email.isEmpty() || password.length() < 8) {
            return new Object[]{422, error("An email and a password of 8 or more characters are needed")};
        }
        if (findUser(email) != null) {
            return new Object[]{422, error("An account already uses this email")};
        }
        JsonObject user = new JsonObject();
        int id = nextUserId++;
        user.addProperty("id", id);
        user.addProperty("email", email);
        user.addProperty("first_name", string(request, "first_name"));
        user.addProperty("created_at", System.currentTimeMillis() / 1000);
        users.put(id, user);
        passwords.put(id, password);
        return new Object[]{201, session(user)};
    }

    private Object[] signIn(JsonObject request) {
        JsonObject user = findUser(string(request, "email").trim().toLowerCase(Locale.US));
        if (user == null || !passwords.get(user.get("id").getAsInt()).equals(string(request, "password"))) {
            return new Object[]{401, error("The email or password is incorrect")};
        }
        return ok(session(user));
    }

    private Object[] updatePassword(JsonObject request) {
        JsonObject user = findUser(string(request, "email").trim().toLowerCase(Locale.US));
        String password = string(request, "password");
        if (user == null) {
            return new Object[]{404, error("No account uses this email")};
        }
        if (password.length() < 8) {
            return new Object[]{422, error("The password must have 8 or more characters")};
        }
        passwords.put(user.get("id").getAsInt(), password);
        return ok(session(user));
    }

    /** The user with a fresh authentication token. */
    private JsonObject session(JsonObject user) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, user.get("id").getAsInt());
        JsonObject copy = user.deepCopy();
        copy.addProperty("authentication_token", token);
        return copy;
    }

    /** Stores each uploaded state under its type and key, replacing an older copy. */
    private JsonObject uploadStates(int userId, JsonObject request) {
        Map<String, JsonObject> stored = states.computeIfAbsent(userId, k -> new LinkedHashMap<>());
        long now = System.currentTimeMillis();
        int count = 0;
        for (JsonElement element : request.getAsJsonArray("states")) {
            JsonObject state = element.getAsJsonObject().deepCopy();
            state.addProperty("server_updated_at", now);
            stored.put(string(state, "type") + "/" + string(state, "key"), state);
            count++;
        }
        JsonObject result = new JsonObject();
        result.addProperty("stored", count);
        result.addProperty("server_time", now);
        return result;
    }

    private JsonArray downloadStates(int userId, String since) {
        long from = (since == null) ? 0 : Long.parseLong(since);
        JsonArray result = new JsonArray();
        for (JsonObject state : states.getOrDefault(userId, new HashMap<>()).values()) {
            if (state.get("server_updated_at").getAsLong() >= from) {
                result.add(state);
            }
        }
        return result;
    }

    private JsonArray discussionsFor(String assetType, String assetId) {
        return discussions.computeIfAbsent(assetType + "/" + assetId, k -> new JsonArray());
    }

    private Object[] postDiscussion(JsonObject request, Integer userId) {
        if (userId == null) {
            return new Object[]{401, error("Not signed in")};
        }
        JsonObject post = new JsonObject();
        int id = nextDiscussionId++;
        post.addProperty("id", id);
        post.addProperty("asset_id", request.get("asset_id").getAsInt());
        post.addProperty("asset_type", string(request, "asset_type"));
        post.addProperty("text", string(request, "text"));
        int parentId = request.has("parent_id") ? request.get("parent_id").getAsInt() : 0;
        post.addProperty("parent_id", parentId);
        // A comment's path is its own id; a reply's is "<top level id>.<id>".
        post.addProperty("path", parentId == 0 ? String.valueOf(id) : parentId + "." + id);
        post.addProperty("user_name", users.get(userId).get("first_name").getAsString());
        post.addProperty("created_at", request.has("created_at") ? request.get("created_at").getAsLong()
                : System.currentTimeMillis() / 1000);
        post.addProperty("sort_order", request.has("sort_order") ? request.get("sort_order").getAsInt() : 0);
        discussionsFor(string(request, "asset_type"), request.get("asset_id").getAsString()).add(post);
        return ok(post);
    }

    /**
     * The plain assistant: it answers with the sentences of the asset text that share the most
     * words with the question (the first sentence when none does).
     */
    static String answerFromText(String question, String assetText) {
        String text = assetText.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
        if (text.isEmpty()) {
            return "The asset has no text to answer from.";
        }
        List<String> questionWords = words(question);
        String best = null;
        int bestScore = 0;
        for (String sentence : text.split("(?<=[.!?])\\s+")) {
            int score = 0;
            for (String word : words(sentence)) {
                if (questionWords.contains(word)) {
                    score++;
                }
            }
            if (best == null || score > bestScore) {
                best = sentence;
                bestScore = score;
            }
        }
        return best;
    }

    private static List<String> words(String text) {
        List<String> words = new ArrayList<>();
        for (String word : text.toLowerCase(Locale.US).split("[^a-z0-9]+")) {
            if (word.length() > 3) {
                words.add(word);
            }
        }
        return words;
    }

    private JsonObject findUser(String email) {
        for (JsonObject user : users.values()) {
            if (user.get("email").getAsString().equals(email)) {
                return user;
            }
        }
        return null;
    }

    private Integer userFor(String authorization) {
        return (authorization == null) ? null : tokens.get(authorization.replaceFirst("^Bearer ", ""));
    }

    private static String string(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return (element == null || element.isJsonNull()) ? "" : element.getAsString();
    }

    private static Object[] ok(JsonElement body) {
        return new Object[]{200, body};
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return error;
    }

    private static JsonObject readBody(InputStream in) throws IOException {
        String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        return text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }
}
