/*
 * Robolectric tests of reading comic pages aloud. page draws an 800 by 1100 page with two panels
 * over a wide one and an oval bubble of two capitalised lines in each panel. The first test reads
 * that page through /api/voice/page and checks the order of the bubbles, the rewritten text, the
 * moods, one bubble's box, a repeated request and a file that is no image. The second test
 * registers a TTS voice and checks /api/voice, the music list, and the WAV from /api/voice/say as
 * rate, mood and voice change, along with the error answer when synthesis fails.
 */
package mg.ramandimbson.sainascan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;
import android.webkit.WebResourceResponse;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest {

    /** Two panels side by side over a wide one; the left panel's bubble stands higher than the right one's. */
    private static void page(File file) throws Exception {
        BufferedImage image = new BufferedImage(800, 1100, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 800, 1100);
        g.setColor(Color.BLACK);
        g.setStroke(new BasicStroke(6));
        g.drawRect(20, 20, 370, 520);
        g.drawRect(410, 20, 370, 520);
        g.drawRect(20, 560, 760, 520);
        g.setStroke(new BasicStroke(2));
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 34));
        // Each row gives x and y, then the bubble's two lines. The first line is drawn at x+30 on
        // baseline y and the second 38 pixels lower, so the top-right bubble at 440,300 sits 180
        // pixels below the top-left one at 50,120.
        String[][] bubbles = {{"50", "120", "BONJOUR", "MON AMI"}, {"440", "300", "ALLONS", "DEHORS ?"}, {"250", "700", "DEBOUT", "VITE !!"}};
        for (String[] b : bubbles) {
            int x = Integer.parseInt(b[0]), y = Integer.parseInt(b[1]);
            g.drawOval(x - 20, y - 70, 320, 170);
            g.drawString(b[2], x + 30, y);
            g.drawString(b[3], x + 30, y + 38);
        }
        g.dispose();
        file.getParentFile().mkdirs();
        ImageIO.write(image, "png", file);
    }

    @Test
    public void bubblesAreReadInComicOrderAndCached() throws Exception {
        App app = App.start();
        File png = new File(LocalApi.root(), "Voix/1/01.png");
        page(png);
        String first = app.text("/api/voice/page?s=Voix&c=1&p=01.png");
        JSONObject read = new JSONObject(first);
        assertEquals(800, read.getInt("w"));
        JSONArray bubbles = read.getJSONArray("bubbles");
        assertEquals(3, bubbles.length());
        // The top-right panel's bubble comes first even though the top-left one stands higher,
        // then the top-left, then the wide bottom panel. So the order follows the panels read
        // right to left, not the height of the bubbles.
        assertEquals("Allons dehors?", bubbles.getJSONObject(0).getString("text"));
        assertEquals("question", bubbles.getJSONObject(0).getString("mood"));
        // The capitals come back in sentence case with the two lines joined by a space, and the
        // space before ? is dropped: ALLONS and DEHORS ? give Allons dehors?.
        assertEquals("Bonjour mon ami", bubbles.getJSONObject(1).getString("text"));
        assertEquals("Debout vite!!", bubbles.getJSONObject(2).getString("text"));
        assertEquals("shout", bubbles.getJSONObject(2).getString("mood"));
        // Worked for the bubble at 50,120: its oval spans x 30 to 350 and y 50 to 220. So the box,
        // read as left, top, right, bottom, must lie within those bounds.
        JSONArray box = bubbles.getJSONObject(1).getJSONArray("box");
        assertTrue(box.getInt(0) >= 30 && box.getInt(2) <= 350 && box.getInt(1) >= 50 && box.getInt(3) <= 220); // inside its oval

        png.delete();
        Files.write(new File(LocalApi.root(), "Voix/1/02.png").toPath(), "pas une image".getBytes());
        // 01.png has been deleted, yet the same JSON comes back, so this answer cannot come from
        // reading the file again.
        assertEquals(first, app.text("/api/voice/page?s=Voix&c=1&p=01.png"));
        WebResourceResponse unreadable = app.get("/api/voice/page?s=Voix&c=1&p=02.png");
        assertEquals(400, unreadable.getStatusCode());
        assertEquals("image illisible", App.body(unreadable));
    }

    @Test
    public void textIsSpokenAsWavByMoodRateAndVoice() throws Exception {
        ShadowTextToSpeech.addVoice(new android.speech.tts.Voice("fr-fr-x-frb-local", Locale.FRANCE, 400, 200, false, Collections.emptySet()));
        App app = App.start();
        assertEquals("{\"available\":true}", app.text("/api/voice"));
        // org.json escapes each slash as \/ when it prints, which is why the expected string has
        // them.
        assertEquals("[\"\\/music\\/tension.opus\"]", new JSONObject(app.text("/api/music")).getJSONArray("tension").toString());

        WebResourceResponse calm = app.get("/api/voice/say?t=" + App.q("Bonjour mon ami") + "&m=calm&v=1&g=fille");
        assertEquals("audio/wav", calm.getMimeType());
        byte[] girl = App.bytes(calm);
        // A WAV file opens with RIFF, then a four-byte size, then WAVE at offset 8.
        assertEquals("RIFF", new String(girl, 0, 4));
        assertEquals("WAVE", new String(girl, 8, 4));
        byte[] fast = App.bytes(app.get("/api/voice/say?t=" + App.q("Bonjour mon ami") + "&m=calm&v=2&g=fille"));
        assertTrue(fast.length < girl.length * 0.7);
        byte[] whisper = App.bytes(app.get("/api/voice/say?t=" + App.q("Bonjour mon ami") + "&m=whisper&v=1&g=fille"));
        assertFalse(Arrays.equals(girl, whisper));
        byte[] boy = App.bytes(app.get("/api/voice/say?t=" + App.q("Bonjour mon ami") + "&m=calm&v=1&g=garcon"));
        assertFalse(Arrays.equals(girl, boy));

        // EspeakTextToSpeech returns this simulated code from synthesizeToFile, so the next
        // request fails with 400 and the message below.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).simulateSynthesizeToFileResult(TextToSpeech.ERROR);
        WebResourceResponse failed = app.get("/api/voice/say?t=Bonjour");
        assertEquals(400, failed.getStatusCode());
        assertEquals("synthèse impossible", App.body(failed));
    }
}
