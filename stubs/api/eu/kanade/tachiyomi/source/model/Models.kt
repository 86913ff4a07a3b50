// Stand-in for the extension API's models (no registry serves them): only the members
// SainaScan and the sample extension use.
package eu.kanade.tachiyomi.source.model

/** Search filters; SainaScan always searches without any. */
class FilterList

class MangasPage(val mangas: List<SManga>, val hasNextPage: Boolean)

/** A page of a chapter; [imageUrl] may be resolved later from [url]. */
class Page(val index: Int, val url: String = "", var imageUrl: String? = null)

class SManga {
    var url = ""
    var title = ""
    var thumbnail_url: String? = null
    var author: String? = null
    var artist: String? = null
    var description: String? = null
    var genre: String? = null
    var status = UNKNOWN

    companion object {
        /**
         * Only three status codes; the extension API also defines LICENSED and others from 3 up.
         */
        const val UNKNOWN = 0
        const val ONGOING = 1
        const val COMPLETED = 2

        fun create() = SManga()
    }
}

class SChapter {
    var url = ""
    var name = ""
    var chapter_number = -1f
    var date_upload = 0L
    var scanlator: String? = null

    companion object {
        fun create() = SChapter()
    }
}

class SMangaUpdate(val manga: SManga, val chapters: List<SChapter>)
