// Stand-in for the positioning server, written for tests and local runs only (the real server
// cannot be had). Plain JDK 17, no outside packages. Written only from what the client code in this
// repository sends and parses:
//  - HTTPS POST (any path; the client uses "/"), body Multipart/Related with start part "slpPart"
//    (SimpleLocationProtocol/SlpRequest with one download/upload element per item, href="cid:X")
//    and one part per item whose Content-ID is X;
//  - item type "position": SLP-POS/positioningRequest/fp(rid) with wlan(mac, powRx?),
//    geranCell(mcc, mnc, lac, cid), utra-fddCell(mcc, mnc, lac?, uc-id), eutraCell(mcc, mnc, tac?,
//    cid); answered per fp with pos/cep68(lat, lon, radius, posType) or err(status);
//  - item type "fingerprint": the binary upload (header message + report messages, 16-bit
//    additive checksum); GNSS-located Wi-Fi APs and serving cells go into the in-memory radio map;
//    answered with SLP-FP/fingerprintResponse(status).
// The answer is Multipart/Related too: an SlpResponse(status) start part with result(oid,
// href="cid:Y") per item, and a part with Content-ID Y per result.
// Usage: java StubPositioningServer HOST PORT SERVER_KEYSTORE.p12 STOREPASS RADIOMAP.csv

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Serves SLP requests over HTTPS from an in-memory radio map, which is loaded from the CSV at
 * start and grows with each valid fingerprint upload; the four pool threads share that map through
 * its synchronized methods. Each POST is split into its multipart parts, and the start part's
 * items are sorted so that uploads run before downloads; each item is then routed by type and
 * element name to Upload or Positioning, and every answer becomes one part of the reply.
 * Positioning averages the known Wi-Fi APs, weighted by powRx + 100 clamped to 1..100, and falls
 * back to the known cells with equal weights; the radius is the distance to the farthest
 * transmitter used, but at least 30 m (Wi-Fi) or 1000 m (cells). Upload adds nothing to the map
 * unless the whole binary parses and its checksum matches.
 */
public final class StubPositioningServer {

    static final double WIFI_FLOOR_M = 30, CELL_FLOOR_M = 1000, EARTH_R_M = 6371008.8;
    static final int MISSING_RSSI_WEIGHT = 10; // an AP without powRx counts as one heard at -90 dBm

    public static void main(String[] args) throws Exception {
        if (args.length != 5) {
            System.err.println("usage: StubPositioningServer HOST PORT KEYSTORE.p12 STOREPASS RADIOMAP.csv");
            System.exit(2);
        }
        RadioMap map = RadioMap.load(Path.of(args[4]));
        HttpsServer server = HttpsServer.create(new InetSocketAddress(args[0], Integer.parseInt(args[1])), 32);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext(args[2], args[3].toCharArray())));
        server.createContext("/", ex -> handle(ex, map));
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println(Instant.now() + " listening on https://" + args[0] + ":" + args[1] + " with "
                + map.size() + " transmitters from " + args[4]);
    }

    /**
     * The client's WhitelistTrustManager rejects every self-signed certificate found in the chain
     * the server sends (its whitelist is empty), while standard PKIX validation finds the CA in
     * the client's trust store by itself. So only the non-self-signed part of the stored chain
     * (here: the server certificate) is served.
     */
    static SSLContext sslContext(String file, char[] pass) throws Exception {
        KeyStore stored = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            stored.load(in, pass);
        }
        KeyStore served = KeyStore.getInstance("PKCS12");
        served.load(null, pass);
        for (String alias : Collections.list(stored.aliases())) {
            if (!stored.isKeyEntry(alias)) continue;
            List<Certificate> chain = new ArrayList<>();
            for (Certificate c : stored.getCertificateChain(alias)) {
                X509Certificate x = (X509Certificate) c;
                if (!x.getSubjectX500Principal().equals(x.getIssuerX500Principal())) chain.add(c);
            }
            served.setKeyEntry(alias, (PrivateKey) stored.getKey(alias, pass), pass, chain.toArray(new Certificate[0]));
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(served, pass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    // ---------------------------------------------------------------- HTTP exchange

    static void handle(HttpExchange ex, RadioMap map) {
        StringBuilder log = new StringBuilder(ex.getRequestMethod() + " " + ex.getRequestURI().getPath());
        try (ex) {
            if (!"POST".equals(ex.getRequestMethod())) {
                byte[] msg = "POST a Multipart/Related SLP request\n".getBytes(StandardCharsets.US_ASCII);
                ex.sendResponseHeaders(405, msg.length);
                ex.getResponseBody().write(msg);
                log.append(" -> 405");
                return;
            }
            byte[] body = ex.getRequestBody().readAllBytes();
            log.append(" (").append(body.length).append(" bytes)");
            Map<String, String> answerParts = new LinkedHashMap<>();
            String envelope = answer(ex.getRequestHeaders().getFirst("Content-Type"), body, map, answerParts, log);
            String boundary = "stub" + Long.toHexString(ThreadLocalRandom.current().nextLong() & Long.MAX_VALUE);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            writePart(out, boundary, "slpPart", envelope);
            for (Map.Entry<String, String> p : answerParts.entrySet()) writePart(out, boundary, p.getKey(), p.getValue());
            out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.US_ASCII));
            ex.getResponseHeaders().set("Content-Type",
                    "Multipart/Related; boundary=\"" + boundary + "\"; type=text/xml; start=\"slpPart\"");
            ex.sendResponseHeaders(200, out.size());
            ex.getResponseBody().write(out.toByteArray());
        } catch (Exception e) {
            log.append(" !! ").append(e);
        } finally {
            log(log.toString());
        }
    }

    static synchronized void log(String line) {
        System.out.println(Instant.now() + " " + line);
        System.out.flush();
    }

    static void writePart(ByteArrayOutputStream out, String boundary, String contentId, String xml) {
        String head = "--" + boundary + "\r\nContent-ID: " + contentId
                + "\r\nContent-Transfer-Encoding: 8bit\r\nContent-Type: text/xml; charset=utf-8\r\n\r\n";
        out.writeBytes(head.getBytes(StandardCharsets.US_ASCII));
        out.writeBytes(xml.getBytes(StandardCharsets.UTF_8));
        out.writeBytes("\r\n".getBytes(StandardCharsets.US_ASCII));
    }

    /** Returns the SlpResponse document; fills answerParts (Content-ID -> XML) for each result. */
    static String answer(String contentType, byte[] body, RadioMap map, Map<String, String> answerParts,
                         StringBuilder log) {
        String slpNs = null;
        StringBuilder results = new StringBuilder();
        String status = "Ok";
        try {
            Multipart mp = Multipart.parse(contentType, body);
            Multipart.Part start = mp.parts.get(mp.start.toLowerCase(Locale.ROOT));
            if (start == null) throw new IllegalArgumentException("no start part '" + mp.start + "'");
            Element root = parseXml(start.body);
            slpNs = root.getNamespaceURI();
            if (!"SimpleLocationProtocol".equals(root.getLocalName())) throw new IllegalArgumentException("root " + root.getLocalName());
            Element req = firstChild(root, "SlpRequest");
            if (req == null) throw new IllegalArgumentException("no SlpRequest");
            log.append(" swId=").append(req.getAttribute("swId"));
            List<Element> items = new ArrayList<>(children(req));
            // Uploads go into the radio map before the same request's positions are answered.
            items.sort(Comparator.comparing(item -> !"upload".equals(item.getLocalName())));
            for (Element item : items) {
                String oid = item.getAttribute("oid"), type = item.getAttribute("type"), href = item.getAttribute("href");
                String cid = href.regionMatches(true, 0, "cid:", 0, 4) ? href.substring(4) : href;
                Multipart.Part part = mp.parts.get(cid.toLowerCase(Locale.ROOT));
                log.append(" | ").append(item.getLocalName()).append(' ').append(type).append(' ')
                        .append(item.getAttribute("version")).append(" oid=").append(oid).append(':');
                String xml;
                if (part == null) {
                    log.append(" no part '").append(cid).append("' -> skipped");
                    continue;
                } else if ("position".equalsIgnoreCase(type) && "download".equals(item.getLocalName())) {
                    xml = Positioning.answer(part.body, map, log);
                } else if ("fingerprint".equalsIgnoreCase(type) && "upload".equals(item.getLocalName())) {
                    xml = Upload.answer(part.body, item.getAttribute("version"), map, log);
                } else {
                    log.append(" unsupported -> skipped");
                    continue;
                }
                String rid = "resp-" + oid;
                answerParts.put(rid, xml);
                results.append("<result oid=\"").append(esc(oid)).append("\" href=\"cid:").append(esc(rid)).append("\"/>");
            }
        } catch (IllegalArgumentException e) {
            status = "Client.ProtocolError";
            answerParts.clear();
            results.setLength(0);
            log.append(" malformed request: ").append(e.getMessage());
        }
        log.append(" => SlpResponse ").append(status).append(", ").append(answerParts.size()).append(" result(s)");
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><SimpleLocationProtocol"
                + (slpNs != null ? " xmlns=\"" + esc(slpNs) + "\"" : "") + " version=\"2.0\"><SlpResponse status=\""
                + status + "\">" + results + "</SlpResponse></SimpleLocationProtocol>";
    }

    // ---------------------------------------------------------------- positioning

    static final class Positioning {
        static String answer(byte[] body, RadioMap map, StringBuilder log) {
            String ns = null;
            StringBuilder out = new StringBuilder();
            try {
                if (new String(body, StandardCharsets.UTF_8).isBlank()) throw new IllegalArgumentException("empty body");
                Element root = parseXml(body);
                ns = root.getNamespaceURI();
                Element req = firstChild(root, "positioningRequest");
                if (!"SLP-POS".equals(root.getLocalName()) || req == null) throw new IllegalArgumentException("not an SLP-POS positioningRequest");
                for (Element fp : children(req)) {
                    if (!"fp".equals(fp.getLocalName())) continue;
                    String rid = fp.getAttribute("rid");
                    log.append(" fp ").append(rid);
                    try {
                        if (Long.parseLong(rid) <= 0) throw new NumberFormatException("rid " + rid);
                        out.append(locate(fp, rid, map, log));
                    } catch (NumberFormatException e) {
                        log.append(" bad (").append(e.getMessage()).append(") -> err Client.InvalidData;");
                        out.append(err(rid.matches("[0-9]+") ? rid : null, "Client.InvalidData"));
                    }
                }
                if (out.length() == 0) {
                    log.append(" no fp -> err Client.InvalidData");
                    out.append(err(null, "Client.InvalidData"));
                }
            } catch (IllegalArgumentException e) {
                log.append(" malformed (").append(e.getMessage()).append(") -> err Client.ProtocolError");
                out.setLength(0);
                out.append(err(null, "Client.ProtocolError"));
            }
            return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><SLP-POS" + (ns != null ? " xmlns=\"" + esc(ns) + "\"" : "")
                    + " version=\"3.0\"><positioningResponse>" + out + "</positioningResponse></SLP-POS>";
        }

        static String locate(Element fp, String rid, RadioMap map, StringBuilder log) {
            List<double[]> wifi = new ArrayList<>(), cells = new ArrayList<>(); // {lat, lon, weight}
            String cellType = null;
            int nWifi = 0, nCells = 0;
            for (Element o : children(fp)) {
                String kind = o.getLocalName();
                double[] at;
                switch (kind) {
                    case "wlan":
                        nWifi++;
                        at = map.get("wlan:" + o.getAttribute("mac").trim().toLowerCase(Locale.ROOT));
                        if (at != null) {
                            String p = o.getAttribute("powRx");
                            double w = p.isEmpty() ? MISSING_RSSI_WEIGHT : Math.max(1, Math.min(100, Integer.parseInt(p.trim()) + 100));
                            wifi.add(new double[] {at[0], at[1], w});
                        }
                        break;
                    case "geranCell": case "utra-fddCell": case "eutraCell":
                        nCells++;
                        String key = "geranCell".equals(kind)
                                ? RadioMap.cellKey("geran", num(o, "mcc"), num(o, "mnc"), num(o, "lac"), num(o, "cid"))
                                : "utra-fddCell".equals(kind)
                                ? RadioMap.cellKey("utran", num(o, "mcc"), num(o, "mnc"), num(o, "uc-id"))
                                : RadioMap.cellKey("lte", num(o, "mcc"), num(o, "mnc"), num(o, "cid"));
                        at = map.get(key);
                        if (at != null) {
                            cells.add(new double[] {at[0], at[1], 1});
                            if (cellType == null) cellType = "geranCell".equals(kind) ? "geran" : "utra-fddCell".equals(kind) ? "utra-fdd" : "eutra";
                        }
                        break;
                    default:
                        break;
                }
            }
            log.append(" (").append(nWifi).append(" wlan/").append(wifi.size()).append(" known, ")
                    .append(nCells).append(" cells/").append(cells.size()).append(" known)");
            List<double[]> used = !wifi.isEmpty() ? wifi : cells;
            if (used.isEmpty()) {
                log.append(" -> err Server.PositionNotFound;");
                return err(rid, "Server.PositionNotFound");
            }
            double sw = 0, lat = 0, lon = 0;
            for (double[] t : used) { sw += t[2]; lat += t[0] * t[2]; lon += t[1] * t[2]; }
            lat /= sw; lon /= sw;
            double radius = !wifi.isEmpty() ? WIFI_FLOOR_M : CELL_FLOOR_M;
            for (double[] t : used) radius = Math.max(radius, distance(lat, lon, t[0], t[1]));
            String posType = !wifi.isEmpty() ? "wlan" : cellType;
            String cep = String.format(Locale.ROOT, "lat=\"%.7f\" lon=\"%.7f\" radius=\"%.1f\" posType=\"%s\"",
                    lat, lon, Math.ceil(radius * 10) / 10, posType);
            log.append(" -> pos ").append(cep.replace("\"", "")).append(';');
            return "<pos rid=\"" + rid + "\"><cep68 " + cep + "/></pos>";
        }

        static String err(String rid, String status) {
            return "<err" + (rid != null ? " rid=\"" + esc(rid) + "\"" : "") + " status=\"" + status + "\"/>";
        }

        static int num(Element e, String attr) {
            return Integer.parseInt(e.getAttribute(attr).trim());
        }

        static double distance(double lat1, double lon1, double lat2, double lon2) {
            double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
            double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
            double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
            return 2 * EARTH_R_M * Math.asin(Math.min(1, Math.sqrt(a)));
        }
    }

    // ---------------------------------------------------------------- fingerprint upload

    static final class Upload {
        static final class Malformed extends Exception {
            Malformed(String m) { super(m); }
        }

        static String answer(byte[] data, String version, RadioMap map, StringBuilder log) {
            String status;
            if (!"2.0".equals(version)) {
                status = "Client.VersionNotSupported";
            } else {
                try {
                    status = "Server.UploadOk";
                    log.append(' ').append(decode(data, map));
                } catch (Malformed | BufferUnderflowException e) {
                    status = "Client.InvalidData";
                    log.append(" malformed: ").append(e instanceof Malformed ? e.getMessage() : "truncated");
                }
            }
            log.append(" -> ").append(status).append(';');
            return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><SLP-FP version=\"2.0\"><fingerprintResponse status=\""
                    + status + "\"/></SLP-FP>";
        }

        /** Checks everything first, then adds the GNSS-located transmitters; returns a summary. */
        static String decode(byte[] data, RadioMap map) throws Malformed {
            if (data.length == 0) return "empty upload (nothing stored on the client)";
            ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            if (b.get() != 0 || b.get() != 0) throw new Malformed("reserved header bytes not 0");
            if (b.get() != 3) throw new Malformed("device type not 3");
            String platform = str(b), device = str(b), model = str(b);
            int minor = u8(b), major = u8(b);
            String app = str(b), lang = str(b), country = str(b), carrier = str(b);
            if (b.getShort() != 0) throw new Malformed("reserved header short not 0");
            int lengthSlot = b.position();
            int stored = b.getShort() & 0xffff;
            // The encoder sums from 1: the header bytes with the length slot still 0, then each
            // report payload's own byte sum; each term and the total are kept to 16 bits.
            int sum = add(1, byteSum(data, 0, lengthSlot));
            List<String[]> adds = new ArrayList<>(); // {key, lat, lon}
            int reports = 0, gnss = 0;
            while (b.hasRemaining()) {
                int from = b.position();
                if (report(b, adds)) gnss++;
                reports++;
                sum = add(sum, byteSum(data, from, b.position() - from));
            }
            if (sum != stored) throw new Malformed(String.format(Locale.ROOT, "checksum 0x%04x, computed 0x%04x", stored, sum));
            for (String[] a : adds) map.add(a[0], Double.parseDouble(a[1]), Double.parseDouble(a[2]));
            return String.format(Locale.ROOT, "header %s/%s/%s v%d.%d %s lang=%s country=%s carrier=%s; %d reports, %d GNSS, %d transmitters added (map now %d)",
                    platform, device, model, major, minor, app, lang, country, carrier, reports, gnss, adds.size(), map.size());
        }

        /** One report message; returns true when it carried a location record. */
        static boolean report(ByteBuffer b, List<String[]> adds) throws Malformed {
            b.getInt(); // time stamp, seconds
            if (u8(b) != 20) throw new Malformed("report type not 20 at " + (b.position() - 1));
            int count = u8(b);
            List<String> keys = new ArrayList<>();
            double[] loc = null;
            for (int i = 0; i < count; i++) {
                int tag = u8(b), len = b.getShort() & 0xffff;
                if (len > b.remaining()) throw new Malformed("record " + tag + " longer than the data");
                ByteBuffer r = b.slice(b.position(), len).order(ByteOrder.LITTLE_ENDIAN);
                b.position(b.position() + len);
                switch (tag) {
                    case 5: { // Wi-Fi: reserved short, MAC[6], flag, [rssi]
                        expectLen(tag, len, r, 8, 1);
                        if (r.getShort() != 0) throw new Malformed("wifi reserved short not 0");
                        StringBuilder mac = new StringBuilder();
                        for (int k = 0; k < 6; k++) mac.append(k > 0 ? ":" : "").append(String.format("%02x", r.get() & 0xff));
                        keys.add("wlan:" + mac);
                        break;
                    }
                    case 1: { // GERAN: mcc, mnc, lac, cid (u16 each), flag, [rx level]
                        expectLen(tag, len, r, 8, 1);
                        keys.add(RadioMap.cellKey("geran", r.getShort() & 0xffff, r.getShort() & 0xffff,
                                r.getShort() & 0xffff, r.getShort() & 0xffff));
                        break;
                    }
                    case 2: { // UTRAN: mcc, mnc (u16), cid (i32), flag, [lac u16]
                        expectLen(tag, len, r, 8, 2);
                        keys.add(RadioMap.cellKey("utran", r.getShort() & 0xffff, r.getShort() & 0xffff, r.getInt()));
                        break;
                    }
                    case 3: { // location: lat, lon (i32), tag 3, time[6], accuracy
                        if (len != 16) throw new Malformed("location record length " + len);
                        double lat = r.getInt() / 2.3860929422222223E07, lon = r.getInt() / 1.1930464711111112E07;
                        if (r.get() != 3) throw new Malformed("location record tag byte not 3");
                        if (Math.abs(lat) > 90 || Math.abs(lon) > 180) throw new Malformed("location out of range");
                        loc = new double[] {lat, lon};
                        break;
                    }
                    default: // unknown record: framed by its length, skipped
                        break;
                }
            }
            if (loc != null) for (String k : keys) adds.add(new String[] {k, Double.toString(loc[0]), Double.toString(loc[1])});
            return loc != null;
        }

        /** Fixed part of `fixed` bytes, then a flag byte telling whether `optional` bytes follow. */
        static void expectLen(int tag, int len, ByteBuffer r, int fixed, int optional) throws Malformed {
            if (len != fixed + 1 && len != fixed + 1 + optional) throw new Malformed("record " + tag + " length " + len);
            int flag = r.get(fixed) & 0xff;
            if (flag > 1 || (flag == 1) != (len == fixed + 1 + optional)) throw new Malformed("record " + tag + " flag " + flag + " vs length " + len);
        }

        static String str(ByteBuffer b) {
            byte[] s = new byte[u8(b)];
            b.get(s);
            return new String(s, StandardCharsets.UTF_8);
        }

        static int u8(ByteBuffer b) { return b.get() & 0xff; }

        static int add(int sum, int value) { return (sum + (value & 0xffff)) & 0xffff; }

        static int byteSum(byte[] d, int from, int len) {
            int s = 0;
            for (int i = from; i < from + len; i++) s = (s + (d[i] & 0xff)) & 0xffff;
            return s;
        }
    }

    // ---------------------------------------------------------------- radio map

    /** Transmitter key -> mean position of everything known about it (file row = 1 observation). */
    static final class RadioMap {
        private final Map<String, double[]> sums = new HashMap<>(); // {sumLat, sumLon, n}

        static String cellKey(String kind, long... parts) {
            StringBuilder k = new StringBuilder(kind).append(':');
            for (int i = 0; i < parts.length; i++) k.append(i > 0 ? "-" : "").append(parts[i]);
            return k.toString();
        }

        static RadioMap load(Path csv) throws Exception {
            RadioMap m = new RadioMap();
            boolean header = false;
            int no = 0;
            for (String line : Files.readAllLines(csv, StandardCharsets.UTF_8)) {
                no++;
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                String[] f = line.split("\\s*,\\s*");
                if (!header) {
                    if (!String.join(",", f).equalsIgnoreCase("kind,id,lat,lon")) throw new IllegalArgumentException(csv + ":" + no + ": header must be kind,id,lat,lon");
                    header = true;
                    continue;
                }
                try {
                    if (f.length != 4) throw new IllegalArgumentException("4 fields expected");
                    m.add(key(f[0].toLowerCase(Locale.ROOT), f[1]), Double.parseDouble(f[2]), Double.parseDouble(f[3]));
                } catch (RuntimeException e) {
                    throw new IllegalArgumentException(csv + ":" + no + ": " + e.getMessage(), e);
                }
            }
            return m;
        }

        static String key(String kind, String id) {
            if ("wlan".equals(kind)) {
                if (!id.toLowerCase(Locale.ROOT).matches("[0-9a-f]{2}(:[0-9a-f]{2}){5}")) throw new IllegalArgumentException("bad MAC " + id);
                return "wlan:" + id.toLowerCase(Locale.ROOT);
            }
            int n = "geran".equals(kind) ? 4 : "utran".equals(kind) || "lte".equals(kind) ? 3 : -1;
            if (n < 0) throw new IllegalArgumentException("unknown kind " + kind);
            String[] p = id.split("-");
            if (p.length != n) throw new IllegalArgumentException(kind + " id needs " + n + " '-'-separated numbers: " + id);
            long[] v = new long[n];
            for (int i = 0; i < n; i++) v[i] = Long.parseLong(p[i]);
            return cellKey(kind, v);
        }

        synchronized void add(String key, double lat, double lon) {
            if (Math.abs(lat) > 90 || Math.abs(lon) > 180) throw new IllegalArgumentException("position out of range");
            double[] s = sums.computeIfAbsent(key, k -> new double[3]);
            s[0] += lat; s[1] += lon; s[2]++;
        }

        synchronized double[] get(String key) {
            double[] s = sums.get(key);
            return s == null ? null : new double[] {s[0] / s[2], s[1] / s[2]};
        }

        synchronized int size() { return sums.size(); }
    }

    // ---------------------------------------------------------------- multipart and XML helpers

    static final class Multipart {
        static final class Part {
            final Map<String, String> headers = new HashMap<>();
            byte[] body;
        }

        String start;
        final Map<String, Part> parts = new LinkedHashMap<>(); // by lower-cased Content-ID

        static String param(String contentType, String name) {
            Matcher m = Pattern.compile("(?i);\\s*" + name + "\\s*=\\s*(?:\"([^\"]*)\"|([^;\\s]*))").matcher(contentType);
            return m.find() ? (m.group(1) != null ? m.group(1) : m.group(2)) : null;
        }

        static Multipart parse(String contentType, byte[] body) {
            if (contentType == null) throw new IllegalArgumentException("no Content-Type");
            String media = contentType.split(";")[0].trim();
            if (!media.equalsIgnoreCase("multipart/related") && !media.equalsIgnoreCase("multipart/mixed"))
                throw new IllegalArgumentException("Content-Type " + media);
            String boundary = param(contentType, "boundary");
            Multipart mp = new Multipart();
            mp.start = param(contentType, "start");
            if (boundary == null || boundary.isEmpty() || mp.start == null || mp.start.isEmpty())
                throw new IllegalArgumentException("boundary or start missing");
            // ISO-8859-1 maps bytes 1:1 to chars, so binary parts survive the split unchanged.
            String s = "\r\n" + new String(body, StandardCharsets.ISO_8859_1);
            String delim = "\r\n--" + boundary;
            int at = s.indexOf(delim);
            if (at < 0) throw new IllegalArgumentException("first boundary not found");
            while (true) {
                int pos = at + delim.length();
                if (s.startsWith("--", pos)) return mp;
                int eol = s.indexOf("\r\n", pos);
                int next = eol < 0 ? -1 : s.indexOf(delim, eol);
                if (next < 0) throw new IllegalArgumentException("closing boundary not found");
                String seg = s.substring(eol + 2, next);
                int sep = seg.startsWith("\r\n") ? 0 : seg.indexOf("\r\n\r\n");
                if (sep < 0) throw new IllegalArgumentException("part without header end");
                Part p = new Part();
                for (String h : seg.substring(0, sep).split("\r\n")) {
                    int c = h.indexOf(':');
                    if (c > 0) p.headers.put(h.substring(0, c).trim().toLowerCase(Locale.ROOT), h.substring(c + 1).trim());
                }
                p.body = seg.substring(sep + (sep == 0 ? 2 : 4)).getBytes(StandardCharsets.ISO_8859_1);
                String id = p.headers.getOrDefault("content-id", "").replaceAll("^<|>$", "");
                mp.parts.put(id.toLowerCase(Locale.ROOT), p);
                at = next;
            }
        }
    }

    static Element parseXml(byte[] data) {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            javax.xml.parsers.DocumentBuilder db = f.newDocumentBuilder();
            db.setErrorHandler(new org.xml.sax.helpers.DefaultHandler()); // throw, print nothing
            Document d = db.parse(new ByteArrayInputStream(data));
            return d.getDocumentElement();
        } catch (Exception e) {
            throw new IllegalArgumentException("XML: " + e.getMessage(), e);
        }
    }

    static List<Element> children(Element e) {
        List<Element> list = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element) list.add((Element) n);
        return list;
    }

    static Element firstChild(Element e, String localName) {
        for (Element c : children(e)) if (localName.equals(c.getLocalName())) return c;
        return null;
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
