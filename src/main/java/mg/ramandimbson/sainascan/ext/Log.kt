/*
 * Writes a message to Android's log under one fixed tag, with the priority choosing the log call.
 */
package mg.ramandimbson.sainascan.ext

fun logcat(
    priority: LogPriority = LogPriority.DEBUG,
    throwable: Throwable? = null,
    message: () -> String = { "" },
) {
    // The message lambda always runs, whatever the priority.
    val msg = message()
    // INFO and DEBUG both log at debug level.
    when (priority) {
        LogPriority.ERROR -> android.util.Log.e("SainaScan", msg, throwable)
        LogPriority.WARN  -> android.util.Log.w("SainaScan", msg, throwable)
        else              -> android.util.Log.d("SainaScan", msg, throwable)
    }
}
