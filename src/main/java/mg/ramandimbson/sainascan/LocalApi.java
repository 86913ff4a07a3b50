package mg.ramandimbson.sainascan;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * API HTTP servie au WebView : fichiers des dossiers de mangas et
 * endpoints des extensions.
 */
public class LocalApi {

    private static final Pattern IMG = Pattern.compile("(?i).*\\.(jpe?g|png|webp|gif|avif)$");

    private static final File DEFAULT =
            new File(android.os.Environment.getExternalStorageDirectory(), "Documents/Mangas");

    /** Dossiers racines, remplaces en bloc a chaque modification. */
    private static volatile List<File> folders = java.util.Collections.singletonList(DEFAULT);

    /** Nom de serie affiche → dossier reel. */
    private static volatile java.util.Map<String, File> seriesDirs = new HashMap<>();

    public static File root() { return DEFAULT; }

    public static List<File> folders() { return folders; }

    /** Ajoute un dossier si pas deja present. */
    public static synchronized boolean addFolder(File dir) {
        if (folders.contains(dir)) return false;
        List<File> next = new ArrayList<>(folders);
        next.add(dir);
        folders = java.util.Collections.unmodifiableList(next);
        return true;
    }

    /** Retire un dossier, sauf le dossier par defaut. */
    public static synchronized void removeFolder(File dir) {
        if (dir.equals(DEFAULT)) return;
        List<File> next = new ArrayList<>(folders);
        next.remove(dir);
        folders = java.util.Collections.unmodifiableList(next);
    }

    public static void saveFolders(android.content.Context ctx) {
        StringBuilder raw = new StringBuilder();
        for (File f : folders) {
            if (!f.equals(DEFAULT)) raw.append(f.getPath()).append('\n');
        }
        ctx.getSharedPreferences("sainascan", android.content.Context.MODE_PRIVATE).edit().putString("folders", raw.toString()).apply();
    }

    private JSONArray foldersJson() throws Exception {
        String prefix = android.os.Environment.getExternalStorageDirectory().getPath() + File.separator;
        JSONArray arr = new JSONArray();
        for (File f : folders) {
            String path = f.getPath();
            String label = path.startsWith(prefix) ? path.substring(prefix.length()) : path;
            arr.put(new JSONObject().put("path", path).put("label", label)
                    .put("default", f.equals(DEFAULT)).put("exists", f.isDirectory()));
        }
        return arr;
    }

    /** Chemins courts des dossiers racines, separes par des virgules. */
    static String rootLabel() {
        String prefix = android.os.Environment.getExternalStorageDirectory().getPath() + File.separator;
        StringBuilder label = new StringBuilder();
        for (File f : folders) {
            String path = f.getPath();
            if (label.length() > 0) label.append(", ");
            label.append(path.startsWith(prefix) ? path.substring(prefix.length()) : path);
        }
        return label.toString();
    }

    private final android.content.Context context;
    private final Runnable openFolder;
    private final Runnable askNotifications;
    private final java.util.function.Consumer<String> openUrl;
    private final Voice voice;
    private final File cache;
    private final Updater updater;

    public LocalApi(android.content.Context context, Runnable openFolder,
                    Runnable askNotifications, java.util.function.Consumer<String> openUrl) {
        this.context = context;
        this.openFolder = openFolder;
        this.askNotifications = askNotifications;
        this.openUrl = openUrl;
        this.updater = new Updater(context);
        this.voice = new Voice(context);
        this.cache = new File(context.getCacheDir(), "voice");
        cache.mkdirs();
    }

    public WebResourceResponse handle(Uri uri) {
        String path = uri.getPath();
        if (path == null) return null;
        try {
            switch (path) {
                case "/api/ping": return text("ok");
                case "/api/voice/page":
                    return json(bubbles(param(uri, "s"), param(uri, "c"), param(uri, "p")));
                case "/api/music":
                    JSONObject music = new JSONObject();
                    for (String mood : new String[]{"calme", "action", "tension"})
                        music.put(mood, new JSONArray().put("/music/" + mood + ".opus"));
                    return json(music);
                case "/api/voice":
                    return json(new JSONObject().put("available", true));
                case "/api/ext/sources":
                    return response("application/json", mg.ramandimbson.sainascan.ext.Extensions.sourcesJson().getBytes(java.nio.charset.StandardCharsets.UTF_8));
                case "/api/ext/search":
                    return response("application/json",
                            mg.ramandimbson.sainascan.ext.Extensions.searchJson(param(uri, "q")).getBytes(java.nio.charset.StandardCharsets.UTF_8));
                case "/api/ext/search1":
                    return jsonText(mg.ramandimbson.sainascan.ext.Extensions.searchOneJson(param(uri, "id"), param(uri, "q"),
                            Integer.parseInt(orDefault(param(uri, "p"), "1"))));
                case "/api/ext/manga":
                    return jsonText(mg.ramandimbson.sainascan.ext.Extensions.mangaDetailsJson(param(uri, "id"), param(uri, "url")));
                case "/api/ext/chapter":
                    return jsonText(mg.ramandimbson.sainascan.ext.Extensions.chapterPagesJson(param(uri, "id"), param(uri, "url")));
                case "/api/ext/page":
                    return sniffedImage(mg.ramandimbson.sainascan.ext.Extensions.pageImage(param(uri, "id"), param(uri, "url"),
                            Integer.parseInt(param(uri, "i"))));
                case "/api/ext/cover":
                    byte[] cover = mg.ramandimbson.sainascan.ext.Extensions.coverBytes(Long.parseLong(param(uri, "s")), param(uri, "u"));
                    if (cover == null) return error(404, "pas de couverture");
                    return image(cover, param(uri, "u"));
                case "/api/ext/install":
                    return response("application/json",
                            mg.ramandimbson.sainascan.ext.Extensions.install(param(uri, "url"), param(uri, "pkg")).getBytes(java.nio.charset.StandardCharsets.UTF_8));
                case "/api/ext/download":
                    return jsonText(mg.ramandimbson.sainascan.ext.Extensions.downloadJson(
                            param(uri, "id"), param(uri, "url"), orDefault(param(uri, "i"), "all")));
                case "/api/ext/downloads":
                    return jsonText(mg.ramandimbson.sainascan.ext.Downloads.statusJson());
                case "/api/ext/store":
                    return response("application/json", mg.ramandimbson.sainascan.ext.Extensions.storeJson(param(uri, "url")).getBytes(java.nio.charset.StandardCharsets.UTF_8));
                case "/api/ext/uninstall":
                    return jsonText(mg.ramandimbson.sainascan.ext.Extensions.uninstall(param(uri, "pkg")));
                case "/api/ext/activate":
                    askNotifications.run();
                    return jsonText(mg.ramandimbson.sainascan.ext.Extensions.activate(
                            orDefault(param(uri, "url"), mg.ramandimbson.sainascan.ext.Extensions.DEFAULT_STORE),
                            orDefault(param(uri, "langs"), "fr,en"), param(uri, "pkgs")));
                case "/api/ext/activation":
                    return jsonText(mg.ramandimbson.sainascan.ext.Extensions.activationJson());
                case "/api/folders":
                    return json(foldersJson());
                case "/api/voice/say":
                    return response("audio/wav", voice.say(
                            param(uri, "t"), orDefault(param(uri, "m"), "calm"),
                            Double.parseDouble(orDefault(param(uri, "v"), "1")), orDefault(param(uri, "g"), "fille")));
                case "/api/open-folder":
                    openFolder.run();
                    return text("ok");
                case "/api/open-url":
                    String target = param(uri, "u");
                    if (!target.startsWith("https://reader.example/")) return error(400, "adresse refusée");
                    openUrl.accept(target);
                    return text("ok");
                case "/api/update":
                    return json(updater.check());
                case "/api/update/status":
                    return json(updater.status());
                case "/api/update/install":
                    updater.install();
                    return json(updater.status());
                case "/api/folders/remove":
                    removeFolder(new File(param(uri, "p")));
                    saveFolders(context);
                    return json(foldersJson());
                case "/api/app-info":
                    return json(new JSONObject()
                            .put("platform", "android")
                            .put("version", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName));
                case "/api/series": return json(series());
                case "/api/chapters": return json(chapters(param(uri, "s")));
                case "/api/pages": return json(new JSONArray(pages(param(uri, "s"), param(uri, "c"))));
                case "/cover":
                    String chapter = param(uri, "c");
                    if (chapter.isEmpty()) {
                        // Sans chapitre demande, couverture du premier chapitre.
                        JSONArray chapters = chapters(param(uri, "s"));
                        if (chapters.length() == 0) return error(404, "pas de couverture");
                        chapter = chapters.getJSONObject(0).getString("name");
                    }
                    int width = Integer.parseInt(orDefault(param(uri, "w"), "0"));
                    if (width > 0) return thumbnail(param(uri, "s"), chapter, width);
                    List<String> first = pages(param(uri, "s"), chapter);
                    if (first.isEmpty()) return error(404, "pas de couverture");
                    return image(pageBytes(param(uri, "s"), chapter, first.get(0)), first.get(0));
                case "/page":
                    return image(pageBytes(param(uri, "s"), param(uri, "c"), param(uri, "p")), param(uri, "p"));
            }
            return null;
        } catch (Exception e) {
            return error(400, String.valueOf(e.getMessage()));
        }
    }

    private static String param(Uri uri, String name) {
        String value = uri.getQueryParameter(name);
        return value == null ? "" : value;
    }

    private static String orDefault(String value, String fallback) {
        return value == null || value.isEmpty() ? fallback : value;
    }

    /** Resout un chemin ; echoue s'il sort d'une des racines valides. */
    private static File safe(String... parts) throws Exception {
        File file = seriesDirs.get(parts[0]);
        if (file == null) file = new File(root(), parts[0]);
        for (int k = 1; k < parts.length; k++) file = new File(file, parts[k]);
        String target = file.getCanonicalPath();
        for (File root : folders) {
            String base = root.getCanonicalPath();
            if (target.equals(base) || target.startsWith(base + File.separator)) return file;
        }
        throw new Exception("chemin interdit");
    }

    // Entrees a cacher : fichiers caches et fichiers temporaires.
    private static boolean ignored(String name) {
        return name.startsWith(".") || name.toLowerCase(java.util.Locale.ROOT).matches(".*(_tmp|\\.tmp)$");
    }

    // Type d'un chapitre d'apres son contenu : dir / cbz / pdfn.
    private static String type(File file) {
        if (file.isDirectory()) {
            String[] names = file.list();
            if (names != null) for (String name : names) {
                if (IMG.matcher(name).matches()) return "dir";
            }
            return null;
        }
        String name = file.getName().toLowerCase(java.util.Locale.ROOT);
        if (name.endsWith(".cbz") || name.endsWith(".zip")) return "cbz";
        if (name.endsWith(".pdf")) return "pdfn";
        return null;
    }

    private JSONObject series() throws Exception {
        root().mkdirs();
        // Un dossier devient une serie s'il contient des chapitres, meme
        // imbrique dans des sous-dossiers. Un nom deja pris recoit le nom du parent.
        java.util.Map<String, File> found = new java.util.LinkedHashMap<>();
        for (File start : folders) find(start, 0, found);
        seriesDirs = found;
        List<String> names = new ArrayList<>(found.keySet());
        java.util.Collections.sort(names, NATURAL);
        JSONArray array = new JSONArray();
        for (String name : names) {
            array.put(new JSONObject().put("name", name)
                    .put("chapters", chapters(found.get(name)).length()));
        }
        return new JSONObject().put("root", rootLabel()).put("series", array);
    }

    private static void find(File dir, int depth, java.util.Map<String, File> found) {
        if (found.containsValue(dir)) return;
        if (chapters(dir).length() > 0) {
            String base = dir.getName();
            String key = found.containsKey(base) ? base + " (" + dir.getParentFile().getName() + ")" : base;
            found.put(key, dir);
            return;
        }
        String[] children = dir.list();
        if (children == null || depth >= 5) return;
        for (String child : children) {
            File sub = new File(dir, child);
            if (ignored(child) || !sub.isDirectory()) continue;
            if (depth == 0 && child.equals("Android")) continue;
            find(sub, depth + 1, found);
        }
    }

    private JSONArray chapters(String series) throws Exception {
        return chapters(safe(series));
    }

    private static JSONArray chapters(File seriesDir) {
        // Chapitres en dossier, cbz ou pdf, ranges dans l'ordre naturel.
        String[] children = seriesDir.list();
        JSONArray array = new JSONArray();
        if (children == null) return array;
        java.util.Arrays.sort(children, NATURAL);
        for (String name : children) {
            if (ignored(name)) continue;
            String type = type(new File(seriesDir, name));
            if (type == null) continue;
            try { array.put(new JSONObject().put("name", name).put("type", type)); }
            catch (org.json.JSONException ignored) { /* saisie toujours valide */ }
        }
        return array;
    }

    /** Comparaison naturelle des noms : 2 < 10. */
    static final java.util.Comparator<String> NATURAL = (a, b) -> {
        int i = 0, j = 0;
        while (i < a.length() && j < b.length()) {
            char x = a.charAt(i), y = b.charAt(j);
            if (Character.isDigit(x) && Character.isDigit(y)) {
                int i2 = i; while (i2 < a.length() && Character.isDigit(a.charAt(i2))) i2++;
                int j2 = j; while (j2 < b.length() && Character.isDigit(b.charAt(j2))) j2++;
                String na = a.substring(i, i2).replaceFirst("^0+(?=.)", "");
                String nb = b.substring(j, j2).replaceFirst("^0+(?=.)", "");
                if (na.length() != nb.length()) return na.length() - nb.length();
                int dc = na.compareTo(nb); if (dc != 0) return dc;
                i = i2; j = j2;
                continue;
            }
            int c = Character.compare(Character.toLowerCase(x), Character.toLowerCase(y));
            if (c != 0) return c;
            i++; j++;
        }
        return (a.length() - i) - (b.length() - j);
    };

    /** CBZ ouverts gardes en cache : evite de rouvrir le zip a chaque page. */
    private final java.util.Map<String, java.util.zip.ZipFile> zips = new java.util.LinkedHashMap<String, java.util.zip.ZipFile>(8, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(java.util.Map.Entry<String, java.util.zip.ZipFile> eldest) {
            if (size() <= 4) return false;
            try { eldest.getValue().close(); } catch (Exception ignored) { }
            return true;
        }
    };

    private synchronized java.util.zip.ZipFile zip(File file) throws Exception {
        String key = file.getPath() + ":" + file.lastModified();
        java.util.zip.ZipFile archive = zips.get(key);
        if (archive == null) {
            archive = new java.util.zip.ZipFile(file);
            zips.put(key, archive);
        }
        return archive;
    }

    private List<String> pages(String series, String chapter) throws Exception {
        File source = safe(series, chapter);
        String type = type(source);
        ArrayList<String> names = new ArrayList<>();
        if ("dir".equals(type)) {
            // Images du dossier de chapitre.
            String[] children = source.list();
            if (children != null) for (String name : children) {
                if (IMG.matcher(name).matches()) names.add(name);
            }
        } else if ("cbz".equals(type)) {
            // Under the lock that zip() evicts with, so no other request closes the archive mid-listing.
            synchronized (this) {
                java.util.zip.ZipFile archive = zip(source);
                Enumeration<? extends ZipEntry> entries = archive.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    if (!entry.isDirectory() && IMG.matcher(entry.getName()).matches()
                            && !entry.getName().startsWith("__MACOSX")) {
                        names.add(entry.getName());
                    }
                }
            }
        } else if ("pdfn".equals(type)) {
            // Pages numerotees de 1 au nombre de pages du PDF.
            try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(source, ParcelFileDescriptor.MODE_READ_ONLY);
                 PdfRenderer renderer = new PdfRenderer(fd)) {
                for (int p = 1; p <= renderer.getPageCount(); p++) names.add(String.valueOf(p));
            }
            return names;
        }
        java.util.Collections.sort(names, NATURAL);
        return names;
    }

    private byte[] pageBytes(String series, String chapter, String page) throws Exception {
        File source = safe(series, chapter);
        String type = type(source);
        if ("dir".equals(type)) return readAll(new FileInputStream(safe(series, chapter, page)));
        if ("cbz".equals(type)) {
            synchronized (this) {
                java.util.zip.ZipFile archive = zip(source);
                ZipEntry entry = archive.getEntry(page);
                if (entry == null) throw new Exception("page introuvable");
                return readAll(archive.getInputStream(entry));
            }
        }
        synchronized (this) {
            try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(source, ParcelFileDescriptor.MODE_READ_ONLY);
                 PdfRenderer renderer = new PdfRenderer(fd);
                 PdfRenderer.Page pdfPage = renderer.openPage(Integer.parseInt(page) - 1)) {
                float scale = Math.min(3f, 1400f / pdfPage.getWidth());
                Bitmap bitmap = Bitmap.createBitmap(Math.round(pdfPage.getWidth() * scale),
                        Math.round(pdfPage.getHeight() * scale), Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(Color.WHITE);
                pdfPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 88, out);
                bitmap.recycle();
                return out.toByteArray();
            }
        }
    }

    /** Miniature JPEG redimensionnee a la largeur demandee, gardee en cache disque. */
    private WebResourceResponse thumbnail(String series, String chapter, int width) throws Exception {
        File thumbs = new File(context.getCacheDir(), "thumbs");
        thumbs.mkdirs();
        File cached = new File(thumbs, sha1(series + "\u0000" + chapter + "\u0000" + width) + ".jpg");
        if (!cached.exists()) {
            List<String> all = pages(series, chapter);
            if (all.isEmpty()) return error(404, "pas de couverture");
            byte[] source = pageBytes(series, chapter, all.get(0));
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(source, 0, source.length, bounds);
            bounds.inSampleSize = 1;
            while ((bounds.outWidth / (bounds.inSampleSize * 2)) >= width) bounds.inSampleSize *= 2;
            bounds.inJustDecodeBounds = false;
            Bitmap decoded = BitmapFactory.decodeByteArray(source, 0, source.length, bounds);
            if (decoded == null) return error(404, "image illisible");
            int height = Math.max(1, decoded.getHeight() * width / decoded.getWidth());
            Bitmap scaled = Bitmap.createScaledBitmap(decoded, width, height, true);
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(cached)) {
                scaled.compress(Bitmap.CompressFormat.JPEG, 82, out);
            }
            if (scaled != decoded) scaled.recycle();
            decoded.recycle();
        }
        return response("image/jpeg", readAll(new FileInputStream(cached)));
    }

    /** Bulles de dialogue d'une page, gardees en cache disque. */
    private JSONObject bubbles(String series, String chapter, String page) throws Exception {
        String cacheKey = sha1(series + "\u0000" + chapter + "\u0000" + page);
        File cached = new File(cache, cacheKey + ".json");
        if (cached.exists()) {
            return new JSONObject(new String(readAll(new FileInputStream(cached)), java.nio.charset.StandardCharsets.UTF_8));
        }
        byte[] data = pageBytes(series, chapter, page);
        Bitmap source = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (source == null) throw new Exception("image illisible");
        JSONObject computed = Bubbles.read(source);
        source.recycle();
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(cached)) {
            out.write(computed.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        return computed;
    }

    static byte[] readAll(InputStream stream) throws Exception {
        try (InputStream in = stream; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
            return out.toByteArray();
        }
    }

    private static String sha1(String source) throws Exception {
        java.security.MessageDigest digest = java.security.MessageDigest.getInstance("SHA-1");
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest(source.getBytes(java.nio.charset.StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static WebResourceResponse response(String type, byte[] body) {
        // Les images se cachent 24 h, le reste n'est jamais mis en cache.
        java.util.Map<String, String> headers = new HashMap<>();
        headers.put("Cache-Control", type.startsWith("image/") ? "max-age=86400" : "no-store");
        headers.put("Access-Control-Allow-Origin", "*");
        return new WebResourceResponse(type, "utf-8", 200, "OK", headers,
                new ByteArrayInputStream(body));
    }

    private static WebResourceResponse json(Object value) {
        return response("application/json", value.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    private static WebResourceResponse jsonText(String value) {
        return response("application/json", value.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    private static WebResourceResponse sniffedImage(byte[] data) {
        String type = data.length > 3 && (data[0] & 0xff) == 0x89 && data[1] == 'P' ? "image/png"
                : data.length > 11 && data[8] == 'W' && data[9] == 'E' && data[10] == 'B' ? "image/webp"
                : data.length > 3 && data[0] == 'G' && data[1] == 'I' ? "image/gif" : "image/jpeg";
        return response(type, data);
    }

    private static WebResourceResponse text(String value) {
        return response("text/plain", value.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    private static WebResourceResponse image(byte[] body, String name) {
        String lower = name.toLowerCase(java.util.Locale.ROOT);
        String type = lower.endsWith(".png") ? "image/png"
                : lower.endsWith(".webp") ? "image/webp"
                : lower.endsWith(".gif") ? "image/gif" : "image/jpeg";
        return response(type, body);
    }

    private static WebResourceResponse error(int status, String message) {
        return new WebResourceResponse("text/plain", "utf-8", status,
                status == 404 ? "Not Found" : "Bad Request", new HashMap<String, String>(),
                new ByteArrayInputStream(message.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
    }
}
