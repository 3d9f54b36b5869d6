// Stand-in for the channel's web service, used for tests and local runs: a small HTTP server on
// 127.0.0.1 that answers every URL of the app's startup config (http://127.0.0.1:<port>/startup.json)
// from the data file shop-data.json. Start it with main (port from -Dshop.port, default 8089; data
// file from -Dshop.data, default stubs/shop/shop-data.json) or in-process with start(port) and stop().
package shop;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ShopServer {
    private static final Gson GSON = new Gson();
    private final HttpServer http;
    private final ExecutorService executor;
    private final Shop shop;
    private final Pages pages;
    private final Map<String, byte[]> pngs = new ConcurrentHashMap<>();

    /** One answer: status, content type, body and, for redirects, the location. */
    static final class Reply {
        final int code; final String type; final byte[] body; String location;
        Reply(int code, String type, String body) { this.code = code; this.type = type; this.body = body.getBytes(StandardCharsets.UTF_8); }
        Reply(int code, String type, byte[] body) { this.code = code; this.type = type; this.body = body; }
        static Reply json(Object o) { return o == null ? notFound() : new Reply(200, "application/json; charset=utf-8", GSON.toJson(o)); }
        static Reply html(int code, String html) { return new Reply(code, "text/html; charset=utf-8", html); }
        static Reply notFound() { return new Reply(404, "text/plain; charset=utf-8", "Not found"); }
        static Reply redirect(String location) { Reply r = new Reply(303, "text/plain; charset=utf-8", ""); r.location = location; return r; }
    }

    private ShopServer(HttpServer http, JsonObject data) {
        this.http = http;
        this.shop = new Shop(data, "http://127.0.0.1:" + http.getAddress().getPort());
        this.pages = new Pages(shop);
        this.executor = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "shop-stand-in"); t.setDaemon(true); return t; });
        http.createContext("/", this::handle);
        http.setExecutor(executor);
    }

    /** Starts the stand-in on 127.0.0.1:port (0 picks a free port) with the data file of -Dshop.data. */
    public static ShopServer start(int port) throws IOException {
        return start(port, Paths.get(System.getProperty("shop.data", "stubs/shop/shop-data.json")));
    }

    @SuppressWarnings("deprecation") // JsonParser's instance form works with every Gson version
    public static ShopServer start(int port, Path dataFile) throws IOException {
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
        JsonObject data;
        try (Reader r = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) { data = new JsonParser().parse(r).getAsJsonObject(); }
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        ShopServer server = new ShopServer(http, data);
        http.start();
        return server;
    }

    public void stop() { http.stop(0); executor.shutdownNow(); }
    public int port() { return http.getAddress().getPort(); }
    public String baseUrl() { return shop.base; }
    public String startupUrl() { return shop.base + "/startup.json"; }

    public static void main(String[] args) throws IOException {
        ShopServer server = start(Integer.getInteger("shop.port", 8089));
        System.out.println("Shop stand-in serving " + server.startupUrl());
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            URI uri = ex.getRequestURI();
            String[] seg = uri.getRawPath().replaceAll("^/+|/+$", "").split("/");
            for (int k = 0; k < seg.length; k++) seg[k] = decode(seg[k]);
            // The app may append a second "?..." query (add-review page), so '?' separates parameters too.
            Map<String, String> q = form(uri.getRawQuery() == null ? "" : uri.getRawQuery().replace('?', '&'));
            r = route(ex.getRequestMethod().toUpperCase(), seg, q, readAll(ex.getRequestBody()));
        } catch (NumberFormatException | IllegalStateException e) {
            r = new Reply(400, "text/plain; charset=utf-8", "Bad request: " + e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            r = new Reply(500, "text/plain; charset=utf-8", "Error: " + e);
        }
        if (r.location != null) ex.getResponseHeaders().set("Location", r.location);
        ex.getResponseHeaders().set("Content-Type", r.type);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        // No kept-alive connections: a test that stops and restarts the stand-in leaves the app
        // no stale socket to wait on.
        ex.getResponseHeaders().set("Connection", "close");
        ex.sendResponseHeaders(r.code, r.body.length == 0 ? -1 : r.body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(r.body); }
        ex.close();
    }

    private Reply route(String method, String[] s, Map<String, String> q, String body) {
        String a = s[0], b = s.length > 1 ? s[1] : null, c = s.length > 2 ? s[2] : null;
        boolean post = method.equals("POST");
        switch (a) {
            case "startup.json": return Reply.json(shop.startup);
            case "epg": return Reply.json(shop.epg(Integer.parseInt(b)));
            case "vod":
                if (b == null) return Reply.json(shop.vod());
                return Reply.json(b.equals("featured") ? shop.featured() : b.equals("show") && c != null && shop.show(c) != null ? shop.showInfo(shop.show(c)) : null);
            case "live": return Reply.json(shop.showInfo(shop.onAir()));
            case "pick": return Reply.json(shop.pick());
            case "promo": return Reply.json(shop.promotion(Integer.parseInt(b)));
            case "product":
                if (b == null || !shop.products.containsKey(b)) return Reply.notFound();
                return Reply.json("projects".equals(c) ? shop.projects(null, b) : shop.fullProduct(b, false));
            case "productvod": return Reply.json(shop.productVod(b));
            case "basket":
                if (b == null) return Reply.notFound();
                if (method.equals("GET")) return Reply.json(shop.getBasket(b));
                if (post) return Reply.json(shop.add(b, json(body)));
                if (method.equals("PUT")) return Reply.json(shop.update(b, json(body)));
                if (method.equals("DELETE")) return Reply.json(shop.remove(b, json(body)));
                return new Reply(405, "text/plain", "Method not allowed");
            case "login": return post ? Reply.json(shop.signin(json(body))) : new Reply(405, "text/plain", "Use POST");
            case "forgotpassword": return post ? Reply.json(shop.forgotPassword(json(body))) : new Reply(405, "text/plain", "Use POST");
            case "register": return pages.register(post ? form(body) : null);
            case "tabletreviews": return pages.reviews(b, q);
            case "addtabletreviews": return post ? pages.postReview(form(body)) : pages.addReview(q, null);
            case "checkout": return b == null ? Reply.notFound() : pages.checkout(b, post ? form(body) : null);
            case "chat": return pages.chat(post ? form(body) : null, q.get("token"));
            case "account": return "edit".equals(b) ? pages.editProfile(post ? form(body) : q, post) : Reply.notFound();
            case "pages": return pages.info(b);
            case "alerts": return Reply.json(shop.alerts(b));
            case "projects":
                if (b == null) return Reply.json(shop.projects(post && !body.trim().isEmpty() ? json(body) : null, null));
                if (b.equals("detail")) return Reply.json(c == null ? null : shop.projectDetail(c, q.get("token")));
                if (b.equals("steps")) return pages.steps(c, q.get("token"));
                if (b.equals("page")) return pages.project(c);
                return Reply.notFound();
            case "css": return new Reply(200, "text/css; charset=utf-8", Pages.CSS);
            case "img": return c != null && c.endsWith(".png") ? new Reply(200, "image/png", png(b)) : Reply.notFound();
            case "stream": return stream(s[s.length - 1], "live".equals(b) || "live.m3u8".equals(b));
            default: return Reply.notFound();
        }
    }

    /** A solid square PNG in the data file's colour for that kind of image (grey for other kinds). */
    private byte[] png(String kind) {
        return pngs.computeIfAbsent(kind, k -> {
            JsonObject colours = shop.data.getAsJsonObject("imageColours");
            int rgb = Integer.decode(colours.has(k) ? colours.get(k).getAsString() : "#888888");
            BufferedImage img = new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < 120; y++) for (int x = 0; x < 120; x++) img.setRGB(x, y, rgb);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try { ImageIO.write(img, "png", out); } catch (IOException e) { throw new IllegalStateException(e); }
            return out.toByteArray();
        });
    }

    /** Streams: an HLS playlist of one segment (endless for the live stream); segments are MPEG-TS null packets. */
    private Reply stream(String file, boolean live) {
        if (file.endsWith(".m3u8"))
            return new Reply(200, "application/vnd.apple.mpegurl", "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:0\n"
                    + "#EXTINF:10.0,\n" + shop.base + "/stream/segment.ts\n" + (live ? "" : "#EXT-X-ENDLIST\n"));
        byte[] ts = new byte[188 * 20];
        for (int k = 0; k < ts.length; k += 188) {
            java.util.Arrays.fill(ts, k, k + 188, (byte) 0xFF);
            ts[k] = 0x47; ts[k + 1] = 0x1F; ts[k + 2] = (byte) 0xFF; ts[k + 3] = 0x10;
        }
        return new Reply(200, "video/mp2t", ts);
    }

    @SuppressWarnings("deprecation")
    private static JsonObject json(String body) {
        JsonElement e = body == null || body.trim().isEmpty() ? null : new JsonParser().parse(body);
        if (e == null || !e.isJsonObject()) throw new IllegalStateException("a JSON object body is needed");
        return e.getAsJsonObject();
    }
    private static Map<String, String> form(String encoded) {
        Map<String, String> out = new HashMap<>();
        for (String pair : encoded.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            out.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return out;
    }
    private static String decode(String v) {
        try { return URLDecoder.decode(v, "UTF-8"); } catch (UnsupportedEncodingException | IllegalArgumentException e) { return v; }
    }
    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
