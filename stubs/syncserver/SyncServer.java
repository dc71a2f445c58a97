// Stand-in for the app's sync server: users, Basic auth, checkout/pull by USN, uploads, avatars, versions, in memory.
package syncserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Imitates the app's sync API in memory over HTTP on the loopback address: one synchronized
 * handler routes by method and the first two path segments, asking for Basic credentials on all
 * but sign-up, Google sign-in, versions and avatar downloads. Each account holds its user object
 * and items by type and key; synced writes take the account's next USN, so checkout and pull
 * return later changes in USN order, a page at a time. Uploads with an older usn get 409 E906; a
 * new contact whose email has an account sends it an INVITE notice, whose answer updates the
 * inviter's contact. Test hooks seed and read state.
 */
public class SyncServer {

    /** Stored boxes; goals, contexts, filters and the group headers are added by the app itself. */
    private static final String[] BOX_TYPES = {"inbox", "doitnow", "today", "next", "tomorrow", "scheduled",
            "someday", "waiting", "projects", "completed", "trash", "contacts", "nocontext", "noproject"};
    /** The array keys of checkout and pull; also the first path segment of their uploads. */
    private static final List<String> TYPES = Arrays.asList("boxes", "filters", "tags", "contexts", "goals",
            "projects", "contacts", "tasks", "comments", "subtasks", "notices", "daily_reviews");
    private static final Map<String, String> NAME_TAKEN = Map.of("tags", "E044", "contexts", "E03003",
            "goals", "E13003", "projects", "E02003");
    private static final Set<String> VERBS = Set.of("update", "complete", "uncomplete", "trash", "untrash",
            "clear", "archive", "delete");
    /** User fields an upload may not change. */
    private static final Set<String> SERVER_OWNED = Set.of("uuid", "usn", "email", "lower_email", "account",
            "lower_account", "pay_type", "pay_start_at", "pay_end_at", "doit_token", "provider",
            "email_to_task_address", "avatar_id");

    private static class Account {
        String password;
        JsonObject user;
        long usn;
        byte[] avatar;
        final Map<String, Map<String, JsonObject>> items = new HashMap<>();
    }

    private final HttpServer mServer;
    private final Map<String, Account> mAccounts = new HashMap<>();
    private String mLatestVersion = "4.0";

    private SyncServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", ex -> {
            try {
                handle(ex);
            } catch (RuntimeException e) {
                e.printStackTrace();
                send(ex, 500, error("E500", String.valueOf(e)));
            }
        });
    }

    public static SyncServer start(int port) throws IOException {
        SyncServer server = new SyncServer(port);
        server.mServer.start();
        return server;
    }

    public void stop() {
        mServer.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        start(port);
        System.out.println("sync server on http://localhost:" + port + "/");
    }

    // ----- test hooks

    /** Makes a user pro (or not) from the given epoch millis. */
    public synchronized void setPayDates(String email, long startMillis, long endMillis) {
        Account a = mAccounts.get(lower(email));
        a.user.addProperty("pay_start_at", startMillis + offsetMillis(a));
        a.user.addProperty("pay_end_at", endMillis + offsetMillis(a));
        touchUser(a);
    }

    /** Stores an item (type "user" or an array key of pull) as a write from another device; returns its USN. */
    public synchronized long putItem(String email, String type, JsonObject item) {
        Account a = mAccounts.get(lower(email));
        if ("user".equals(type)) {
            merge(a.user, item);
            return touchUser(a);
        }
        JsonObject old = a.items.computeIfAbsent(type, t -> new HashMap<>()).get(key(type, item));
        return store(a, type, merge(old == null ? new JsonObject() : old, item));
    }

    /** Copies of what the server holds for a user: "user", a pull key, or "aes". */
    public synchronized List<JsonObject> items(String email, String type) {
        Account a = mAccounts.get(lower(email));
        List<JsonObject> list = new ArrayList<>();
        if ("user".equals(type)) {
            list.add(a.user.deepCopy());
        } else {
            a.items.getOrDefault(type, Map.of()).values().forEach(o -> list.add(o.deepCopy()));
        }
        return list;
    }

    public synchronized void setLatestVersion(String version) {
        mLatestVersion = version;
    }

    // ----- requests

    private synchronized void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String[] p = ex.getRequestURI().getPath().replaceFirst("^/+", "").split("/");
        String path = p.length > 1 ? p[0] + "/" + p[1] : p[0];
        Account a;
        if (path.equals("users") && method.equals("POST")) {
            signup(ex);
        } else if (path.equals("users/google")) {
            send(ex, 400, error("E400", "Google sign-in is not available on this server"));
        } else if (path.startsWith("versions/") && method.equals("GET")) {
            JsonObject o = new JsonObject();
            o.addProperty("version", mLatestVersion);
            send(ex, 200, o);
        } else if (p[0].equals("avatars") && p.length > 1 && method.equals("GET")) {
            Account owner = byUuid(p[1]);
            if (owner == null || owner.avatar == null) {
                send(ex, 404, null);
            } else {
                ex.getResponseHeaders().set("Content-Type", "image/png");
                ex.sendResponseHeaders(200, owner.avatar.length);
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(owner.avatar);
                }
            }
        } else if ((a = auth(ex)) == null) {
            return;
        } else if (path.equals("users/login") && method.equals("GET")) {
            send(ex, 200, data(a.user));
        } else if ((path.equals("checkout") || path.equals("pull")) && method.equals("GET")) {
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            int length = Integer.parseInt(q.getOrDefault("length", "512"));
            send(ex, 200, pull(a, Long.parseLong(q.getOrDefault("usn", "0")), length > 0 ? length : 512));
        } else if (path.equals("users/update") && method.equals("PUT")) {
            JsonObject body = body(ex);
            if (body == null) {
                send(ex, 400, error("E400", "no user"));
            } else if (num(body, "usn") < num(a.user, "usn")) {
                send(ex, 409, stale(a.user));
            } else {
                body.keySet().removeAll(SERVER_OWNED);
                merge(a.user, body);
                send(ex, 200, usn(touchUser(a), a.user));
            }
        } else if (path.equals("avatars") && method.equals("POST")) {
            a.avatar = part(ex);
            a.user.addProperty("avatar_id", UUID.randomUUID().toString());
            send(ex, 200, usn(touchUser(a), a.user));
        } else if (path.equals("calendar/pull") && method.equals("GET")) {
            boolean pro = num(a.user, "pay_start_at") <= now(a) && now(a) <= num(a.user, "pay_end_at");
            send(ex, 412, pro ? error("E41201", "no Google calendar linked") : error("E402", "pro only"));
        } else if (path.equals("aes") && method.equals("POST")) {
            JsonObject body = body(ex);
            if (body == null) {
                send(ex, 400, error("E400", "no agent error"));
            } else {
                a.items.computeIfAbsent("aes", t -> new HashMap<>()).put(str(body, "uuid"), body);
                send(ex, 200, new JsonObject());
            }
        } else if (path.equals("payment/android") && method.equals("POST")) {
            send(ex, 400, error("E400", "purchases can't be verified on this server"));
        } else if (TYPES.contains(p[0]) && (p.length == 1 ? method.equals("POST")
                : VERBS.contains(p[1]) && method.equals("PUT"))) {
            upload(ex, a, p[0], p.length == 1);
        } else {
            send(ex, 404, error("E404", method + " " + path));
        }
    }

    private void signup(HttpExchange ex) throws IOException {
        JsonObject b = body(ex);
        String email = str(b, "email");
        String account = str(b, "account");
        String password = str(b, "password");
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            send(ex, 400, error("E10002", "invalid email"));
        } else if (account == null || account.isEmpty() || password == null || password.isEmpty()) {
            send(ex, 400, error("E400", "account and password are required"));
        } else if (mAccounts.containsKey(lower(email))) {
            send(ex, 400, error("E10020", "email taken"));
        } else if (mAccounts.values().stream().anyMatch(o -> lower(account).equals(str(o.user, "lower_account")))) {
            send(ex, 400, error("E10019", "username taken"));
        } else {
            Account a = new Account();
            a.password = password;
            a.user = new JsonObject();
            a.user.addProperty("offset", b.has("offset") ? b.get("offset").getAsDouble() : 0);
            stamp(a, a.user);
            int minutes = (int) Math.round(a.user.get("offset").getAsDouble() * 60);
            a.user.addProperty("email", email);
            a.user.addProperty("lower_email", lower(email));
            a.user.addProperty("account", account);
            a.user.addProperty("lower_account", lower(account));
            a.user.addProperty("nickname", account);
            a.user.addProperty("language", str(b, "language"));
            a.user.addProperty("week_start", str(b, "week_start"));
            a.user.addProperty("timezone", String.format(Locale.ENGLISH, "(GMT%s%02d:%02d)",
                    minutes < 0 ? "-" : "+", Math.abs(minutes) / 60, Math.abs(minutes) % 60));
            a.user.addProperty("pay_start_at", 0);
            a.user.addProperty("pay_end_at", 0);
            a.user.addProperty("time_format", 24);
            a.user.addProperty("date_format", "yyyy-mm-dd");
            a.user.addProperty("provider", "doit");
            a.user.addProperty("email_to_task_address",
                    lower(account) + "." + str(a.user, "uuid").substring(0, 8) + "@inbox.localhost");
            mAccounts.put(lower(email), a);
            touchUser(a);
            for (String type : BOX_TYPES) {
                JsonObject box = stamp(a, new JsonObject());
                box.addProperty("type", type);
                box.addProperty("hidden", 0);
                store(a, "boxes", box);
            }
            JsonArray high = new JsonArray();
            high.add(3);
            addFilter(a, "High priority", 1, high, null);
            addFilter(a, "Due this week", 2, null, "this_week");
            send(ex, 200, data(a.user));
        }
    }

    private void addFilter(Account a, String name, int n, JsonArray priority, String endAt) {
        JsonObject f = stamp(a, new JsonObject());
        f.addProperty("name", name);
        f.addProperty("pos", n * (1L << 20));
        f.addProperty("status", "uncompleted");
        f.addProperty("end_at", endAt);
        f.addProperty("hidden", 0);
        f.addProperty("deleted", 0);
        JsonArray order = new JsonArray();
        order.add(new JsonArray());
        order.get(0).getAsJsonArray().add("end_at");
        order.get(0).getAsJsonArray().add("asc");
        f.add("order_by", order);
        f.add("priority", priority);
        store(a, "filters", f);
    }

    private void upload(HttpExchange ex, Account a, String type, boolean create) throws IOException {
        JsonObject body = body(ex);
        if (body == null || str(body, "uuid") == null) {
            send(ex, 400, error("E400", "no uuid"));
            return;
        }
        Map<String, JsonObject> all = a.items.computeIfAbsent(type, t -> new HashMap<>());
        JsonObject old = all.get(key(type, body));
        if (old != null && num(body, "usn") < num(old, "usn")) {
            send(ex, 409, stale(old));
            return;
        }
        if (old == null && create && NAME_TAKEN.containsKey(type)) {
            for (JsonObject same : all.values()) {
                if (live(same) && String.valueOf(str(same, "name")).equals(str(body, "name"))) {
                    JsonObject e = error(NAME_TAKEN.get(type), "name taken");
                    e.add("data", same);
                    send(ex, 409, e);
                    return;
                }
            }
        }
        String result = old == null ? null : str(old, "result");
        JsonObject item = merge(old == null ? new JsonObject() : old, body);
        Account other = "contacts".equals(type) && old == null ? mAccounts.get(lower(str(item, "email"))) : null;
        if (other != null && other != a) {
            item.addProperty("user_id", str(other.user, "uuid"));
            item.addProperty("avatar_id", str(other.user, "avatar_id"));
        }
        long usn = store(a, type, item);
        if (other != null && other != a) {
            notice(other, "INVITE", a, str(item, "uuid"));
        }
        String answer = str(item, "result");
        if ("notices".equals(type) && "INVITE".equals(str(item, "notice_type")) && result == null
                && ("PASS".equals(answer) || "REJECT".equals(answer))) {
            answerInvite(a, item, "PASS".equals(answer));
        }
        send(ex, 200, usn(usn, item));
    }

    /** The invitee's answer sets the inviter's contact; a yes also gives the invitee a contact back. */
    private void answerInvite(Account invitee, JsonObject invite, boolean pass) {
        Account inviter = byUuid(str(invite, "sender"));
        if (inviter == null) {
            return;
        }
        JsonObject contact = inviter.items.getOrDefault("contacts", Map.of()).get(str(invite, "target_id"));
        if (contact != null) {
            contact.addProperty("status", pass ? "passed" : "reject");
            contact.addProperty("updated", now(inviter));
            store(inviter, "contacts", contact);
        }
        if (pass) {
            JsonObject back = stamp(invitee, new JsonObject());
            back.addProperty("user_id", str(inviter.user, "uuid"));
            back.addProperty("avatar_id", str(inviter.user, "avatar_id"));
            back.addProperty("name", str(inviter.user, "nickname"));
            back.addProperty("email", str(inviter.user, "email"));
            back.addProperty("status", "passed");
            store(invitee, "contacts", back);
        }
        notice(inviter, pass ? "ACCEPT" : "REJECT", invitee, str(invite, "target_id"));
    }

    private void notice(Account to, String type, Account from, String target) {
        JsonObject n = stamp(to, new JsonObject());
        n.addProperty("notice_type", type);
        n.addProperty("target_id", target);
        n.addProperty("sender", str(from.user, "uuid"));
        n.addProperty("sender_email", str(from.user, "email"));
        n.addProperty("sender_nickname", str(from.user, "nickname"));
        n.addProperty("read", 0);
        n.addProperty("deleted", 0);
        store(to, "notices", n);
    }

    /** Items changed after the given USN, at most length of them, in USN order. */
    private JsonObject pull(Account a, long after, int length) {
        List<Object[]> changed = new ArrayList<>();
        if (num(a.user, "usn") > after) {
            changed.add(new Object[]{"user", a.user});
        }
        for (String type : TYPES) {
            for (JsonObject o : a.items.getOrDefault(type, Map.of()).values()) {
                if (num(o, "usn") > after) {
                    changed.add(new Object[]{type, o});
                }
            }
        }
        changed.sort(Comparator.comparingLong(c -> num((JsonObject) c[1], "usn")));
        JsonObject page = new JsonObject();
        TYPES.forEach(t -> page.add(t, new JsonArray()));
        long last = a.usn;
        for (Object[] c : changed.subList(0, Math.min(length, changed.size()))) {
            JsonObject o = (JsonObject) c[1];
            if (c[0].equals("user")) {
                page.add("user", o);
            } else {
                page.getAsJsonArray((String) c[0]).add(o);
            }
            last = num(o, "usn");
        }
        page.addProperty("usn", last);
        page.addProperty("max_usn", a.usn);
        page.addProperty("server_time", System.currentTimeMillis());
        return page;
    }

    // ----- state helpers

    private long store(Account a, String type, JsonObject item) {
        item.addProperty("usn", ++a.usn);
        a.items.computeIfAbsent(type, t -> new HashMap<>()).put(key(type, item), item);
        return a.usn;
    }

    private long touchUser(Account a) {
        a.user.addProperty("updated", now(a));
        a.user.addProperty("usn", ++a.usn);
        return a.usn;
    }

    /** Tasks are stored per repeat instance. */
    private static String key(String type, JsonObject item) {
        String repeatNo = str(item, "repeat_no");
        return str(item, "uuid") + ("tasks".equals(type) && repeatNo != null && !repeatNo.isEmpty() ? "_" + repeatNo : "");
    }

    private static boolean live(JsonObject o) {
        return num(o, "deleted") == 0 && num(o, "trashed") == 0 && num(o, "archived") == 0 && num(o, "completed") == 0;
    }

    private static JsonObject merge(JsonObject into, JsonObject from) {
        from.entrySet().forEach(e -> {
            if (!e.getKey().equals("usn")) {
                into.add(e.getKey(), e.getValue());
            }
        });
        return into;
    }

    private JsonObject stamp(Account a, JsonObject o) {
        o.addProperty("uuid", UUID.randomUUID().toString());
        o.addProperty("created", now(a));
        o.addProperty("updated", now(a));
        return o;
    }

    /** Dates travel as the user's wall-clock millis (epoch millis plus the user's offset). */
    private static long now(Account a) {
        return System.currentTimeMillis() + offsetMillis(a);
    }

    private static long offsetMillis(Account a) {
        return Math.round(a.user.get("offset").getAsDouble() * 3600000);
    }

    private Account byUuid(String uuid) {
        return mAccounts.values().stream().filter(o -> str(o.user, "uuid").equals(uuid)).findFirst().orElse(null);
    }

    private Account auth(HttpExchange ex) throws IOException {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        if (h != null && h.startsWith("Basic ")) {
            String[] up = new String(Base64.getDecoder().decode(h.substring(6).trim()), StandardCharsets.UTF_8)
                    .split(":", 2);
            Account a = mAccounts.get(lower(up[0]));
            if (a == null) {
                send(ex, 401, error("E1001", "user does not exist"));
                return null;
            }
            if (up.length == 2 && a.password.equals(up[1])) {
                return a;
            }
        }
        send(ex, 401, error("E1002", "wrong email or password"));
        return null;
    }

    // ----- JSON and HTTP helpers

    private static String lower(String s) {
        return s == null ? null : s.toLowerCase(Locale.ROOT);
    }

    private static long num(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber() ? e.getAsLong() : 0;
    }

    private static String str(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    private static JsonObject error(String code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("message", message);
        return o;
    }

    /** E906: the upload's usn is older than the server's; data.usn is the server's. */
    private static JsonObject stale(JsonObject current) {
        JsonObject o = error("E906", "usn not match");
        JsonObject d = new JsonObject();
        d.addProperty("usn", num(current, "usn"));
        o.add("data", d);
        return o;
    }

    private static JsonObject data(JsonObject item) {
        JsonObject o = new JsonObject();
        o.add("data", item);
        return o;
    }

    private static JsonObject usn(long usn, JsonObject item) {
        JsonObject o = data(item);
        o.addProperty("usn", usn);
        return o;
    }

    private static JsonObject body(HttpExchange ex) throws IOException {
        try {
            JsonElement e = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The first part of a multipart/form-data body. */
    private static byte[] part(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        byte[] raw = ex.getRequestBody().readAllBytes();
        String s = new String(raw, StandardCharsets.ISO_8859_1);
        int start = s.indexOf("\r\n\r\n", s.indexOf(boundary)) + 4;
        return Arrays.copyOfRange(raw, start, s.indexOf("\r\n" + boundary, start));
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String kv : raw == null ? new String[0] : raw.split("&")) {
            String[] p = kv.split("=", 2);
            q.put(p[0], p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
        }
        return q;
    }

    private static void send(HttpExchange ex, int code, JsonObject body) throws IOException {
        if (body == null) {
            ex.sendResponseHeaders(code, -1);
            ex.close();
            return;
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
