/*
 * The priority levels that logcat maps onto Android log calls.
 */
package mg.ramandimbson.sainascan.ext

enum class LogPriority { DEBUG, INFO, WARN, ERROR }
