/*
 * Fetches only the first page of search results, unfiltered; searchJsonResult builds its
 * per-source answer from it.
 */
package mg.ramandimbson.sainascan.ext

import eu.kanade.tachiyomi.source.Source
import eu.kanade.tachiyomi.source.model.FilterList
import eu.kanade.tachiyomi.source.model.MangasPage

suspend fun fetchSearchPage(source: Source, query: String): MangasPage =
    source.getSearchManga(1, query, FilterList())
