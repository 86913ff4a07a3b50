/*
 * Hosts the Capacitor web app and answers its requests to localhost through a LocalApi. It also
 * manages which manga folders are scanned and the storage permission they need. onCreate restores
 * the folders from shared preferences and builds the LocalApi with callbacks for picking a folder,
 * asking for notifications and opening a URL. It then installs a WebView client that routes
 * localhost requests to that LocalApi. Access is checked at start, and onResume and the permission
 * callback check it again and reload the page once access appears.
 */
package mg.ramandimbson.sainascan;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

import java.io.File;

import mg.ramandimbson.sainascan.ext.Extensions;

public class MainActivity extends BridgeActivity {

    /**
     * Shared preferences file and key that hold the scanned folders as one string, one path per
     * line.
     */
    private static final String PREFS = "sainascan";
    private static final String FOLDERS = "folders";

    private LocalApi api;
    /**
     * Access state seen at the last check; onResume compares it with the current state, so
     * creating the root folder and reloading happen only on the first switch from denied to
     * granted.
     */
    private boolean hadAccess;

    /**
     * Registered as a field initializer, since result launchers must be registered before the
     * activity is started.
     */
    private final ActivityResultLauncher<Uri> pickFolder = registerForActivityResult(
        new ActivityResultContracts.OpenDocumentTree(),
        uri -> {
            // A null URI means the picker was closed without a choice, so nothing is added or
            // reloaded.
            if (uri == null) return;
            // Preferences are rewritten only when addFolder returns true; the reload below happens
            // either way.
            if (LocalApi.addFolder(toFile(uri))) saveFolders();
            // Les mangas apparaissent tout de suite, sans redémarrer l'app.
            getBridge().getWebView().reload();
        }
    );

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Moteur d'extensions, prêt avant super.onCreate : le load() de BridgeActivity y appelle
        // onNewIntent(getIntent()), qui lance le test d'extensions de ce démarrage.
        Extensions.init(getApplication());
        super.onCreate(savedInstanceState);

        // Rechargement des dossiers configurés.
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        // An unset key gives "", which splits into one empty entry that the isEmpty check skips;
        // blank entries between paths are skipped the same way.
        for (String p : prefs.getString(FOLDERS, "").split("\n")) {
            if (!p.isEmpty()) LocalApi.addFolder(new File(p));
        }
        // Ancien réglage à dossier unique : migré vers la liste des dossiers.
        String legacyRoot = prefs.getString("root", null);
        // The key is removed after saving, so the migration runs on one launch only and the path
        // then lives in the folder list.
        if (legacyRoot != null) {
            LocalApi.addFolder(new File(legacyRoot));
            saveFolders();
            prefs.edit().remove("root").apply();
        }

        // Each callback is wrapped in runOnUiThread so dialogs, permission requests and activity
        // starts run on the UI thread whatever thread LocalApi calls them from.
        api = new LocalApi(
            this,
            () -> runOnUiThread(this::openFolder),
            () -> runOnUiThread(() -> {
                // POST_NOTIFICATIONS is a runtime permission only from Android 13, so older
                // versions skip the request; request code 2 keeps it apart from the storage
                // request, which uses code 1.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                            != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[] { android.Manifest.permission.POST_NOTIFICATIONS }, 2);
                    }
                }
            }),
            url -> runOnUiThread(() -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))))
        );

        getBridge().setWebViewClient(new BridgeWebViewClient(getBridge()) {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                // Only requests to the localhost host are offered to LocalApi; a null answer or
                // any other host falls through to the bridge's own handling.
                if ("localhost".equals(uri.getHost())) {
                    WebResourceResponse local = api.handle(uri);
                    if (local != null) return local;
                }
                return super.shouldInterceptRequest(view, request);
            }
        });

        offerOldAppRemoval();

        // The assignment records the starting state for onResume; when access is already granted,
        // the root folder is created right away.
        if (!(hadAccess = hasAccess())) {
            askAccess();
        } else {
            LocalApi.root().mkdirs(); // crée le dossier ~/Mangas
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // En APK debug, lance le test d'extensions depuis les extras de l'intent : celui du
        // démarrage (appel de load()), puis chaque intent qui atteint l'activité déjà ouverte.
        debugExtensionTest(intent);
    }

    // Déclenche installation d'extension + requête de recherche depuis les extras de l'intent,
    // pour valider tout le câblage sans taper dans l'UI. Ne fait rien en APK de release.
    private void debugExtensionTest(Intent intent) {
        // FLAG_DEBUGGABLE is clear in release builds, so the intent extras are ignored there.
        if ((getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) == 0) return;
        String store = intent.getStringExtra("exttest_store");
        String pkg = intent.getStringExtra("exttest_pkg");
        String q = intent.getStringExtra("exttest_q");
        // Without a query nothing runs; the install step also needs both the store and package
        // extras.
        if (q == null) return;
        // Runs off the UI thread; any failure is logged and never reaches the activity.
        new Thread(() -> {
            try {
                if (store != null && pkg != null) Log.i("SainaScan", "TEST install " + Extensions.install(store, pkg));
                Log.i("SainaScan", "TEST sources " + Extensions.sourcesJson());
                String out = Extensions.searchJson(q);
                // Logcat cuts long entries, so the result is logged in 3000-character pieces: a
                // 7000-character result gives pieces starting at 0, 3000 and 6000, the last one
                // 1000 long.
                for (int i = 0; i < out.length(); i += 3000)
                    Log.i("SainaScan", "TEST search " + out.substring(i, Math.min(out.length(), i + 3000)));
            } catch (Throwable t) {
                Log.e("SainaScan", "TEST échec", t);
            }
        }).start();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Covers the return from the settings screen opened by askAccess, and the calls made from
        // onRequestPermissionsResult.
        if (!hadAccess && hasAccess()) {
            hadAccess = true;
            LocalApi.root().mkdirs();
            getBridge().getWebView().reload();
        }
    }

    private void openFolder() {
        if (!hasAccess()) {
            askAccess();
            return;
        }
        try {
            // A null input starts the tree picker with no suggested folder; if launching throws,
            // the dialog below tells the user to put series in the default folder instead.
            pickFolder.launch(null);
        } catch (Exception e) {
            new AlertDialog.Builder(this)
                .setTitle("Dossier des mangas")
                .setMessage("Impossible d'ouvrir le sélecteur de dossier sur ce téléphone. Mets tes séries dans « "
                    + LocalApi.rootLabel() + " » puis touche « Actualiser ».")
                .setPositiveButton("OK", null)
                .show();
        }
    }

    // Mémorise les dossiers ajoutés pour qu'ils soient rescannés à chaque ouverture.
    private void saveFolders() {
        LocalApi.saveFolders(this);
    }

    // Traduit un URI de l'Android SAF (content://…tree/primary:Dossier) en chemin réel.
    private static File toFile(Uri treeUri) {
        // Example: docId "primary:Mangas/One" gives volume "primary" and rel "Mangas/One", so the
        // result is Mangas/One under the external storage directory. "primary" alone has no colon
        // and maps to the storage root, and any other volume id V maps under /storage/V.
        String docId = DocumentsContract.getTreeDocumentId(treeUri);
        int colon = docId.indexOf(':');
        String volume = colon < 0 ? docId : docId.substring(0, colon);
        String rel = colon < 0 ? "" : docId.substring(colon + 1);
        File base = "primary".equalsIgnoreCase(volume)
            ? Environment.getExternalStorageDirectory()
            : new File("/storage", volume);
        return rel.isEmpty() ? base : new File(base, rel);
    }

    private static final String OLD_PACKAGE = "mg.aureon.sainascan";

    // Le nom de package a changé : l'ancienne version reste donc installée en parallèle.
    // On invite à la retirer.
    private void offerOldAppRemoval() {
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent, which ends
            // the method without a dialog.
            getPackageManager().getPackageInfo(OLD_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }
        new AlertDialog.Builder(this)
            .setTitle("Ancienne version de SainaScan")
            .setMessage("Une ancienne version de SainaScan est encore installée. " +
                        "Tu peux la désinstaller : celle-ci la remplace. " +
                        "Pense à ajouter de nouveau tes dossiers de mangas ici.")
            .setPositiveButton("Désinstaller l'ancienne",
                (d, w) -> startActivity(new Intent(Intent.ACTION_DELETE,
                    Uri.parse("package:" + OLD_PACKAGE))))
            .setNegativeButton("Plus tard", null)
            .show();
    }

    private boolean hasAccess() {
        // From Android 11 the check is the all-files access granted in settings; before that, it
        // is the read storage runtime permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager();
        }
        return checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE)
            == PackageManager.PERMISSION_GRANTED;
    }

    private void askAccess() {
        new AlertDialog.Builder(this)
            .setTitle("Accès à tes mangas")
            .setMessage(
                "SainaScan lit tes mangas dans « Documents/Mangas » et dans les dossiers que tu ajoutes : un dossier par série, avec des .cbz, .pdf ou images. Ajoutes-en d'autres avec « Ouvrir le dossier ».\n\n" +
                "Pour ça, Android demande l'autorisation « Accès à tous les fichiers ». " +
                "SainaScan ne fait que lire tes mangas, et rien ne quitte ton téléphone."
            )
            .setPositiveButton("Autoriser", (d, w) -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // The per-app settings screen is tried first; if starting it throws, the
                    // general all-files access list opens instead.
                    try {
                        startActivity(new Intent(
                            Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                            Uri.parse("package:" + getPackageName())
                        ));
                    } catch (Exception e) {
                        startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
                    }
                } else {
                    requestPermissions(new String[] {
                        android.Manifest.permission.READ_EXTERNAL_STORAGE,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                    }, 1);
                }
            })
            .setNegativeButton("Plus tard", null)
            .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Checking again through onResume means a grant given in the system dialog creates the
        // root folder and reloads the page at once, because hadAccess is still false.
        onResume();
    }
}
