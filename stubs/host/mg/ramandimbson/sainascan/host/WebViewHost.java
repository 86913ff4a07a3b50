// Host stand-in for the phone's WebView (the start command): starts MainActivity under
// Robolectric and serves http://localhost:<port>/... through the WebViewClient that MainActivity
// installed, writing back its status, headers and body.
package mg.ramandimbson.sainascan.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import mg.ramandimbson.sainascan.LocalApi;
import mg.ramandimbson.sainascan.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebViewHost {

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(WebViewHost.class).wasSuccessful() ? 0 : 1);
    }

    /** MainActivity started as a phone starts it: a WebView installed, external storage mounted. */
    public static ActivityController<MainActivity> startMainActivity(Intent intent) {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "131.0.6778.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        ShadowEnvironment.addExternalDir("sdcard0");
        // A phone's BitmapFactory decodes nothing from bytes that are not an image; Robolectric's
        // legacy graphics would make a bitmap of them.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    public static WebResourceRequest request(String url) {
        Uri uri = Uri.parse(url);
        // Every request is reported as a GET with no headers, not for the main frame and with no
        // gesture or redirect, whatever the browser sent, whereas a phone's WebView passes the
        // request's real method and headers.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return uri; }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void serve() throws Exception {
        String site = SiteServer.start();
        MainActivity activity = startMainActivity(new Intent()).get();
        WebView webView = activity.getBridge().getWebView();
        int port = Integer.parseInt(System.getProperty("port", "8080"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            // WebView asks its client off the UI thread, as here.
            WebResourceResponse response = shadowOf(webView).getWebViewClient()
                .shouldInterceptRequest(webView, request("http://localhost" + exchange.getRequestURI()));
            try (OutputStream out = exchange.getResponseBody()) {
                if (response == null) {
                    // A null response gets a 404 here, whereas a phone's WebView then loads the
                    // URL itself from the network.
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                if (response.getResponseHeaders() != null)
                    response.getResponseHeaders().forEach((k, v) -> exchange.getResponseHeaders().add(k, v));
                exchange.getResponseHeaders().set("Content-Type", response.getMimeType());
                byte[] body;
                try (InputStream in = response.getData()) { body = in.readAllBytes(); }
                exchange.sendResponseHeaders(response.getStatusCode(), body.length == 0 ? -1 : body.length);
                out.write(body);
            }
        });
        server.start();
        System.out.println("SainaScan: http://127.0.0.1:" + port + "/api/ping");
        System.out.println("Library folder: " + LocalApi.root());
        System.out.println("Extension repository: " + site + "/repo/index.json (sample site and release feed on " + site + ")");
        Application app = RuntimeEnvironment.getApplication();
        while (true) {
            // The UI thread: runs what the API posts to it, and services the app starts.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent service = shadowOf(app).getNextStartedService();
            if (service != null) startService(service);
            Thread.sleep(50);
        }
    }

    @SuppressWarnings("unchecked")
    private static void startService(Intent intent) throws Exception {
        Class<? extends android.app.Service> type =
            (Class<? extends android.app.Service>) Class.forName(intent.getComponent().getClassName());
        // Each started Intent builds a new Service and runs onCreate and onStartCommand with
        // startId 1, whereas Android reuses a running instance and gives each start a new startId.
        Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }
}
