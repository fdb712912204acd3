/*
 * Stand-in for the shakeFree app's server, which cannot be had.
 *
 * It answers every call listed in ../shared/protocol.md from its own in-memory state, seeded at
 * start from seed.json beside this file (dates relative to today), and serves the placeholder
 * pictures under files/. The app posts a raw UTF-8 JSON body to UserMsgBean.url + "user.do?method=X"
 * (also userScore.do, frequenLocation.do, and servlet/RSATrade without a method); doubled slashes
 * in a path are accepted. Replies are text with status 200; an unknown id gives an empty body.
 *
 * Use: new ShakeServer(0).start() in a test (127.0.0.1, any free port; getPort(), stop()), or
 * call(path, method, request) directly; alone: java ... shakeserver.ShakeServer [PORT] (8080).
 * Only JDK com.sun.net.httpserver and the org.json calls Android's own org.json also has.
 */
package shakeserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;

public class ShakeServer {
    private static final int PAGE = 10;
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    private static final Pattern CALL =
            Pattern.compile("(user\\.do|userScore\\.do|frequenLocation\\.do|servlet/RSATrade)$");
    private static final Pattern FILE =
            Pattern.compile("(uploadimg|uploadicon|banner/android|recommedimg)/([^/]+)$");
    /** Gift row flags that are "0" unless the seed gives them. */
    private static final String[] FLAGS =
            {"asm_islost", "asm_isdisalbe", "asm_issendgift", "isshare", "isforceshare", "isRemind"};

    private static final class Gift {
        JSONObject j; String id; int count, left, perc; LocalDateTime start, end;
        String s(String key) { return j.optString(key, ""); }
    }

    private static final class User {
        String id, name, pwd, vistor = "0", head = "default.png", displayId, city, level, warm = "1";
        String lat = "0.1", longt = "0.1";
        LocalDateTime levelEnd;
        LocalDate shakeDay;
        int shakes, shakePoints, taskPoints;
        final List<JSONObject> recharges = new ArrayList<>();
    }

    private static final class Msg { String id, user, gift; }
    private static final class Win { String id, user, gift, code; LocalDateTime at; boolean claimed; }
    private static final class Place { String id, user, name, lat, longt; }

    private final int port;
    private final Random random = new Random();
    private final KeyPair keys;
    private HttpServer http;
    private ExecutorService pool;

    private final Map<String, JSONArray> cities = new LinkedHashMap<>();
    private final Map<String, JSONObject> levels = new LinkedHashMap<>();
    private String freeLevel;
    private final Map<String, Gift> gifts = new LinkedHashMap<>();
    private final List<JSONObject> apps = new ArrayList<>();
    private final List<JSONObject> banners = new ArrayList<>();
    private final Map<String, Integer> bannerClicks = new HashMap<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Msg> msgs = new LinkedHashMap<>();
    private final Map<String, Win> wins = new LinkedHashMap<>();
    private final Map<String, Place> places = new LinkedHashMap<>();
    private final List<JSONObject> feedback = new ArrayList<>();
    private final List<JSONObject> orders = new ArrayList<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private int userSeq, msgSeq, winSeq, placeSeq, loginSeq, orderSeq, headSeq;

    /** A server for 127.0.0.1:port (0 = any free port), seeded from seed.json on the class path. */
    public ShakeServer(int port) {
        this.port = port;
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            keys = generator.generateKeyPair();
            InputStream in = ShakeServer.class.getResourceAsStream("seed.json");
            if (in == null) throw new IllegalStateException("shakeserver/seed.json is not on the class path");
            load(new JSONObject(new String(readAll(in), StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException("cannot seed the stand-in server", e);
        }
    }

    public static void main(String[] args) {
        ShakeServer server = new ShakeServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        server.start();
        System.out.println("Stand-in shake server at http://127.0.0.1:" + server.getPort() + "/");
    }

    public void start() {
        try {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "shake-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
            pool.shutdownNow();
            http = null;
        }
    }

    /** The public half of the key that signs RSATrade orders. */
    public PublicKey getPublicKey() {
        return keys.getPublic();
    }

    /**
     * Answers one call as the HTTP server does: path "user.do", "userScore.do",
     * "frequenLocation.do" or "servlet/RSATrade" (any prefix), method the query's method= value.
     * Returns the reply body ("" for an unknown id or a bad request), or null for an unknown call.
     */
    public synchronized String call(String path, String method, JSONObject q) {
        Matcher c = CALL.matcher(path == null ? "" : path);
        if (!c.find()) return null;
        if (q == null) q = new JSONObject();
        String p = c.group(1);
        try {
            switch (p.equals("servlet/RSATrade") ? p : p + "?" + method) {
                case "user.do?mobileloginshakev2": return login(q);
                case "user.do?mobileAutomaticPositioningshake": return position(q);
                case "user.do?mobileClickBanner": return clickBanner(q);
                case "user.do?mobileGetGiftMessageshakev1": return giftMessages(q, false);
                case "user.do?mobileGetGiftMessageshakemorev1": return giftMessages(q, true);
                case "user.do?mobileDeleteActivitySendMessage": return msgs.remove(q.optString("asm_id")) == null ? "" : "ok";
                case "user.do?mobileBigSucessv2": return bigSuccess(q);
                case "user.do?mobileGiftCollection": return giftCollection(q);
                case "user.do?mobileDeleteSuccessInfor": return wins.remove(q.optString("sg_id")) == null ? "" : "ok";
                case "user.do?mobileStatusSuccess": return statusSuccess(q);
                case "user.do?mobileUpdatePassword": return updatePassword(q);
                case "user.do?mobileUpdateNickName": return updateNickName(q);
                case "user.do?mobileFeedBook": return feedBook(q);
                case "user.do?mobileRecharge": return recharge(q);
                case "user.do?mobileGetAllLevel": return allLevels();
                case "user.do?mobileGetAllRecommed": return recommended(q);
                case "user.do?mobileShake": return shake(q);
                case "user.do?mobileReceiveGift": return receiveGift(q);
                case "user.do?mobileUploadHead": return uploadHead(q);
                case "userScore.do?mobileGetUserScorev1": return score(q);
                case "frequenLocation.do?mobileGetAllFrequent": return frequent(q);
                case "frequenLocation.do?mobileAddFrequen": return addFrequent(q);
                case "frequenLocation.do?mobileUpdatefreqlocation": return renameFrequent(q);
                case "frequenLocation.do?mobileDelFrequen": return deleteFrequent(q);
                case "frequenLocation.do?mobileGetAllFrequenceLocations": return defaultPlaces(q, false);
                case "frequenLocation.do?mobileChangleLocationAndGetAllFrequenceLocations": return defaultPlaces(q, true);
                case "frequenLocation.do?mobileAddDefaultLocation": return addDefaultPlaces(q);
                case "servlet/RSATrade": return trade(q);
                default: return null;
            }
        } catch (Exception e) { // a missing or malformed field
            return "";
        }
    }

    // ---- seed ----

    private void load(JSONObject seed) {
        LocalDate today = LocalDate.now();
        JSONArray a = seed.getJSONArray("cities");
        for (int i = 0; i < a.length(); i++) {
            cities.put(a.getJSONObject(i).getString("name"), a.getJSONObject(i).getJSONArray("places"));
        }
        a = seed.getJSONArray("levels");
        for (int i = 0; i < a.length(); i++) {
            JSONObject level = a.getJSONObject(i);
            levels.put(level.getString("ulId"), level);
            if (level.optString("free").equals("true")) freeLevel = level.getString("ulId");
        }
        a = seed.getJSONArray("gifts");
        for (int i = 0; i < a.length(); i++) {
            Gift g = new Gift();
            g.j = a.getJSONObject(i);
            g.id = g.s("a_id");
            g.count = g.j.getInt("count");
            g.left = g.j.getInt("left");
            g.perc = Math.max(1, g.j.getInt("perc"));
            g.start = today.plusDays(g.j.getInt("startDays")).atStartOfDay();
            g.end = today.plusDays(g.j.getInt("endDays")).atTime(23, 59);
            gifts.put(g.id, g);
        }
        a = seed.getJSONArray("apps");
        for (int i = 0; i < a.length(); i++) apps.add(a.getJSONObject(i));
        a = seed.getJSONArray("banners");
        for (int i = 0; i < a.length(); i++) banners.add(a.getJSONObject(i));
        a = seed.getJSONArray("users");
        for (int i = 0; i < a.length(); i++) {
            JSONObject s = a.getJSONObject(i);
            User u = newUser(s.getString("username"), s.getString("password"), "1");
            u.displayId = s.optString("ID", u.displayId);
            u.head = s.optString("head", u.head);
            u.city = s.optString("city", u.city);
            u.lat = s.optString("lat", u.lat);
            u.longt = s.optString("longt", u.longt);
            u.warm = s.optString("isShowWarm", u.warm);
            u.level = s.optString("level", u.level);
            if (s.has("levelEndDays")) u.levelEnd = today.plusDays(s.getInt("levelEndDays")).atTime(23, 59);
            if (s.has("shakePoints")) u.shakePoints = s.getInt("shakePoints");
            if (s.has("taskPoints")) u.taskPoints = s.getInt("taskPoints");
            JSONArray list = s.has("places") ? s.getJSONArray("places") : new JSONArray();
            for (int k = 0; k < list.length(); k++) {
                JSONObject p = list.getJSONObject(k);
                addPlace(u, p.getString("name"), p.getString("lat"), p.getString("longt"));
            }
            list = s.has("recharges") ? s.getJSONArray("recharges") : new JSONArray();
            for (int k = 0; k < list.length(); k++) {
                JSONObject r = list.getJSONObject(k);
                u.recharges.add(obj("charge_starttime", fmt(today.plusDays(r.getInt("startDays")).atStartOfDay()),
                        "charge_endtime", fmt(today.plusDays(r.getInt("endDays")).atTime(23, 59)),
                        "charge_amount", r.getString("amount")));
            }
            u.recharges.sort((x, y) -> y.optString("charge_starttime").compareTo(x.optString("charge_starttime")));
            list = s.has("wins") ? s.getJSONArray("wins") : new JSONArray();
            for (int k = 0; k < list.length(); k++) {
                JSONObject r = list.getJSONObject(k);
                Win w = new Win();
                w.id = String.valueOf(++winSeq);
                w.user = u.id;
                w.gift = r.getString("a_id");
                w.code = r.getString("code");
                w.at = today.plusDays(r.getInt("days")).atStartOfDay();
                w.claimed = r.optString("claimed").equals("1");
                wins.put(w.id, w);
            }
        }
    }

    /** A new user on the free level in the first city, with one gift message per gift. */
    private User newUser(String name, String pwd, String vistor) {
        User u = new User();
        u.id = String.valueOf(++userSeq);
        u.displayId = String.valueOf(100000 + userSeq);
        u.name = name == null ? u.displayId : name; // digits only: no nickname can take it
        u.pwd = pwd;
        u.vistor = vistor;
        u.city = cities.keySet().iterator().next();
        u.level = freeLevel;
        users.put(u.id, u);
        for (Gift g : gifts.values()) {
            Msg m = new Msg();
            m.id = String.valueOf(++msgSeq);
            m.user = u.id;
            m.gift = g.id;
            msgs.put(m.id, m);
        }
        return u;
    }

    private Place addPlace(User u, String name, String lat, String longt) {
        Place p = new Place();
        p.id = String.valueOf(++placeSeq);
        p.user = u.id;
        p.name = name;
        p.lat = lat;
        p.longt = longt;
        places.put(p.id, p);
        return p;
    }

    // ---- user.do ----

    private String login(JSONObject q) {
        String name = q.optString("username", "").trim();
        User u;
        if (name.isEmpty()) {
            u = newUser(null, String.format("%06d", random.nextInt(1000000)), "0");
        } else {
            u = byName(name);
            if (u == null || !u.pwd.equals(q.optString("password", ""))) return "loginerror";
        }
        return join(u.id, openGifts(), outCount(), users.size(), u.name, u.pwd, u.vistor, u.head,
                u.displayId, ++loginSeq, u.warm);
    }

    private String position(JSONObject q) {
        User u = user(q);
        String param = q.optString("param", "");
        if (u == null || !(param.equals("login") || param.equals("refresh"))) return "";
        u.lat = q.optString("u_lat", u.lat);
        u.longt = q.optString("u_longt", u.longt);
        JSONArray list = new JSONArray();
        for (JSONObject b : banners) {
            list.put(obj("biId", b.getString("biId"), "biFilename", b.getString("biFilename"), "biUrl", b.getString("biUrl")));
        }
        if (param.equals("login")) return list.toString();
        return new JSONArray().put(obj("shenbiancount", openGifts(), "fushicount", outCount(),
                "yulecount", users.size(), "bzgzlist", list)).toString();
    }

    private String clickBanner(JSONObject q) {
        User u = user(q);
        String id = q.optString("bi_id", "");
        boolean known = false;
        for (JSONObject b : banners) known |= b.getString("biId").equals(id);
        if (u == null || !known) return "";
        Integer n = bannerClicks.get(id);
        bannerClicks.put(id, n == null ? 1 : n + 1);
        u.taskPoints++;
        return "ok";
    }

    private String giftMessages(JSONObject q, boolean more) {
        User u = user(q);
        if (u == null) return "";
        double lat = Double.parseDouble(q.optString("lat")), lon = Double.parseDouble(q.optString("longt"));
        List<JSONObject> rows = new ArrayList<>();
        for (Msg m : msgs.values()) if (m.user.equals(u.id)) rows.add(giftRow(m, lat, lon));
        final String flag = q.optString("flag", "1");
        rows.sort((a, b) -> {
            int c = flag.equals("2") ? b.optString("sendtime").compareTo(a.optString("sendtime"))
                    : flag.equals("3") ? Long.compare(num(a, "perc"), num(b, "perc"))
                    : Long.compare(num(a, "asm_distinct"), num(b, "asm_distinct"));
            return c != 0 ? c : Long.compare(num(a, "asm_id"), num(b, "asm_id"));
        });
        JSONObject r = page(rows, q, "allActivityMessages");
        if (!more) {
            r.put("lat", q.optString("lat"));
            r.put("longt", q.optString("longt"));
            r.put("allMessage", placesOf(u));
        }
        return r.toString();
    }

    private JSONObject giftRow(Msg m, double lat, double lon) {
        Gift g = gifts.get(m.gift);
        Win w = winOf(m.user, g.id);
        LocalDateTime now = LocalDateTime.now();
        JSONObject r = obj("asm_id", m.id, "a_id", g.id, "asm_oname", g.s("name"), "asm_shopname", g.s("shop"),
                "o_filepath", g.s("pic"), "countsizes", g.count, "leavecount", g.left,
                "asm_distinct", metres(lat, lon, g), "o_discription", g.s("desc"), "perc", g.perc,
                "asmo_price", g.s("price"), "sendtime", fmt(g.start), "exprictTime", fmt(g.end),
                "ba_filepaths", g.s("logo"), "o_tel", g.s("tel"), "o_address", g.s("address"),
                "o_lat", g.s("lat"), "o_longt", g.s("longt"), "asmbs_id", g.s("bs_id"),
                "successcode", w == null ? "" : w.code, "asmo_id", g.s("o_id"),
                "isexprice", now.isAfter(g.end) ? "1" : "0", "issucees", w == null ? "0" : "1",
                "is_yugao", now.isBefore(g.start) ? "1" : "0", "notie_time", fmt(g.start),
                "business_qqweibo", g.s("qqweibo"), "business_weibo", g.s("weibo"));
        for (String f : FLAGS) r.put(f, g.j.optString(f, "0"));
        return r;
    }

    private String bigSuccess(JSONObject q) {
        User u = user(q);
        if (u == null) return "";
        JSONObject level = levels.get(u.level);
        int done = shakesToday(u), left = Math.max(0, level.getInt("daily") - done);
        if (u.level.equals(freeLevel)) return join("0", level.getString("ulName"), done, left);
        return join("1", level.getString("ulName"), done, left, fmt(u.levelEnd));
    }

    private String giftCollection(JSONObject q) {
        User u = user(q);
        if (u == null) return "";
        double lat = Double.parseDouble(q.optString("lat")), lon = Double.parseDouble(q.optString("longt"));
        String flag = q.optString("flag", "1");
        List<Win> list = new ArrayList<>();
        for (Win w : wins.values()) {
            int status = status(w);
            if (w.user.equals(u.id) && (flag.equals("2") ? status == 0 : !flag.equals("3") || status == 1)) list.add(w);
        }
        newestFirst(list);
        List<JSONObject> rows = new ArrayList<>();
        for (Win w : list) {
            Gift g = gifts.get(w.gift);
            rows.add(obj("sg_id", w.id, "sg_aid", g.id, "o_id", g.s("o_id"), "sg_oname", g.s("name"),
                    "sg_shopname", g.s("shop"), "sg_ofilepath", g.s("pic"), "sg_bafilepath", g.s("logo"),
                    "sg_exprietime", fmt(g.end), "sg_sendtime", fmt(w.at), "sg_status", status(w),
                    "sg_otel", g.s("tel"), "sg_oaddress", g.s("address"), "sg_odescirpt", g.s("desc"),
                    "sg_lat", g.s("lat"), "sg_longt", g.s("longt"), "sg_distinct", metres(lat, lon, g),
                    "business_qqweibo", g.s("qqweibo"), "business_weibo", g.s("weibo")));
        }
        return page(rows, q, "allMessage").toString();
    }

    private String statusSuccess(JSONObject q) {
        Gift g = gifts.get(q.optString("a_id"));
        if (g == null) return "";
        List<Win> list = new ArrayList<>();
        int claimed = 0;
        for (Win w : wins.values()) {
            if (!w.gift.equals(g.id)) continue;
            list.add(w);
            if (w.claimed) claimed++;
        }
        newestFirst(list);
        List<JSONObject> rows = new ArrayList<>();
        for (Win w : list) rows.add(obj("success_nickname", users.get(w.user).name, "success_time", fmt(w.at)));
        JSONObject r = page(rows, q, "all");
        r.put("count", String.valueOf(claimed));
        r.put("notreceivecount", String.valueOf(list.size() - claimed));
        return r.toString();
    }

    private String updatePassword(JSONObject q) {
        User u = user(q);
        if (u == null) return "";
        if (!u.pwd.equals(q.optString("user_old_psw", ""))) return "oldpassworderror";
        u.pwd = q.optString("user_new_psw", "");
        return "updatesuccess";
    }

    private String updateNickName(JSONObject q) {
        User u = user(q);
        String name = q.optString("user_reply_nickname", "").trim();
        if (u == null || name.isEmpty()) return "";
        User other = byName(name);
        if (other != null && other != u) return "userpresence";
        u.name = name;
        u.vistor = "1";
        return "success";
    }

    private String feedBook(JSONObject q) {
        feedback.add(obj("fd_nickname", q.optString("fd_nickname", ""), "fd_telphone", q.optString("fd_telphone", ""),
                "fd_advice", q.optString("fd_advice", ""), "time", fmt(LocalDateTime.now())));
        return "ok";
    }

    private String recharge(JSONObject q) {
        User u = user(q);
        if (u == null) return "";
        JSONObject r = page(u.recharges, q, "all");
        r.put("pageno", String.valueOf(pageNo(q)));
        return r.toString();
    }

    private String allLevels() {
        JSONArray a = new JSONArray();
        for (JSONObject l : levels.values()) {
            if (l.getString("ulId").equals(freeLevel)) continue;
            a.put(obj("ulId", l.getString("ulId"), "ulName", l.getString("ulName"),
                    "ulMonthlyfee", l.getString("ulMonthlyfee"), "ulIntroduct", l.getString("ulIntroduct")));
        }
        return a.toString();
    }

    private String recommended(JSONObject q) {
        if (user(q) == null) return "";
        JSONObject r = page(apps, q, "all");
        r.put("pageno", String.valueOf(pageNo(q)));
        return r.toString();
    }

    private String shake(JSONObject q) {
        User u = user(q);
        Msg m = msgs.get(q.optString("asm_id"));
        if (u == null || m == null || !m.user.equals(u.id)) return "";
        Gift g = gifts.get(m.gift);
        LocalDateTime now = LocalDateTime.now();
        int done = shakesToday(u);
        if (done >= levels.get(u.level).getInt("daily")) return "nocount";
        if (g.left <= 0 || now.isAfter(g.end) || now.isBefore(g.start)) return "over";
        if (winOf(u.id, g.id) != null) return "haswin";
        u.shakeDay = now.toLocalDate();
        u.shakes = done + 1;
        u.shakePoints++;
        if (random.nextInt(g.perc) != 0) return "nowin";
        Win w = new Win();
        w.id = String.valueOf(++winSeq);
        w.user = u.id;
        w.gift = g.id;
        w.code = String.valueOf(100000 + random.nextInt(900000));
        w.at = now;
        wins.put(w.id, w);
        g.left--;
        return "win," + w.code;
    }

    private String receiveGift(JSONObject q) {
        User u = user(q);
        Win w = wins.get(q.optString("sg_id"));
        if (u == null || w == null || !w.user.equals(u.id)) return "";
        w.claimed = true;
        return "ok";
    }

    private String uploadHead(JSONObject q) {
        User u = user(q);
        if (u == null) return "";
        byte[] png = Base64.getMimeDecoder().decode(q.optString("head", ""));
        if (png.length < 8 || png[0] != (byte) 0x89 || png[1] != 'P' || png[2] != 'N' || png[3] != 'G') return "";
        String name = "head" + u.id + "_" + (++headSeq) + ".png";
        uploads.put("uploadicon/" + name, png);
        u.head = name;
        return name;
    }

    // ---- userScore.do ----

    private String score(JSONObject q) {
        User u = user(q);
        return u == null ? "" : join(u.shakePoints + u.taskPoints, u.shakePoints, u.taskPoints);
    }

    // ---- frequenLocation.do ----

    private String frequent(JSONObject q) {
        User u = user(q);
        return u == null ? "" : obj("lat", u.lat, "longt", u.longt, "list", placesOf(u)).toString();
    }

    private String addFrequent(JSONObject q) {
        User u = user(q);
        if (u == null) return "";
        String lat = q.optString("lat", "").trim(), lot = q.optString("lot", "").trim();
        Double.parseDouble(lat);
        Double.parseDouble(lot);
        return obj("uflId", addPlace(u, q.optString("addressname", ""), lat, lot).id).toString();
    }

    private String renameFrequent(JSONObject q) {
        User u = user(q);
        Place p = places.get(q.optString("ufl_id"));
        if (u == null || p == null || !p.user.equals(u.id)) return "";
        String name = q.optString("frequen_name", "");
        for (Place o : places.values()) if (o != p && o.user.equals(u.id) && o.name.equals(name)) return "1";
        p.name = name;
        return "0";
    }

    private String deleteFrequent(JSONObject q) {
        User u = user(q);
        Place p = places.get(q.optString("ufl_id"));
        if (u == null || p == null || !p.user.equals(u.id)) return "";
        places.remove(p.id);
        return frequent(q);
    }

    private String defaultPlaces(JSONObject q, boolean change) {
        User u = user(q);
        if (u == null) return "";
        if (change) {
            String city = q.optString("location_name", "");
            if (!cities.containsKey(city)) return "";
            u.city = city;
        }
        JSONArray all = new JSONArray(), defaults = cities.get(u.city);
        for (int i = 0; i < defaults.length(); i++) {
            JSONObject d = defaults.getJSONObject(i);
            all.put(obj("udlId", d.getString("udlId"), "udlLocation", d.getString("udlLocation")));
        }
        JSONObject r = obj("allLocation", all);
        if (change) return r.toString();
        JSONArray names = new JSONArray().put(obj("location_name", u.city));
        for (String c : cities.keySet()) if (!c.equals(u.city)) names.put(obj("location_name", c));
        r.put("allCitys", names);
        return r.toString();
    }

    private String addDefaultPlaces(JSONObject q) {
        User u = user(q);
        if (u == null) return "";
        List<JSONObject> chosen = new ArrayList<>();
        for (String id : q.optString("udl_ids", "").split(",")) {
            if (id.trim().isEmpty()) continue;
            JSONObject found = null;
            for (JSONArray list : cities.values()) {
                for (int i = 0; i < list.length(); i++) {
                    if (list.getJSONObject(i).getString("udlId").equals(id.trim())) found = list.getJSONObject(i);
                }
            }
            if (found == null) return "";
            chosen.add(found);
        }
        if (chosen.isEmpty()) return "";
        for (JSONObject d : chosen) addPlace(u, d.getString("udlLocation"), d.getString("lat"), d.getString("longt"));
        return "ok";
    }

    // ---- servlet/RSATrade ----

    private String trade(JSONObject q) throws Exception {
        User u = user(q);
        if (u == null) return "";
        JSONObject level = levels.get(q.optString("ul_id"));
        if (level == null || level.getString("ulId").equals(freeLevel)) {
            return new JSONArray().put(obj("is_success", "F")).toString();
        }
        String no = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + String.format("%04d", ++orderSeq);
        String subject = q.optString("subject", "").isEmpty() ? level.getString("ulName") : q.optString("subject");
        String fee = level.getString("ulMonthlyfee");
        String content = "partner=\"\"&seller=\"\"&out_trade_no=\"" + no + "\"&subject=\"" + subject
                + "\"&body=\"" + q.optString("body", "") + "\"&total_fee=\"" + fee
                + "\"&notify_url=\"http://notify.example/index.jsp\"";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(content.getBytes(StandardCharsets.UTF_8));
        String sign = Base64.getEncoder().encodeToString(signer.sign());
        orders.add(obj("out_trade_no", no, "user_id", u.id, "ul_id", level.getString("ulId"), "total_fee", fee));
        return new JSONArray().put(obj("is_success", "T", "content", URLEncoder.encode(content, "UTF-8"),
                "sign", URLEncoder.encode(sign, "UTF-8"))).toString();
    }

    // ---- helpers ----

    private User user(JSONObject q) {
        return users.get(q.optString("user_id", ""));
    }

    private User byName(String name) {
        for (User u : users.values()) if (u.name.equals(name)) return u;
        return null;
    }

    private Win winOf(String user, String gift) {
        for (Win w : wins.values()) if (w.user.equals(user) && w.gift.equals(gift)) return w;
        return null;
    }

    /** 0 not claimed, 1 claimed, 2 the gift ended before it was claimed. */
    private int status(Win w) {
        return w.claimed ? 1 : LocalDateTime.now().isAfter(gifts.get(w.gift).end) ? 2 : 0;
    }

    private static void newestFirst(List<Win> list) {
        list.sort((a, b) -> {
            int c = b.at.compareTo(a.at);
            return c != 0 ? c : Long.compare(Long.parseLong(b.id), Long.parseLong(a.id));
        });
    }

    private int shakesToday(User u) {
        return LocalDate.now().equals(u.shakeDay) ? u.shakes : 0;
    }

    /** Gifts open now: started, not ended, some left. */
    private int openGifts() {
        LocalDateTime now = LocalDateTime.now();
        int n = 0;
        for (Gift g : gifts.values()) if (g.left > 0 && !now.isBefore(g.start) && !now.isAfter(g.end)) n++;
        return n;
    }

    /** Wins so far: every unit given out of every gift. */
    private int outCount() {
        int n = 0;
        for (Gift g : gifts.values()) n += g.count - g.left;
        return n;
    }

    private JSONArray placesOf(User u) {
        JSONArray a = new JSONArray();
        for (Place p : places.values()) {
            if (p.user.equals(u.id)) a.put(obj("uflId", p.id, "uflName", p.name, "uflLatitude", p.lat, "uflLongitude", p.longt));
        }
        return a;
    }

    private static int pageNo(JSONObject q) {
        try {
            return Math.max(1, Integer.parseInt(q.optString("pageno", "1").trim()));
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    /** One page of rows under key, with countpage (at least 1). */
    private static JSONObject page(List<JSONObject> rows, JSONObject q, String key) {
        long from = (pageNo(q) - 1L) * PAGE;
        JSONArray a = new JSONArray();
        for (long i = from; i < Math.min(rows.size(), from + PAGE); i++) a.put(rows.get((int) i));
        return obj("countpage", Math.max(1, (rows.size() + PAGE - 1) / PAGE), key, a);
    }

    /** Haversine distance in whole metres. */
    private static long metres(double lat, double lon, Gift g) {
        double lat2 = Double.parseDouble(g.s("lat")), lon2 = Double.parseDouble(g.s("longt"));
        double dLat = Math.toRadians(lat2 - lat), dLon = Math.toRadians(lon2 - lon);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return Math.round(2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h))));
    }

    private static long num(JSONObject o, String key) {
        return Long.parseLong(o.optString(key, "0"));
    }

    private static String fmt(LocalDateTime t) {
        return t.format(TIME);
    }

    /** A JSON object from key, value pairs; values other than JSON go in as strings. */
    private static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            o.put((String) kv[i], v instanceof JSONArray || v instanceof JSONObject ? v : String.valueOf(v));
        }
        return o;
    }

    private static String join(Object... parts) {
        StringBuilder b = new StringBuilder();
        for (Object p : parts) b.append(b.length() == 0 ? "" : ",").append(p);
        return b.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream s = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = s.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI(); // a path starting "//" parses as an authority
            String path = ((uri.getRawAuthority() == null ? "" : "/" + uri.getRawAuthority()) + uri.getRawPath())
                    .replaceAll("/{2,}", "/");
            byte[] body = readAll(ex.getRequestBody());
            String type = "text/plain; charset=UTF-8";
            byte[] out;
            Matcher f = FILE.matcher(path);
            if (f.find()) {
                out = file(f.group(1), URLDecoder.decode(f.group(2), "UTF-8"));
                type = "image/png";
            } else {
                String reply = null;
                if (CALL.matcher(path).find()) {
                    JSONObject q = parse(new String(body, StandardCharsets.UTF_8));
                    reply = q == null ? "" : call(path, method(uri.getRawQuery()), q);
                }
                out = reply == null ? null : reply.getBytes(StandardCharsets.UTF_8);
                if (reply != null && (reply.startsWith("{") || reply.startsWith("["))) type = "application/json; charset=UTF-8";
            }
            ex.getResponseHeaders().set("Content-Type", type);
            if (out == null) {
                ex.sendResponseHeaders(404, -1);
            } else {
                ex.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
                if (out.length > 0) ex.getResponseBody().write(out);
            }
        } finally {
            ex.close();
        }
    }

    private static JSONObject parse(String text) {
        try {
            return text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
        } catch (Exception e) {
            return null;
        }
    }

    private static String method(String rawQuery) throws IOException {
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            if (pair.startsWith("method=")) return URLDecoder.decode(pair.substring(7), "UTF-8");
        }
        return "";
    }

    /** An uploaded head, else a placeholder under files/ on the class path; null when absent. */
    private byte[] file(String folder, String name) throws IOException {
        if (name.isEmpty() || name.startsWith(".") || name.contains("/") || name.contains("\\")) return null;
        synchronized (this) {
            byte[] b = uploads.get(folder + "/" + name);
            if (b != null) return b;
        }
        InputStream in = ShakeServer.class.getResourceAsStream("files/" + folder + "/" + name);
        return in == null ? null : readAll(in);
    }
}
