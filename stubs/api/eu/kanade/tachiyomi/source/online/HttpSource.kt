// Stand-in for the extension API's HttpSource (no registry serves it): a source read over HTTP
// with the app's shared OkHttp client.
package eu.kanade.tachiyomi.source.online

import eu.kanade.tachiyomi.network.GET
import eu.kanade.tachiyomi.network.NetworkHelper
import eu.kanade.tachiyomi.network.awaitSuccess
import eu.kanade.tachiyomi.source.CatalogueSource
import eu.kanade.tachiyomi.source.model.Page
import eu.kanade.tachiyomi.source.model.SManga
import okhttp3.Headers
import okhttp3.OkHttpClient
import okhttp3.Response
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

abstract class HttpSource : CatalogueSource {
    abstract val baseUrl: String

    open val client: OkHttpClient get() = Injekt.get<NetworkHelper>().client

    /**
     * Fixed headers with no headersBuilder to override, unlike the extension API's HttpSource.
     */
    val headers: Headers by lazy { Headers.headersOf("User-Agent", "SainaScan", "Referer", "$baseUrl/") }

    open fun getMangaUrl(manga: SManga): String = baseUrl + manga.url

    /** Address of the image of a page whose [Page.imageUrl] is not known yet. */
    abstract suspend fun getImageUrl(page: Page): String

    open suspend fun getImage(page: Page): Response =
        client.newCall(GET(page.imageUrl!!, headers)).awaitSuccess()
}
