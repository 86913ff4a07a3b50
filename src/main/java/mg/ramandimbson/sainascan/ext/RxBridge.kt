/*
 * Suspends a coroutine until an RxJava Observable gives its single value, then resumes with that
 * value or with the stream's error.
 */
package mg.ramandimbson.sainascan.ext

import kotlinx.coroutines.suspendCancellableCoroutine
import rx.Observable
import rx.Subscriber
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

suspend fun <T> Observable<T>.awaitSingle(): T =
    suspendCancellableCoroutine { cont ->
        val subscription = this.single().subscribe(object : Subscriber<T>() {
            override fun onNext(item: T) {
                // The isActive guard stops a resume after cancellation.
                if (cont.isActive) cont.resume(item)
            }
            override fun onError(e: Throwable) {
                if (cont.isActive) cont.resumeWithException(e)
            }
            override fun onCompleted() {}
        })
        // Cancelling the coroutine unsubscribes from the stream.
        cont.invokeOnCancellation { subscription.unsubscribe() }
    }
