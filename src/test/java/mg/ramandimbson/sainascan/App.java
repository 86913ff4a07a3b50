package mg.ramandimbson.sainascan;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;

import mg.ramandimbson.sainascan.host.WebViewHost;

import org.robolectric.android.controller.ActivityController;

/** Starts MainActivity as a phone does and sends requests through the WebViewClient it installs. */
final class App {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;

    private App(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    /** A phone with a WebView and external storage, started from its launcher. */
    static App start() {
        return start(new android.content.Intent());
    }

    static App start(android.content.Intent intent) {
        return new App(WebViewHost.startMainActivity(intent));
    }

    WebView webView() {
        return activity.getBridge().getWebView();
    }

    WebResourceResponse get(String pathAndQuery) {
        // A request the client does not intercept gives a null response, so text, body and bytes
        // then throw a NullPointerException instead of returning.
        return shadowOf(webView()).getWebViewClient().shouldInterceptRequest(webView(), WebViewHost.request("http://localhost" + pathAndQuery));
    }

    String text(String pathAndQuery) throws Exception {
        return body(get(pathAndQuery));
    }

    static String body(WebResourceResponse response) throws Exception {
        return new String(bytes(response), StandardCharsets.UTF_8);
    }

    static byte[] bytes(WebResourceResponse response) throws Exception {
        // This consumes the data stream, so each response can be read only once, either by bytes
        // or by body.
        return response.getData().readAllBytes();
    }

    static String q(String value) {
        // Uri.encode also escapes '/', ':' and '?'. For example, "/manga/lune-bleue" becomes
        // "%2Fmanga%2Flune-bleue", so a whole path or URL fits into one query parameter.
        return Uri.encode(value);
    }
}
