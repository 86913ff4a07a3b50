// Stand-in for the extension API's network helpers (no registry serves them): real requests
// through OkHttp.
package eu.kanade.tachiyomi.network

import android.content.Context
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/** The HTTP client shared by every extension. */
class NetworkHelper(context: Context) {
    /**
     * context is unused, so there is no disk cache or cookie jar, which the extension API's client
     * has.
     */
    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()
}

/** Script engine offered to extensions; no extension SainaScan runs asks it for anything. */
class JavaScriptEngine(context: Context)

/**
 * No cache-control parameter, unlike the extension API's GET.
 */
fun GET(url: String, headers: Headers = Headers.headersOf()): Request =
    Request.Builder().url(url).headers(headers).build()

/** Runs the call; an answer outside 2xx fails with its status code. */
suspend fun Call.awaitSuccess(): Response = suspendCancellableCoroutine { cont ->
    enqueue(object : Callback {
        override fun onResponse(call: Call, response: Response) {
            if (response.isSuccessful) {
                cont.resume(response)
            } else {
                response.close()
                cont.resumeWithException(IOException("HTTP error ${response.code}"))
            }
        }

        override fun onFailure(call: Call, e: IOException) {
            cont.resumeWithException(e)
        }
    })
    cont.invokeOnCancellation { cancel() }
}
