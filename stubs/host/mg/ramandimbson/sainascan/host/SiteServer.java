// Stand-in for the web: a small server on this machine that holds the site the sample extension
// reads (a catalogue of series, chapters, covers and placeholder page images), the extension
// repository (index and signed APKs that pom.xml builds into target/ext) and the release feed.
package mg.ramandimbson.sainascan.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SiteServer {
    public static final String SAMPLE = "eu.kanade.tachiyomi.extension.fr.sample";
    /** Listed in the repository but signed with another key than its signingKey. */
    public static final String FORGED = "eu.kanade.tachiyomi.extension.en.forged";
    public static final File EXT = new File("target/ext");
    /** The release that the feed offers, and its APK. */
    public static final String RELEASE = "1.10.0";

    /** slug, title, author, chapters, pages per chapter, colour, chapters listed but not yet online, title on its own page. */
    private static final String[][] SERIES = {
        {"lune-rouge", "Lune Rouge", "Aina", "3", "3", "c62828", "0", "Lune Rouge"},
        {"lune-bleue", "Lune Bleue", "Hery", "2", "2", "1565c0", "0", "Lune Bleue"},
        {"chat-noir", "Chat Noir", "Soa", "2", "2", "2e7d32", "1", "Chat Noir"},
        {"sans-nom", "Sans Nom", "Rova", "1", "1", "6a1b9a", "0", ""},
    };
    private static final int PAGE_SIZE = 2;

    private static String base;
    /** Digest the release feed gives for its APK; a test may set a wrong one. */
    public static volatile String releaseDigest;
    /** While a test holds it closed, images and APKs wait for it: the transfers are then under way. */
    public static volatile java.util.concurrent.CountDownLatch gate = new java.util.concurrent.CountDownLatch(0);

    private SiteServer() {}

    /** Starts the server once and points the sample extension and the updater at it. */
    public static synchronized String start() throws Exception {
        if (base != null) return base;
        // Binds only the loopback address on a port the system picks, so unlike a site on the web
        // its address changes each run and reaches the extension and the updater only through the
        // two properties set below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            try {
                answer(exchange);
            } catch (Exception e) {
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("sainascan.site", base);
        System.setProperty("sainascan.latest", base + "/releases/latest");
        releaseDigest = "sha256:" + hex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(releaseApk().toPath())));
        return base;
    }

    /** SHA-256 of the certificate of a keystore that signs the repository's APKs. */
    public static String certificate(String keystore) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(new File(EXT, keystore))) {
            ks.load(in, "android".toCharArray());
        }
        return hex(MessageDigest.getInstance("SHA-256").digest(ks.getCertificate("ext").getEncoded()));
    }

    private static File releaseApk() {
        return new File("target/resources.ap_");
    }

    private static void answer(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        String[] part = path.substring(1).split("/");
        if (path.startsWith("/img/") || path.startsWith("/repo/apk/")) gate.await();
        if (path.equals("/api/search")) {
            json(exchange, search(query.getOrDefault("q", ""), Integer.parseInt(query.getOrDefault("page", "1"))));
        } else if (part.length == 3 && part[0].equals("api") && part[1].equals("manga") && series(part[2]) != null) {
            json(exchange, manga(series(part[2])));
        } else if (part.length == 4 && part[0].equals("api") && part[1].equals("chapter") && series(part[2]) != null) {
            String[] s = series(part[2]);
            int chapter = Integer.parseInt(part[3]);
            if (chapter < 1 || chapter > Integer.parseInt(s[3])) { send(exchange, 404, "text/plain", new byte[0]); return; }
            JSONArray pages = new JSONArray();
            for (int p = 1; p <= Integer.parseInt(s[4]); p++) pages.put("/img/" + s[0] + "/" + chapter + "/" + p + ".png");
            json(exchange, new JSONObject().put("pages", pages));
        } else if (part.length >= 3 && part[0].equals("img") && series(part[1]) != null) {
            send(exchange, 200, "image/png", png(series(part[1]), path));
        } else if (path.equals("/repo/index.json")) {
            json(exchange, index());
        } else if (part.length == 3 && path.startsWith("/repo/apk/") && new File(EXT, part[2]).isFile()) {
            send(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(new File(EXT, part[2]).toPath()));
        } else if (path.endsWith(".json")) {
            json(exchange, new JSONObject().put("name", "pas un dépôt"));
        } else if (path.equals("/releases/latest")) {
            JSONObject asset = new JSONObject().put("name", "SainaScan-" + RELEASE + ".apk")
                .put("browser_download_url", base + "/releases/SainaScan-" + RELEASE + ".apk")
                .put("size", releaseApk().length()).put("digest", releaseDigest);
            json(exchange, new JSONObject().put("tag_name", "v" + RELEASE).put("assets", new JSONArray().put(asset)));
        } else if (path.equals("/releases/SainaScan-" + RELEASE + ".apk")) {
            send(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(releaseApk().toPath()));
        } else {
            send(exchange, 404, "text/plain", "introuvable".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String[] series(String slug) {
        for (String[] s : SERIES) if (s[0].equals(slug)) return s;
        return null;
    }

    private static JSONObject search(String q, int page) throws Exception {
        JSONArray all = new JSONArray();
        for (String[] s : SERIES) {
            if (s[1].toLowerCase(Locale.ROOT).contains(q.toLowerCase(Locale.ROOT)))
                all.put(new JSONObject().put("url", "/manga/" + s[0]).put("title", s[1]).put("cover", "/img/" + s[0] + "/cover.png"));
        }
        JSONArray mangas = new JSONArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(all.length(), page * PAGE_SIZE); i++) mangas.put(all.get(i));
        return new JSONObject().put("mangas", mangas).put("hasNext", page * PAGE_SIZE < all.length());
    }

    private static JSONObject manga(String[] s) throws Exception {
        JSONArray chapters = new JSONArray();
        for (int c = Integer.parseInt(s[3]) + Integer.parseInt(s[6]); c >= 1; c--) {
            chapters.put(new JSONObject().put("url", "/chapter/" + s[0] + "/" + c).put("name", "Chapitre " + c)
                .put("number", c).put("date", 1_700_000_000_000L + c * 86_400_000L));
        }
        return new JSONObject().put("title", s[7]).put("author", s[2]).put("cover", "/img/" + s[0] + "/cover.png")
            .put("description", s[1] + ", par " + s[2] + ".").put("genre", "Aventure").put("status", 1)
            .put("chapters", chapters);
    }

    /** The repository index, in the format that extension repositories publish. */
    private static JSONObject index() throws Exception {
        JSONArray extensions = new JSONArray()
            .put(extension(SAMPLE, "Sample", "fr", ""))
            .put(extension(FORGED, "Forged", "en", "NSFW"));
        return new JSONObject().put("name", "Dépôt d'exemple").put("signingKey", certificate("repo.p12"))
            .put("extensionList", new JSONObject().put("extensions", extensions));
    }

    private static JSONObject extension(String pkg, String name, String lang, String warning) throws Exception {
        return new JSONObject().put("packageName", pkg).put("name", name).put("versionName", "1.6.3")
            .put("extensionLib", "1.6").put("contentWarning", warning)
            .put("sources", new JSONArray().put(new JSONObject().put("language", lang).put("name", name)))
            .put("resources", new JSONObject().put("apkUrl", base + "/repo/apk/" + pkg + ".apk"));
    }

    /** A placeholder page: one solid colour per series, a lighter band per page. */
    private static byte[] png(String[] s, String path) throws Exception {
        BufferedImage image = new BufferedImage(200, 300, BufferedImage.TYPE_INT_RGB);
        int colour = Integer.parseInt(s[5], 16);
        int band = Math.abs(path.hashCode()) % 250;
        for (int y = 0; y < 300; y++)
            for (int x = 0; x < 200; x++)
                image.setRGB(x, y, y >= band && y < band + 40 ? Color.WHITE.getRGB() : colour);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void json(HttpExchange exchange, JSONObject body) throws Exception {
        send(exchange, 200, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws java.io.IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }

    static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(String.format("%02x", b));
        return out.toString();
    }
}
