package mg.ramandimbson.sainascan.ext

import android.content.Context
import android.util.Log
import java.io.File
import java.util.zip.Deflater
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import mg.ramandimbson.sainascan.LocalApi

/**
 * Téléchargement de chapitres en CBZ (.cbz = zip d'images).
 */
object Downloads {

    class Job(
        val source: String,      // id de source
        val manga: String,
        val chapterUrl: String,
        val chapter: String,
    ) {
        /**
         * The worker writes these fields while statusJson() and progress() read them from other
         * threads.
         */
        @Volatile var state = "queued"  // queued, downloading, done, failed
        @Volatile var page = 0
        @Volatile var pages = 0
        @Volatile var error: String? = null

        val key get() = "$source|$chapterUrl"
    }

    /**
     * Insertion order makes next() take jobs first in, first out. Re-adding an existing key keeps
     * its original place. Every access goes through synchronized(jobs).
     */
    private val jobs = LinkedHashMap<String, Job>()
    @Volatile private var worker: Thread? = null

    // nettoie un nom pour en faire un nom de fichier : caractères interdits,
    // espaces multiples et points finaux
    fun safe(name: String): String {
        val s = name.replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
            .trimEnd('.')
        // The fallback applies when nothing is left after cleaning, e.g. a name made only of dots.
        return s.ifEmpty { "Sans titre" }.take(120)
    }

    fun file(manga: String, chapter: String) = File(File(LocalApi.root(), safe(manga)), "${safe(chapter)}.cbz")

    val running: Boolean
        get() = synchronized(jobs) {
            jobs.values.any { it.state == "queued" || it.state == "downloading" }
        }

    /**
     * Met des téléchargements en file (les doublons et les chapitres déjà présents
     * sont ignorés) et lance le worker si besoin. Renvoie le nombre effectivement
     * ajouté.
     */
    @JvmStatic
    fun enqueue(context: Context, list: List<Job>): Int {
        var added = 0
        synchronized(jobs) {
            for (job in list) {
                val existing = jobs[job.key]
                // Only active jobs block a new one. A failed or finished job with the same key is
                // replaced, so failed chapters can be queued again.
                if (existing != null && (existing.state == "queued" || existing.state == "downloading")) continue
                // A chapter whose .cbz already exists is skipped. Only complete archives carry
                // that name.
                if (file(job.manga, job.chapter).exists()) continue
                jobs[job.key] = job
                added++
            }
        }
        if (added > 0) {
            // Under the lock that next() clears the worker with: one worker at a time, and none
            // left for a queue that its worker has already found empty.
            synchronized(jobs) {
                if (worker?.isAlive != true) {
                    worker = Thread(::work, "sainascan-downloads").also { it.start() }
                }
            }
            runCatching { ActivationService.start(context) }
        }
        return added
    }

    private fun next(): Job? = synchronized(jobs) {
        jobs.values.firstOrNull { it.state == "queued" } ?: run { worker = null; null }
    }

    private fun work() {
        while (true) {
            // The thread ends once no job is queued; next() has then cleared it, so enqueue() starts a
            // new one.
            val job = next() ?: break
            job.state = "downloading"
            // Any exception marks only this job as failed, and the loop goes on to the next one.
            runCatching { download(job) }
                .onSuccess { job.state = "done" }
                .onFailure {
                    job.state = "failed"
                    job.error = it.message ?: it.javaClass.simpleName
                    Log.w("SainaScan", "Téléchargement : ${job.manga} / ${job.chapter}", it)
                }
        }
    }

    private fun download(j: Job) {
        val target = file(j.manga, j.chapter)
        target.parentFile!!.mkdirs()
        if (!target.parentFile!!.canWrite()) {
            throw IllegalStateException("Dossier des mangas inaccessible : autorise l'accès aux fichiers")
        }
        val pages = Extensions.chapterPageCount(j.source, j.chapterUrl)
        // A chapter with no pages fails instead of producing an empty archive.
        if (pages == 0) throw IllegalStateException("Chapitre sans pages")
        j.pages = pages

        // The archive is written under .part and renamed at the end, so an interrupted download
        // never looks finished.
        val part = File(target.path + ".part")
        ZipOutputStream(part.outputStream().buffered()).use { zip ->
            zip.setLevel(Deflater.NO_COMPRESSION)   // sans compression
            for (i in 0 until pages) {
                j.page = i + 1
                val bytes = Extensions.pageImage(j.source, j.chapterUrl, i)
                // Three-digit padding keeps pages in name order up to 999, e.g. page 7 gives
                // "007.png".
                zip.putNextEntry(ZipEntry("%03d.%s".format(i + 1, extension(bytes))))
                zip.write(bytes)
                zip.closeEntry()
            }
        }
        // .part -> nom final une fois l'archive complète
        if (!part.renameTo(target)) {
            part.delete()
            throw IllegalStateException("Écriture impossible")
        }
    }

    // extension devinée d'après la signature de l'image
    private fun extension(b: ByteArray): String = when {
        b.size > 3 && b[0].toInt() and 0xFF == 0x89 && b[1] == 'P'.code.toByte() -> "png"
        b.size > 11 && b[8] == 'W'.code.toByte() && b[9] == 'E'.code.toByte() && b[10] == 'B'.code.toByte() -> "webp"
        b.size > 3 && b[0] == 'G'.code.toByte() && b[1] == 'I'.code.toByte() -> "gif"
        else -> "jpg"
    }

    /** Instantané de la file en JSON. */
    @JvmStatic
    fun statusJson(): String = synchronized(jobs) {
        val all = jobs.values.toList()
        val current = all.firstOrNull { it.state == "downloading" }
        buildJsonObject {
            put("running", all.any { it.state == "queued" || it.state == "downloading" })
            put("total", all.size)
            put("done", all.count { it.state == "done" })
            put("failed", all.count { it.state == "failed" })
            put("current", current?.let { "${it.manga} · ${it.chapter} (${it.page}/${it.pages})" })
            putJsonArray("items") {
                for (j in all) add(buildJsonObject {
                    put("source", j.source)
                    put("url", j.chapterUrl)
                    put("state", j.state)
                    put("error", j.error)
                })
            }
        }.toString()
    }

    // (terminés ou échoués, total, chapitre en cours)
    fun progress(): Triple<Int, Int, String?> = synchronized(jobs) {
        // Failed jobs count as finished here.
        val done = jobs.values.count { it.state == "done" || it.state == "failed" }
        val active = jobs.values.firstOrNull { it.state == "downloading" }
        Triple(done, jobs.size, active?.let { "${it.manga} · ${it.chapter}" })
    }
}
