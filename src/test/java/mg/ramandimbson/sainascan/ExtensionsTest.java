/*
 * Checks the extension store, installing, using and uninstalling extensions through the activity's
 * API, against SiteServer's repository and test site. Setup starts the server, encodes the
 * repository index URL and uninstalls the sample package, because loaded sources outlive a single
 * test. installed gives the file a package occupies on disk, so tests can check both the install
 * and its removal. The remaining tests cover refused signatures and package names, a source whose
 * site is unreachable, loading saved extensions at the next start, and the self-test that a
 * debuggable build runs from intent extras.
 */
package mg.ramandimbson.sainascan;

import static mg.ramandimbson.sainascan.host.SiteServer.FORGED;
import static mg.ramandimbson.sainascan.host.SiteServer.SAMPLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.nio.file.Files;

import mg.ramandimbson.sainascan.host.SiteServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ExtensionsTest {
    private String site;
    private String repo;
    private App app;

    @Before
    public void start() throws Exception {
        site = SiteServer.start();
        repo = App.q(site + "/repo/index.json");
        app = App.start();
        app.text("/api/ext/uninstall?pkg=" + SAMPLE); // sources live as long as the process
    }

    private File installed(String pkg) {
        // Each installed package is stored as <pkg>.ext in the exts folder of the app's files
        // directory.
        return new File(app.activity.getFilesDir(), "exts/" + pkg + ".ext");
    }

    private static String id() {
        // Returned as a string because the API reports source ids as strings.
        return String.valueOf(7_310_000_001L);
    }

    @Test
    public void repositoryListsItsExtensionsAndFallsBackToIndexJson() throws Exception {
        // notes.json is not an index, yet the repository is still read: the two listed extensions
        // come from index.json in the same folder.
        JSONObject store = new JSONObject(app.text("/api/ext/store?url=" + App.q(site + "/repo/notes.json")));
        JSONArray list = store.getJSONArray("extensions");
        assertEquals(2, list.length());
        JSONObject sample = list.getJSONObject(0);
        assertEquals(SAMPLE, sample.getString("pkg"));
        // The lib field is reported as the string "1.6", not as a number.
        assertEquals("1.6", sample.getString("lib"));
        assertEquals("[\"fr\"]", sample.getJSONArray("langs").toString());
        assertFalse(sample.getBoolean("nsfw") || sample.getBoolean("installed"));
        assertTrue(list.getJSONObject(1).getBoolean("nsfw"));

        // Under misc there is no repository index to fall back on, so the request fails with 400
        // and a text message.
        WebResourceResponse notRepo = app.get("/api/ext/store?url=" + App.q(site + "/misc/notes.json"));
        assertEquals(400, notRepo.getStatusCode());
        assertEquals("Ce n'est pas un dépôt d'extensions Mihon", App.body(notRepo));
    }

    @Test
    public void installedExtensionSearchesAndReadsTheSite() throws Exception {
        // Installing answers with the names of the sources the package provides.
        assertEquals("{\"sources\":[\"Sample\"]}", app.text("/api/ext/install?url=" + repo + "&pkg=" + SAMPLE));
        JSONObject source = new JSONArray(app.text("/api/ext/sources")).getJSONObject(0);
        assertEquals(id(), source.getString("id"));
        assertEquals("fr", source.getString("lang"));
        assertEquals(site, source.getString("home"));
        assertEquals(SAMPLE, source.getString("pkg"));
        // Once installed, the store listing marks the package as installed.
        assertTrue(new JSONObject(app.text("/api/ext/store?url=" + repo)).getJSONArray("extensions").getJSONObject(0).getBoolean("installed"));

        // The global search returns one entry per source, each with its own mangas. For "lune" the
        // sample source gives Lune Rouge first, then Lune Bleue.
        JSONArray search = new JSONArray(app.text("/api/ext/search?q=lune"));
        assertEquals(1, search.length());
        assertEquals("Sample", search.getJSONObject(0).getString("source"));
        JSONArray found = search.getJSONObject(0).getJSONArray("mangas");
        assertEquals("Lune Rouge", found.getJSONObject(0).getString("title"));
        assertEquals("Lune Bleue", found.getJSONObject(1).getString("title"));

        // search1 pages a single source by id. With an empty query, page 1 has a next page and
        // page 2 is the last one.
        JSONObject page1 = new JSONObject(app.text("/api/ext/search1?id=" + id() + "&q=&p=1"));
        assertTrue(page1.getBoolean("hasNext"));
        JSONObject page2 = new JSONObject(app.text("/api/ext/search1?id=" + id() + "&q=&p=2"));
        assertFalse(page2.getBoolean("hasNext"));
        assertEquals("Chat Noir", page2.getJSONArray("mangas").getJSONObject(0).getString("title"));

        JSONObject manga = new JSONObject(app.text("/api/ext/manga?id=" + id() + "&url=" + App.q("/manga/lune-rouge")));
        assertEquals("Aina", manga.getString("author"));
        // The relative manga URL is joined to the source's home to give the web link.
        assertEquals(site + "/manga/lune-rouge", manga.getString("web"));
        JSONArray chapters = manga.getJSONArray("chapters");
        assertEquals(3, chapters.length());
        // Chapters are listed newest first, and none is marked downloaded yet.
        assertEquals("Chapitre 3", chapters.getJSONObject(0).getString("name"));
        assertFalse(chapters.getJSONObject(0).getBoolean("downloaded"));

        String chapter = App.q("/chapter/lune-rouge/2");
        // The chapter endpoint reports only the page count. Pages are then fetched one by one by
        // index i.
        assertEquals("{\"count\":3}", app.text("/api/ext/chapter?id=" + id() + "&url=" + chapter));
        WebResourceResponse image = app.get("/api/ext/page?id=" + id() + "&url=" + chapter + "&i=1");
        assertEquals("image/png", image.getMimeType());
        assertTrue(android.graphics.BitmapFactory.decodeStream(image.getData()).getWidth() == 200);

        WebResourceResponse cover = app.get("/api/ext/cover?s=" + id() + "&u=" + App.q(site + "/img/lune-rouge/cover.png"));
        assertEquals(200, cover.getStatusCode());
        // A cover is fetched through the source named by s. An unknown source id answers 404 even
        // for the same image URL.
        assertEquals(404, app.get("/api/ext/cover?s=1&u=" + App.q(site + "/img/lune-rouge/cover.png")).getStatusCode());

        // Uninstalling answers {}, empties the source list and deletes the .ext file.
        assertEquals("{}", app.text("/api/ext/uninstall?pkg=" + SAMPLE));
        assertEquals("[]", app.text("/api/ext/sources"));
        assertFalse(installed(SAMPLE).exists());
    }

    @Test
    public void foreignSignaturesAndPackageNamesOutsideTheFolderAreRefused() throws Exception {
        // FORGED is signed with a key other than the repository's. The refusal leaves no file on
        // disk and no loaded source.
        WebResourceResponse refused = app.get("/api/ext/install?url=" + repo + "&pkg=" + FORGED);
        assertEquals(400, refused.getStatusCode());
        assertTrue(App.body(refused).startsWith("Signature de l'extension différente de celle du dépôt"));
        assertFalse(installed(FORGED).exists());
        assertEquals("[]", app.text("/api/ext/sources"));

        // The message shows the name with .ext added; a name that reaches outside the exts folder
        // is refused with 400.
        WebResourceResponse outside = app.get("/api/ext/uninstall?pkg=" + App.q("../../shared_prefs/x"));
        assertEquals(400, outside.getStatusCode());
        assertEquals("Nom de paquet invalide : ../../shared_prefs/x.ext", App.body(outside));
    }

    @Test
    public void aSourceWhoseSiteIsDownAnswersAnErrorEntry() throws Exception {
        System.setProperty("sainascan.site", "http://127.0.0.1:1"); // read when the source is created
        try {
            app.text("/api/ext/install?url=" + repo + "&pkg=" + SAMPLE);
        } finally {
            // Restoring the property in finally means later installs point at the live server even
            // if this install throws.
            System.setProperty("sainascan.site", site);
        }
        // An unreachable site does not fail the whole search. The source's entry carries an error
        // naming the host and port, and an empty list of mangas.
        JSONObject entry = new JSONArray(app.text("/api/ext/search?q=lune")).getJSONObject(0);
        assertEquals("Sample", entry.getString("source"));
        assertTrue(entry.getString("error").contains("127.0.0.1:1"));
        assertEquals(0, entry.getJSONArray("mangas").length());
    }

    @Test
    public void installedExtensionsLoadAgainAtTheNextStart() throws Exception {
        // Sets up what an earlier run would have left: two copies of the same package file, each
        // with a certificate stored under "key:" plus its name. Only the sample is expected to
        // load, because "other" is paired with a different certificate.
        Context context = RuntimeEnvironment.getApplication();
        File dir = new File(context.getFilesDir(), "exts");
        dir.mkdirs();
        File apk = new File(SiteServer.EXT, SAMPLE + ".apk");
        Files.copy(apk.toPath(), new File(dir, SAMPLE + ".ext").toPath());
        Files.copy(apk.toPath(), new File(dir, "other.ext").toPath());
        context.getSharedPreferences("extensions", 0).edit()
            .putString("key:" + SAMPLE, SiteServer.certificate("repo.p12"))
            .putString("key:other", SiteServer.certificate("other.p12")).commit();

        App next = App.start();
        JSONArray sources = new JSONArray();
        // Saved extensions load in the background after start, so the sources are polled for up to
        // about 10 seconds.
        for (int i = 0; i < 100 && sources.length() == 0; i++, Thread.sleep(100))
            sources = new JSONArray(next.text("/api/ext/sources"));
        assertEquals(1, sources.length());
        assertEquals(SAMPLE, sources.getJSONObject(0).getString("pkg"));
        assertEquals("Sample", new JSONArray(next.text("/api/ext/search?q=chat")).getJSONObject(0).getString("source"));
    }

    @Test
    public void debuggableBuildRunsTheExtensionSelfTestFromItsIntent() throws Exception {
        // Marking the application debuggable lets MainActivity run the self-test named by the
        // extras: the store URL, the package and the search query.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        App.start(new Intent().putExtra("exttest_store", site + "/repo/index.json")
            .putExtra("exttest_pkg", SAMPLE).putExtra("exttest_q", "chat"));
        String log = "";
        // The log lines tagged SainaScan are gathered again and again, for up to about 10 seconds,
        // until the search step has been logged.
        for (int i = 0; i < 100 && !log.contains("TEST search"); i++, Thread.sleep(100)) {
            StringBuilder all = new StringBuilder();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SainaScan")) all.append(item.msg).append('\n');
            log = all.toString();
        }
        // Splitting with limit -1 keeps the trailing parts, so the number of parts minus one
        // counts the matches. For example, "a X b" gives 2 parts, which means 1 install line: the
        // install ran exactly once.
        assertEquals(log, 1, log.split("TEST install \\{\"sources\":\\[\"Sample\"]}", -1).length - 1);
        assertFalse(log, log.contains("TEST échec"));
        assertTrue(log, log.contains("TEST sources [{\"id\":\"" + id() + "\""));
        assertTrue(log, log.contains("\"title\":\"Chat Noir\""));
    }
}
