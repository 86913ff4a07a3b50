// Host stand-in: a part of Android that Robolectric lacks, registered in robolectric.properties.
package mg.ramandimbson.sainascan.host;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import java.io.File;
import java.util.concurrent.TimeUnit;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in TTS engine: init reported on the main looper like a real engine, synthesizeToFile runs
 * Debian's espeak-ng to write a real WAV, then calls onStart/onDone.
 */
@Implements(TextToSpeech.class)
public class EspeakTextToSpeech extends ShadowTextToSpeech {
  @RealObject private TextToSpeech realTts;

  @Implementation
  @Override
  protected int initTts() {
    // The inherited getOnInitListener() is still null here in a subclass shadow: read the real field.
    TextToSpeech.OnInitListener l = ReflectionHelpers.getField(realTts, "mInitListener");
    // Real engines bind a service and report on the main thread later, never inside the constructor.
    if (l != null) new Handler(Looper.getMainLooper()).post(() -> l.onInit(TextToSpeech.SUCCESS));
    return TextToSpeech.SUCCESS;
  }

  @Implementation
  @Override
  protected int synthesizeToFile(CharSequence text, Bundle params, File file, String utteranceId) {
    // An engine that fails, as a test sets it with simulateSynthesizeToFileResult.
    int simulated = ReflectionHelpers.getField(this, "synthesizeToFileResult");
    if (simulated != TextToSpeech.SUCCESS) return simulated;
    Bundle engineParams = ReflectionHelpers.getField(realTts, "mParams"); // filled by setSpeechRate/setPitch
    int rate = engineParams.getInt(TextToSpeech.Engine.KEY_PARAM_RATE, 100);
    int pitch = engineParams.getInt(TextToSpeech.Engine.KEY_PARAM_PITCH, 100);
    float volume = params == null ? 1f : params.getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 1f);
    android.speech.tts.Voice v = getCurrentVoice();
    String name = v == null ? "" : v.getName();
    String espeakVoice = name.contains("frb") || name.contains("frd") ? "fr" : "fr+f3";
    UtteranceProgressListener l = getUtteranceProgressListener();
    try {
      ProcessBuilder pb = new ProcessBuilder("espeak-ng", "-v", espeakVoice,
          "-s", String.valueOf(Math.round(175 * rate / 100f)),
          "-p", String.valueOf(Math.min(99, Math.round(50 * pitch / 100f))),
          "-a", String.valueOf(Math.round(100 * volume)),
          "-w", file.getAbsolutePath(), text.toString());
      Process p = pb.redirectErrorStream(true).start();
      p.getInputStream().readAllBytes();
      boolean ok = p.waitFor(30, TimeUnit.SECONDS) && p.exitValue() == 0;
      // The callbacks run on the calling thread before this returns. A real engine queues the
      // text, returns, and reports later from another thread.
      if (l != null) {
        l.onStart(utteranceId);
        if (ok) l.onDone(utteranceId); else l.onError(utteranceId, TextToSpeech.ERROR_SYNTHESIS);
      }
      return TextToSpeech.SUCCESS;
    } catch (Exception e) {
      return TextToSpeech.ERROR;
    }
  }
}
