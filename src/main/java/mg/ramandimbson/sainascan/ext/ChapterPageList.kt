package mg.ramandimbson.sainascan.ext

import eu.kanade.tachiyomi.source.Source
import eu.kanade.tachiyomi.source.model.Page
import eu.kanade.tachiyomi.source.model.SChapter

/** Pages du chapitre, demandées à la source. */
internal suspend fun chapterPageList(source: Source, chapter: SChapter): List<Page> =
    source.getPageList(chapter)
