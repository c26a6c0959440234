package fileutil

import java.io.File

/**
 * Return the name of this file without the extension.
 */
val File.nameWithoutExtension: String
    get() = name.substringBeforeLast(".")
