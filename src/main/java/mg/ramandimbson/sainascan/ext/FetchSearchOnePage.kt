/*
 * Requests a chosen page of a source's search results for a query, with no filters.
 */
package mg.ramandimbson.sainascan.ext

import eu.kanade.tachiyomi.source.Source
import eu.kanade.tachiyomi.source.model.FilterList

suspend fun fetchSearchOnePage(
    source: Source,
    page: Int,
    query: String,
) = source.getSearchManga(page, query, FilterList())
