// Stand-in for a third-party extension: a source that reads the sample site (stubs/host/.../SiteServer)
// over HTTP. pom.xml packs its classes into a signed APK that the repository serves.
package eu.kanade.tachiyomi.extension.fr.sample

import eu.kanade.tachiyomi.network.GET
import eu.kanade.tachiyomi.network.awaitSuccess
import eu.kanade.tachiyomi.source.model.FilterList
import eu.kanade.tachiyomi.source.model.MangasPage
import eu.kanade.tachiyomi.source.model.Page
import eu.kanade.tachiyomi.source.model.SChapter
import eu.kanade.tachiyomi.source.model.SManga
import eu.kanade.tachiyomi.source.model.SMangaUpdate
import eu.kanade.tachiyomi.source.online.HttpSource
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.float
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get
import java.net.URLEncoder

class SampleSource : HttpSource() {
    override val id = 7_310_000_001L
    override val name = "Sample"
    override val lang = "fr"
    override val baseUrl: String = System.getProperty("sainascan.site", "http://127.0.0.1:8081")

    private val json: Json = Injekt.get()

    private suspend fun read(path: String): JsonObject =
        json.parseToJsonElement(client.newCall(GET(baseUrl + path, headers)).awaitSuccess().body.string()).jsonObject

    private fun text(o: JsonObject, key: String) = o[key]?.jsonPrimitive?.content

    override suspend fun getSearchManga(page: Int, query: String, filters: FilterList): MangasPage {
        val found = read("/api/search?page=$page&q=" + URLEncoder.encode(query, "UTF-8"))
        val mangas = found["mangas"]!!.jsonArray.map { item ->
            SManga.create().apply {
                url = text(item.jsonObject, "url")!!
                title = text(item.jsonObject, "title")!!
                thumbnail_url = baseUrl + text(item.jsonObject, "cover")
            }
        }
        return MangasPage(mangas, found["hasNext"]!!.jsonPrimitive.boolean)
    }

    override suspend fun getMangaUpdate(
        manga: SManga,
        chapters: List<SChapter>,
        fetchDetails: Boolean,
        fetchChapters: Boolean,
    ): SMangaUpdate {
        val page = read("/api" + manga.url)
        // Details come as a new SManga, read from the page alone (its URL left to the caller).
        val details = if (!fetchDetails) manga else SManga.create().apply {
            title = text(page, "title")!!
            thumbnail_url = baseUrl + text(page, "cover")
            author = text(page, "author")
            artist = text(page, "author")
            description = text(page, "description")
            genre = text(page, "genre")
            status = page["status"]!!.jsonPrimitive.int
        }
        val list = if (!fetchChapters) chapters else page["chapters"]!!.jsonArray.map { item ->
            val c = item.jsonObject
            SChapter.create().apply {
                url = text(c, "url")!!
                name = text(c, "name")!!
                chapter_number = c["number"]!!.jsonPrimitive.float
                date_upload = c["date"]!!.jsonPrimitive.long
            }
        }
        return SMangaUpdate(details, list)
    }

    override suspend fun getPageList(chapter: SChapter): List<Page> =
        read("/api" + chapter.url)["pages"]!!.jsonArray.mapIndexed { i, path -> Page(i, path.jsonPrimitive.content) }

    override suspend fun getImageUrl(page: Page): String = baseUrl + page.url
}
