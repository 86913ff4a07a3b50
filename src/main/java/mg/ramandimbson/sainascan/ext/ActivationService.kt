/*
 * Runs a foreground service that polls once a second on the main thread. It first reads the
 * activation state from Extensions.activationJson, then Downloads once activation has ended, and
 * keeps one ongoing progress notification up to date. When neither is running, it drops the
 * foreground notification, posts a summary for the phase it saw last, and stops. The companion
 * start creates the notification channel before launching the service.
 */
package mg.ramandimbson.sainascan.ext

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Tient l'activation des sources en vie comme service de premier plan : la progression
 * reste dans la barre de statut.
 */
class ActivationService : Service() {

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Records which phase the last tick showed. Any value other than "downloads" makes the final
     * summary report activation results.
     */
    private var lastMode = ""

    private val tick = object : Runnable {
        override fun run() {
            val state = Json.parseToJsonElement(Extensions.activationJson()).jsonObject
            // Only the exact text "true" counts as running; missing counters default to 0.
            val running = state["running"]?.jsonPrimitive?.content == "true"
            val done = state["done"]?.jsonPrimitive?.int ?: 0
            val total = state["total"]?.jsonPrimitive?.int ?: 0
            val failed = state["failed"]?.jsonPrimitive?.int ?: 0

            val nm = getSystemService(NotificationManager::class.java)
            if (running) {
                lastMode = "activation"
                // With total 0 the text reads "3 / …" and the progress bar is indeterminate.
                nm.notify(ID, notification("Activation des sources", "$done / ${if (total > 0) total else "…"}", done, total, true))
                // The tick re-posts itself one second later; removing the callback in onDestroy
                // ends this loop.
                handler.postDelayed(this, 1000)
                return
            }
            // Activation terminée : on bascule sur le téléchargement des chapitres.
            if (Downloads.running) {
                lastMode = "downloads"
                val (cd, ct, cur) = Downloads.progress()
                // Example: cd 2, ct 5 and cur null give "2 / 5"; a non-null cur is appended after
                // " · ".
                nm.notify(ID, notification("Téléchargement des chapitres", "$cd / $ct${cur?.let { " · $it" } ?: ""}", cd, ct, true))
                handler.postDelayed(this, 1000)
                return
            }
            // Plus rien à faire : celle qui vient de finir produit son bilan, puis le service s'arrête.
            if (lastMode == "downloads") {
                val (cd, ct, _) = Downloads.progress()
                stopForeground(STOP_FOREGROUND_REMOVE)
                // No summary is posted when the download total was 0.
                if (ct > 0) nm.notify(ID_DONE, notification("Chapitres téléchargés", "$cd dans ta bibliothèque", 0, 0, false))
            } else {
                stopForeground(STOP_FOREGROUND_REMOVE)
                // Example: done 10 and failed 2 give "8 prêtes, 2 en échec"; with failed 0 the
                // suffix is dropped.
                val ready = done - failed
                nm.notify(ID_DONE, notification(
                    "Sources activées", "$ready prêtes" + if (failed > 0) ", $failed en échec" else "",
                    0, 0, false
                ))
            }
            // No tick is re-posted on this path, so polling ends together with the service.
            stopSelf()
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // An initial notification is built right away because the service must call
        // startForeground soon after being started with startForegroundService.
        val notif = notification("Activation des sources", "Préparation…", 0, 0, true)
        // From API 29 the data-sync foreground service type is passed explicitly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            startForeground(ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        else
            startForeground(ID, notif)
        // Clearing any pending tick first keeps repeated start commands from running two polling
        // loops at once.
        handler.removeCallbacks(tick)
        handler.postDelayed(tick, 1000)
        // If the system kills the process, the service is not recreated.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        handler.removeCallbacks(tick)
        super.onDestroy()
    }

    private fun notification(title: String, text: String, done: Int, total: Int, ongoing: Boolean): Notification {
        val open = packageManager.getLaunchIntentForPackage(packageName)
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent, which opens the app's launch activity.
        val pending = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // Channels exist only from API 26, so older versions use the builder without a channel.
        val b = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(this, CHANNEL) else Notification.Builder(this)
        b.setSmallIcon(if (ongoing) android.R.drawable.stat_sys_download else android.R.drawable.stat_sys_download_done)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(pending)
            .setOngoing(ongoing)
            .setOnlyAlertOnce(true)
        // Only ongoing notifications get a bar; a total of 0 makes it indeterminate.
        if (ongoing) b.setProgress(total, done, total == 0)
        return b.build()
    }

    /**
     * The service cannot be bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        /**
         * The ongoing notification uses ID and is removed by stopForeground, while summaries use
         * ID_DONE so they stay after the service stops.
         */
        private const val ID = 41
        private const val ID_DONE = 42
        private const val CHANNEL = "activation"

        fun start(context: Context) {
            // The channel has to exist before the first foreground notification is posted. Below
            // API 26 there are no channels, so a plain startService is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.getSystemService(NotificationManager::class.java).createNotificationChannel(
                    NotificationChannel(CHANNEL, "Activation des sources", NotificationManager.IMPORTANCE_LOW)
                )
                context.startForegroundService(Intent(context, ActivationService::class.java))
            } else {
                context.startService(Intent(context, ActivationService::class.java))
            }
        }
    }
}
