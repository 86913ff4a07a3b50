/*
 * Reads a store catalogue, picks which packages to install, then installs them with four
 * concurrent coroutines. The packages picked are the names in chosen if that set is not empty;
 * otherwise they are the 1.6 packages not marked NSFW whose sources match the wanted languages.
 * Packages whose .ext file already exists are skipped in both cases. Progress is published by
 * replacing Extensions.activation with a fresh JSON object at the start, before each install and
 * at the end.
 */
package mg.ramandimbson.sainascan.ext

import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** Active un dépôt : récupère le catalogue ; si [chosen] n'est pas vide, uniquement ces
 *  extensions, sinon celles en extensionLib 1.6, non-adultes et dans les langues voulues ;
 *  celles déjà installées sont ignorées. */
internal suspend fun CoroutineScope.activateJob(
    storeUrl: String,
    chosen: Set<String>,
    langs: String,
    wanted: Set<String>,
) {
    // If the store cannot be read, the status becomes running false with the error message, and
    // the function returns before filtering anything.
    val catalog = runCatching { Extensions.store(storeUrl) }.getOrElse { e ->
        Extensions.activation = buildJsonObject {
            put("running", false)
            put("error", e.message ?: "dépôt illisible")
        }
        return
    }
    // These non-null assertions sit outside runCatching, so a catalogue missing these keys throws
    // to the caller.
    val all = catalog["extensionList"]!!.jsonObject["extensions"]!!.jsonArray
        .map { it.jsonObject }
    val list = all.filter { pkg ->
        if (chosen.isNotEmpty()) {
            pkg["packageName"]!!.jsonPrimitive.content in chosen &&
                !File(Extensions.dir, pkg["packageName"]!!.jsonPrimitive.content + ".ext").exists()
        } else {
            pkg["extensionLib"]?.jsonPrimitive?.content == "1.6" &&
                pkg["contentWarning"]?.jsonPrimitive?.content?.contains("NSFW") != true &&
                (
                    langs == "*" ||
                        pkg["sources"]!!.jsonArray.any { src ->
                            src.jsonObject["language"]!!.jsonPrimitive.content in wanted
                        }
                    ) &&
                !File(Extensions.dir, pkg["packageName"]!!.jsonPrimitive.content + ".ext").exists()
        }
    }

    val done = AtomicInteger()
    val failed = AtomicInteger()
    var lastError = ""
    // Each getAndIncrement hands out a distinct index. With three packages, the workers take
    // indices 0, 1 and 2, and the worker that draws 3 stops.
    val next = AtomicInteger()
    val update: (String) -> Unit = { current ->
        Extensions.activation = buildJsonObject {
            put("running", true)
            put("total", list.size)
            put("done", done.get())
            put("failed", failed.get())
            put("current", current)
            put("lastError", lastError)
        }
    }
    update("")

    // Quatre ouvriers se partagent la liste grâce à l'index commun `next`.
    (1..4).map {
        async {
            while (true) {
                val i = next.getAndIncrement()
                if (i >= list.size) break
                val pkg = list[i]
                update(pkg["name"]!!.jsonPrimitive.content)
                // A failed install is counted and logged but does not stop the worker. Done grows
                // after every attempt, so it counts failures too.
                runCatching {
                    Extensions.install(storeUrl, pkg["packageName"]!!.jsonPrimitive.content)
                }.onFailure { e ->
                    failed.incrementAndGet()
                    lastError = "${pkg["name"]!!.jsonPrimitive.content} : " +
                        (e.message ?: e::class.java.simpleName)
                    logcat(LogPriority.WARN, e) { "Activation : ${pkg["name"]}" }
                }
                done.incrementAndGet()
            }
        }
    }.awaitAll()
    // The final snapshot drops current and sets running to false.
    Extensions.activation = buildJsonObject {
        put("running", false)
        put("total", list.size)
        put("done", done.get())
        put("failed", failed.get())
        put("lastError", lastError)
    }
}
