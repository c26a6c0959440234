/*
 * Base logger whose short overloads add the logger's own confidentiality setting and then call the
 * abstract flagged versions that subclasses implement. Filtering happens in shouldLog, whose
 * threshold and enablement lambdas are evaluated again on every check.
 */
package com.zendelix.sdk.logging

abstract class Logger {

    companion object {
        /**
         * Levels rank INFO 0, DEBUG 1, WARNING 2, ERROR 3, so here debug ranks above info.
         */
        const val PRIORITY_DEBUG = 1
        const val PRIORITY_ERROR = 3
        const val PRIORITY_INFO = 0
        const val PRIORITY_WARNING = 2

        const val TAG_PREFIX_DEBUG = "D"
        const val TAG_PREFIX_ERROR = "E"
        const val TAG_PREFIX_INFO = "I"
        const val TAG_PREFIX_WARNING = "W"
    }

    open val isConfidentialLogger: Boolean = true

    open var isLogEnabled: () -> Boolean = { true }

    open var logPriority: () -> Int = { PRIORITY_INFO }

    fun e(tag: String, message: String) {
        e(tag, message, isConfidentialLogger)
    }

    fun e(tag: String, message: String, throwable: Throwable) {
        e(tag, message, throwable, isConfidentialLogger)
    }

    abstract fun e(tag: String, message: String, isConfidential: Boolean)

    abstract fun e(tag: String, message: String, throwable: Throwable, isConfidential: Boolean)

    fun d(tag: String, message: String) {
        d(tag, message, isConfidentialLogger)
    }

    abstract fun d(tag: String, message: String, isConfidential: Boolean)

    fun i(tag: String, message: String) {
        i(tag, message, isConfidentialLogger)
    }

    abstract fun i(tag: String, message: String, isConfidential: Boolean)

    fun w(tag: String, message: String) {
        w(tag, message, isConfidentialLogger)
    }

    abstract fun w(tag: String, message: String, isConfidential: Boolean)

    @JvmOverloads
    fun shouldLog(priority: Int = PRIORITY_ERROR, isConfidential: Boolean = isConfidentialLogger): Boolean {
        // Passes when the level reaches the threshold, logging is enabled, and the message is
        // either non-confidential or allowed by this logger; by default a debug call gives 1 >= 0
        // and passes.
        return priority >= logPriority.invoke() && isLogEnabled.invoke() && (!isConfidential || isConfidentialLogger)
    }
}
