/*
 * Tests the local library that LocalApi serves from folders. It covers how series, chapters and
 * pages are found among directories, ZIP archives and PDFs, how covers and cached thumbnails are
 * produced, and which paths are refused. It also covers how extra folders are picked, stored in
 * preferences, restored and removed. Fixtures are written straight into LocalApi.root() or
 * external storage with image and cbz. Later tests press the activity's dialogs for all-files
 * access and for an old package through Robolectric shadows. forgetFolders clears the registered
 * folders after each test.
 */
package mg.ramandimbson.sainascan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.webkit.WebResourceResponse;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    @After
    public void forgetFolders() {
        for (File f : LocalApi.folders()) LocalApi.removeFolder(f);
    }

    /**
     * Writes a blank RGB image of the given size, as PNG when the name ends in .png and as JPEG
     * otherwise, creating parent folders first.
     */
    static File image(File file, int width, int height) throws Exception {
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), file.getName().endsWith(".png") ? "png" : "jpg", file);
        return file;
    }

    /**
     * Every entry gets the same 30×40 PNG bytes whatever its name, so only the entry name decides
     * whether the library treats it as a page.
     */
    private static void cbz(File file, String... entries) throws Exception {
        File page = image(File.createTempFile("page", ".png"), 30, 40);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (String name : entries) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(java.nio.file.Files.readAllBytes(page.toPath()));
            }
        }
    }

    private static void deleteAll(File file) {
        File[] children = file.listFiles();
        // listFiles returns null for a plain file, which ends the recursion before the file itself
        // is deleted.
        if (children != null) for (File child : children) deleteAll(child);
        file.delete();
    }

    private static JSONObject named(JSONArray series, String name) throws Exception {
        for (int i = 0; i < series.length(); i++) if (series.getJSONObject(i).getString("name").equals(name)) return series.getJSONObject(i);
        // Returns null when no series has that name, which the tests use to check that a series is
        // absent.
        return null;
    }

    @Test
    public void seriesChaptersPagesAndCoversComeFromTheFolders() throws Exception {
        App app = App.start();
        File root = LocalApi.root();
        File a = new File(root, "Saga");
        image(new File(a, "1/10.png"), 30, 40);
        image(new File(a, "1/2.png"), 30, 40);
        // The entries are out of order and include a __MACOSX copy and a text file. Later only
        // a.png and b.png are listed, in sorted order.
        cbz(new File(a, "Ch 10.cbz"), "b.png", "a.png", "__MACOSX/a.png", "notes.txt");
        cbz(new File(a, "Ch 2.zip"), "a.png");
        // The hidden .cache.cbz and the .cbz.tmp file are not chapters. Saga ends up with 4:
        // folder 1, Ch 2.zip, Ch 4.pdf and Ch 10.cbz.
        cbz(new File(a, ".cache.cbz"), "a.png");
        cbz(new File(a, "Ch 3.cbz.tmp"), "a.png");
        try (PDDocument pdf = new PDDocument()) {
            pdf.addPage(new PDPage());
            pdf.addPage(new PDPage());
            pdf.save(new File(a, "Ch 4.pdf"));
        }
        // Profond is found several folders below the root, and its count is 1 even though a folder
        // deeper below it also holds images. Nothing under Android/data becomes a series.
        image(new File(root, "Shonen/Vieux/Profond/1/001.jpg"), 30, 40);
        image(new File(root, "Shonen/Vieux/Profond/Trop/Loin/1/001.jpg"), 30, 40);
        image(new File(root, "Android/data/1/001.jpg"), 30, 40);

        JSONObject library = new JSONObject(app.text("/api/series"));
        assertTrue(library.getString("root").endsWith("Documents/Mangas"));
        JSONArray series = library.getJSONArray("series");
        assertEquals(4, named(series, "Saga").getInt("chapters"));
        assertEquals(1, named(series, "Profond").getInt("chapters"));
        assertNull(named(series, "data"));

        JSONArray chapters = new JSONArray(app.text("/api/chapters?s=Saga"));
        // Chapters are ordered by number, so 1, 2, 4, 10 rather than text order. A .zip is typed
        // cbz, and a PDF carries the type "pdfn" as it stands.
        assertEquals("[{\"name\":\"1\",\"type\":\"dir\"},{\"name\":\"Ch 2.zip\",\"type\":\"cbz\"},{\"name\":\"Ch 4.pdf\",\"type\":\"pdfn\"},"
            + "{\"name\":\"Ch 10.cbz\",\"type\":\"cbz\"}]", chapters.toString());
        // Page names are also ordered by number, so 2.png comes before 10.png.
        assertEquals("[\"2.png\",\"10.png\"]", app.text("/api/pages?s=Saga&c=1"));
        assertEquals("[\"a.png\",\"b.png\"]", app.text("/api/pages?s=Saga&c=" + App.q("Ch 10.cbz")));
        // PDF pages are named by their number, starting at 1.
        assertEquals("[\"1\",\"2\"]", app.text("/api/pages?s=Saga&c=" + App.q("Ch 4.pdf")));

        WebResourceResponse page = app.get("/page?s=Saga&c=" + App.q("Ch 10.cbz") + "&p=b.png");
        assertEquals("image/png", page.getMimeType());
        assertEquals(40, BitmapFactory.decodeStream(page.getData()).getHeight());
        WebResourceResponse pdfPage = app.get("/page?s=Saga&c=" + App.q("Ch 4.pdf") + "&p=2");
        // PDF pages are rendered and served as JPEG.
        assertEquals("image/jpeg", pdfPage.getMimeType());
        assertEquals(1400, BitmapFactory.decodeStream(pdfPage.getData()).getWidth()); // 612 pt scaled to 1400 px

        // Without c, the cover comes from the series. With c it comes from that chapter, and a PDF
        // chapter gives a JPEG cover.
        assertEquals("image/png", app.get("/cover?s=Saga").getMimeType());
        assertEquals("image/jpeg", app.get("/cover?s=Saga&c=" + App.q("Ch 4.pdf")).getMimeType());
        // w=15 scales the 30-pixel-wide page down to 15 pixels and leaves one file in the thumbs
        // cache.
        WebResourceResponse thumb = app.get("/cover?s=Saga&c=1&w=15");
        assertEquals(15, BitmapFactory.decodeStream(thumb.getData()).getWidth());
        assertEquals(1, new File(app.activity.getCacheDir(), "thumbs").list().length);
        // A series with no folder answers 404. So does one whose first page cannot be decoded,
        // even when a thumbnail width is asked.
        assertEquals(404, app.get("/cover?s=Vide").getStatusCode());
        File notImage = new File(root, "Casse/1/01.png");
        notImage.getParentFile().mkdirs();
        java.nio.file.Files.write(notImage.toPath(), "pas une image".getBytes());
        assertEquals(404, app.get("/cover?s=Casse&w=80").getStatusCode());
    }

    @Test
    public void anArchiveLeavingTheCacheIsNotClosedUnderItsReader() throws Exception {
        App app = App.start();
        File series = new File(LocalApi.root(), "Long");
        series.mkdirs();
        for (int i = 1; i <= 5; i++) cbz(new File(series, i + ".cbz"), "a.png");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(series, "long.cbz")))) {
            // An archive with 20000 empty entries keeps the listing below busy long enough to
            // overlap with the other thread.
            for (int p = 0; p < 20000; p++) zip.putNextEntry(new ZipEntry(p + ".png"));
        }
        // This thread keeps reading pages from the five small archives, pushing other archives
        // through the cache while the main thread lists the large one. Every listing must still
        // answer 200 until the thread ends.
        Thread others = new Thread(() -> {
            for (int round = 0; round < 100; round++) for (int i = 1; i <= 5; i++) app.get("/page?s=Long&c=" + i + ".cbz&p=a.png");
        });
        others.start();
        while (others.isAlive()) assertEquals(200, app.get("/api/pages?s=Long&c=long.cbz").getStatusCode());
    }

    @Test
    public void pathsThatLeaveTheFoldersAreRefused() throws Exception {
        App app = App.start();
        // A series path that climbs above the folders gets 400 with a text message. A chapter path
        // that climbs out is refused the same way.
        WebResourceResponse refused = app.get("/api/chapters?s=" + App.q("../.."));
        assertEquals(400, refused.getStatusCode());
        assertEquals("chemin interdit", App.body(refused));
        assertEquals(400, app.get("/page?s=Saga&c=" + App.q("../../..") + "&p=x.png").getStatusCode());
    }

    private static Intent picked(String docId) {
        // Builds a tree URI like the one the document picker returns. "primary:Comics" maps to
        // Comics on external storage and "1234-ABCD:Manga" to /storage/1234-ABCD/Manga, as
        // asserted below.
        return new Intent().setData(DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", docId));
    }

    @Test
    public void pickedFoldersAreAddedSavedAndRemoved() throws Exception {
        App app = App.start();
        // The baseline count lets the test check that each accepted pick reloads the WebView
        // exactly once.
        int reloads = shadowOf(app.webView()).getReloadInvocations();
        File comics = new File(Environment.getExternalStorageDirectory(), "Comics");
        image(new File(comics, "Saga/1/001.png"), 30, 40);
        // Saga exists both under the default root and under Comics, which forces a name clash.
        image(new File(LocalApi.root(), "Saga/1/001.png"), 30, 40);

        assertEquals("ok", app.text("/api/open-folder"));
        Intent picker = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        shadowOf(app.activity).receiveResult(picker, Activity.RESULT_OK, picked("primary:Comics"));
        assertEquals(reloads + 1, shadowOf(app.webView()).getReloadInvocations());
        JSONArray folders = new JSONArray(app.text("/api/folders"));
        // The picked folder follows the default one. In preferences, each extra folder is saved as
        // a path ending in a newline.
        assertEquals("Comics", folders.getJSONObject(1).getString("label"));
        assertTrue(folders.getJSONObject(1).getBoolean("exists"));
        assertEquals(comics.getPath() + "\n", app.activity.getSharedPreferences("sainascan", 0).getString("folders", ""));
        JSONArray series = new JSONObject(app.text("/api/series")).getJSONArray("series");
        assertTrue(named(series, "Saga") != null && named(series, "Saga (Comics)") != null); // a taken name gets its parent's

        app.text("/api/open-folder");
        picker = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        shadowOf(app.activity).receiveResult(picker, Activity.RESULT_OK, picked("1234-ABCD:Manga"));
        assertEquals("/storage/1234-ABCD/Manga", new JSONArray(app.text("/api/folders")).getJSONObject(2).getString("path"));

        app.text("/api/open-folder");
        picker = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        // A cancelled pick adds no folder, and the reload count stays where the two accepted picks
        // left it.
        shadowOf(app.activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertEquals(3, new JSONArray(app.text("/api/folders")).length());
        assertEquals(reloads + 2, shadowOf(app.webView()).getReloadInvocations());

        app.text("/api/folders/remove?p=" + App.q(comics.getPath()));
        // Asking to remove the default root still leaves it first and flagged default. Only the
        // removed extra folder disappears from preferences.
        JSONArray left = new JSONArray(app.text("/api/folders/remove?p=" + App.q(LocalApi.root().getPath())));
        assertEquals(2, left.length());
        assertTrue(left.getJSONObject(0).getBoolean("default"));
        assertEquals("/storage/1234-ABCD/Manga\n", app.activity.getSharedPreferences("sainascan", 0).getString("folders", ""));
    }

    @Test
    public void savedFoldersComeBackAndTheOldRootIsMovedOnce() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Preferences as an older install left them: a saved folder list plus a separate "root"
        // entry.
        context.getSharedPreferences("sainascan", 0).edit().putString("folders", "/x/saved\n").putString("root", "/x/old").commit();
        App app = App.start();
        JSONArray folders = new JSONArray(app.text("/api/folders"));
        assertEquals(3, folders.length());
        assertEquals("/x/saved", folders.getJSONObject(1).getString("path"));
        assertEquals("/x/old", folders.getJSONObject(2).getString("path"));
        // At start the old root is appended after the saved folders and written back into the
        // list. The "root" key is removed, so the move happens only once.
        assertEquals("/x/saved\n/x/old\n", context.getSharedPreferences("sainascan", 0).getString("folders", ""));
        assertFalse(context.getSharedPreferences("sainascan", 0).contains("root"));
    }

    /**
     * Sets the MANAGE_EXTERNAL_STORAGE app-op mode for this app, which is how the tests grant or
     * deny all-files access.
     */
    private static void access(int mode) {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
            context.getApplicationInfo().uid, context.getPackageName(), mode);
    }

    /** Presses the positive button of the dialog shown last, titled [title]; answers what it started. */
    private static Intent accept(App app, String title) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the click posted before the started activity is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app.activity).getNextStartedActivity();
    }

    @Test
    public void withoutAccessTheDialogOpensTheSettingAndAGrantReloadsOnce() throws Exception {
        ShadowEnvironment.addExternalDir("sdcard0");
        // Deleting the root makes it possible to show later that the root is created only once
        // access is granted.
        deleteAll(LocalApi.root());
        access(AppOpsManager.MODE_ERRORED);
        App app = App.start();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        Intent settings = accept(app, "Accès à tes mangas");
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        assertEquals("package:mg.ramandimbson.sainascan", settings.getDataString());

        app.text("/api/open-folder"); // asks for access again instead of the picker
        // No activity is started: instead of the picker, a new access dialog is shown.
        assertNull(shadowOf(app.activity).getNextStartedActivity());
        AlertDialog again = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(again != dialog && shadowOf(again).getTitle().toString().equals("Accès à tes mangas"));

        int reloads = shadowOf(app.webView()).getReloadInvocations();
        assertFalse(LocalApi.root().exists());
        access(AppOpsManager.MODE_ALLOWED);
        // After access is granted, a permission result with code 1 and empty arrays makes the
        // activity recheck access and create the library root.
        app.activity.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertTrue(LocalApi.root().isDirectory());
        // Pausing and resuming after the grant reloads the WebView exactly once.
        app.controller.pause().resume();
        assertEquals(reloads + 1, shadowOf(app.webView()).getReloadInvocations());
    }

    @Test
    public void theOldPackageIsOfferedForRemoval() throws Exception {
        App.start();
        // A start without the old package installed shows no dialog at all.
        assertNull(ShadowAlertDialog.getLatestDialog());

        PackageInfo old = new PackageInfo();
        old.packageName = "mg.aureon.sainascan";
        old.applicationInfo = new ApplicationInfo();
        old.applicationInfo.packageName = old.packageName;
        // Once a package with the old name is installed, the next start offers a dialog whose
        // button starts ACTION_DELETE for that package.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(old);
        App app = App.start();
        Intent delete = accept(app, "Ancienne version de SainaScan");
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:mg.aureon.sainascan", delete.getDataString());
    }
}
