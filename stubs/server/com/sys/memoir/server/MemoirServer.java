/*
 * A stand-in of the app's server, for the tests and the start (it is not the real server).
 * MemoirServer.get() starts it once on a free loopback port in this process and sets the system property
 * memoir.server to its address, which RxHelper reads. It keeps users, SMS codes, tokens, persons, events and
 * uploaded files in memory and answers every MemoirService route, the feedback route, the Qiniu form upload
 * at "/" and the uploaded files at files/<key>. Every reply is computed from what was stored, and holds the
 * fields the app reads.
 */
package com.sys.memoir.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class MemoirServer {

    /** The one release the stand-in knows of: the app's own versionCode (AndroidManifest.xml). */
    private static final int VERSION_CODE = 1;
    private static final int[] MPEG1_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0};
    private static final int[] MPEG2_KBPS = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0};

    private static MemoirServer running;

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final byte[] secretKey = new byte[20];
    private final String baseUrl;
    private long lastId;
    private final List<User> users = new ArrayList<>();
    private final Map<String, User> tokens = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, Person> persons = new LinkedHashMap<>();
    private final Map<String, Event> events = new LinkedHashMap<>();
    private final Map<String, Resource> resources = new HashMap<>();
    private final List<String> suggestions = new ArrayList<>();
    private final Map<String, JsonObject> lastRequests = new HashMap<>();
    private final Map<String, Integer> failures = new HashMap<>();

    /** Starts the stand-in on the first call (one per class loader) and points memoir.server at it. */
    public static synchronized MemoirServer get() {
        if (running == null) {
            running = new MemoirServer();
        }
        System.setProperty("memoir.server", running.baseUrl);
        return running;
    }

    private MemoirServer() {
        random.nextBytes(secretKey);
        try {
            InetAddress loopback = InetAddress.getLoopbackAddress();
            HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
            http.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread thread = new Thread(r, "memoir-server");
                thread.setDaemon(true);
                return thread;
            }));
            http.createContext("/", this::handle);
            // Started from a daemon thread, so its dispatcher thread is a daemon too and does not keep
            // the process alive.
            Thread starter = new Thread(http::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
            baseUrl = "http://" + loopback.getHostAddress() + ":" + http.getAddress().getPort() + "/";
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The last SMS code sent to this phone and not used yet, or null. */
    public synchronized String lastSmsCode(String phone) {
        return smsCodes.get(phone);
    }

    /** The feedback received, oldest first, each as "<userId>: <text>". */
    public synchronized List<String> suggestions() {
        return new ArrayList<>(suggestions);
    }

    /** Registers a user at once (as auth/register would) and logs it in: returns its token. */
    public synchronized String newUser(String phone, String password) {
        return newToken(addUser(phone, password));
    }

    /** The JSON body of the last request to this route (e.g. "event/addEvent"), or null. */
    public synchronized JsonObject lastRequest(String path) {
        return lastRequests.get(path);
    }

    /** Makes the next request to this route ("" for an upload) fail: status 200 answers success false, others are HTTP errors. */
    public synchronized void failNext(String path, int status) {
        failures.put(path, status);
    }

    /**
     * Stores an event of the platform for a person, as the real server's platform makes them: type 2 a
     * historical event (date "yyyy-MM-dd" and a picture), type 3 a question (neither). Returns its id.
     */
    public synchronized String addPlatformEvent(String personId, int type, String title, String date, byte[] picture) {
        JsonObject in = new JsonObject();
        in.addProperty("eventTitle", title);
        if (date != null) {
            in.addProperty("eventDateType", 4);
            in.addProperty("eventDate", date);
        }
        Event e = new Event();
        e.id = nextId();
        e.type = type;
        e.person = person(personId, null);
        updateEvent(e, in);
        if (picture != null) {
            Resource r = new Resource();
            r.id = nextId();
            r.fileType = 2;
            r.key = "p" + r.id + ".jpg";
            r.bytes = picture;
            measure(r);
            resources.put(r.key, r);
            e.media.add(r);
        }
        events.put(e.id, e);
        return e.id;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        byte[] body = readAll(exchange.getRequestBody());
        if (path.startsWith("files/")) {
            serve(exchange, path.substring(6), exchange.getRequestURI().getQuery());
            return;
        }
        int status = 200;
        Object reply;
        try {
            synchronized (this) {
                Integer failure = failures.remove(path);
                if (failure != null) {
                    throw new Refusal(failure, "服务器繁忙，请稍后再试");
                }
                reply = path.isEmpty() ? upload(exchange.getRequestHeaders().getFirst("Content-Type"), body)
                        : answer(path, exchange.getRequestHeaders().getFirst("Authorization"), body);
            }
        } catch (Refusal refusal) {
            status = refusal.status;
            reply = refusal.reply();
        } catch (RuntimeException e) {
            status = 400;
            reply = new Refusal(400, "请求参数错误：" + e).reply();
        }
        byte[] out = gson.toJson(reply).getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.getResponseHeaders().set("X-Reqid", Long.toHexString(random.nextLong()));
        exchange.sendResponseHeaders(status, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private Object answer(String path, String auth, byte[] body) throws IOException {
        if (path.equals("api/v2/uitls/suggestion")) {
            // A form post: detail=<text>, with the raw token as Authorization.
            User me = user(auth);
            for (String pair : new String(body, UTF_8).split("&")) {
                if (pair.startsWith("detail=")) {
                    suggestions.add(me.id + ": " + URLDecoder.decode(pair.substring(7), "UTF-8"));
                }
            }
            return ok("感谢您的反馈", null);
        }
        JsonObject in = body.length == 0 ? new JsonObject()
                : JsonParser.parseString(new String(body, UTF_8)).getAsJsonObject();
        lastRequests.put(path, in);
        switch (path) {
            case "auth/login":
                return login(in);
            case "auth/sendSmsCode":
                smsCodes.put(required(in, "username"), String.format(Locale.ROOT, "%06d", random.nextInt(1000000)));
                return ok("验证码已发送", null);
            case "auth/register": {
                String phone = required(in, "username");
                if (byPhone(phone) != null) {
                    throw refuse("该手机号已注册");
                }
                checkSmsCode(phone, text(in, "smscode"));
                return ok("注册成功", userData(addUser(phone, required(in, "password")), null));
            }
            case "auth/updatePassWord": {
                User user = byPhone(required(in, "username"));
                if (user == null) {
                    throw refuse("用户不存在");
                }
                checkSmsCode(user.phone, text(in, "smscode"));
                setPassword(user, required(in, "password"));
                return ok("密码已重置，请重新登录", null);
            }
            case "memoir/getPersonInfo":
                return ok("查询成功", personInfo(person(text(in, "personId"), null)));
            case "event/getEventInfo":
                return ok("查询成功", eventInfo(event(text(in, "eventId"), null)));
            case "version/getNewVersion":
                return ok("已是最新版本", Collections.singletonMap("versionCode", VERSION_CODE));
            default:
                break;
        }
        if (!path.matches("(user|memoir|event|resource)/\\w+")) {
            throw new Refusal(404, "接口不存在：" + path);
        }
        User me = user(auth);
        switch (path) {
            case "user/findUser":
                return ok("查询成功", userData(me, token(auth)));
            case "user/updatePassWord":
                if (me.password == null || !me.password.equals(text(in, "oldPassWord"))) {
                    throw refuse("原密码错误");
                }
                setPassword(me, required(in, "newPassWord"));
                return ok("密码修改成功，请重新登录", null);
            case "user/bandingWeixin": {
                String code = required(in, "codeFromWeixin");
                User other = byUnionId(code);
                if (other != null && other != me) {
                    throw refuse("该微信已绑定其他账号");
                }
                me.unionId = code;
                return ok("绑定成功", userData(me, token(auth)));
            }
            case "user/bandingPhone": {
                String phone = required(in, "username");
                User other = byPhone(phone);
                if (other != null && other != me) {
                    throw refuse("该手机号已绑定其他账号");
                }
                checkSmsCode(phone, text(in, "smscode"));
                me.phone = phone;
                me.password = required(in, "password");
                return ok("绑定成功", userData(me, token(auth)));
            }
            case "memoir/findMemoirList": {
                int haveMemoir = number(in, "haveMemoir", 1);
                int pageSize = number(in, "pageSize", 0);
                List<Object> list = new ArrayList<>();
                for (Person p : persons.values()) {
                    if (p.owner == me && p.haveMemoir == haveMemoir && (pageSize <= 0 || list.size() < pageSize)) {
                        list.add(memoir(p));
                    }
                }
                return ok("查询成功", list);
            }
            case "memoir/addPersonInfo": {
                Person p = new Person();
                p.id = nextId();
                p.owner = me;
                updatePerson(p, in);
                persons.put(p.id, p);
                return ok("添加成功", memoir(p));
            }
            case "memoir/updatePersonInfo": {
                Person p = person(text(in, "personId"), me);
                updatePerson(p, in);
                return ok("修改成功", personInfo(p));
            }
            case "memoir/deleteMemoir": {
                Person p = person(text(in, "personId"), me);
                events.values().removeIf(e -> e.person == p);
                persons.remove(p.id);
                return ok("删除成功", Collections.singletonMap("id", p.id));
            }
            case "event/getEventListByPersonId": {
                List<Event> all = eventsOf(person(text(in, "personId"), me));
                int size = number(in, "pageSize", 0);
                int from = size <= 0 ? 0 : number(in, "pageNo", 0) * size;
                if (number(in, "isPlat", 0) != 1) {
                    // Without isPlat=1 only the person's own events, not the platform's.
                    all.removeIf(e -> e.type != 1);
                }
                List<Object> page = new ArrayList<>();
                for (int i = from; i < all.size() && (size <= 0 || i < from + size); i++) {
                    page.add(listItem(all.get(i)));
                }
                return ok("查询成功", page);
            }
            case "event/addEvent": {
                Event e = new Event();
                e.id = nextId();
                e.person = person(text(in, "personId"), me);
                updateEvent(e, in);
                events.put(e.id, e);
                return ok("添加成功", e.id);
            }
            case "event/updateEvent": {
                // A question answered sends no personId: the event keeps its person, and becomes its own.
                Event e = event(text(in, "eventId"), me);
                updateEvent(e, in);
                e.type = 1;
                return ok("修改成功", e.id);
            }
            case "event/deleteEvent":
                events.remove(event(text(in, "eventId"), me).id);
                return ok("删除成功", null);
            case "resource/getQNToken": {
                Resource r = new Resource();
                r.id = nextId();
                r.fileType = number(in, "fileType", 0);
                r.key = "m" + r.id + (in.has("suffixType") ? "." + text(in, "suffixType") : "");
                resources.put(r.key, r);
                JsonObject policy = new JsonObject();
                policy.addProperty("scope", "memoir");
                policy.addProperty("deadline", System.currentTimeMillis() / 1000 + 3600);
                String encoded = Base64.getUrlEncoder().encodeToString(policy.toString().getBytes(UTF_8));
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("uploadToken", "memoir:" + sign(encoded) + ":" + encoded);
                data.put("uploadKey", r.key);
                return ok("获取成功", data);
            }
            default:
                throw new Refusal(404, "接口不存在：" + path);
        }
    }

    private Object login(JsonObject in) {
        String code = text(in, "codeFromWeixin");
        User user;
        if (code != null) {
            // One WeChat code stands for one WeChat identity; a new one makes a new account.
            user = byUnionId(code);
            if (user == null) {
                user = addUser(null, null);
                user.unionId = code;
            }
        } else {
            user = byPhone(required(in, "username"));
            if (user == null) {
                throw refuse("用户不存在");
            }
            if (user.password == null || !user.password.equals(text(in, "password"))) {
                throw refuse("密码错误");
            }
        }
        return ok("登录成功", userData(user, newToken(user)));
    }

    /** The Qiniu form upload: multipart fields token, key (from resource/getQNToken) and file. */
    private Object upload(String contentType, byte[] body) {
        Map<String, byte[]> form = multipart(contentType == null ? "" : contentType, body);
        String[] token = (form.containsKey("token") ? new String(form.get("token"), UTF_8) : "").split(":");
        // Like a Qiniu upload token, the parts are access key, signature and encoded policy, with
        // the HMAC-SHA1 taken over the encoded policy; unlike Qiniu, the access key and the
        // policy's scope are never checked, only the signature and the deadline.
        if (token.length != 3 || !token[1].equals(sign(token[2])) || JsonParser.parseString(new String(
                Base64.getUrlDecoder().decode(token[2]), UTF_8)).getAsJsonObject().get("deadline").getAsLong()
                < System.currentTimeMillis() / 1000) {
            throw new Refusal(401, "bad token");
        }
        // Qiniu accepts a form upload without a key and names the file by its hash; this stub
        // takes only a key handed out by resource/getQNToken and refuses any other with 400.
        Resource r = form.containsKey("key") ? resources.get(new String(form.get("key"), UTF_8)) : null;
        if (r == null || !form.containsKey("file")) {
            throw new Refusal(400, "上传的key或文件不对");
        }
        r.bytes = form.get("file");
        measure(r);
        // Qiniu answers a form upload whose policy has no returnBody with the file's hash and key;
        // this stub answers in the app server's success, msg and data form, carrying the resource
        // id.
        return ok("上传成功", Collections.singletonMap("id", r.id));
    }

    private void serve(HttpExchange exchange, String key, String query) throws IOException {
        Resource r;
        synchronized (this) {
            r = resources.get(key);
        }
        byte[] bytes = r == null ? null : r.bytes;
        String type = URLConnection.guessContentTypeFromName(key);
        if (bytes != null && r.fileType == 1 && query != null && query.startsWith("vframe")) {
            // No video decoder here: the frame of a video is a blank picture of its size (else 320x240).
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(r.width > 0 ? r.width : 320, r.height > 0 ? r.height : 240,
                    BufferedImage.TYPE_INT_RGB), "jpg", frame);
            bytes = frame.toByteArray();
            type = "image/jpeg";
        }
        if (bytes == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
        }
        exchange.close();
    }

    private void updatePerson(Person p, JsonObject in) {
        if (in.has("surname")) {
            p.surname = text(in, "surname");
        }
        if (in.has("name")) {
            p.name = text(in, "name");
        }
        if (in.has("appellation")) {
            p.appellation = text(in, "appellation");
        }
        p.haveMemoir = number(in, "haveMemoir", p.haveMemoir);
        if (in.has("birthDateType")) {
            p.birth = new When(in, "birth", "birthday");
        }
        // CreateMemoirsActivity sends its cover as resourceId; CharacterInformationActivity sends
        // resourceIdTx (avatar) and resourceIdFm (cover).
        if (in.has("resourceId") || in.has("resourceIdFm")) {
            p.cover = uploaded(text(in, in.has("resourceId") ? "resourceId" : "resourceIdFm"));
        }
        if (in.has("resourceIdTx")) {
            p.avatar = uploaded(text(in, "resourceIdTx"));
        }
    }

    private void updateEvent(Event e, JsonObject in) {
        e.title = text(in, "eventTitle");
        e.content = in.has("eventContent") ? text(in, "eventContent") : "";
        e.when = new When(in, "event", "eventDate");
        e.media.clear();
        if (in.has("resourceIds")) {
            for (JsonElement id : in.getAsJsonArray("resourceIds")) {
                e.media.add(uploaded(id.getAsString()));
            }
        }
    }

    private Map<String, Object> memoir(Person p) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("personId", p.id);
        m.put("surname", p.surname);
        m.put("name", p.name);
        m.put("appellation", p.appellation);
        m.put("eventNum", eventsOf(p).size());
        m.put("fmResource", resource(p.cover));
        m.put("resource", resource(p.avatar));
        return m;
    }

    private Map<String, Object> personInfo(Person p) {
        Map<String, Object> m = memoir(p);
        m.put("birthDateType", p.birth.type);
        m.put("birthDecade", p.birth.decade);
        m.put("birthday", p.birth.date);
        return m;
    }

    private Map<String, Object> listItem(Event e) {
        Map<String, Object> m = eventFields(e);
        m.put("eventType", e.type);
        if (!e.media.isEmpty()) {
            m.put("resource", resource(e.media.get(0)));
        }
        return m;
    }

    private Map<String, Object> eventInfo(Event e) {
        Map<String, Object> m = eventFields(e);
        List<Object> list = new ArrayList<>();
        for (Resource r : e.media) {
            list.add(resource(r));
        }
        m.put("list", list);
        return m;
    }

    private static Map<String, Object> eventFields(Event e) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("eventId", e.id);
        m.put("personId", e.person.id);
        m.put("eventTitle", e.title);
        m.put("eventContent", e.content);
        m.put("eventDateType", e.when.type);
        m.put("eventDecade", e.when.decade);
        m.put("eventYear", e.when.year);
        m.put("eventDate", e.when.date);
        return m;
    }

    /** A stored file as the beans read it; no file gives empty addresses (the app's default pictures). */
    private Map<String, Object> resource(Resource r) {
        Map<String, Object> m = new LinkedHashMap<>();
        String url = r == null ? "" : baseUrl + "files/" + r.key;
        m.put("urlToken", url);
        // 1 video: a frame of it; 2 photo: the photo itself; 3 audio: none.
        m.put("urlFrameCapture", r == null || r.fileType == 2 ? url
                : r.fileType == 1 ? url + "?vframe/jpg/offset/1" : null);
        if (r != null) {
            m.put("id", r.id);
            m.put("fileType", r.fileType);
            m.put("duration", r.duration);
            m.put("width", r.width);
            m.put("height", r.height);
        }
        return m;
    }

    private Map<String, Object> userData(User user, String token) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("phone", user.phone);
        m.put("token", token);
        m.put("haveUnionId", user.unionId != null ? "1" : "0");
        return m;
    }

    private static Map<String, Object> ok(String msg, Object data) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("success", true);
        m.put("msg", msg);
        m.put("data", data);
        return m;
    }

    private User user(String auth) {
        User user = tokens.get(token(auth));
        if (user == null) {
            throw refuse("登录已失效，请重新登录");
        }
        return user;
    }

    /** The app sends "Bearer <token>", the feedback screen the raw token. */
    private static String token(String auth) {
        return auth == null ? "" : auth.replaceFirst("^Bearer ", "");
    }

    private Person person(String id, User owner) {
        Person p = persons.get(id == null ? "" : id);
        if (p == null || owner != null && p.owner != owner) {
            throw refuse("人物不存在");
        }
        return p;
    }

    private Event event(String id, User owner) {
        Event e = events.get(id == null ? "" : id);
        if (e == null || owner != null && e.person.owner != owner) {
            throw refuse("事件不存在");
        }
        return e;
    }

    private Resource uploaded(String id) {
        for (Resource r : resources.values()) {
            if (r.id.equals(id) && r.bytes != null) {
                return r;
            }
        }
        throw refuse("资源不存在");
    }

    private List<Event> eventsOf(Person p) {
        List<Event> list = new ArrayList<>();
        for (Event e : events.values()) {
            if (e.person == p) {
                list.add(e);
            }
        }
        list.sort(Comparator.comparing((Event e) -> e.when.date, Comparator.nullsLast(Comparator.<String>naturalOrder())));
        return list;
    }

    private User byPhone(String phone) {
        return users.stream().filter(user -> phone.equals(user.phone)).findFirst().orElse(null);
    }

    private User byUnionId(String unionId) {
        return users.stream().filter(user -> unionId.equals(user.unionId)).findFirst().orElse(null);
    }

    private User addUser(String phone, String password) {
        User user = new User();
        user.id = nextId();
        user.phone = phone;
        user.password = password;
        users.add(user);
        return user;
    }

    private String newToken(User user) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, user);
        return token;
    }

    /** A new password ends every login of the user. */
    private void setPassword(User user, String password) {
        user.password = password;
        tokens.values().removeIf(u -> u == user);
    }

    private void checkSmsCode(String phone, String code) {
        if (code == null || !code.equals(smsCodes.get(phone))) {
            throw refuse("验证码错误");
        }
        smsCodes.remove(phone);
    }

    private String sign(String policy) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secretKey, "HmacSHA1"));
            return Base64.getUrlEncoder().encodeToString(mac.doFinal(policy.getBytes(UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private String nextId() {
        return String.valueOf(++lastId);
    }

    private static String text(JsonObject in, String key) {
        JsonElement e = in.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static String required(JsonObject in, String key) {
        String value = text(in, key);
        if (value == null || value.isEmpty()) {
            throw refuse("缺少参数：" + key);
        }
        return value;
    }

    private static int number(JsonObject in, String key, int fallback) {
        String value = text(in, key);
        return value == null || value.isEmpty() ? fallback : Integer.parseInt(value);
    }

    private static Refusal refuse(String msg) {
        return new Refusal(200, msg);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<String, byte[]> multipart(String contentType, byte[] body) {
        Map<String, byte[]> parts = new HashMap<>();
        byte[] mark = ("--" + contentType.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1")).getBytes(ISO_8859_1);
        Pattern name = Pattern.compile("[; ]name=\"([^\"]*)\"");
        for (int at = indexOf(body, mark, 0); at >= 0; ) {
            int head = at + mark.length + 2;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(ISO_8859_1), head);
            int next = headEnd < 0 ? -1 : indexOf(body, mark, headEnd + 4);
            if (next < 0) {
                break;
            }
            Matcher m = name.matcher(new String(body, head, headEnd - head, UTF_8));
            if (m.find()) {
                parts.put(m.group(1), Arrays.copyOfRange(body, headEnd + 4, next - 2));
            }
            at = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = Math.max(from, 0); i + part.length <= data.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** Size of a photo, size of an MP4 video, length of an MP3 recording. */
    private static void measure(Resource r) {
        try {
            if (r.fileType == 2) {
                BufferedImage image = ImageIO.read(new ByteArrayInputStream(r.bytes));
                if (image != null) {
                    r.width = image.getWidth();
                    r.height = image.getHeight();
                }
            } else if (r.fileType == 1) {
                mp4(r.bytes, 0, r.bytes.length, r);
            } else if (r.fileType == 3) {
                r.duration = mp3Seconds(r.bytes);
            }
        } catch (IOException | RuntimeException e) {
            // Not a file of a form read here: size and length stay unknown (0).
        }
    }

    private static void mp4(byte[] b, int from, int to, Resource r) {
        for (int at = from; at + 8 <= to; ) {
            long size = u32(b, at);
            String type = new String(b, at + 4, 4, ISO_8859_1);
            int head = 8;
            if (size == 1) {
                size = u32(b, at + 8) << 32 | u32(b, at + 12);
                head = 16;
            } else if (size == 0) {
                size = to - at;
            }
            if (size < head || at + size > to) {
                return;
            }
            int end = (int) (at + size);
            int box = at + head;
            if (type.equals("moov") || type.equals("trak")) {
                mp4(b, box, end, r);
            } else if (type.equals("tkhd") && r.width == 0) {
                r.width = (int) (u32(b, end - 8) >> 16);
                r.height = (int) (u32(b, end - 4) >> 16);
            }
            at = end;
        }
    }

    private static double mp3Seconds(byte[] b) {
        int at = 0;
        if (b.length > 10 && b[0] == 'I' && b[1] == 'D' && b[2] == '3') {
            at = 10 + ((b[6] & 0x7f) << 21 | (b[7] & 0x7f) << 14 | (b[8] & 0x7f) << 7 | (b[9] & 0x7f));
        }
        for (; at + 4 < b.length; at++) {
            // Frame sync and layer III; the first frame's bit rate gives the length.
            if ((b[at] & 0xff) == 0xff && (b[at + 1] & 0xe6) == 0xe2) {
                int kbps = ((b[at + 1] & 0x18) == 0x18 ? MPEG1_KBPS : MPEG2_KBPS)[(b[at + 2] & 0xf0) >> 4];
                if (kbps > 0) {
                    return (b.length - at) * 8.0 / (kbps * 1000);
                }
            }
        }
        return 0;
    }

    private static long u32(byte[] b, int at) {
        return (b[at] & 0xffL) << 24 | (b[at + 1] & 0xff) << 16 | (b[at + 2] & 0xff) << 8 | (b[at + 3] & 0xff);
    }

    private static class User {
        String id;
        String phone;
        String password;
        String unionId;
    }

    private static class Person {
        String id;
        User owner;
        String surname = "";
        String name = "";
        /** What the family calls the person (e.g. "外婆"), given by clients other than this app's forms. */
        String appellation;
        int haveMemoir = 1;
        When birth = new When(new JsonObject(), "birth", "birthday");
        Resource avatar;
        Resource cover;
    }

    private static class Event {
        String id;
        /** 1 the person's own event, 2 a historical event, 3 a question (the platform's). */
        int type = 1;
        Person person;
        String title;
        String content;
        When when;
        final List<Resource> media = new ArrayList<>();
    }

    private static class Resource {
        String id;
        String key;
        int fileType;
        int width;
        int height;
        double duration;
        byte[] bytes;
    }

    /**
     * A date as the app sends it: type 1 decade, 2 year, 3 year-month ("yyyyMM"), 4 full date
     * ("yyyy-MM-dd"). date is its first day as "yyyy-MM-dd" (null for no date).
     */
    private static class When {
        int type;
        int decade;
        int year;
        String date;

        When(JsonObject in, String prefix, String dayKey) {
            type = number(in, prefix + "DateType", 0);
            String month = text(in, prefix + "Month");
            date = type == 1 ? text(in, prefix + "Decade") + "-01-01"
                    : type == 2 ? text(in, prefix + "Year") + "-01-01"
                    : type == 3 ? month.substring(0, 4) + "-" + month.substring(4) + "-01"
                    : type == 4 ? text(in, dayKey) : null;
            if (date != null) {
                decade = Integer.parseInt(date.substring(0, 4)) / 10 * 10;
                year = type >= 2 ? Integer.parseInt(date.substring(0, 4)) : 0;
            }
        }
    }

    private static class Refusal extends RuntimeException {
        final int status;

        Refusal(int status, String msg) {
            super(msg);
            this.status = status;
        }

        Map<String, Object> reply() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("success", false);
            m.put("msg", getMessage());
            if (status != 200) {
                // Qiniu's SDK reads a refused upload's "error"
                m.put("error", getMessage());
            }
            return m;
        }
    }
}
