/*
 * Searches one source with a 20-second limit and returns a JSON object with the source name, its
 * id as text, an error message when no page came back, and each found manga's title, url and
 * cover.
 */
package mg.ramandimbson.sainascan.ext

import eu.kanade.tachiyomi.source.Source
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlin.time.Duration.Companion.seconds

suspend fun searchJsonResult(source: Source, query: String): JsonObject {
    // Timeout de 20s par source — évite les blocages infinis
    val page = runCatching {
        // A timeout yields a successful null rather than an exception.
        withTimeoutOrNull(20.seconds) {
            fetchSearchPage(source, query)
        }
    }
    // A cancelled caller stops here instead of answering its cancellation as the source's error.
    currentCoroutineContext().ensureActive()

    return buildJsonObject {
        put("source", source.name)
        put("id", source.id.toString())
        if (page.getOrNull() == null) {
            // A null page without an exception means the timeout fired, so the fixed message is
            // written.
            put("error", page.exceptionOrNull()?.message ?: "délai dépassé")
        }
        put("mangas", buildJsonArray {
            page.getOrNull()?.mangas?.forEach { manga ->
                add(buildJsonObject {
                    put("title", manga.title)
                    put("url", manga.url)
                    put("cover", manga.thumbnail_url)
                })
            }
        })
    }
}
