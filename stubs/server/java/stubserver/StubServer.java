package stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

// Stand-in for the app's server, written from the client's side of the protocol: HTTPS on 127.0.0.1
// answering MobileServiceImpl, the arbitrator and the support desks from the data it holds (seed.json).
public class StubServer {
    private final HttpsServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    final Store store;
    private final Map<Long, byte[]> docBytes = new HashMap<>();

    static class Http extends RuntimeException {
        final int code;

        Http(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    static class Img {
        byte[] data;
        String md5, sum = "";
        ByteArrayOutputStream part;

        Img(byte[] data) {
            this.data = data;
            md5 = data == null ? "" : md5(data);
        }
    }

    record Raw(String type, byte[] data) {
    }

    record Part(String fileName, String type, byte[] data) {
        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    static class Req {
        final HttpExchange ex;
        final String path;
        final Map<String, String> q = new HashMap<>();
        final byte[] body;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            path = ex.getRequestURI().getPath();
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null)
                for (String kv : raw.split("&")) {
                    int i = kv.indexOf('=');
                    if (i > 0) q.put(dec(kv.substring(0, i)), dec(kv.substring(i + 1)));
                }
            body = ex.getRequestBody().readAllBytes();
        }

        static String dec(String s) {
            try {
                return URLDecoder.decode(s, StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                return s;
            }
        }

        String s(String k) {
            return q.getOrDefault(k, "");
        }

        long l(String k, long def) {
            try {
                return Long.parseLong(s(k).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }

        String h(String name) {
            String v = ex.getRequestHeaders().getFirst(name);
            return v == null ? "" : v;
        }

        JsonNode json() {
            try {
                return body.length == 0 ? Store.M.createObjectNode() : Store.M.readTree(body);
            } catch (IOException e) {
                throw new Http(400, "bad json: " + e.getMessage());
            }
        }
    }

    public static StubServer start(int port, File keystoreP12, char[] password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystoreP12)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return new StubServer(port, ssl);
    }

    private StubServer(int port, SSLContext ssl) throws Exception {
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
        store = new Store();
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        File ks = new File(args.length > 1 ? args[1] : "target/stubserver.p12");
        start(port, ks, (args.length > 2 ? args[2] : "changeit").toCharArray());
        System.out.println("StubServer listening on https://127.0.0.1:" + port);
    }

    private void handle(HttpExchange ex) {
        try {
            Object out;
            int code = 200;
            try {
                Req r = new Req(ex);
                synchronized (store) {
                    out = route(r);
                    if (out != null && !(out instanceof Raw) && !(out instanceof String)) out = new Raw("application/json", Store.M.writeValueAsBytes(out));
                }
            } catch (Http h) {
                code = h.code;
                out = h.getMessage();
            } catch (Exception e) {
                e.printStackTrace();
                code = 500;
                out = String.valueOf(e);
            }
            if (out == null && code == 200) {
                ex.sendResponseHeaders(204, -1);
                return;
            }
            Raw raw = out instanceof Raw ? (Raw) out : new Raw("text/plain; charset=UTF-8", String.valueOf(out).getBytes(StandardCharsets.UTF_8));
            byte[] b = raw.data();
            ex.getResponseHeaders().set("Content-Type", raw.type());
            ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
            ex.getResponseBody().write(b);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    private Object route(Req r) throws Exception {
        String p = r.path;
        if (p.equals("/app/rest/subscriberdatabasemanager/getCurrentHost")) {
            JsonNode s = store.subscriber(r.s("subscriber"));
            if (s == null) throw new Http(404, "unknown subscriber");
            return s.path("host").asText();
        }
        if (p.endsWith("/custommanager_support/getCustomerReferenceNumber")) {
            String ref = String.format("SR%06d", store.tickets.size() + 1);
            ObjectNode t = Store.M.createObjectNode().put("reference", ref).put("desk", r.h("Host")).put("time", System.currentTimeMillis());
            r.q.forEach(t::put);
            store.tickets.add(t);
            return ref;
        }
        if (p.startsWith("/forcelink/sounds/") || p.startsWith("/forcelink/images/custom/")) {
            String b64 = store.seed.path("files").path(p.substring("/forcelink/".length())).asText(null);
            if (b64 == null || store.subscriber(r.s("subscriberId")) == null) throw new Http(404, "no such file");
            byte[] b = Base64.getDecoder().decode(b64);
            return new Raw(p.endsWith(".png") ? "image/png" : p.startsWith("/forcelink/sounds/") ? "audio/wav" : mime(b), b);
        }
        if (p.endsWith("/query") && store.seed.path("arcgisLayers").has(p.substring(0, p.length() - 6))) {
            return arcgisQuery(r, store.seed.path("arcgisLayers").path(p.substring(0, p.length() - 6)));
        }
        if (p.equals("/forcelink/rest/mobileservice2/login")) {
            if (!(r.json() instanceof ObjectNode)) throw new Http(400, "expected a user");
            return store.login((ObjectNode) r.json(), r.h("Authorization"));
        }
        Store.Session s = store.sessions.get(r.h("Authorization"));
        if (s == null) throw new Http(401, "not logged in");
        if (p.startsWith("/forcelink/rest/mobileservice2/")) return store.call(p.substring("/forcelink/rest/mobileservice2/".length()), r, s);
        switch (p) {
            case "/forcelink/mobileimageservlet2.do":
                return imageServlet(r);
            case "/forcelink/modal/viewimagefile.html":
                return viewImage(r);
            case "/forcelink/mobilefileuploadservlet2.do": {
                String sum = r.h("checksum");
                if (!sum.isEmpty() && !md5(r.body).equalsIgnoreCase(sum)) throw new Http(406, "checksum mismatch");
                return addDocument(r.s("modelClass"), r.s("id"), r.s("fileName"), "application/octet-stream", r.body, s);
            }
            case "/forcelink/rest/documentsmanager/download": {
                byte[] b = docBytes.get(r.l("id", 0));
                if (b == null) throw new Http(404, "no such document");
                return new Raw("application/octet-stream", b);
            }
            case "/forcelink/rest/documentsmanager/uploadDocument": {
                Map<String, Part> m = multipart(r);
                Part f = file(m);
                return addDocument(text(m, "className"), text(m, "recordId"), f.fileName(), f.type(), f.data(), s).put("success", true);
            }
            case "/forcelink/rest/resourcemanager/addFacialImageToResource":
            case "/forcelink/rest/resourcemanager/setProfilePicture": {
                Map<String, Part> m = multipart(r);
                Part f = file(m);
                long rid = Long.parseLong(text(m, "resourceId").trim());
                ObjectNode res = store.get("MobileResource", rid);
                if (res == null) return Store.result(false, "No resource " + rid);
                long id = store.tick();
                store.images.put(id, new Img(f.data()));
                if (p.endsWith("setProfilePicture")) {
                    for (Store.User u : store.users)
                        if (u.resourceId == rid) {
                            store.userRec(u).n.put("profileImageId", id);
                            store.userRec(u).ver = store.tick();
                        }
                } else res.withArray("biometricImageIds").add(id);
                store.touch("MobileResource", res);
                return Store.result(true, "Image stored").put("imageId", id).put("resourceId", rid);
            }
            case "/forcelink/rest/resourcemanager/obtainResourceIdFromImage": {
                String sum = md5(file(multipart(r)).data());
                for (ObjectNode res : store.all("MobileResource", x -> true))
                    for (long id : Store.longs(res.path("biometricImageIds"))) {
                        Img i = store.images.get(id);
                        if (i != null && sum.equals(i.md5))
                            return Store.result(true, Store.S(res, "description")).put("resourceId", Store.L(res, "id")).put("description", Store.S(res, "description"));
                    }
                return Store.result(false, "No resource matches this image").put("resourceId", 0);
            }
        }
        throw new Http(404, "not found: " + p);
    }

    // Resumable photo upload: a GET reports what is held for the image id, each POST appends one chunk.
    private Object imageServlet(Req r) throws IOException {
        if (r.ex.getRequestMethod().equals("GET")) {
            Img i = store.images.get(r.l("id", 0));
            boolean done = i != null && i.data != null;
            return Store.M.createObjectNode().put("checksum", done ? i.md5 : "").put("length", i == null || done ? 0 : i.part.size());
        }
        ObjectNode meta = (ObjectNode) Store.M.readTree(r.h("imageDataJson"));
        long id = Store.L(meta, "dateStamp"), total = Long.parseLong(r.h("totalImageSize").trim());
        if (!md5(r.body).equalsIgnoreCase(r.h("checksum"))) throw new Http(406, "chunk checksum mismatch");
        Img i = store.images.get(id);
        if (i == null || i.data != null || !i.sum.equals(Store.S(meta, "checksum")) || i.part.size() + r.body.length > total) {
            i = new Img(null);
            i.part = new ByteArrayOutputStream();
            i.sum = Store.S(meta, "checksum");
            store.images.put(id, i);
        }
        i.part.write(r.body);
        if (i.part.size() < total) return "ok";
        byte[] all = i.part.toByteArray();
        if (!i.sum.isEmpty() && !md5(all).equalsIgnoreCase(i.sum)) {
            store.images.remove(id);
            throw new Http(406, "image checksum mismatch");
        }
        i.data = all;
        i.md5 = md5(all);
        i.part = null;
        if (store.rec("MobileImage", id) == null) store.put("MobileImage", meta.deepCopy());
        return "done";
    }

    // An ArcGIS feature layer's query (its token in the query): the features wholly inside the envelope
    // (Web Mercator metres), as GeoJSON.
    private Object arcgisQuery(Req r, JsonNode layer) throws IOException {
        if (!layer.path("token").asText().equals(r.s("token"))) {
            return Store.M.createObjectNode().set("error", Store.M.createObjectNode().put("code", 498).put("message", "Invalid token."));
        }
        JsonNode envelope = Store.M.readTree(r.s("geometry"));
        ObjectNode collection = Store.M.createObjectNode().put("type", "FeatureCollection");
        collection.putArray("features");
        for (JsonNode f : layer.path("features")) {
            if (inside(f.path("geometry").path("coordinates"), envelope)) collection.withArray("features").add(f);
        }
        return collection;
    }

    private static boolean inside(JsonNode c, JsonNode e) {
        if (c.size() > 1 && c.get(0).isNumber()) {
            double x = c.get(0).asDouble() * 20037508.34 / 180;
            double y = Math.log(Math.tan((90 + c.get(1).asDouble()) * Math.PI / 360)) * 6378137;
            return x >= e.path("xmin").asDouble() && x <= e.path("xmax").asDouble() && y >= e.path("ymin").asDouble() && y <= e.path("ymax").asDouble();
        }
        for (JsonNode x : c) if (!inside(x, e)) return false;
        return c.size() > 0;
    }

    private Object viewImage(Req r) throws IOException {
        Img i = store.images.get(r.l("id", 0));
        if (i == null || i.data == null) throw new Http(404, "no such image");
        BufferedImage src = r.s("compress").equals("true") ? ImageIO.read(new ByteArrayInputStream(i.data)) : null;
        if (src == null) return new Raw(mime(i.data), i.data);
        double k = Math.min(1, Math.min(r.l("width", 150) / (double) src.getWidth(), r.l("height", 150) / (double) src.getHeight()));
        BufferedImage dst = new BufferedImage(Math.max(1, (int) (src.getWidth() * k)), Math.max(1, (int) (src.getHeight() * k)), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = dst.createGraphics();
        g.drawImage(src, 0, 0, dst.getWidth(), dst.getHeight(), null);
        g.dispose();
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(dst, "jpg", o);
        return new Raw("image/jpeg", o.toByteArray());
    }

    private ObjectNode addDocument(String modelClass, String recordId, String fileName, String type, byte[] data, Store.Session s) {
        long id = store.tick();
        docBytes.put(id, data);
        ObjectNode d = Store.M.createObjectNode().put("id", id).put("modelClass", modelClass).put("recordId", recordId).put("fileName", fileName)
                .put("contentType", type).put("size", data.length).put("uploadedBy", s.user.username).put("uploadDate", System.currentTimeMillis());
        store.documents.add(d);
        for (int t = 0; t < Store.DOCS.length; t++) {
            Store.Rec doc = store.rec(Store.DOCS[t], recordId);
            if (doc != null && Store.DOC_MODELS[t].equalsIgnoreCase(modelClass)) doc.ver = store.tick(); // its attachments changed
        }
        return d.deepCopy();
    }

    static Map<String, Part> multipart(Req r) {
        String ct = r.h("Content-Type");
        int bi = ct.indexOf("boundary=");
        if (bi < 0) throw new Http(400, "not multipart");
        byte[] delim = ("--" + ct.substring(bi + 9).replace("\"", "").split(";")[0].trim()).getBytes(StandardCharsets.ISO_8859_1), b = r.body;
        Map<String, Part> parts = new HashMap<>();
        for (int i = indexOf(b, delim, 0); i >= 0 && i + delim.length + 2 <= b.length && b[i + delim.length] != '-'; ) {
            int start = i + delim.length + 2, he = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(b, delim, he + 4);
            if (he < 0 || next < 0) break;
            String head = new String(b, start, he - start, StandardCharsets.UTF_8);
            String type = head.replaceAll("(?is).*content-type:\\s*([^\\r\\n;]+).*", "$1");
            parts.put(attr(head, "name"), new Part(attr(head, "filename"), type.equals(head) ? "" : type.trim(), Arrays.copyOfRange(b, he + 4, next - 2)));
            i = next;
        }
        return parts;
    }

    static String attr(String head, String name) {
        Matcher m = Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : "";
    }

    static Part file(Map<String, Part> m) {
        Part f = m.get("uploadfile");
        if (f == null) throw new Http(400, "no uploadfile part");
        return f;
    }

    static String text(Map<String, Part> m, String name) {
        Part p = m.get(name);
        return p == null ? "" : p.text();
    }

    static int indexOf(byte[] b, byte[] x, int from) {
        outer:
        for (int i = Math.max(0, from); i <= b.length - x.length; i++) {
            for (int j = 0; j < x.length; j++) if (b[i + j] != x[j]) continue outer;
            return i;
        }
        return -1;
    }

    static String mime(byte[] b) {
        return b.length > 3 && b[0] == (byte) 0x89 && b[1] == 'P' ? "image/png" : "image/jpeg";
    }

    static String md5(byte[] b) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(b)) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
