/*
 * Robolectric tests that start the app with App.start and call its /api paths in process, reading
 * each answer as a WebResourceResponse or as its text. They check the ping and app-info answers,
 * and that open-url starts a VIEW activity only for an accepted address. A reflection pass checks
 * that every id the R class declares resolves to a resource of the same type and name.
 */
package mg.ramandimbson.sainascan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebResourceResponse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void pingAndAppInfoAnswerThroughTheWebViewClient() throws Exception {
        App app = App.start();
        WebResourceResponse ping = app.get("/api/ping");
        assertEquals(200, ping.getStatusCode());
        assertEquals("ok", App.body(ping));
        JSONObject info = new JSONObject(app.text("/api/app-info"));
        assertEquals("android", info.getString("platform"));
        assertEquals("1.9.2", info.getString("version"));
    }

    @Test
    public void openUrlOnlyOpensReaderAddresses() throws Exception {
        App app = App.start();
        WebResourceResponse refused = app.get("/api/open-url?u=" + App.q("https://elsewhere.example/x"));
        assertEquals(400, refused.getStatusCode());
        // Nothing may be started for the refused address, so the intent taken next is the one that
        // the accepted call starts.
        assertEquals(null, shadowOf(app.activity).getNextStartedActivity());

        assertEquals("ok", app.text("/api/open-url?u=" + App.q("https://reader.example/series/1")));
        Intent view = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://reader.example/series/1", view.getDataString());
    }

    @Test
    public void everyIdOfTheCommittedRResolvesToItsResource() throws Exception {
        App app = App.start();
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (java.lang.reflect.Field f : type.getDeclaredFields()) {
                // Every declared field must be a static int, or getInt throws and the test fails.
                int id = f.getInt(null);
                // For example, an entry named Theme.App must be declared as Theme_App, in the
                // nested class named after its resource type.
                assertEquals(f.getName(), type.getSimpleName(), app.activity.getResources().getResourceTypeName(id));
                assertEquals(f.getName(), app.activity.getResources().getResourceEntryName(id).replace('.', '_'));
            }
        }
        assertTrue(app.activity.getString(R.string.app_name).equals("SainaScan"));
    }
}
