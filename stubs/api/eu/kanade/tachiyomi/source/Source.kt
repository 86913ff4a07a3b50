// Stand-in for the extension API that extensions implement (no registry serves it): only the
// members SainaScan calls, written from its callers.
package eu.kanade.tachiyomi.source

import eu.kanade.tachiyomi.source.model.FilterList
import eu.kanade.tachiyomi.source.model.MangasPage
import eu.kanade.tachiyomi.source.model.Page
import eu.kanade.tachiyomi.source.model.SChapter
import eu.kanade.tachiyomi.source.model.SManga
import eu.kanade.tachiyomi.source.model.SMangaUpdate

/** A catalogue of manga that an extension brings. */
interface Source {
    val id: Long
    val name: String

    suspend fun getSearchManga(page: Int, query: String, filters: FilterList): MangasPage

    /** Details of [manga] and its chapter list, each fetched only when asked. */
    suspend fun getMangaUpdate(
        manga: SManga,
        chapters: List<SChapter>,
        fetchDetails: Boolean,
        fetchChapters: Boolean,
    ): SMangaUpdate

    suspend fun getPageList(chapter: SChapter): List<Page>
}

interface CatalogueSource : Source {
    val lang: String
}

/** An extension class that creates several sources. */
interface SourceFactory {
    fun createSources(): List<Source>
}
