/*
 * Stand-in for the app's own API server; it is not part of the app.
 *
 * A small working server for tests and local runs. It answers the calls of
 * rest/RestServiceFactory.RetrofitService (api/settings, api/registration, api/referal,
 * api/notifications, api/push/token), keeps what it is sent (users, referral codes, push tokens,
 * added notifications) in memory and reads the rest from its data file (default
 * stubs/server/api-data.json, relative to the project root), where "${base}" stands for this
 * server's own address (http://127.0.0.1:<port>). It serves a blank, silent WAV for every
 * /audio/<name> that the settings name (under /audio/chunked/<name> without a content length),
 * the PNG of that name in the images folder beside the data file for /images/<name> (each a
 * solid colour) and a tiny HTML page for /pages/<name>.
 *
 * Run: java -cp <classes>:<gson jar> stubs.ApiServer [port] [dataFile]
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class ApiServer {

    public static final String DEFAULT_DATA_FILE = "stubs/server/api-data.json";
    public static final int DEFAULT_PORT = 8089;
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private final String dataFile;
    private final Gson gson = new Gson();
    private final Random random = new Random();
    private HttpServer server;
    private JsonObject settings;
    private int freePeriodDays;
    private final List<JsonObject> notifications = new ArrayList<>();
    private final Set<String> audioNames = new HashSet<>();
    private final Map<Long, JsonObject> users = new LinkedHashMap<>();
    private final Map<Long, Long> registeredAt = new HashMap<>();
    private final Map<Long, String> referralCodes = new HashMap<>();
    private final List<String> pushTokens = new ArrayList<>();
    private final Map<String, Integer> failures = new HashMap<>();

    private interface Endpoint {
        /** Returns the JSON answer, or an Integer status code for an answer without a body. */
        Object answer(Map<String, String> form, String body);
    }

    public ApiServer() {
        this(DEFAULT_DATA_FILE);
    }

    public ApiServer(String dataFile) {
        this.dataFile = dataFile;
    }

    public static void main(String[] args) throws IOException {
        ApiServer apiServer = new ApiServer(args.length > 1 ? args[1] : DEFAULT_DATA_FILE);
        apiServer.start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("API server listening on http://127.0.0.1:" + apiServer.getPort());
    }

    public synchronized void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        String text = new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8);
        JsonObject data = JsonParser.parseString(text.replace("${base}", base)).getAsJsonObject();
        settings = data.getAsJsonObject("settings");
        freePeriodDays = data.get("free_period_days").getAsInt();
        for (JsonElement notification : data.getAsJsonArray("notifications")) {
            notifications.add(notification.getAsJsonObject());
        }
        collectAudioNames(settings, base + "/audio/");

        server.createContext("/api/settings", exchange -> handle(exchange, this::settings));
        server.createContext("/api/registration", exchange -> handle(exchange, this::registration));
        server.createContext("/api/referal", exchange -> handle(exchange, this::referral));
        server.createContext("/api/notifications", exchange -> handle(exchange, this::notifications));
        server.createContext("/api/push/token", exchange -> handle(exchange, this::pushToken));
        server.createContext("/audio/", exchange -> {
            boolean known;
            synchronized (this) {
                known = audioNames.contains(lastSegment(exchange));
            }
            if (known && exchange.getRequestURI().getPath().startsWith("/audio/chunked/")) {
                exchange.sendResponseHeaders(200, 0);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(silentWav());
                }
            } else if (known) {
                send(exchange, 200, "audio/wav", silentWav());
            } else {
                send(exchange, 404, null, null);
            }
        });
        server.createContext("/images/", exchange -> {
            Path image = Paths.get(dataFile).resolveSibling("images").resolve(lastSegment(exchange));
            if (Files.isRegularFile(image)) {
                send(exchange, 200, "image/png", Files.readAllBytes(image));
            } else {
                send(exchange, 404, null, null);
            }
        });
        server.createContext("/pages/", exchange -> send(exchange, 200, "text/html; charset=utf-8",
                ("<html><body><h1>" + lastSegment(exchange) + "</h1></body></html>").getBytes(StandardCharsets.UTF_8)));
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public synchronized int getPort() {
        return server.getAddress().getPort();
    }

    /** The registered users as they were sent, each with the "user_id" it was given. */
    public synchronized List<JsonObject> getUsers() {
        List<JsonObject> copy = new ArrayList<>();
        for (JsonObject user : users.values()) {
            copy.add(user.deepCopy());
        }
        return copy;
    }

    /** The referral code of a user, or null until the user has asked api/referal for it. */
    public synchronized String getReferralCode(long userId) {
        return referralCodes.get(userId);
    }

    public synchronized List<String> getPushTokens() {
        return new ArrayList<>(pushTokens);
    }

    /** Answers the next call of an endpoint (e.g. "/api/registration") with this status and no body. */
    public synchronized void failNext(String path, int status) {
        failures.put(path, status);
    }

    /** Adds a notification updated now (and later than every one before it); returns its id. */
    public synchronized int addNotification(String title, String message) {
        long time = System.currentTimeMillis();
        int id = 1;
        for (JsonObject notification : notifications) {
            id = Math.max(id, notification.get("id").getAsInt() + 1);
            while (formatDate(time).compareTo(notification.get("updated_at").getAsString()) <= 0) {
                time += 1000;
            }
        }
        JsonObject notification = new JsonObject();
        notification.addProperty("id", id);
        notification.addProperty("title", title);
        notification.addProperty("message", message);
        notification.addProperty("created_at", formatDate(time));
        notification.addProperty("updated_at", formatDate(time));
        notifications.add(notification);
        return id;
    }

    private void handle(HttpExchange exchange, Endpoint endpoint) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Object answer;
        synchronized (this) {
            Integer failure = failures.remove(exchange.getHttpContext().getPath());
            answer = failure != null ? failure : endpoint.answer(form(body), body);
        }
        if (answer instanceof Integer) {
            send(exchange, (Integer) answer, null, null);
        } else {
            send(exchange, 200, "application/json; charset=utf-8", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The settings, or 304 when the client already holds this version (same "time"). */
    private Object settings(Map<String, String> form, String body) {
        if (settings.get("time").getAsString().equals(form.get("time"))) {
            return 304;
        }
        return settings;
    }

    /** Keeps the user; the same e-mail again keeps its user id. */
    private Object registration(Map<String, String> form, String body) {
        JsonObject user = JsonParser.parseString(body).getAsJsonObject();
        long userId = users.size() + 1;
        for (JsonObject kept : users.values()) {
            if (!stringOf(user, "email").isEmpty() && stringOf(user, "email").equals(stringOf(kept, "email"))) {
                userId = kept.get("user_id").getAsLong();
            }
        }
        user.addProperty("user_id", userId);
        users.put(userId, user);
        registeredAt.putIfAbsent(userId, System.currentTimeMillis());
        JsonObject answer = new JsonObject();
        answer.add("data", user);
        return answer;
    }

    /**
     * The user's own referral code (made once), and a free period for a user who registered with
     * a friend's code or whose code a friend registered with: from that registration on, for
     * free_period_days.
     */
    private Object referral(Map<String, String> form, String body) {
        long userId = Long.parseLong(form.getOrDefault("user_id", "0"));
        if (!users.containsKey(userId)) {
            return 404;
        }
        String referralCode = referralCodes.get(userId);
        if (referralCode == null) {
            referralCode = "SEL" + userId + (1000 + random.nextInt(9000));
            referralCodes.put(userId, referralCode);
        }
        Long freePeriodStart = null;
        String usedCode = stringOf(users.get(userId), "referral_code");
        if (!usedCode.equals(referralCode) && referralCodes.containsValue(usedCode)) {
            freePeriodStart = registeredAt.get(userId);
        }
        for (Map.Entry<Long, JsonObject> entry : users.entrySet()) {
            if (entry.getKey() != userId && stringOf(entry.getValue(), "referral_code").equals(referralCode)) {
                long start = registeredAt.get(entry.getKey());
                freePeriodStart = freePeriodStart == null ? start : Math.min(freePeriodStart, start);
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("referalMessage_en", stringOf(settings, "referalMessage_en"));
        data.addProperty("referalMessage_ar", stringOf(settings, "referalMessage_ar"));
        data.addProperty("user_referral_code", referralCode);
        data.addProperty("free_period_availability", freePeriodStart == null ? "0" : "1");
        if (freePeriodStart != null) {
            data.addProperty("free_period_start_date", formatDate(freePeriodStart));
            data.addProperty("free_period_expiry_date", formatDate(freePeriodStart + freePeriodDays * 24L * 3600 * 1000));
        }
        JsonObject answer = new JsonObject();
        answer.add("data", data);
        return answer;
    }

    /** The notifications updated after "time" (all when it is empty) and the time to ask from next. */
    private Object notifications(Map<String, String> form, String body) {
        String time = form.getOrDefault("time", "");
        String newTime = time;
        JsonArray newer = new JsonArray();
        for (JsonObject notification : notifications) {
            String updatedAt = notification.get("updated_at").getAsString();
            if (updatedAt.compareTo(time) > 0) {
                newer.add(notification);
                newTime = updatedAt.compareTo(newTime) > 0 ? updatedAt : newTime;
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("time", newTime);
        answer.add("notifications", newer);
        return answer;
    }

    private Object pushToken(Map<String, String> form, String body) {
        String token = form.get("push_token");
        if (token != null && !pushTokens.contains(token)) {
            pushTokens.add(token);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("message", "Push token saved");
        return answer;
    }

    private void collectAudioNames(JsonElement element, String audioUrl) {
        if (element.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                collectAudioNames(entry.getValue(), audioUrl);
            }
        } else if (element.isJsonArray()) {
            for (JsonElement item : element.getAsJsonArray()) {
                collectAudioNames(item, audioUrl);
            }
        } else if (element.isJsonPrimitive() && element.getAsString().startsWith(audioUrl)) {
            audioNames.add(element.getAsString().substring(audioUrl.length()));
        }
    }

    /** One second of silence: 8 kHz, 8-bit, mono PCM in a WAV header. */
    private static byte[] silentWav() {
        int samples = 8000;
        ByteBuffer wav = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000)
                .putShort((short) 1).putShort((short) 8)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples);
        while (wav.hasRemaining()) {
            wav.put((byte) 0x80);
        }
        return wav.array();
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> form(String body) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static String lastSegment(HttpExchange exchange) {
        String path = exchange.getRequestURI().getPath();
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private static String stringOf(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static String formatDate(long time) {
        return new SimpleDateFormat(DATE_FORMAT).format(new Date(time));
    }
}
