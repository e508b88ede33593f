/*
 * Stand-in for the cloud storage service the app talks to, which can't be had here: a small HTTP
 * server (the JDK's com.sun.net.httpserver) on 127.0.0.1 that keeps its state in memory and answers
 * only the requests the app makes, in the app's wire format (form POST of version, credentials and
 * payload to <endpoint><method>; answers {"result":...,"error":{"code":...,"message":...}}).
 * It also stands in for the licence server, and that always refuses: device/licence says no licence
 * is held and account/licence grants no space, so uploads, downloads and backups end at the app's
 * own licence check, and the requests that only come after it are not written here.
 * Files get onto it only through addFile. Start alone: java -cp ... cloudstub.CloudServer [port]
 */
package cloudstub;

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
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CloudServer {

    /** The app's own key and secret (WebServiceClient.APP_KEY / APP_SECRET). */
    /** The app's package; its store link is the upgrade link of every newer version. */
    static final String APP_PACKAGE = "com.norraria.android.backupgenie";
    static final String APP_KEY = "APP_KEY_PLACEHOLDER", APP_SECRET = "APP_SECRET_PLACEHOLDER";

    static class User { String id, email, name, loginSecret, partnerId; Res syncRoot; }
    static class Device { String id, udid, name, type, os, pushId, appVersion; User user; Date created; Res root; }
    static class Session { User user; Device device; String secret; }
    static class Res { String id, name; boolean folder; Res parent; User owner; byte[] data = new byte[0]; Date modified = new Date(); }
    static class Share { String key, password; User owner; Res res; boolean pub, priv, prot; Map<String, String> members = new LinkedHashMap<>(); }

    /** An answer with an error code instead of a result. */
    static class Fail extends RuntimeException {
        final int code;
        Fail(int code, String message) { super(message); this.code = code; }
    }

    private final Map<String, User> users = new HashMap<>();
    private final Map<String, Device> devices = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Res> resources = new HashMap<>();
    private final Map<String, Share> shares = new LinkedHashMap<>();
    private final Map<String, Res> links = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final SimpleDateFormat dates = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
    private int nextId = 1;
    private String releasedVersion;
    private HttpServer http;
    private ExecutorService pool;

    /** Starts a server on 127.0.0.1:port (0 picks a free port). */
    public static CloudServer start(int port) throws IOException {
        CloudServer s = new CloudServer();
        s.dates.setTimeZone(TimeZone.getTimeZone("GMT"));
        s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.http.createContext("/", s::handle);
        s.pool = Executors.newFixedThreadPool(8);
        s.http.setExecutor(s.pool);
        s.http.start();
        return s;
    }

    public int getPort() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); pool.shutdownNow(); }

    public static void main(String[] args) throws IOException {
        CloudServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("cloud stand-in on http://127.0.0.1:" + s.getPort() + "/api/");
    }

    /** Creates an account, as account/create does; returns its id. */
    public synchronized String addUser(String email, String password, String partnerId) {
        return createUser(email, null, password, partnerId).id;
    }

    /** Ends every session, as the real server does when tokens expire: the next signed request is answered 401. */
    public synchronized void expireSessions() { sessions.clear(); }

    /** Puts a file into the user's sync folder under folderPath ("" or "A/B"), making missing folders; returns its resource id. */
    public synchronized String addFile(String email, String folderPath, String name, byte[] bytes) {
        User u = users.get(email.toLowerCase(Locale.US));
        if (u == null) throw new IllegalArgumentException("no account " + email);
        return putFile(u, syncRoot(u), folderPath, name, bytes);
    }

    /** Another device of the account, as its first auth/request makes it; returns its device id. */
    public synchronized String addDevice(String email, String name, String type) {
        Device d = newDevice(users.get(email.toLowerCase(Locale.US)), randomHex());
        d.name = name;
        d.type = type;
        d.root = newRes(d.user, null, name, true);
        return d.id;
    }

    /** A file that the device backed up, under folderPath of its root; returns its resource id. */
    public synchronized String addBackupFile(String deviceId, String folderPath, String name, byte[] bytes) {
        Device d = devices.get(deviceId);
        return putFile(d.user, d.root, folderPath, name, bytes);
    }

    /** Names in the user's sync folder under folderPath ("" or "A/B"), folders and files, sorted; null if there is no such folder. */
    public synchronized List<String> list(String email, String folderPath) {
        Res folder = syncRoot(users.get(email.toLowerCase(Locale.US)));
        for (String part : folderPath.split("/")) if (!part.isEmpty() && folder != null) folder = child(folder, part);
        if (folder == null) return null;
        List<String> names = new ArrayList<>();
        for (Res r : children(folder)) names.add(r.name);
        return names;
    }

    public synchronized String deviceName(String deviceId) { return devices.get(deviceId).name; }

    /** A newer app version released to the store: application/version answers it while it is the newest known. */
    public synchronized void releaseVersion(String version) { releasedVersion = version; }

    /** The owner shares one of their resources privately with memberEmail; returns the share key. */
    public synchronized String addShare(String ownerEmail, String resourceId, String memberEmail) {
        Share sh = newShare(users.get(ownerEmail.toLowerCase(Locale.US)), resources.get(resourceId));
        sh.priv = true;
        sh.members.put(memberEmail.toLowerCase(Locale.US), memberEmail);
        return sh.key;
    }

    /** The share of a resource as "public=.. protected=.. password=.. private=.. members=[..]", or null if it has none. */
    public synchronized String share(String resourceId) {
        for (Share sh : shares.values())
            if (sh.res.id.equals(resourceId))
                return "public=" + sh.pub + " protected=" + sh.prot + " password=" + sh.password + " private=" + sh.priv + " members=" + sh.members.values();
        return null;
    }

    private String putFile(User u, Res folder, String folderPath, String name, byte[] bytes) {
        for (String part : folderPath.split("/")) {
            if (part.isEmpty()) continue;
            Res next = child(folder, part);
            folder = next != null ? next : newRes(u, folder, part, true);
        }
        Res f = child(folder, name);
        if (f == null) f = newRes(u, folder, name, false);
        f.data = bytes.clone();
        f.modified = new Date();
        return f.id;
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/api/") && "POST".equals(ex.getRequestMethod())) {
                Map<String, String> form = new HashMap<>();
                for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
                JsonObject answer = new JsonObject();
                JsonObject error = new JsonObject();
                try {
                    answer.add("result", api(path.substring(5), form));
                    error.addProperty("code", 200);
                    error.addProperty("message", "OK");
                } catch (Fail f) {
                    error.addProperty("code", f.code);
                    error.addProperty("message", f.getMessage());
                } catch (RuntimeException e) {
                    error.addProperty("code", 400);
                    error.addProperty("message", "bad request: " + e);
                }
                answer.add("error", error);
                send(ex, 200, "application/json; charset=utf-8", new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8), null);
            } else if (path.startsWith("/thumb/") && "GET".equals(ex.getRequestMethod())) {
                byte[] data;
                synchronized (this) {
                    Res r = links.get(path.substring(7));
                    data = r != null && resources.get(r.id) == r ? r.data : null;
                }
                if (data == null) { ex.sendResponseHeaders(404, -1); return; }
                String range = ex.getRequestHeaders().getFirst("Range");
                if (range == null || !range.startsWith("bytes=")) { send(ex, 200, "application/octet-stream", data, null); return; }
                String[] se = range.substring(6).split("-", -1);
                int start = Integer.parseInt(se[0]);
                int end = se.length > 1 && !se[1].isEmpty() ? Math.min(Integer.parseInt(se[1]), data.length - 1) : data.length - 1;
                if (start >= data.length || start > end) {
                    ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                    ex.sendResponseHeaders(416, -1);
                    return;
                }
                byte[] part = new byte[end - start + 1];
                System.arraycopy(data, start, part, 0, part.length);
                send(ex, 206, "application/octet-stream", part, "bytes " + start + "-" + end + "/" + data.length);
            } else {
                ex.sendResponseHeaders(404, -1);
            }
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body, String contentRange) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (contentRange != null) ex.getResponseHeaders().set("Content-Range", contentRange);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    // ---------------------------------------------------------------- API

    private synchronized JsonElement api(String method, Map<String, String> form) {
        String payloadRaw = form.getOrDefault("payload", "{}");
        JsonObject p = JsonParser.parseString(payloadRaw).getAsJsonObject();
        switch (method) {
            case "account/create": {
                String email = str(p, "email"), password = str(p, "password"), name = str(p, "full_name");
                if (!md5(String.format("%s-%s:%s#%s=%s", APP_KEY, 1, name, email, password)).equals(str(p, "hash")))
                    throw new Fail(401, "bad signup hash");
                if (users.containsKey(email.toLowerCase(Locale.US))) throw new Fail(409, "account exists");
                return obj("account_id", createUser(email, name, password, str(p, "partner_id")).id);
            }
            case "auth/login":
                return obj("partner_id", login(p).partnerId);
            case "auth/request": {
                User u = login(p);
                JsonObject nd = p.getAsJsonObject("new_device");
                if (nd == null) throw new Fail(400, "no device");
                Device d = null;
                for (Device x : devices.values())
                    if (x.user == u && x.udid != null && x.udid.equals(str(nd, "computer_identify"))) d = x;
                if (d == null) d = newDevice(u, str(nd, "computer_identify"));
                d.name = str(nd, "device_name");
                d.type = str(nd, "device_type");
                d.os = str(nd, "operating_system");
                d.appVersion = str(nd, "app_version");
                if (d.root == null) d.root = newRes(u, null, d.name, true);
                syncRoot(u);
                Session s = new Session();
                s.user = u;
                s.device = d;
                s.secret = str(p, "token_secret");
                String token = randomHex();
                sessions.put(token, s);
                JsonObject r = obj("token", token);
                r.addProperty("user_id", u.id);
                r.addProperty("device_id", d.id);
                return r;
            }
            case "partner/configuration/details": {
                for (User u : users.values())
                    if (u.partnerId != null && u.partnerId.equals(str(p, "partner_id"))) {
                        JsonObject r = obj("brand_name", "Cloud Stand-in");
                        r.addProperty("partner_type", "retail");
                        r.addProperty("domain", "127.0.0.1");
                        return r;
                    }
                throw new Fail(404, "unknown partner");
            }
            default:
                return signed(method, p, payloadRaw, form.get("credentials"));
        }
    }

    private JsonElement signed(String method, JsonObject p, String payloadRaw, String credentials) {
        JsonElement ce = credentials == null ? null : JsonParser.parseString(credentials);
        JsonObject c = ce != null && ce.isJsonObject() ? ce.getAsJsonObject() : new JsonObject();
        Session s = sessions.get(str(c, "access_token"));
        if (s == null) throw new Fail(401, "unknown token");
        int time = c.has("time") ? c.get("time").getAsInt() : 0;
        if (!md5(s.secret + "-" + (Integer.parseInt(s.user.id) + time) + ":" + md5(payloadRaw)).equals(str(c, "signature")))
            throw new Fail(401, "bad signature");
        User u = s.user;
        switch (method) {
            case "application/version": {
                String newest = releasedVersion;
                for (Device d : devices.values())
                    if (d.appVersion != null && (newest == null || compareVersions(d.appVersion, newest) > 0)) newest = d.appVersion;
                if (newest == null) throw new Fail(404, "no version known");
                JsonObject r = obj("version", newest.replace('.', '-'));
                r.addProperty("upgrade_link", "market://details?id=" + APP_PACKAGE);
                return r;
            }
            case "device/licence": {
                // The licence server stand-in always refuses: no licence is held.
                JsonObject r = new JsonObject();
                r.addProperty("expired", true);
                r.addProperty("unlimited", false);
                r.addProperty("space_allocated", 0);
                r.addProperty("space_remaining", 0);
                r.addProperty("sync_space_remaining", 0);
                return r;
            }
            case "account/licence": {
                JsonObject r = obj("sync_space", 0);
                r.add("upgrades", new JsonArray());
                return r;
            }
            case "account/usage":
                return usage(u, null);
            case "device/usage":
                return usage(u, device(u, p));
            case "device/info": {
                // Only files added with addBackupFile make a backup: backup/initiate is never reached (licence).
                Date last = lastBackup(device(u, p));
                JsonObject r = new JsonObject();
                if (last != null) r.addProperty("last_backup", dates.format(last));
                return r;
            }
            case "device/backups": {
                Device d = device(u, p);
                Date last = lastBackup(d);
                JsonArray list = new JsonArray();
                if (last != null) { // the device's backed-up files, as one completed run
                    long[] n = new long[3];
                    count(d.root, n);
                    JsonObject b = obj("backup_id", "b" + d.id);
                    b.addProperty("started", dates.format(d.created));
                    b.addProperty("updated", dates.format(last));
                    b.addProperty("state", "completed");
                    b.addProperty("added_files", n[0]);
                    b.addProperty("added_folders", n[1]);
                    list.add(b);
                }
                JsonObject r = new JsonObject();
                r.add("backups", list);
                return r;
            }
            case "account/devices": {
                JsonArray list = new JsonArray();
                for (Device d : devices.values()) {
                    if (d.user != u) continue;
                    JsonObject o = obj("device_id", d.id);
                    o.addProperty("computer_identify", d.udid);
                    o.addProperty("device_name", d.name);
                    o.addProperty("device_type", d.type);
                    o.addProperty("os", d.os);
                    o.addProperty("created", dates.format(d.created));
                    o.addProperty("licence", false);
                    o.addProperty("resource_root", d.root.id);
                    o.addProperty("state", 0);
                    o.addProperty("backupPercent", 0);
                    Date last = lastBackup(d);
                    if (last != null) o.addProperty("last_backup", dates.format(last));
                    list.add(o);
                }
                JsonObject r = new JsonObject();
                r.add("devices", list);
                r.addProperty("sync_root", syncRoot(u).id);
                return r;
            }
            case "device/roots": {
                JsonObject r = obj("device_root", s.device.root.id);
                r.addProperty("sync_root", syncRoot(u).id);
                return r;
            }
            case "device/update":
                if (p.has("device_name")) s.device.name = str(p, "device_name");
                if (p.has("device_type")) s.device.type = str(p, "device_type");
                if (p.has("unique_id")) s.device.pushId = str(p, "unique_id");
                return obj("operation_result", "success");
            case "device/poll":
                s.device.appVersion = str(p, "app_version");
                return new JsonObject();
            case "folder/resources": {
                Res f = resources.get(str(p, "folder_id"));
                if (f == null || !f.folder || !canRead(u, f)) throw new Fail(404, "no such folder");
                JsonArray folders = new JsonArray(), files = new JsonArray();
                for (Res r : children(f)) (r.folder ? folders : files).add(resJson(r));
                JsonObject r = new JsonObject();
                r.add("folders", folders);
                r.add("files", files);
                return r;
            }
            case "folder/create": {
                Res root = "sync".equals(str(p, "dataset")) ? syncRoot(u) : s.device.root;
                JsonArray made = new JsonArray();
                for (JsonElement pe : p.getAsJsonArray("paths")) {
                    JsonObject po = pe.getAsJsonObject();
                    Res parent = root;
                    for (String part : str(po, "path") == null ? new String[0] : str(po, "path").split("/")) {
                        if (part.isEmpty()) continue;
                        parent = child(parent, part);
                        if (parent == null || !parent.folder) throw new Fail(404, "no such path");
                    }
                    for (JsonElement fe : po.getAsJsonArray("folders")) {
                        String name = str(fe.getAsJsonObject(), "folder_name");
                        Res f = child(parent, name);
                        if (f == null) f = newRes(u, parent, name, true);
                        JsonObject o = obj("folder_name", name);
                        o.addProperty("resource_id", f.id);
                        made.add(o);
                    }
                }
                JsonObject r = new JsonObject();
                r.add("folders", made);
                return r;
            }
            case "file/remove":
            case "folder/remove": {
                String key = method.startsWith("file") ? "files" : "folders";
                JsonArray results = new JsonArray();
                for (JsonElement e : p.getAsJsonArray(key)) {
                    JsonObject in = e.getAsJsonObject();
                    Res r = resources.get(str(in, "resource_id"));
                    boolean ok = r != null && r.owner == u && r.folder == key.equals("folders") && r.parent != null;
                    if (ok) remove(r);
                    JsonObject o = obj("ikey", str(in, "ikey"));
                    o.addProperty("resource_id", str(in, "resource_id"));
                    o.addProperty("operation_result", ok ? "success" : "failed");
                    results.add(o);
                }
                shares.values().removeIf(sh -> resources.get(sh.res.id) != sh.res);
                JsonObject r = new JsonObject();
                r.add(key, results);
                return r;
            }
            case "file/thumbnail": {
                Res f = resources.get(str(p, "resource_id"));
                if (f == null || f.folder || !canRead(u, f)) throw new Fail(404, "no such file");
                String key = randomHex();
                links.put(key, f);
                JsonObject link = obj("resource_id", f.id);
                link.addProperty("link", "http://127.0.0.1:" + getPort() + "/thumb/" + key);
                JsonArray a = new JsonArray();
                a.add(link);
                JsonObject r = new JsonObject();
                r.add("download_links", a);
                return r;
            }
            case "share/index":
            case "share/in/index": {
                JsonObject data = new JsonObject();
                for (Share sh : shares.values())
                    if (method.equals("share/index") ? sh.owner == u : sh.members.containsKey(u.email.toLowerCase(Locale.US)))
                        data.add(sh.key, shareJson(sh));
                JsonObject r = new JsonObject();
                r.add("data", data);
                return r;
            }
            case "share/member/index": {
                Map<String, String> emails = new LinkedHashMap<>();
                for (Share sh : shares.values()) if (sh.owner == u) emails.putAll(sh.members);
                JsonArray data = new JsonArray();
                for (String e : emails.values()) data.add(obj("email", e));
                JsonObject r = new JsonObject();
                r.add("data", data);
                return r;
            }
            case "share/create":
            case "share/update": {
                Share sh;
                if (method.equals("share/create")) {
                    Res r = resources.get(str(p, "resource_id"));
                    if (r == null || r.owner != u) throw new Fail(404, "no such resource");
                    sh = newShare(u, r);
                } else {
                    sh = ownShare(u, p);
                }
                sh.pub = p.has("acl_public") && p.get("acl_public").getAsBoolean();
                sh.priv = p.has("acl_private") && p.get("acl_private").getAsBoolean();
                if (p.has("acl_password_protected")) sh.prot = p.get("acl_password_protected").getAsBoolean();
                if (str(p, "acl_password") != null) sh.password = str(p, "acl_password");
                if (p.has("members")) {
                    sh.members.clear();
                    for (JsonElement m : p.getAsJsonArray("members")) {
                        String e = str(m.getAsJsonObject(), "email");
                        sh.members.put(e.toLowerCase(Locale.US), e);
                    }
                }
                JsonObject r = new JsonObject();
                r.add("data", shareJson(sh));
                return r;
            }
            case "share/delete":
                shares.remove(ownShare(u, p).key);
                return obj("operation_result", "success");
            case "share/member/delete":
                ownShare(u, p).members.values().removeIf(e -> e.equalsIgnoreCase(str(p, "email")));
                return obj("operation_result", "success");
            default:
                throw new Fail(404, "unknown method " + method);
        }
    }

    // ---------------------------------------------------------------- state helpers

    private User createUser(String email, String name, String password, String partnerId) {
        User u = new User();
        u.id = String.valueOf(nextId++);
        u.email = email;
        u.name = name;
        u.partnerId = partnerId;
        u.loginSecret = md5(APP_SECRET + email + md5(password));
        users.put(email.toLowerCase(Locale.US), u);
        return u;
    }

    private User login(JsonObject p) {
        User u = str(p, "username") == null ? null : users.get(str(p, "username").toLowerCase(Locale.US));
        if (u == null || !APP_KEY.equals(str(p, "app_key")) || !u.loginSecret.equals(str(p, "secret")))
            throw new Fail(401, "wrong username or password");
        return u;
    }

    private Device newDevice(User u, String udid) {
        Device d = new Device();
        d.id = String.valueOf(nextId++);
        d.user = u;
        d.udid = udid;
        d.created = new Date();
        devices.put(d.id, d);
        return d;
    }

    private Res syncRoot(User u) {
        if (u.syncRoot == null) u.syncRoot = newRes(u, null, "", true);
        return u.syncRoot;
    }

    private Res newRes(User owner, Res parent, String name, boolean folder) {
        Res r = new Res();
        r.id = "r" + nextId++;
        r.owner = owner;
        r.parent = parent;
        r.name = name;
        r.folder = folder;
        resources.put(r.id, r);
        return r;
    }

    private List<Res> children(Res f) {
        List<Res> list = new ArrayList<>();
        for (Res r : resources.values()) if (r.parent == f) list.add(r);
        list.sort((a, b) -> a.name.compareToIgnoreCase(b.name));
        return list;
    }

    private Res child(Res f, String name) {
        for (Res r : children(f)) if (r.name.equals(name)) return r;
        return null;
    }

    private void remove(Res r) {
        for (Res c : children(r)) remove(c);
        resources.remove(r.id);
    }

    /** Own resources, and those in or under a resource shared with the user's email. */
    private boolean canRead(User u, Res r) {
        if (r.owner == u) return true;
        for (Res a = r; a != null; a = a.parent)
            for (Share sh : shares.values())
                if (sh.res == a && sh.members.containsKey(u.email.toLowerCase(Locale.US))) return true;
        return false;
    }

    private Share newShare(User owner, Res res) {
        Share sh = new Share();
        sh.key = "s" + nextId++;
        sh.owner = owner;
        sh.res = res;
        shares.put(sh.key, sh);
        return sh;
    }

    private Device device(User u, JsonObject p) {
        Device d = devices.get(str(p, "device_id"));
        if (d == null || d.user != u) throw new Fail(404, "no such device");
        return d;
    }

    private Share ownShare(User u, JsonObject p) {
        Share sh = shares.get(str(p, "share_key"));
        if (sh == null || sh.owner != u) throw new Fail(404, "no such share");
        return sh;
    }

    /** Files, folders and bytes under the given device's root (all the user's devices if null) and under the sync folder. */
    private JsonObject usage(User u, Device only) {
        long[] backup = new long[3], sync = new long[3];
        for (Device d : devices.values()) if (d.user == u && (only == null || only == d)) count(d.root, backup);
        count(syncRoot(u), sync);
        JsonObject r = new JsonObject();
        r.addProperty("backup_files_stored", backup[0]);
        r.addProperty("backup_folders_stored", backup[1]);
        r.addProperty("backup_bytes_stored", backup[2]);
        r.addProperty("sync_files_stored", sync[0]);
        r.addProperty("sync_folders_stored", sync[1]);
        r.addProperty("sync_bytes_stored", sync[2]);
        return r;
    }

    /** When the device's newest backed-up file came in; null if it never backed up. */
    private Date lastBackup(Device d) {
        Date last = null;
        for (Res r : resources.values()) {
            Res a = r;
            while (a != null && a != d.root) a = a.parent;
            if (a != null && !r.folder && (last == null || r.modified.after(last))) last = r.modified;
        }
        return last;
    }

    private void count(Res f, long[] n) {
        for (Res c : children(f)) {
            if (c.folder) { n[1]++; count(c, n); } else { n[0]++; n[2] += c.data.length; }
        }
    }

    private JsonObject resJson(Res r) {
        JsonObject o = obj("resource_id", r.id);
        o.addProperty(r.folder ? "folder_name" : "filename", r.name);
        o.addProperty("parent_id", r.parent.id);
        if (!r.folder) o.addProperty("size", r.data.length);
        o.addProperty("modified", dates.format(r.modified));
        o.addProperty("state", "active");
        return o;
    }

    private JsonObject shareJson(Share sh) {
        JsonObject o = obj("share_key", sh.key);
        o.addProperty("share_url", "http://127.0.0.1:" + getPort() + "/share/" + sh.key);
        o.addProperty("acl_public", sh.pub);
        o.addProperty("acl_private", sh.priv);
        o.addProperty("acl_password_protected", sh.prot);
        o.addProperty("resource_id", sh.res.id);
        o.addProperty("resource_name", sh.res.name);
        o.addProperty("resource_type", sh.res.folder ? "folder" : "file");
        JsonObject members = new JsonObject();
        for (Map.Entry<String, String> m : sh.members.entrySet()) members.add(m.getKey(), obj("email", m.getValue()));
        o.add("members", members);
        return o;
    }

    // ---------------------------------------------------------------- small utilities

    private static JsonObject obj(String key, Object value) {
        JsonObject o = new JsonObject();
        if (value instanceof Number) o.addProperty(key, (Number) value); else o.addProperty(key, (String) value);
        return o;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    /** Compares dotted versions part by part as numbers. */
    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\D+"), y = b.split("\\D+");
        for (int i = 0; i < Math.min(x.length, y.length); i++) {
            int c = Long.compare(x[i].isEmpty() ? 0 : Long.parseLong(x[i]), y[i].isEmpty() ? 0 : Long.parseLong(y[i]));
            if (c != 0) return c;
        }
        return x.length - y.length;
    }

    private String randomHex() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        return hex(b);
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    /** Lowercase hex md5, as the app's Utils.md5. */
    static String md5(String s) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
