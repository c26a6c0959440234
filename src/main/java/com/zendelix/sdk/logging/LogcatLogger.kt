/*
 * Logger implementation whose five overrides each check shouldLog with the matching priority and
 * the given confidentiality flag, and return early when the check is false. Callers normally enter
 * through Logger's shorter overloads, which pass isConfidentialLogger as that flag.
 */
package com.zendelix.sdk.logging

class LogcatLogger : Logger() {

    override fun e(tag: String, message: String, isConfidential: Boolean) {
        if (!shouldLog(Logger.PRIORITY_ERROR, isConfidential)) {
            return
        }
    }

    override fun e(tag: String, message: String, throwable: Throwable, isConfidential: Boolean) {
        if (!shouldLog(Logger.PRIORITY_ERROR, isConfidential)) {
            return
        }
    }

    override fun d(tag: String, message: String, isConfidential: Boolean) {
        if (!shouldLog(Logger.PRIORITY_DEBUG, isConfidential)) {
            return
        }
    }

    override fun i(tag: String, message: String, isConfidential: Boolean) {
        if (!shouldLog(Logger.PRIORITY_INFO, isConfidential)) {
            return
        }
    }

    override fun w(tag: String, message: String, isConfidential: Boolean) {
        if (!shouldLog(Logger.PRIORITY_WARNING, isConfidential)) {
            return
        }
    }
}
