/*
 * Covers chapter downloads and extension activation through the activity's API, using the local
 * SiteServer and its sample repository. Every test starts with the sample package uninstalled and
 * works from the encoded index URL. Background work is followed by polling a JSON status path
 * until its state matches. To keep work in progress while a test inspects status and the
 * ActivationService notifications, a test replaces SiteServer.gate with a closed CountDownLatch.
 * It counts the latch down once it has looked, and the @After method counts it down again in case
 * a test failed first.
 */
package mg.ramandimbson.sainascan;

import static mg.ramandimbson.sainascan.host.SiteServer.FORGED;
import static mg.ramandimbson.sainascan.host.SiteServer.SAMPLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipFile;

import mg.ramandimbson.sainascan.ext.ActivationService;
import mg.ramandimbson.sainascan.host.SiteServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    /**
     * The source id the sample extension is expected to report. ExtensionsTest.id() uses the same
     * value.
     */
    private static final String ID = "7310000001";
    private String repo;
    private App app;

    @Before
    public void start() throws Exception {
        repo = App.q(SiteServer.start() + "/repo/index.json");
        app = App.start();
        // Installed sources stay loaded for the whole process, so a package left over from an
        // earlier test would change the counts here.
        app.text("/api/ext/uninstall?pkg=" + SAMPLE);
    }

    @After
    public void openGate() {
        // Counting down here releases any work still blocked on a latch that a test set but never
        // opened, for example after a failed assertion.
        SiteServer.gate.countDown();
    }

    /** Waits until the state that [path] reports reaches [reached]. */
    private JSONObject until(String path, java.util.function.Predicate<JSONObject> reached) throws Exception {
        JSONObject state = new JSONObject(app.text(path));
        // The loop polls at most 200 times, 50 ms apart, which is about 10 seconds. After that it
        // returns the last state even if the predicate never held, so the caller's own assertion
        // reports the failure.
        for (int i = 0; i < 200 && !reached.test(state); i++, Thread.sleep(50)) state = new JSONObject(app.text(path));
        return state;
    }

    /** Waits for the background work that the JSON at [path] reports. */
    private JSONObject finished(String path) throws Exception {
        // If the JSON has no "running" field, optBoolean gives false, so the work counts as
        // finished.
        return until(path, state -> !state.optBoolean("running"));
    }

    private Notification tick(int id) {
        // Advancing the main looper by one second runs the posted notification updates first. In
        // these tests id 41 is the progress notification and id 42 is the summary.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return shadowOf(app.activity.getSystemService(NotificationManager.class)).getNotification(id);
    }

    @Test
    public void chaptersAreSavedAsCbzAndJoinTheLibrary() throws Exception {
        app.text("/api/ext/install?url=" + repo + "&pkg=" + SAMPLE);
        String manga = "/api/ext/manga?id=" + ID + "&url=" + App.q("/manga/lune-bleue");
        app.text(manga);
        // Of the indices 1, x and 9, only one chapter is queued, as the expected {"added":1}
        // shows.
        assertEquals("{\"added\":1}", app.text("/api/ext/download?id=" + ID + "&url=" + App.q("/manga/lune-bleue") + "&i=1,x,9"));
        JSONObject status = finished("/api/ext/downloads");
        assertEquals("done", status.getJSONArray("items").getJSONObject(0).getString("state"));

        // A finished chapter is written as a CBZ file under the library root, in a folder named
        // after the manga title, with two page entries.
        File cbz = new File(LocalApi.root(), "Lune Bleue/Chapitre 1.cbz");
        try (ZipFile zip = new ZipFile(cbz)) {
            assertEquals(2, zip.size());
            assertTrue(zip.getEntry("002.png") != null);
        }
        JSONArray chapters = new JSONArray(app.text("/api/chapters?s=" + App.q("Lune Bleue")));
        assertEquals("Chapitre 1.cbz", chapters.getJSONObject(0).getString("name"));
        // The saved chapter is then served like any local chapter: the series is the title, the
        // chapter is the file name and the page is the entry name.
        assertEquals("image/png", app.get("/page?s=" + App.q("Lune Bleue") + "&c=" + App.q("Chapitre 1.cbz") + "&p=001.png").getMimeType());

        // Chapter 1 is already there: "all" adds chapter 2 alone.
        assertEquals("{\"added\":1}", app.text("/api/ext/download?id=" + ID + "&url=" + App.q("/manga/lune-bleue") + "&i=all"));
        finished("/api/ext/downloads");
        JSONArray listed = new JSONObject(app.text(manga)).getJSONArray("chapters");
        // The manga endpoint marks the chapters that already exist in the library as downloaded.
        assertTrue(listed.getJSONObject(0).getBoolean("downloaded") && listed.getJSONObject(1).getBoolean("downloaded"));

        // A manga whose own page gives no title is saved under the title its search gave.
        app.text("/api/ext/search1?id=" + ID + "&q=nom&p=1");
        // The search runs first so the title from the search result is known before the manga page
        // is read and its chapters are queued.
        app.text("/api/ext/manga?id=" + ID + "&url=" + App.q("/manga/sans-nom"));
        assertEquals("{\"added\":1}", app.text("/api/ext/download?id=" + ID + "&url=" + App.q("/manga/sans-nom") + "&i=all"));
        finished("/api/ext/downloads");
        assertTrue(new File(LocalApi.root(), "Sans Nom/Chapitre 1.cbz").exists());
    }

    @Test
    public void aFailedChapterIsMarkedAndTheOthersGoOnWithTheirNotification() throws Exception {
        app.text("/api/ext/install?url=" + repo + "&pkg=" + SAMPLE);
        app.text("/api/ext/manga?id=" + ID + "&url=" + App.q("/manga/chat-noir"));
        SiteServer.gate = new CountDownLatch(1);
        assertEquals("{\"added\":3}", app.text("/api/ext/download?id=" + ID + "&url=" + App.q("/manga/chat-noir") + "&i=all"));
        // Waiting until a chapter is current ensures the queue has started before the service is
        // created, so the progress notification has content to show.
        until("/api/ext/downloads", state -> !state.isNull("current"));
        // The same ActivationService publishes download progress, not only activation progress.
        ServiceController<ActivationService> service = Robolectric.buildService(ActivationService.class).create().startCommand(0, 1);
        Notification progress = tick(41);
        assertEquals("Téléchargement des chapitres", progress.extras.getString(Notification.EXTRA_TITLE));
        // Counts cover every chapter queued since the app started.
        assertTrue(progress.extras.getString(Notification.EXTRA_TEXT).matches("\\d+ / \\d+ · Chat Noir · Chapitre 1"));

        SiteServer.gate.countDown();
        JSONObject status = finished("/api/ext/downloads");
        JSONArray items = status.getJSONArray("items");
        // The last queued item is chapter 3. The server answers it with 404, and the item is
        // marked failed with that error while chapter 2 is still saved.
        JSONObject announced = items.getJSONObject(items.length() - 1);
        assertEquals("/chapter/chat-noir/3", announced.getString("url"));
        assertEquals("failed", announced.getString("state"));
        assertEquals("HTTP error 404", announced.getString("error"));
        assertTrue(new File(LocalApi.root(), "Chat Noir/Chapitre 2.cbz").exists());

        Notification summary = tick(42);
        assertEquals("Chapitres téléchargés", summary.extras.getString(Notification.EXTRA_TITLE));
        // Once the queue is drained, the service stops itself after posting the summary.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void activationInstallsTheFittingExtensionsWithItsNotification() throws Exception {
        SiteServer.gate = new CountDownLatch(1);
        // With langs=fr, the extensions to install are chosen by language. The answer comes back
        // at once with running true while the gate holds the work.
        JSONObject started = new JSONObject(app.text("/api/ext/activate?url=" + repo + "&langs=fr"));
        assertTrue(started.getBoolean("running"));
        // Starting an activation makes the activity ask for POST_NOTIFICATIONS.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(app.activity).getLastRequestedPermission().requestedPermissions[0]);
        until("/api/ext/activation", state -> state.optInt("total") == 1);
        ServiceController<ActivationService> service = Robolectric.buildService(ActivationService.class).create().startCommand(0, 1);
        Notification progress = tick(41);
        assertEquals("Activation des sources", progress.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("0 / 1", progress.extras.getString(Notification.EXTRA_TEXT));
        // Asking again while an activation is running still reports running.
        assertTrue(new JSONObject(app.text("/api/ext/activate?url=" + repo + "&langs=fr")).getBoolean("running"));

        SiteServer.gate.countDown();
        JSONObject done = finished("/api/ext/activation");
        assertEquals(1, done.getInt("total"));
        assertEquals(0, done.getInt("failed"));
        assertEquals(SAMPLE, new JSONArray(app.text("/api/ext/sources")).getJSONObject(0).getString("pkg"));
        Notification summary = tick(42);
        assertEquals("1 prêtes", summary.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // The summary's content intent opens MainActivity.
        assertEquals("mg.ramandimbson.sainascan.MainActivity",
            shadowOf(summary.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void chosenPackagesSkipInstalledOnesAndReportFailures() throws Exception {
        app.text("/api/ext/install?url=" + repo + "&pkg=" + SAMPLE);
        // SAMPLE is already installed, so it is skipped. Only FORGED counts toward total, and it
        // fails the signature check: total 1, failed 1.
        app.text("/api/ext/activate?url=" + repo + "&pkgs=" + SAMPLE + "," + FORGED);
        JSONObject done = finished("/api/ext/activation");
        assertEquals(1, done.getInt("total"));
        assertEquals(1, done.getInt("failed"));
        assertTrue(done.getString("lastError").startsWith("Forged : Signature de l'extension différente"));

        // A URL that is not a repository ends the activation with the HTTP error stored in "error"
        // and running set to false.
        app.text("/api/ext/activate?url=" + App.q(SiteServer.start() + "/nothing/here.txt"));
        JSONObject unreadable = finished("/api/ext/activation");
        assertFalse(unreadable.getBoolean("running"));
        assertEquals("HTTP error 404", unreadable.getString("error"));
    }
}
