/*
 * Stand-in for the app store's server (http://appstore.example), which can't be had: it answers the
 * client's protocols (form fields in, JSON out) from the catalogue in catalogue.txt beside this file,
 * and serves the app icons, the app files (RC4-encrypted with the requesting IMEI) and the pay page.
 * It is the billing side too: it records nothing as paid; only tests write `purchases`.
 * Run it alone from the project root: java stubs/store/StoreServer.java 8089
 */
package store;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Serves protocol requests over HTTP on the loopback address, with one shared instance kept by
 * start() until stop(). The constructor fills apps, authors and categories from tagged catalogue
 * lines. handle() then merges the query fields, including a query that arrives inside the path,
 * with the body's form fields and routes by path. Icon requests get a generated one-colour PNG,
 * and /files/<id>/ requests get the RC4-encrypted bytes from a Range or range offset, with 206
 * when that offset is above zero. Other .php names go to the synchronized answer(): member.php and
 * appmarketproto.php need no session, and the rest need a sid from member.php younger than
 * sidLifetime, else error e04.
 */
public class StoreServer {

    /** One app of the catalogue (and the client itself), as read from the data file. */
    public static class App {
        public String id, pkg, name, slogan, cat, sub, price, payway, versionName, uploaded, colour, desc;
        public int version, size, downloads, hits;
        public String[] author;
        public List<Integer> ratings = new ArrayList<>();
        public List<String> permissions = new ArrayList<>();
        public final Map<String, Integer> userRates = new HashMap<>();
        /** uid, name, time, rate, text. */
        public final List<String[]> comments = new ArrayList<>();

        public boolean free() {
            return Double.parseDouble(price) == 0;
        }

        public String file() {
            return pkg + ".apk";
        }
    }

    private static StoreServer running;

    public final List<App> apps = new CopyOnWriteArrayList<>();
    /** The newest version of this client; pid "0". */
    public App client;
    public String eula, appEula;
    public final Map<String, String[]> authors = new HashMap<>();
    /** category, internal name, shown name, icon colour. */
    public final List<String[]> cates = new CopyOnWriteArrayList<>();
    /** uid -> bought app ids; read here, written by tests alone. */
    public final Map<String, Set<String>> purchases = new ConcurrentHashMap<>();
    /** uid -> ids of the apps downloaded. */
    public final Map<String, Set<String>> downloads = new ConcurrentHashMap<>();
    /** imei -> uid. */
    public final Map<String, String> uids = new ConcurrentHashMap<>();
    /** sid ("uid-random") -> time issued. */
    public final Map<String, Long> sessions = new ConcurrentHashMap<>();
    public long sidLifetime = 3600000L;
    /** downloadid -> uid, pid, status. */
    public final Map<String, String[]> records = new ConcurrentHashMap<>();
    /** uid -> the installed packages its last appmanage.php request sent. */
    public final Map<String, String> reported = new ConcurrentHashMap<>();
    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();

    public static synchronized StoreServer start(int port) {
        if (running == null) {
            try {
                running = new StoreServer(port);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return running;
    }

    public static void main(String[] args) {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
    }

    private StoreServer(int port) throws IOException {
        for (String line : Files.readAllLines(Path.of("stubs/store/catalogue.txt"), UTF_8)) {
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "eula" -> eula = f[1];
                case "appeula" -> appEula = f[1];
                case "author" -> authors.put(f[1], Arrays.copyOfRange(f, 1, 6));
                case "cate" -> cates.add(Arrays.copyOfRange(f, 1, 5));
                case "app" -> apps.add(app(f));
                case "client" -> client = app(f);
                case "comment" -> find(f[1]).comments.add(Arrays.copyOfRange(f, 2, 7));
                default -> { }
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(pool);
        server.start();
    }

    public void stop() {
        server.stop(0);
        pool.shutdown();
        synchronized (StoreServer.class) {
            running = null;
        }
    }

    private App app(String[] f) {
        App a = new App();
        a.id = f[1];
        a.pkg = f[2];
        a.name = f[3];
        a.slogan = f[4];
        a.cat = f[5];
        a.sub = f[6];
        a.price = f[7];
        a.payway = f[8];
        a.version = Integer.parseInt(f[9]);
        a.versionName = f[10];
        a.size = Integer.parseInt(f[11]);
        a.downloads = Integer.parseInt(f[12]);
        a.uploaded = f[13];
        for (String r : f[14].split(",")) {
            if (!r.isEmpty()) {
                a.ratings.add(Integer.parseInt(r));
            }
        }
        a.author = authors.get(f[15]);
        a.colour = f[16];
        for (String p : f[17].split(",")) {
            if (!p.isEmpty()) {
                a.permissions.add(p);
            }
        }
        a.desc = f[18];
        return a;
    }

    public App find(String pid) {
        if ("0".equals(pid)) {
            return client;
        }
        return apps.stream().filter(a -> a.id.equals(pid)).findFirst().orElse(null);
    }

    private void handle(HttpExchange x) throws IOException {
        try (x) {
            // AppService sends the location through Uri.encode(url, ":/"), so a query may come in the path
            URI u = x.getRequestURI();
            String full = u.getPath() + (u.getRawQuery() == null ? "" : "?" + u.getRawQuery());
            int q = full.indexOf('?');
            String path = q < 0 ? full : full.substring(0, q);
            Map<String, String> req = form(q < 0 ? "" : full.substring(q + 1));
            req.putAll(form(new String(x.getRequestBody().readAllBytes(), UTF_8)));
            String[] part = path.split("/");
            String last = part[part.length - 1];
            byte[] body;
            String type = "application/json; charset=utf-8";
            int code = 200;
            String colour = path.startsWith("/icons/") ? colour(last.replace(".png", "")) : null;
            if (colour != null) {
                body = png(Integer.parseInt(colour, 16));
                type = "image/png";
            } else if (part.length == 4 && part[1].equals("files") && find(part[2]) != null) {
                // the rest of the file from an HTTP Range "bytes=N-", else from the location's range
                byte[] all = rc4(req.get("imei").getBytes(UTF_8), original(find(part[2])));
                String range = x.getRequestHeaders().getFirst("Range");
                String start = range != null ? range.replaceAll("\\D*(\\d+)-.*", "$1") : req.get("range");
                int from = Math.min(all.length, num(start, 0));
                if (from > 0) {
                    code = 206;
                    x.getResponseHeaders().set("Content-Range",
                            "bytes " + from + "-" + (all.length - 1) + "/" + all.length);
                }
                body = Arrays.copyOfRange(all, from, all.length);
                type = "application/vnd.android.package-archive";
            } else if (last.equals("pay.php") && find(req.get("appid")) != null) {
                body = payPage(find(req.get("appid")), req.get("uid")).getBytes(UTF_8);
                type = "text/html; charset=utf-8";
            } else if (last.endsWith(".php")) {
                body = json(answer(last, req)).getBytes(UTF_8);
            } else {
                body = new byte[0];
                code = 404;
            }
            x.getResponseHeaders().set("Content-Type", type);
            x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            x.getResponseBody().write(body);
        }
    }

    /** The JSON answer of a protocol request, by the last part of its path. */
    private synchronized Map<String, Object> answer(String name, Map<String, String> r) {
        Map<String, Object> out = obj("proto", num(r.get("proto"), 0), "reqsuccess", true);
        if (name.equals("member.php")) {
            String imei = r.getOrDefault("imei", "");
            boolean isNew = !uids.containsKey(imei);
            String uid = uids.computeIfAbsent(imei, k -> String.valueOf(1000 + uids.size()));
            String sid = uid + "-" + UUID.randomUUID().toString().replace("-", "");
            sessions.put(sid, System.currentTimeMillis());
            return put(out, "uid", uid, "sid", sid, "status", true, "new", isNew, "picks", picks(),
                    "eula", eula.hashCode() & 0x7fffffff);
        }
        if (name.equals("appmarketproto.php")) {
            App a = apps.stream().filter(p -> p.pkg.equals(r.get("packagename"))).findFirst().orElse(null);
            return a == null ? fail(out, "e06", "unknown package") : put(out, "appid", a.id);
        }
        String sid = r.getOrDefault("sid", "");
        Long issued = sessions.get(sid);
        if (issued == null || System.currentTimeMillis() - issued > sidLifetime) {
            sessions.remove(sid);
            return fail(out, "e04", "session expired, log in again");
        }
        String uid = sid.substring(0, sid.indexOf('-'));
        App a = find(r.get("pid"));
        if (r.containsKey("pid") && a == null) {
            return fail(out, "e05", "no such app");
        }
        switch (name) {
            case "version.php" -> put(out, "version", "" + client.version, "appver", enc(client.versionName),
                    "filename", enc(client.file()), "size", "" + client.size);
            case "applist.php", "motopicks.php" -> page(r, sort(category(r.get("loadcat")), r.get("sort")),
                    uid, out);
            case "appsearch.php" -> {
                String word = URLDecoder.decode(r.getOrDefault("appname", ""), UTF_8).toLowerCase();
                Stream<App> found = apps.stream().filter(p -> p.name.toLowerCase().contains(word));
                page(r, sort(found, r.get("sort")), uid, out);
            }
            case "apprank.php" -> {
                boolean free = "free".equals(r.get("paytype"));
                page(r, sort(apps.stream().filter(p -> p.free() == free), "hot"), uid, out);
            }
            case "appmanage.php" -> {
                reported.put(uid, r.getOrDefault("packages", ""));
                Map<String, Integer> installed = new HashMap<>();
                for (String p : r.getOrDefault("packages", "").split("\\|")) {
                    String[] v = p.split(",");
                    if (v.length > 2) {
                        installed.put(v[0], Integer.parseInt(v[2].trim()));
                    }
                }
                Stream<App> newer = category(r.get("loadcat"))
                        .filter(p -> installed.getOrDefault(p.pkg, Integer.MAX_VALUE) < p.version);
                page(r, newer.toList(), uid, out);
            }
            case "mylocker.php" -> {
                Set<String> ids = new LinkedHashSet<>(downloads.getOrDefault(uid, Set.of()));
                ids.addAll(purchases.getOrDefault(uid, Set.of()));
                List<?> list = ids.stream().map(this::find).filter(p -> p != null).map(p -> item(p, uid))
                        .toList();
                put(out, "count", list.size(), "list", list);
            }
            case "appinfo.php" -> {
                a.hits++;
                put(out, "downloads", a.downloads, "rating", rating(a), "author", author(a), "size", a.size,
                        "version", "" + a.version, "appver", enc(a.versionName), "filename", enc(a.file()),
                        "appname", enc(a.name), "logo_url", enc(icon(a)), "appdesc", a.desc,
                        "slogan", enc(a.slogan), "price", enc(a.price), "hit", a.hits,
                        "comment", comments(a).stream().limit(5).map(this::comment).toList(),
                        "appeula", enc(appEula.replace("{name}", a.name).replace("{author}", a.author[1])));
            }
            case "appcmt.php" -> page(r, comments(a), this::comment, "comment", out);
            case "authorinfo.php" -> out.putAll(author(a));
            case "submitrating.php" -> {
                a.userRates.put(uid, Math.round(Float.parseFloat(r.get("rate"))));
                put(out, "status", "success");
            }
            case "submitcomment.php" -> {
                String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                a.comments.add(new String[] {uid, "user " + uid, time, "" + a.userRates.getOrDefault(uid, 0),
                        r.getOrDefault("comment", "")});
                put(out, "status", "success");
            }
            case "myrating.php" -> {
                Integer rate = a.userRates.get(uid);
                String[] c = comments(a).stream().filter(p -> p[0].equals(uid)).findFirst().orElse(null);
                put(out, "rating", "" + (rate != null), "rating_result", "" + rate,
                        "comment", "" + (c != null),
                        "comment_result", c == null ? obj()
                                : obj("comment_time", enc(c[2]), "comment_content", c[4]));
            }
            case "download_v2.php", "smsdownload.php" -> {
                put(out, "appid", a.id, "eulastat", "true");
                if (paid(a, uid)) {
                    String id = String.valueOf(records.size() + 1);
                    records.put(id, new String[] {uid, a.id, "downloading"});
                    if (a != client) {
                        downloads.computeIfAbsent(uid, k -> new LinkedHashSet<>()).add(a.id);
                    }
                    String location = "http://appstore.example/files/" + a.id + "/" + a.file() + "?imei="
                            + URLEncoder.encode(r.getOrDefault("imei", ""), UTF_8)
                            + (r.containsKey("range") ? "&range=" + r.get("range") : "");
                    put(out, "payed", "true", "version", "" + a.version, "location", enc(location),
                            "downloadid", id);
                } else {
                    put(out, "payed", "false", "payway", enc(a.payway), "popupurl", "pay.php");
                    if (a.payway.equals("SMS")) {
                        String code = "551" + a.id;
                        put(out, "spcode", code, "spcontent", enc("BUY " + a.id + " " + uid), "sendtime", "1",
                                "forcevalidate", "false", "smshint",
                                enc("Send BUY " + a.id + " " + uid + " to " + code + " to pay " + a.price));
                    }
                }
            }
            case "downloadsuccess.php" -> {
                String[] rec = records.get(r.getOrDefault("downloadid", ""));
                if (rec == null || !rec[1].equals(a.id)) {
                    return fail(out, "e07", "no such download");
                }
                if (!rec[2].equals("installed") && "installed".equals(r.get("status"))) {
                    a.downloads++;
                }
                rec[2] = r.getOrDefault("status", rec[2]);
            }
            case "apppermission.php" -> put(out, "package_name", enc(a.pkg), "userpmissions",
                    a.permissions.stream().map(StoreServer::enc).toList());
            case "eula.php" -> put(out, "eula", enc(eula));
            case "appcate.php" -> {
                List<?> list = cates.stream().filter(c -> c[0].equals(r.get("load")))
                        .map(c -> obj("cateinternal", enc(c[1]), "catename", enc(c[2]),
                                "cateicon", enc("icons/" + c[0] + "_" + c[1] + ".png")))
                        .toList();
                put(out, "cates", list.isEmpty() ? "no" : "yes", "list", list);
            }
            case "callback_paypal.php" -> out.put("reqsuccess", paid(a, uid));
            default -> fail(out, "e01", "unknown request " + name);
        }
        return out;
    }

    private static Map<String, Object> fail(Map<String, Object> out, String errno, String errmsg) {
        return put(out, "reqsuccess", false, "errno", errno, "errmsg", enc(errmsg));
    }

    /** Counts the lists' content, so that the client's picks cache is renewed when it changes. */
    private int picks() {
        int h = 1;
        for (App a : apps) {
            h = 31 * h + (a.id + a.name + a.slogan + a.version + a.price + a.cat + a.sub + a.uploaded)
                    .hashCode();
        }
        return h & 0x7fffffff;
    }

    /** All apps for "allAppCat", else those of "category" or "category|sub-category". */
    private Stream<App> category(String loadcat) {
        String[] c = (loadcat == null ? "allAppCat" : loadcat).split("\\|");
        return apps.stream().filter(a -> c[0].equals("allAppCat")
                || a.cat.equals(c[0]) && (c.length < 2 || a.sub.equals(c[1])));
    }

    /** uptime: newest first; practical: paid apps, favorite: free apps, these and hot by downloads. */
    private static List<App> sort(Stream<App> apps, String sort) {
        if ("practical".equals(sort) || "favorite".equals(sort)) {
            apps = apps.filter(a -> a.free() == "favorite".equals(sort));
        }
        return apps.sorted("uptime".equals(sort) ? Comparator.comparing((App a) -> a.uploaded).reversed()
                : Comparator.comparingInt((App a) -> a.downloads).reversed()).toList();
    }

    private void page(Map<String, String> r, List<App> list, String uid, Map<String, Object> out) {
        page(r, list, a -> item(a, uid), "list", out);
        out.put("sort", enc(r.getOrDefault("sort", "")));
    }

    /** One page of the list, by paging (yes/no), numperpage and pageno (from 1). */
    private static <T> void page(Map<String, String> r, List<T> list, Function<T, Object> f, String key,
            Map<String, Object> out) {
        boolean paging = !"no".equalsIgnoreCase(r.get("paging"));
        int per = paging ? Math.max(1, num(r.get("numperpage"), 10)) : Math.max(1, list.size());
        int no = paging ? Math.max(1, num(r.get("pageno"), 1)) : 1;
        List<Object> items = new ArrayList<>();
        for (int i = (no - 1) * per; i < Math.min(list.size(), no * per); i++) {
            items.add(f.apply(list.get(i)));
        }
        put(out, "totalpage", (list.size() + per - 1) / per, "pageno", no, key, items);
    }

    /** Free, or bought by this user. */
    private boolean paid(App a, String uid) {
        return a.free() || purchases.getOrDefault(uid, Set.of()).contains(a.id);
    }

    private static String icon(App a) {
        return "icons/" + a.id + ".png";
    }

    private Map<String, Object> item(App a, String uid) {
        return obj("appid", a.id, "logo_url", enc(icon(a)), "appname", enc(a.name),
                "packagename", enc(a.pkg), "authorname", enc(a.author[1]), "rate", rating(a),
                "price", enc(a.price),
                "version", "" + a.version, "appver", enc(a.versionName), "slogan", enc(a.slogan),
                "appstat", paid(a, uid) ? "payed" : "unpaid", "downloads", a.downloads);
    }

    private static Map<String, Object> author(App a) {
        return obj("author_id", enc(a.author[0]), "author_name", enc(a.author[1]),
                "author_url", enc(a.author[2]), "author_email", enc(a.author[3]),
                "author_phone", enc(a.author[4]));
    }

    /** The average of the data's votes and the users' ratings, rounded. */
    private static int rating(App a) {
        List<Integer> all = new ArrayList<>(a.ratings);
        all.addAll(a.userRates.values());
        return (int) Math.round(all.stream().mapToInt(i -> i).average().orElse(0));
    }

    /** The app's comments, newest first (the later one first at the same time). */
    private static List<String[]> comments(App a) {
        List<String[]> list = new ArrayList<>(a.comments);
        Collections.reverse(list);
        list.sort(Comparator.comparing((String[] c) -> c[2]).reversed());
        return list;
    }

    private Object comment(String[] c) {
        return obj("uid", enc(c[0]), "comment_name", enc(c[1]), "comment_time", enc(c[2]),
                "comment_rate", c[3], "comment_content", c[4]);
    }

    /** The colour of an app's icon (by its id) or a sub-category's ("category_internal name"). */
    private String colour(String key) {
        App a = find(key);
        if (a != null) {
            return a.colour;
        }
        return cates.stream().filter(c -> key.equals(c[0] + "_" + c[1])).map(c -> c[3]).findFirst()
                .orElse(null);
    }

    private String payPage(App a, String uid) {
        return "<html><head><title>Pay</title>"
                + "<script>function agree() { window.jsExtend.exit(); }</script></head>"
                + "<body onload=\"window.jsExtend.showButton(1)\"><h3>" + a.name + "</h3><p>Price: " + a.price
                + " USD, " + (paid(a, uid) ? "paid." : "not paid yet.") + "</p>"
                + "<button onclick=\"window.jsExtend.showPaypal()\">Pay with PayPal</button>"
                + "<button onclick=\"agree()\">Done</button></body></html>";
    }

    /** The app file's original bytes: a header naming the package, then filler up to its size. */
    public static byte[] original(App a) {
        byte[] head = ("stand-in package " + a.pkg + " " + a.versionName + "\n").getBytes(UTF_8);
        byte[] b = new byte[a.size];
        for (int i = 0; i < b.length; i++) {
            b[i] = i < head.length ? head[i] : (byte) (i * 31 + a.version);
        }
        return b;
    }

    public static byte[] rc4(byte[] key, byte[] data) {
        int[] s = new int[256];
        for (int i = 0; i < 256; i++) {
            s[i] = i;
        }
        for (int i = 0, j = 0; i < 256; i++) {
            j = (j + s[i] + (key[i % key.length] & 255)) & 255;
            int t = s[i];
            s[i] = s[j];
            s[j] = t;
        }
        byte[] out = new byte[data.length];
        for (int k = 0, i = 0, j = 0; k < data.length; k++) {
            i = (i + 1) & 255;
            j = (j + s[i]) & 255;
            int t = s[i];
            s[i] = s[j];
            s[j] = t;
            out[k] = (byte) (data[k] ^ s[(s[i] + s[j]) & 255]);
        }
        return out;
    }

    /** A 24 x 24 PNG of one colour. */
    private static byte[] png(int rgb) throws IOException {
        int n = 24;
        byte[] raw = new byte[n * (1 + 3 * n)];
        for (int p = 0; p < raw.length; p++) {
            int c = p % (1 + 3 * n);
            raw[p] = c == 0 ? 0 : (byte) (rgb >> (8 * (2 - (c - 1) % 3)));
        }
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
            d.write(raw);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        chunk(out, "IHDR", new byte[] {0, 0, 0, (byte) n, 0, 0, 0, (byte) n, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(UTF_8));
        crc.update(data);
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(data.length);
        d.writeBytes(type);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        for (String kv : s.split("&")) {
            int e = kv.indexOf('=');
            if (e > 0) {
                m.put(URLDecoder.decode(kv.substring(0, e), UTF_8),
                        URLDecoder.decode(kv.substring(e + 1), UTF_8));
            }
        }
        return m;
    }

    private static int num(String s, int dflt) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return dflt;
        }
    }

    /** As the client's Uri.decode reads it: UTF-8 percent-encoding, a space as %20. */
    private static String enc(String s) {
        return URLEncoder.encode(s, UTF_8).replace("+", "%20");
    }

    private static Map<String, Object> obj(Object... kv) {
        return put(new LinkedHashMap<>(), kv);
    }

    private static Map<String, Object> put(Map<String, Object> m, Object... kv) {
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static String json(Object o) {
        if (o instanceof Map<?, ?> m) {
            StringJoiner j = new StringJoiner(",", "{", "}");
            m.forEach((k, v) -> j.add(json(k) + ":" + json(v)));
            return j.toString();
        }
        if (o instanceof List<?> l) {
            StringJoiner j = new StringJoiner(",", "[", "]");
            l.forEach(v -> j.add(json(v)));
            return j.toString();
        }
        if (o instanceof String s) {
            StringBuilder b = new StringBuilder("\"");
            for (char c : s.toCharArray()) {
                boolean plain = c >= ' ' && c <= '~' && c != '"' && c != '\\';
                b.append(plain ? "" + c : String.format("\\u%04x", (int) c));
            }
            return b.append('"').toString();
        }
        return String.valueOf(o);
    }
}
