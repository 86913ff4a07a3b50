/*
 * Finds an APK in the latest GitHub release, fetches it and opens it for installation once its
 * digest matches. check reads the release API once, keeps the chosen asset in latest and compares
 * its version with the installed one. install relies on that cached asset and does nothing without
 * it. The download runs on a background thread that updates the volatile state and percent fields,
 * and status reports them to callers that poll for progress. Debuggable builds never report an
 * update.
 */
package mg.ramandimbson.sainascan;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Mise à jour : télécharge l'APK de la dernière release GitHub, vérifie son SHA-256
 * publié dans l'API GitHub (digest), puis ouvre l'installeur Android.
 */
public class Updater {

    /**
     * Release endpoint; check lets the sainascan.latest system property replace it.
     */
    private static final String LATEST =
        "https://api.github.com/repos/exampleUser/saina-scan-releases/releases/latest";

    private final Context context;
    /**
     * Written by the download thread and read by status from other threads, hence volatile.
     */
    private volatile String state = "idle"; // idle | downloading | permission | installing | error
    private volatile int percent = 0;
    /**
     * Set only by a successful check and kept for the object's lifetime, so later checks skip the
     * network.
     */
    private JSONObject latest;              // {version, url, sha256, size}

    public Updater(Context context) {
        this.context = context;
    }

    // Interroge l'API GitHub (résultat gardé en mémoire), jamais une page web statique.
    public synchronized JSONObject check() throws Exception {
        String current = context.getPackageManager()
            .getPackageInfo(context.getPackageName(), 0).versionName;
        // Base answer: available stays false unless a release with a usable APK is found and is
        // newer.
        JSONObject out = new JSONObject().put("current", current).put("available", false);
        if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
            return out.put("test", true); // pas de mise à jour en test
        if (latest == null) {
            HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("sainascan.latest", LATEST)).openConnection();
            connection.setRequestProperty("Accept", "application/vnd.github+json");
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            try {
                // Any status other than 200 returns the base answer and leaves latest null, so the
                // next call asks again.
                if (connection.getResponseCode() != 200) return out;
                JSONObject release = new JSONObject(new String(
                    LocalApi.readAll(connection.getInputStream()), StandardCharsets.UTF_8));
                JSONArray assets = release.optJSONArray("assets");
                for (int i = 0; assets != null && i < assets.length(); i++) {
                    JSONObject asset = assets.getJSONObject(i);
                    String digest = asset.optString("digest", "");
                    // Only an .apk asset with a sha256 digest qualifies, and the 7-character
                    // "sha256:" prefix is cut off. If several assets qualify, the last one wins. A
                    // leading v is dropped from the tag, so "v2.3" becomes "2.3".
                    if (asset.getString("name").endsWith(".apk") && digest.startsWith("sha256:")) {
                        latest = new JSONObject()
                            .put("version", release.getString("tag_name").replaceFirst("^v", ""))
                            .put("url", asset.getString("browser_download_url"))
                            .put("sha256", digest.substring(7))
                            .put("size", asset.optLong("size"));
                    }
                }
            } finally {
                connection.disconnect();
            }
            // No qualifying asset: latest stays null and the answer reports nothing available.
            if (latest == null) return out;
        }
        return out.put("version", latest.getString("version"))
            .put("size", latest.getLong("size"))
            .put("available", newer(latest.getString("version"), current));
    }

    // Compare numérique (9.1 < 9.10)
    static boolean newer(String candidate, String current) {
        // Missing parts count as 0. Example: "9.10" against "9.1" splits into [9,10] and [9,1],
        // and at index 1, 10 > 1 gives true. "1.2" against "1.2.0" has no differing part and gives
        // false.
        String[] a = candidate.split("\\."), b = current.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? num(a[i]) : 0;
            int y = i < b.length ? num(b[i]) : 0;
            if (x != y) return x > y;
        }
        return false;
    }

    private static int num(String s) {
        // Drops everything from the first non-digit, so "3-beta" reads as 3; a part with no
        // leading digit, such as "rc1", leaves an empty string whose parse fails and counts as 0.
        try { return Integer.parseInt(s.replaceAll("\\D.*", "")); } catch (Exception e) { return 0; }
    }

    public JSONObject status() throws Exception {
        return new JSONObject().put("state", state).put("percent", percent);
    }

    public synchronized void install() {
        // A second call during a download is ignored, and latest must come from an earlier check.
        if (latest == null || "downloading".equals(state)) return;
        state = "downloading";
        percent = 0;
        new Thread(() -> {
            try {
                String expected = latest.getString("sha256");
                File dir = new File(context.getCacheDir(), "updates");
                dir.mkdirs();
                // The name carries the first 12 hex characters of the expected digest, so a file
                // already fetched for this release is reused when its digest still matches.
                File apk = new File(dir, "SainaScan-" + expected.substring(0, 12) + ".apk");
                if (!apk.exists() || !expected.equalsIgnoreCase(digest(apk))) {
                    File[] old = dir.listFiles();
                    // Every other file in the folder, including a partial or mismatched copy, is
                    // deleted before the new download.
                    if (old != null) for (File f : old) f.delete(); // vide le dossier des mises à jour
                    download(latest.getString("url"), apk);
                    // A mismatch after download deletes the file and ends in the error state.
                    if (!expected.equalsIgnoreCase(digest(apk))) {
                        apk.delete();
                        throw new Exception("empreinte SHA-256 différente");
                    }
                }
                percent = 100;
                // From Android 8, installing APKs needs the per-app unknown sources grant. Without
                // it the settings screen opens and state becomes permission, so install must be
                // called again once the grant is given.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        && !context.getPackageManager().canRequestPackageInstalls()) {
                    // L'installation d'APK n'est pas encore autorisée : ouvre le réglage.
                    context.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + context.getPackageName()))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    state = "permission";
                } else {
                    // The APK is shared through the app's FileProvider authority with a read
                    // grant, so the installer can open a file kept in the cache directory.
                    Uri apkUri = FileProvider.getUriForFile(context,
                        context.getPackageName() + ".fileprovider", apk);
                    context.startActivity(new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(apkUri, "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_ACTIVITY_NEW_TASK));
                    state = "installing";
                }
            } catch (Exception e) {
                state = "error";
            }
        }).start();
    }

    private void download(String url, File out) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(true);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        try {
            if (connection.getResponseCode() != 200) throw new Exception("HTTP " + connection.getResponseCode());
            long total = connection.getContentLengthLong();
            try (InputStream in = connection.getInputStream();
                 FileOutputStream fileOut = new FileOutputStream(out)) {
                byte[] buffer = new byte[65536];
                long read = 0;
                for (int n; (n = in.read(buffer)) != -1;) {
                    fileOut.write(buffer, 0, n);
                    read += n;
                    // Progress is set only when the server sends a length; for example, 3 MB read
                    // of 12 MB gives 25. Without a length it stays at 0 until install sets 100.
                    if (total > 0) percent = (int) (read * 100 / total);
                }
            }
        } finally {
            connection.disconnect();
        }
    }

    private static String digest(File file) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            for (int n; (n = in.read(buffer)) != -1;) md.update(buffer, 0, n);
        }
        StringBuilder hex = new StringBuilder();
        // Two lowercase hex digits per byte, 64 characters for SHA-256; callers compare ignoring
        // case.
        for (byte b : md.digest()) hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
