/*
 * Fetches a manga's details and chapters together from a source, starting from an empty chapter
 * list.
 */
package mg.ramandimbson.sainascan.ext

import eu.kanade.tachiyomi.source.Source
import eu.kanade.tachiyomi.source.model.SManga
import eu.kanade.tachiyomi.source.model.SMangaUpdate

suspend fun fetchMangaUpdate(source: Source, manga: SManga): SMangaUpdate =
    source.getMangaUpdate(manga, emptyList(), fetchDetails = true, fetchChapters = true)
