/*
 * Stand-in for the servers the app talks to, on 127.0.0.1 only; paths are those of the app's URLs:
 *  - sign-in service (ServerUrls.sendCodeUrl, loginUrl, logoutUrl): /indoorlocmng/tool/sendcode (the
 *    SMS code is printed on this console), /indoorlocmng/user/login, /indoorlocmng/user/logout.
 *  - indoor navigation service (ServerUrls.indoorNaviUrl): /indoorloc/daup/indoor_navi with mode=search,
 *    mode=record, mode=roadnet, and start=&end=&floor= route queries.
 *  - version check (ServerUrls.versionCheckUrl): /indoorlocmng/version/check, and the APK it advertises,
 *    /download/<apk of version.properties>.
 *  - fingerprint upload (ServerConfig.baseUrl + fingerprintPath): /indoorloc/daup/wifi_post_collection/
 *    fp_evaluate_wifislam_openlbs.php.
 *  - guide video host (ServerUrls.guideVideoUrl): /indoorlocmng/guide/guide.mp4.
 *  - socket gateway that SocketUploader sends to on ServerConfig.port (plain TCP).
 * Data: data/buildings.csv, roadnet.csv, version.properties, app.apk, guide.mp4; the login sign is
 * decrypted with rsa_private_key.pem next to data/. Received zips are stored under the store folder.
 * Codes, tokens and building statuses live in memory while the server runs.
 * From /work/main: java stubs/server/StubServer.java [httpPort] [socketPort] [dataDir] [storeDir]
 * (defaults 8080, 8741, stubs/server/data, target/stub-store). Tests: StubServer.start(...).
 */

package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.math.BigInteger;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.*;
import java.security.interfaces.RSAKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import java.util.stream.Collectors;
import java.util.zip.*;
import javax.crypto.Cipher;

/**
 * Serves the app's HTTP calls through one handler that gathers query and form fields, dispatches
 * on the path and answers with JSON from toJson, while a separate accept loop stores zips sent
 * over plain TCP. Sign-in needs its calls in order: sendcode keeps a one-time code per phone,
 * login decrypts the RSA sign, consumes that code and issues a token, and search and record accept
 * only such a token as securitycode. Building rows loaded at startup are shared state: record
 * moves a building to STATUS_COLLECTING and an accepted upload to STATUS_REVIEW, both under the
 * buildings lock, and later searches show it.
 */
public class StubServer {
    // Statuses as MarketAdapter matches them: 待采集 + gather 0 shows 开始任务, 采集中 shows 进行中,
    // 采集审核中 shows 审核中, 采集成功 shows 任务完成.
    static final String STATUS_COLLECTING = "采集中", STATUS_REVIEW = "采集审核中";
    /**
     * Eleven digits: a 1, then one of 3 to 9, then nine more; 13812345678 matches, 12812345678
     * does not.
     */
    static final Pattern PHONE = Pattern.compile("^1[3456789]{1}[0-9]{9}$"); // as ToastUtils.isValidPhone
    static final String UPLOAD_PATH = "/indoorloc/daup/wifi_post_collection/fp_evaluate_wifislam_openlbs.php";

    private final File dataDir, storeDir;
    /**
     * Decrypts login signs; built in the constructor from the PEM file beside the data folder.
     */
    private final PrivateKey privateKey;
    /** Rows of buildings.csv as JSON objects (name, bldg, guid, x, y, status, gather). */
    private final List<Map<String, Object>> buildings = new ArrayList<>();
    /** Road-net links {sx, sy, ex, ey} by bldg + "/" + floor. */
    private final Map<String, List<double[]>> links = new LinkedHashMap<>();
    /**
     * Keys read: apk (a file name under the data folder, also the download path), version_code,
     * version_info and force_update.
     */
    private final Properties version = new Properties();
    /**
     * codes holds the pending code per phone and loses it when a login succeeds; lastCodes keeps
     * every issued code so codeFor still answers afterwards. Both are concurrent maps because
     * handlers run on pool threads.
     */
    private final Map<String, String> codes = new ConcurrentHashMap<>(), lastCodes = new ConcurrentHashMap<>();
    /**
     * Filled by login and emptied by logout; search and record look their securitycode up here.
     */
    private final Map<String, String> tokens = new ConcurrentHashMap<>(); // token -> phone
    private final SecureRandom random = new SecureRandom();
    /**
     * These three are set only by start, so the port getters and stop need a started server.
     */
    private HttpServer http;
    private ServerSocket socketServer;
    private ExecutorService pool;

    private StubServer(File dataDir, File storeDir) throws Exception {
        this.dataDir = dataDir;
        this.storeDir = storeDir;
        // Columns of buildings.csv: bldg, guid, name, x (longitude), y (latitude), status, gather;
        // a short row or a malformed number throws here, so start fails.
        for (String[] f : readCsv("buildings.csv")) {
            buildings.add(map("name", f[2], "bldg", f[0], "guid", f[1], "x", Double.parseDouble(f[3]),
                    "y", Double.parseDouble(f[4]), "status", f[5], "gather", Integer.parseInt(f[6])));
        }
        for (String[] f : readCsv("roadnet.csv")) {
            // Columns of roadnet.csv: bldg, floor, sx, sy, ex, ey; rows sharing bldg and floor
            // form one net under the key bldg/floor, in file order.
            links.computeIfAbsent(f[0] + "/" + f[1], k -> new ArrayList<>()).add(new double[] {
                    Double.parseDouble(f[2]), Double.parseDouble(f[3]), Double.parseDouble(f[4]), Double.parseDouble(f[5])});
        }
        try (Reader r = Files.newBufferedReader(new File(dataDir, "version.properties").toPath(), StandardCharsets.UTF_8)) {
            version.load(r);
        }
        // Stripping the BEGIN/END lines and all whitespace leaves the Base64 body, which must be a
        // PKCS#8 key; a PKCS#1 RSA PRIVATE KEY body is rejected by generatePrivate.
        String pem = new String(Files.readAllBytes(new File(dataDir.getParentFile(), "rsa_private_key.pem").toPath()),
                StandardCharsets.US_ASCII).replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
    }

    /** The rows of a data file, without blank lines and # comments. */
    private List<String[]> readCsv(String name) throws IOException {
        // Each line is trimmed and split on commas with their surrounding spaces, so "B1 , g1"
        // gives B1 and g1; split drops trailing empty fields, so a row ending in commas comes out
        // short.
        return Files.readAllLines(new File(dataDir, name).toPath(), StandardCharsets.UTF_8).stream().map(String::trim)
                .filter(l -> !l.isEmpty() && !l.startsWith("#")).map(l -> l.split("\\s*,\\s*")).collect(Collectors.toList());
    }

    // ------------------------------------------------------------ public API (main and tests)

    /** Starts both listeners on 127.0.0.1; a port of 0 takes a free port (see the getters). */
    public static StubServer start(int httpPort, int socketPort, File dataDir, File storeDir) throws Exception {
        // One cached pool runs both the HTTP exchanges and every socket connection.
        StubServer s = new StubServer(dataDir, storeDir);
        s.pool = Executors.newCachedThreadPool();
        // Backlog 0 lets HttpServer choose its default; both listeners bind the loopback address
        // only.
        s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
        s.http.createContext("/", s::handle);
        s.http.setExecutor(s.pool);
        s.http.start();
        s.socketServer = new ServerSocket(socketPort, 50, InetAddress.getLoopbackAddress());
        // A daemon thread, so the accept loop alone does not keep the JVM running.
        Thread t = new Thread(s::acceptLoop, "stub-socket");
        t.setDaemon(true);
        t.start();
        return s;
    }

    public int getHttpPort() {
        return http.getAddress().getPort();
    }

    public int getSocketPort() {
        return socketServer.getLocalPort();
    }

    /** The last SMS code issued for phone (used or not), or null. */
    public String codeFor(String phone) {
        return lastCodes.get(phone);
    }

    /**
     * Closing the server socket makes accept throw, which ends acceptLoop; shutdownNow then
     * interrupts any handler still running.
     */
    public void stop() {
        http.stop(0);
        try {
            socketServer.close();
        } catch (IOException ignored) {
        }
        pool.shutdownNow();
    }

    /**
     * Arguments are positional, so giving storeDir means giving both ports and dataDir first.
     */
    public static void main(String[] args) throws Exception {
        File dataDir = new File(args.length > 2 ? args[2] : "stubs/server/data");
        File storeDir = new File(args.length > 3 ? args[3] : "target/stub-store");
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                args.length > 1 ? Integer.parseInt(args[1]) : 8741, dataDir, storeDir);
        log("listening on http://127.0.0.1:" + s.getHttpPort() + " and tcp 127.0.0.1:" + s.getSocketPort()
                + ", data " + dataDir + ", store " + storeDir);
    }

    static void log(String msg) {
        // Flushed at once so the console shows each SMS code as soon as it is issued.
        System.out.println("[stub-server] " + msg);
        System.out.flush();
    }

    // ------------------------------------------------------------ HTTP

    private void handle(HttpExchange ex) throws IOException {
        // Each branch sends exactly one response; a NumberFormatException or any other exception
        // is turned into a JSON reply instead, and finally closes the exchange either way.
        try {
            String path = ex.getRequestURI().getPath();
            String type = Objects.toString(ex.getRequestHeaders().getFirst("Content-Type"), "");
            // The body is read whole before dispatch, since upload needs the raw bytes and form
            // parsing needs them as text.
            byte[] body = ex.getRequestBody().readAllBytes();
            log(ex.getRequestMethod() + " " + ex.getRequestURI());
            // GET query and POST form fields are both taken, whichever HttpClient uses
            Map<String, String> p = parseForm(ex.getRequestURI().getRawQuery());
            // A multipart body is not form text and is left to upload; body fields are added after
            // the query ones, so a key in both keeps the body's value.
            if (!type.startsWith("multipart/")) {
                p.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
            }
            String apk = version.getProperty("apk");
            // The download path depends on the apk property and so cannot be a case label; it is
            // mapped to the key apk first.
            switch (path.equals("/download/" + apk) ? "apk" : path) {
                case "/indoorlocmng/tool/sendcode": send(ex, 200, sendCode(p)); break;
                case "/indoorlocmng/user/login": send(ex, 200, login(p)); break;
                case "/indoorlocmng/user/logout": send(ex, 200, logout(p)); break;
                case "/indoorloc/daup/indoor_navi": send(ex, 200, indoorNavi(p)); break;
                case "/indoorlocmng/version/check": send(ex, 200, versionCheck(ex, p)); break;
                case "/indoorlocmng/guide/guide.mp4": sendFile(ex, new File(dataDir, "guide.mp4"), "video/mp4"); break;
                case "apk": sendFile(ex, new File(dataDir, apk), "application/vnd.android.package-archive"); break;
                case UPLOAD_PATH:
                    Map<String, Object> r = upload(ex.getRequestMethod(), type, body);
                    // RawDataUploader tells success only from response.isSuccessful()
                    send(ex, r.get("status").equals(0) ? 200 : 400, r);
                    break;
                default: send(ex, 404, result(404, "no such path: " + path));
            }
        } catch (NumberFormatException e) { // a missing or malformed number: the app's 参数错误
            // Answered with HTTP 200 and status 404 so the client reads it as a JSON result; a
            // search without x, for example, gets bad parameter: For input string: "no x".
            send(ex, 200, result(404, "bad parameter: " + e.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            // Any other failure gives HTTP 500 with status 1 and the exception text.
            send(ex, 500, result(1, "server error: " + e));
        } finally {
            ex.close();
        }
    }

    /**
     * Splits on & and at the first =, URL-decoding both sides, so a=1&b=x%3Dy gives a to 1 and b
     * to x=y; a pair with no = or an empty key is dropped, a repeated key keeps its last value,
     * and null gives an empty map.
     */
    static Map<String, String> parseForm(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String pair : s == null ? new String[0] : s.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                m.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return m;
    }

    /** An ordered JSON object from key, value, key, value, ... */
    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            // Keys must be Strings and arguments come in pairs; an odd count throws
            // ArrayIndexOutOfBoundsException. The LinkedHashMap keeps JSON keys in argument order.
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    /**
     * The common reply shape; callers add data or other keys to the returned map.
     */
    static Map<String, Object> result(int status, String message) {
        return map("status", status, "message", message);
    }

    private void send(HttpExchange ex, int code, Object json) throws IOException {
        // Content length is the UTF-8 byte count, not the character count, since each Chinese
        // character of a message takes three bytes.
        byte[] out = toJson(json).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, out.length);
        ex.getResponseBody().write(out);
    }

    private void sendFile(HttpExchange ex, File f, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // The file's size goes out as the Content-Length before any byte is copied.
        ex.sendResponseHeaders(200, f.length());
        Files.copy(f.toPath(), ex.getResponseBody());
    }

    // ------------------------------------------------------------ sign-in service

    private Map<String, Object> sendCode(Map<String, String> p) {
        // A missing phone becomes an empty string, which fails the pattern.
        String phone = p.getOrDefault("phone", "");
        if (!PHONE.matcher(phone).matches()) {
            return result(1, "手机号格式不正确");
        }
        // Six digits, zero-padded: nextInt gives 0 to 999999, so 4217 becomes 004217.
        String code = String.format("%06d", random.nextInt(1000000));
        // A new code replaces any pending one for the phone, so only the latest can log in.
        codes.put(phone, code);
        lastCodes.put(phone, code);
        log("SMS code for " + phone + ": " + code);
        return result(0, "验证码已发送");
    }

    /** sign: Base64 of RSA/ECB/PKCS1Padding("invite_code=..&phone=..&send_code=..&time=.."), see LoginActivity. */
    private Map<String, Object> login(Map<String, String> p) {
        // time must appear both as a plain field and inside the decrypted sign, and the two must
        // match.
        String sign = p.getOrDefault("sign", ""), time = p.get("time");
        Map<String, String> signed;
        try {
            // A '+' sent unencoded in a query arrives as a space; Base64 text has none.
            byte[] cipherText = Base64.getDecoder().decode(sign.replace(' ', '+'));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            // Block size is the modulus length in bytes: a 1024-bit key gives (1024 + 7) / 8 =
            // 128, so a 256-byte sign decrypts as two blocks whose plain texts are joined.
            int block = (((RSAKey) privateKey).getModulus().bitLength() + 7) / 8;
            ByteArrayOutputStream plain = new ByteArrayOutputStream();
            for (int off = 0; off < cipherText.length; off += block) { // one block per 117 bytes of text
                cipher.init(Cipher.DECRYPT_MODE, privateKey);
                plain.write(cipher.doFinal(cipherText, off, Math.min(block, cipherText.length - off)));
            }
            // The decrypted text is itself form-encoded, so parseForm yields its invite_code,
            // phone, send_code and time.
            signed = parseForm(plain.toString(StandardCharsets.UTF_8));
        } catch (Exception e) {
            // A sign that is not Base64, whose last block is short, or that is not padded for this
            // key ends here.
            return result(1, "签名无效");
        }
        String phone = signed.getOrDefault("phone", ""), code = codes.get(phone);
        // An empty sign decrypts to nothing without error, so it is rejected here. The code is
        // compared with the pending one of the phone named inside the sign, not a plain phone
        // field.
        if (sign.isEmpty() || time == null || !time.equals(signed.get("time"))) {
            return result(1, "签名无效");
        } else if (code == null || !code.equals(signed.get("send_code"))) {
            return result(1, "验证码错误");
        }
        // The code is removed only after success, so a wrong code leaves it usable for another
        // try.
        codes.remove(phone);
        // A random UUID without dashes: 32 hex characters.
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, phone);
        log("login " + phone + " invite " + signed.get("invite_code") + " -> token " + token);
        Map<String, Object> r = result(0, "登录成功");
        r.put("data", map("token", token, "phone", phone));
        return r;
    }

    private Map<String, Object> logout(Map<String, String> p) {
        // Removing the token both ends the session and tells whether it existed, so a second
        // logout with the same token gets status 1.
        return tokens.remove(p.getOrDefault("token", "")) == null ? result(1, "无效的登录状态") : result(0, "已退出");
    }

    // ------------------------------------------------------------ indoor navigation

    private Map<String, Object> indoorNavi(Map<String, String> p) {
        String mode = p.getOrDefault("mode", "");
        // Route queries are recognised by start and end before mode is read; they and roadnet need
        // no token.
        if (p.containsKey("start") && p.containsKey("end")) {
            return route(p);
        } else if (mode.equals("roadnet")) {
            return roadnet(p);
        } else if (!mode.equals("search") && !mode.equals("record")) {
            return result(404, "unknown mode: " + mode);
        }
        // securitycode is the token; MarketListActivity sends an unknown one back to login on 405
        if (!tokens.containsKey(p.getOrDefault("securitycode", ""))) {
            return result(405, "unknown token");
        }
        return mode.equals("search") ? search(p) : record(p);
    }

    private Map<String, Object> search(Map<String, String> p) {
        double x = num(p, "x"), y = num(p, "y");
        // pagen defaults to 20 and pagei to 0; a non-numeric value throws NumberFormatException,
        // answered by handle.
        int pagen = Integer.parseInt(p.getOrDefault("pagen", "20")), pagei = Integer.parseInt(p.getOrDefault("pagei", "0"));
        if (pagen <= 0 || pagei < 0) {
            return result(404, "bad pagen or pagei");
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        // Each row is copied under the lock that record and upload take, so the added dis never
        // touches the shared rows and a row's status and gather are read together.
        synchronized (buildings) {
            for (Map<String, Object> b : buildings) {
                Map<String, Object> row = new LinkedHashMap<>(b);
                // Metres rounded to one decimal: 123.456 becomes 1234.56, rounds to 1235, and is
                // divided back to 123.5.
                row.put("dis", Math.round(haversine(x, y, (Double) b.get("x"), (Double) b.get("y")) * 10) / 10.0);
                rows.add(row);
            }
        }
        // Nearest first; equal distances keep file order because List.sort is stable.
        rows.sort(Comparator.comparingDouble(r -> (Double) r.get("dis")));
        // pagei counts from 0: MarketListActivity asks for pagei=0, MarketAdapter's footer then for 1, 2, ...
        int from = (int) Math.min((long) pagei * pagen, rows.size());
        Map<String, Object> r = result(0, "ok");
        r.put("bldg", rows.subList(from, Math.min(from + pagen, rows.size())));
        return r;
    }

    private Map<String, Object> record(Map<String, String> p) {
        // A missing bldg is null, which equals no row, so it gets status 1.
        Map<String, Object> b = building(p.get("bldg"));
        if (b == null) {
            return result(1, "unknown building: " + p.get("bldg"));
        }
        synchronized (buildings) {
            b.put("status", STATUS_COLLECTING); // shown as 进行中
            b.put("gather", 1);
        }
        log("record " + b.get("bldg") + ": " + STATUS_COLLECTING);
        return map("status", 0, "message", "ok", "bldg", b.get("bldg"), "building_status", STATUS_COLLECTING);
    }

    private Map<String, Object> building(String bldg) {
        // A linear scan; if the file repeats a bldg, the first row wins.
        for (Map<String, Object> b : buildings) {
            if (b.get("bldg").equals(bldg)) {
                return b;
            }
        }
        return null;
    }

    /** The links of floor in the building nearest to x, y. */
    private Map<String, Object> roadnet(Map<String, String> p) {
        double x = num(p, "x"), y = num(p, "y");
        String floor = p.getOrDefault("floor", "F1");
        // Nearest building to x, y over all rows; an empty buildings list makes Collections.min
        // throw NoSuchElementException, which handle answers with HTTP 500.
        Map<String, Object> nearest = Collections.min(buildings, Comparator.comparingDouble(
                b -> haversine(x, y, (Double) b.get("x"), (Double) b.get("y"))));
        List<Map<String, Object>> out = new ArrayList<>();
        // The key is built as in the constructor; a floor the building lacks gives no links.
        for (double[] l : links.getOrDefault(nearest.get("bldg") + "/" + floor, Collections.emptyList())) {
            // TagAndScanActivity reads sx..ey with getString, length with getDouble
            out.add(map("sx", String.valueOf(l[0]), "sy", String.valueOf(l[1]), "ex", String.valueOf(l[2]),
                    "ey", String.valueOf(l[3]), "length", Math.round(haversine(l[0], l[1], l[2], l[3]) * 100) / 100.0));
        }
        // A floor without links still names the nearest building, with status 1 and an empty list.
        return map("status", out.isEmpty() ? 1 : 0, "message", out.isEmpty() ? "no road net on " + floor : "ok",
                "bldg", nearest.get("bldg"), "floor", floor, "links", out);
    }

    /** start=x|y&end=x|y&floor=: Dijkstra over the floor's road net holding the node nearest to start. */
    private Map<String, Object> route(Map<String, String> p) {
        // point throws NumberFormatException for anything but two numbers, which handle turns into
        // status 404.
        double[] s = point(p.get("start")), e = point(p.get("end"));
        String floor = p.getOrDefault("floor", "F1");
        // the floor's road net (of whichever building) holding the node nearest to start
        List<double[]> nodes = null, net = null;
        // For each net on the floor, the distance from start to its closest node is compared and
        // the smallest wins; a tie keeps the earlier net. nodesOf runs for every entry, whatever
        // its floor.
        for (Map.Entry<String, List<double[]>> en : links.entrySet()) {
            List<double[]> ns = nodesOf(en.getValue());
            if (en.getKey().endsWith("/" + floor)
                    && (nodes == null || distance(s, ns, nearest(s, ns)) < distance(s, nodes, nearest(s, nodes)))) {
                nodes = ns;
                net = en.getValue();
            }
        }
        List<Map<String, Object>> points = new ArrayList<>();
        if (net == null) {
            return map("status", 1, "message", "no road net on " + floor, "points", points);
        }
        // Start and end are snapped to their nearest nodes, so the path runs between those nodes,
        // not the exact points.
        int n = nodes.size(), from = nearest(s, nodes), to = nearest(e, nodes);
        double[] dist = new double[n];
        int[] prev = new int[n];
        boolean[] done = new boolean[n];
        // MAX_VALUE marks unreached nodes and -1 the end of a predecessor chain.
        Arrays.fill(dist, Double.MAX_VALUE);
        Arrays.fill(prev, -1);
        dist[from] = 0;
        // Dijkstra without a heap: mark u done, relax every link touching u, then pick the closest
        // unfinished reached node, stopping when none is left (u = -1). Each round scans all links
        // and maps their ends back to indices with nearest, so a round costs links times nodes.
        for (int u = from; u >= 0; ) {
            done[u] = true;
            for (double[] l : net) { // links are walkable both ways
                // Link ends are exact node coordinates, so nearest finds them at distance 0.
                int a = nearest(new double[] {l[0], l[1]}, nodes), b = nearest(new double[] {l[2], l[3]}, nodes);
                double w = haversine(l[0], l[1], l[2], l[3]);
                // Only a link touching u relaxes, and its other end is the target; a zero-length
                // link has a == b and changes nothing.
                if ((u == a || u == b) && dist[u] + w < dist[u == a ? b : a]) {
                    dist[u == a ? b : a] = dist[u] + w;
                    prev[u == a ? b : a] = u;
                }
            }
            u = -1;
            for (int i = 0; i < n; i++) { // next: the closest node not done
                if (!done[i] && dist[i] < Double.MAX_VALUE && (u == -1 || dist[i] < dist[u])) {
                    u = i;
                }
            }
        }
        // The end node was never reached from start, so it lies in another connected part of the
        // net.
        if (dist[to] == Double.MAX_VALUE) {
            return map("status", 1, "message", "no path between start and end", "points", points);
        }
        // prev leads back from the end to start, whose prev is -1; inserting at the front puts the
        // points in walking order. Start and end on one node give a single point and length 0.
        for (int k = to; k != -1; k = prev[k]) {
            points.add(0, map("x", nodes.get(k)[0], "y", nodes.get(k)[1]));
        }
        // Length in metres rounded to centimetres.
        return map("status", 0, "message", "ok", "floor", floor, "length", Math.round(dist[to] * 100) / 100.0,
                "points", points);
    }

    static double num(Map<String, String> p, String key) {
        // A missing key is parsed as the text no followed by the key, so the exception message
        // names it.
        return Double.parseDouble(p.getOrDefault(key, "no " + key));
    }

    /** "x|y" as TagAndScanActivity sends it ("x,y" also taken). */
    static double[] point(String s) {
        // Splits on | or a comma: 116.3|39.9 gives 116.3 and 39.9; null becomes an empty string,
        // one field, and throws.
        String[] xy = Objects.toString(s, "").split("[|,]");
        if (xy.length != 2) {
            throw new NumberFormatException("not x|y: " + s);
        }
        return new double[] {Double.parseDouble(xy[0].trim()), Double.parseDouble(xy[1].trim())};
    }

    /** The distinct link ends of a road net. */
    static List<double[]> nodesOf(List<double[]> net) {
        List<double[]> nodes = new ArrayList<>();
        for (double[] l : net) {
            for (double[] end : new double[][] {{l[0], l[1]}, {l[2], l[3]}}) {
                // Arrays.equals compares coordinates by value, so a shared end is listed once;
                // each check scans the list, quadratic in the number of ends.
                if (nodes.stream().noneMatch(q -> Arrays.equals(q, end))) {
                    nodes.add(end);
                }
            }
        }
        return nodes;
    }

    /** The index of the node nearest to p. */
    static int nearest(double[] p, List<double[]> nodes) {
        // An empty list gives 0; on equal distances the lower index stays, since only a strictly
        // smaller one replaces it.
        int best = 0;
        for (int i = 1; i < nodes.size(); i++) {
            best = distance(p, nodes, i) < distance(p, nodes, best) ? i : best;
        }
        return best;
    }

    static double distance(double[] p, List<double[]> nodes, int i) {
        return haversine(p[0], p[1], nodes.get(i)[0], nodes.get(i)[1]);
    }

    /** Metres between two lng/lat points. */
    static double haversine(double x1, double y1, double x2, double y2) {
        // x is longitude and y latitude; moving 0.001 degree north gives 2 × 6371000 ×
        // asin(sin(0.0005°)), about 111.2 m.
        double dLat = Math.toRadians(y2 - y1), dLng = Math.toRadians(x2 - x1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(y1)) * Math.cos(Math.toRadians(y2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    // ------------------------------------------------------------ version check

    /** POST current_version, platform_name; is_update when the advertised version differs. */
    private Map<String, Object> versionCheck(HttpExchange ex, Map<String, String> p) throws Exception {
        String current = p.get("current_version"), platform = p.get("platform_name");
        if (current == null || platform == null) {
            return result(1, "current_version and platform_name are required");
        }
        String apk = version.getProperty("apk"), code = version.getProperty("version_code");
        File f = new File(dataDir, apk);
        // Signum 1 makes the digest read as unsigned, and %032x pads it to 32 hex digits, keeping
        // leading zeros that toString(16) would drop.
        String md5 = String.format("%032x", new BigInteger(1,
                MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f.toPath()))));
        Map<String, Object> r = result(0, "ok");
        // is_update is 1 only for platform android in any case with a version_code unlike the
        // trimmed current one: code 12 against 11 gives 1, against " 12" gives 0. apk_url uses the
        // request's Host header, so it points to the host and port the client reached.
        r.put("data", map("is_update", platform.equalsIgnoreCase("android") && !code.equals(current.trim()) ? 1 : 0,
                "version_code", code, "apk_url", "http://" + ex.getRequestHeaders().getFirst("Host") + "/download/" + apk,
                "apk_size", f.length(), "apk_md5", md5, "version_info", version.getProperty("version_info", ""),
                "force_update", Integer.parseInt(version.getProperty("force_update", "0"))));
        return r;
    }

    // ------------------------------------------------------------ fingerprint upload

    /** RawDataUploader: multipart with submit, email, building, guid, invite_code and file[] (a zip). */
    private Map<String, Object> upload(String method, String type, byte[] body) throws IOException {
        // The boundary may be quoted or not; a GET, a non-multipart type or no boundary is refused
        // before the body is looked at.
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        if (!method.equals("POST") || !type.startsWith("multipart/form-data") || !bm.find()) {
            return result(1, "multipart/form-data POST expected");
        }
        Map<String, Object> fields = new LinkedHashMap<>();
        String fileName = null;
        byte[] file = null;
        // ISO-8859-1 maps bytes to chars one to one, so the parts can be cut as text
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + bm.group(1)))) {
            // Splitting on --boundary gives the empty preamble, one piece per part, and a last
            // piece starting with -- after the closing delimiter; each part is headers, a blank
            // line, then content.
            int h = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(h < 0 ? "" : part.substring(0, h));
            // The -- piece and any piece without a header block or name are skipped; h is tested
            // first because substring(0, h) below would throw on -1.
            if (part.startsWith("--") || !name.find()) {
                continue;
            }
            Matcher fn = Pattern.compile("filename=\"([^\"]*)\"").matcher(part.substring(0, h));
            // Content runs from after the blank line to the CRLF before the next delimiter, which
            // is dropped.
            byte[] content = part.substring(h + 4, part.length() - (part.endsWith("\r\n") ? 2 : 0))
                    .getBytes(StandardCharsets.ISO_8859_1);
            if (name.group(1).equals("file[]") && fn.find()) {
                // The filename bytes are re-read as UTF-8, and getName drops any directory part,
                // so dir/data.zip becomes data.zip.
                fileName = new File(new String(fn.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8)).getName();
                file = content;
            } else {
                // Other parts become text fields, a file[] part without a filename included; a
                // repeated name keeps its last value.
                fields.put(name.group(1), new String(content, StandardCharsets.UTF_8));
            }
        }
        // Each must be present and non-empty; the first missing one is named in the reply.
        for (String k : new String[] {"submit", "email", "building", "guid", "invite_code"}) {
            if (Objects.toString(fields.get(k), "").isEmpty()) {
                return result(1, "missing field " + k);
            }
        }
        Map<String, Object> b = building((String) fields.get("building"));
        // The guid must match the one stored for that building, not merely exist.
        if (b == null || !b.get("guid").equals(fields.get("guid"))) {
            return result(1, "unknown building or guid: " + fields.get("building") + " " + fields.get("guid"));
        }
        // Bytes that are not a zip give no entries rather than an IOException, so the empty check
        // rejects them too.
        List<String> entries = file == null ? null : zipEntries(file);
        if (entries == null || entries.isEmpty()) {
            return result(1, "file[] is missing or not a readable zip");
        }
        // Files go to store/upload/bldg/millis-name with both names passed through safe, so b
        // 1.zip is stored as b_1.zip after the timestamp.
        File stored = new File(storeDir, "upload/" + safe((String) b.get("bldg")) + "/"
                + System.currentTimeMillis() + "-" + safe(fileName));
        // The file is written before the status changes, so a failed write leaves the building as
        // it was.
        stored.getParentFile().mkdirs();
        Files.write(stored.toPath(), file);
        synchronized (buildings) {
            b.put("status", STATUS_REVIEW); // shown as 审核中
            b.put("gather", 2);
        }
        log("upload " + b.get("bldg") + " from " + fields.get("email") + ": " + entries.size() + " entries -> " + stored);
        Map<String, Object> r = result(0, "ok");
        // The reply echoes every form field beside the stored file's name, size, entry names and
        // path.
        r.putAll(fields);
        r.putAll(map("file", fileName, "size", file.length, "entries", entries, "stored", stored.getPath(),
                "building_status", STATUS_REVIEW));
        return r;
    }

    /** The entry names of a zip, or null when it cannot be read. */
    static List<String> zipEntries(byte[] zip) {
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // Reading each entry to its end checks its data against the stored sizes and CRC;
                // a damaged entry throws and makes the whole zip unreadable.
                in.readAllBytes();
                names.add(e.getName());
            }
            return names;
        } catch (IOException e) {
            return null;
        }
    }

    static String safe(String name) {
        // Every character outside ASCII letters, digits, dot, underscore and hyphen becomes _, one
        // for one: b 1/x.zip becomes b_1_x.zip, which also keeps names inside their folder.
        return name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    // ------------------------------------------------------------ socket gateway

    private void acceptLoop() {
        try {
            while (true) {
                // Each connection runs on the pool, so a slow sender does not hold up the next
                // accept.
                Socket c = socketServer.accept();
                pool.execute(() -> receive(c));
            }
        } catch (IOException e) {
            // closed by stop()
        }
    }

    /** SocketUploader: writeInt(name.length()), writeUTF(name), writeLong(zip size), then the zip bytes. */
    private void receive(Socket c) {
        try (Socket socket = c; DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()))) {
            // A read waiting more than 30 seconds throws SocketTimeoutException, logged like any
            // other failure.
            socket.setSoTimeout(30000);
            int nameLength = in.readInt();
            String name = in.readUTF();
            long size = in.readLong();
            // The header holds only if the int equals the decoded name's length and the size fits
            // a Java array; otherwise nothing is read. readNBytes stops early at end of stream, so
            // a short body shows as a length mismatch below. For a.zip of 300 bytes the sender
            // writes 5, the UTF form of a.zip, 300, then the bytes.
            byte[] zip = nameLength == name.length() && size >= 0 && size <= Integer.MAX_VALUE
                    ? in.readNBytes((int) size) : new byte[0];
            if (zip.length != size) {
                log("socket: bad header (" + nameLength + ", " + name + ", " + size + ") or " + zip.length + " bytes received");
                return;
            }
            // Socket uploads go to store/socket/name-millis.zip and are kept even when not a
            // readable zip; the entries only feed the log.
            File stored = new File(storeDir, "socket/" + safe(name) + "-" + System.currentTimeMillis() + ".zip");
            stored.getParentFile().mkdirs();
            Files.write(stored.toPath(), zip);
            List<String> entries = zipEntries(zip);
            log("socket: received " + name + " (" + size + " bytes, "
                    + (entries == null ? "not a readable zip" : entries.size() + " entries") + ") -> " + stored);
        } catch (Exception e) {
            // Any failure, such as an early end of stream, is only logged; the try closes the
            // connection.
            log("socket: " + e);
        }
    }

    // ------------------------------------------------------------ JSON output

    static String toJson(Object o) {
        // Maps become objects with keys turned to strings, other collections arrays, both in
        // iteration order, so LinkedHashMap rows keep their key order.
        if (o instanceof Map || o instanceof Collection) {
            boolean isMap = o instanceof Map;
            StringJoiner j = new StringJoiner(",", isMap ? "{" : "[", isMap ? "}" : "]");
            for (Object e : isMap ? ((Map<?, ?>) o).entrySet() : (Collection<?>) o) {
                j.add(isMap ? toJson(String.valueOf(((Map.Entry<?, ?>) e).getKey())) + ":"
                        + toJson(((Map.Entry<?, ?>) e).getValue()) : toJson(e));
            }
            return j.toString();
        }
        // null, numbers and booleans are written as String.valueOf gives them: null, 123.5, true.
        if (o == null || o instanceof Number || o instanceof Boolean) {
            return String.valueOf(o);
        }
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : o.toString().toCharArray()) {
            sb.append(ch == '"' || ch == '\\' ? "\\" + ch : ch < 0x20 ? String.format("\\u%04x", (int) ch) : String.valueOf(ch));
        }
        return sb.append('"').toString();
    }
}
