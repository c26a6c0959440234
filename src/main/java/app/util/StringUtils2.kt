/*
 * Text checks that accept null: for "  " hasText and hasContent give false while isNotEmpty gives
 * true, and the top-level hasText delegates here.
 */
package app.util

/** Null-safe text checks. */
object StringUtils2 {
    @JvmStatic fun hasText(text: CharSequence?): Boolean = !text.isNullOrBlank()
    @JvmStatic fun hasContent(text: CharSequence?): Boolean = hasText(text)
    @JvmStatic fun isNotEmpty(text: CharSequence?): Boolean = !text.isNullOrEmpty()
    @JvmStatic fun isEqual(a: Any?, b: Any?): Boolean = a == b
}

fun hasText(text: CharSequence?): Boolean = StringUtils2.hasText(text)
