/*
 * Sends every log call to a fixed list of child loggers in list order and does no filtering
 * itself, so each child applies its own shouldLog. Setting the priority or enablement lambda
 * stores it here and pushes the same lambda into every child. Children keep their own
 * isConfidentialLogger.
 */
package com.zendelix.sdk.logging

class StackedLogger(
    val loggers: List<Logger> = emptyList()
) : Logger() {

    override fun e(tag: String, message: String, isConfidential: Boolean) {
        loggers.forEach { it.e(tag, message, isConfidential) }
    }

    override fun e(tag: String, message: String, throwable: Throwable, isConfidential: Boolean) {
        loggers.forEach { it.e(tag, message, throwable, isConfidential) }
    }

    override fun d(tag: String, message: String, isConfidential: Boolean) {
        loggers.forEach { it.d(tag, message, isConfidential) }
    }

    override fun i(tag: String, message: String, isConfidential: Boolean) {
        loggers.forEach { it.i(tag, message, isConfidential) }
    }

    override fun w(tag: String, message: String, isConfidential: Boolean) {
        loggers.forEach { it.w(tag, message, isConfidential) }
    }

    /**
     * Reading returns only this logger's copy, so a child changed directly afterwards can differ
     * from it.
     */
    override var logPriority: () -> Int
        get() = super.logPriority
        set(value) {
            super.logPriority = value

            loggers.forEach { it.logPriority = value }
        }

    override var isLogEnabled: () -> Boolean
        get() = super.isLogEnabled
        set(value) {
            super.isLogEnabled = value

            loggers.forEach { it.isLogEnabled = value }
        }
}
