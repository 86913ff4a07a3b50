/*
 * Robolectric tests of the update flow against a release site that is started before each test.
 * They cover comparing version numbers, an absent release, a debuggable build, asking for the
 * unknown-sources setting before opening the installer, and a release whose digest differs. Tests
 * overwrite the static SiteServer.releaseDigest and the sainascan.latest property, so restore()
 * sets both back after each test.
 */
package mg.ramandimbson.sainascan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.provider.Settings;

import java.io.File;

import mg.ramandimbson.sainascan.host.SiteServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
    private String site;
    private String digest;

    @Before
    public void start() throws Exception {
        site = SiteServer.start();
        digest = SiteServer.releaseDigest;
    }

    @After
    public void restore() {
        SiteServer.releaseDigest = digest;
        System.setProperty("sainascan.latest", site + "/releases/latest");
    }

    /**
     * Starts an install, then reads /api/update/status again while its state is downloading. It
     * polls at most 200 more times, sleeping 50 ms after each, so about 10 s in all. The last
     * status is returned as it is, so a download still running at that point reaches the caller as
     * downloading.
     */
    private static JSONObject installed(App app) throws Exception {
        app.text("/api/update/install");
        JSONObject status = new JSONObject(app.text("/api/update/status"));
        for (int i = 0; i < 200 && status.getString("state").equals("downloading"); i++, Thread.sleep(50))
            status = new JSONObject(app.text("/api/update/status"));
        return status;
    }

    @Test
    public void checkComparesVersionsByTheirNumbers() throws Exception {
        // With a release of 1.10.0, comparing part by part finds 10 above 9 in the second part.
        // Comparing the strings instead would rank 1.9.2 higher, since '9' comes after '1'.
        JSONObject update = new JSONObject(App.start().text("/api/update"));
        assertEquals("1.9.2", update.getString("current"));
        assertEquals(SiteServer.RELEASE, update.getString("version"));
        assertEquals(new File("target/resources.ap_").length(), update.getLong("size"));
        assertTrue(update.getBoolean("available")); // 1.10.0 comes after 1.9.2

        System.setProperty("sainascan.latest", site + "/releases/missing");
        assertFalse(new JSONObject(App.start().text("/api/update")).getBoolean("available"));

        // Marking the application info debuggable switches /api/update to an answer with test set
        // to true and no version. At this point sainascan.latest still names the missing release.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        JSONObject test = new JSONObject(App.start().text("/api/update"));
        assertTrue(test.getBoolean("test"));
        assertFalse(test.has("version"));
    }

    @Test
    public void verifiedReleaseOpensTheSettingThenTheInstaller() throws Exception {
        App app = App.start();
        app.text("/api/update");
        assertEquals("{\"state\":\"permission\",\"percent\":100}", installed(app).toString());
        Intent setting = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, setting.getAction());
        File apk = new File(app.activity.getCacheDir(), "updates").listFiles()[0];
        // Dating the file to 0 marks it: a second download would give it a new modification time
        // and fail the check after the install.
        apk.setLastModified(0);

        shadowOf(app.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals("installing", installed(app).getString("state"));
        assertEquals(0, apk.lastModified()); // the verified file, not downloaded again
        Intent installer = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals("content://mg.ramandimbson.sainascan.fileprovider/updates/" + apk.getName(), installer.getDataString());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void aReleaseWhoseDigestDiffersIsNotKept() throws Exception {
        // This is set before App.start, so the check and the install in this test see the replaced
        // digest; restore() puts the saved one back afterwards.
        SiteServer.releaseDigest = "sha256:" + "0".repeat(64);
        App app = App.start();
        app.text("/api/update");
        assertEquals("error", installed(app).getString("state"));
        assertEquals(0, new File(app.activity.getCacheDir(), "updates").list().length);
    }
}
