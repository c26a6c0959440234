/*
 * Logging facade whose every method takes a tag and a message, does nothing and returns Unit, so
 * calls compile and run but emit no output. JvmStatic on each method lets Java call them as
 * statics.
 */
package app.logging

object Logger2 {
    @JvmStatic
    fun verbose(tag: String, message: String) = Unit

    @JvmStatic
    fun debug(tag: String, message: String) = Unit

    /**
     * JvmOverloads also gives Java a two-argument error without the throwable.
     */
    @JvmStatic
    @JvmOverloads
    fun error(tag: String, message: String, throwable: Throwable? = null) = Unit

    @JvmStatic
    fun log(tag: String, message: String) = Unit

    @JvmStatic
    fun warn(tag: String, message: String) = Unit

    @JvmStatic
    fun info(tag: String, message: String) = Unit

    @JvmStatic
    fun warning(tag: String, message: String, throwable: Throwable) = Unit
}
