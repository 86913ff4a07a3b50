/*
 * Turns French text into WAV bytes with the platform TextToSpeech engine. The constructor starts
 * the engine, and its init callback sets ok, picks the voices and opens the ready latch, which say
 * waits on. say is synchronized because voice, rate, pitch and the progress listener are
 * engine-wide settings that every call changes.
 */
package mg.ramandimbson.sainascan;

import android.content.Context;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.io.File;
import java.io.FileInputStream;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Voix féminine/masculine (synthèse fr-FR). */
final class Voice {

    private final Context context;
    /**
     * Opened by the init callback whether it succeeds or fails, so say never waits longer than its
     * timeout.
     */
    private final CountDownLatch ready = new CountDownLatch(1);
    private TextToSpeech tts;
    private volatile boolean ok;
    private android.speech.tts.Voice girl, boy;
    private int counter;

    Voice(Context context) {
        this.context = context;
        tts = new TextToSpeech(context, status -> {
            ok = (status == TextToSpeech.SUCCESS);
            if (ok) {
                tts.setLanguage(Locale.FRANCE);
                pickVoices();
            }
            ready.countDown();
        });
    }

    // Cherche les voix françaises installées et choisit une féminine (fra/frc) et une
    // masculine (frb/frd), en préférant les voix sans réseau.
    private void pickVoices() {
        Set<android.speech.tts.Voice> voices = tts.getVoices();
        if (voices == null) return;
        for (android.speech.tts.Voice v : voices) {
            Locale l = v.getLocale();
            if (l == null || !"fr".equals(l.getLanguage())) continue;
            // Voices that are listed but not downloaded on the device are skipped.
            if (v.getFeatures() != null && v.getFeatures().contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED)) continue;
            String n = v.getName().toLowerCase(Locale.ROOT);
            boolean local = !v.isNetworkConnectionRequired();
            // Names containing "female" also contain "male", hence the explicit exclusion.
            boolean male = n.contains("frb") || n.contains("frd") || (n.contains("male") && !n.contains("female"));
            boolean female = n.contains("fra") || n.contains("frc") || n.contains("female");
            // A later voice replaces the one held only when it works offline and the held one
            // needs the network.
            if (male && (boy == null || (local && boy.isNetworkConnectionRequired()))) boy = v;
            if (female && (girl == null || (local && girl.isNetworkConnectionRequired()))) girl = v;
        }
    }

    synchronized byte[] say(String text, String style, double rate, String gender) throws Exception {
        if (!ready.await(10, TimeUnit.SECONDS) || !ok)
            throw new Exception("synthèse vocale indisponible");
        // Hauteur, vitesse et volume selon le style de réplique
        float pitch, speed, volume;
        switch (style) {
            case "whisper":  pitch = 1.00f; speed = 0.90f; volume = 0.50f; break;
            case "shout":    pitch = 1.10f; speed = 1.13f; volume = 1.00f; break;
            case "excited":  pitch = 1.05f; speed = 1.07f; volume = 0.92f; break;
            case "question": pitch = 1.03f; speed = 1.00f; volume = 0.80f; break;
            case "hesitant": pitch = 0.97f; speed = 0.86f; volume = 0.72f; break;
            default:         pitch = 1.00f; speed = 1.00f; volume = 0.80f; break;
        }
        // Only "garcon" selects the male voice; any other value, null included, uses the female
        // one.
        boolean male = "garcon".equals(gender);
        android.speech.tts.Voice chosen = male ? boy : girl;
        if (chosen != null) tts.setVoice(chosen); else tts.setLanguage(Locale.FRANCE);
        // Example: a shout with no male voice gets pitch 1.10 × 0.72 = 0.792.
        if (male && boy == null) pitch *= 0.72f; // pas de voix masculine : grave à la main
        // rate scales the style speed: a shout at rate 1.5 gives 1.13 × 1.5 ≈ 1.70.
        tts.setSpeechRate((float) (speed * rate));
        tts.setPitch(pitch);
        // Four cache files are reused in turn, say-0 to say-3, so output files don't pile up.
        File out = new File(context.getCacheDir(), "say-" + (counter++ % 4) + ".wav");
        String utteranceId = "b" + System.nanoTime();
        CountDownLatch done = new CountDownLatch(1);
        boolean[] failed = { false };
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override public void onStart(String id) {}
            // Only callbacks carrying this call's id release the wait.
            @Override public void onDone(String id) { if (utteranceId.equals(id)) done.countDown(); }
            @Override public void onError(String id) { if (utteranceId.equals(id)) { failed[0] = true; done.countDown(); } }
        });
        Bundle params = new Bundle();
        params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, volume);
        if (tts.synthesizeToFile(text, params, out, utteranceId) != TextToSpeech.SUCCESS)
            throw new Exception("synthèse impossible");
        // A timeout or an engine error throws; otherwise the file is read back whole.
        if (!done.await(30, TimeUnit.SECONDS) || failed[0]) throw new Exception("synthèse échouée");
        return LocalApi.readAll(new FileInputStream(out));
    }
}
