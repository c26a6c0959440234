/*
 * Keeps string values as fields of one JSON object in a file. Every read and write goes through
 * node(), which parses the whole file again, so no state is held between calls. Writers change
 * that tree and write all of it back to the file. Field names come from DataStore.makeKey, and a
 * module's fields share the prefix made with an empty key.
 */
package com.zendelix.sdk

import com.zendelix.sdk.api.ObjectMappers
import com.fasterxml.jackson.databind.node.ObjectNode

import java.io.File
import java.io.IOException

abstract class FileDataStore(private val file: File) : DataStore {

    /**
     * If reading fails or the root isn't an object, the file is deleted and an empty node is
     * returned, so the next write starts from scratch.
     */
    private fun node(): ObjectNode {
        return try {
            ObjectMappers.getSharedMapper().readTree(file) as ObjectNode
        } catch (e: Exception) {
            e.printStackTrace()

            file.delete()

            ObjectMappers.getSharedMapper().createObjectNode()
        }
    }

    override fun clear() {
        // A file that can't be both read and written is left in place.
        if (!file.canRead() || !file.canWrite()) {
            return
        }
        file.delete()
    }

    override fun setValue(moduleName: String?, key: String, value: String?) {
        // Writes go to a file that is readable and writable, or create it when missing; otherwise the
        // value is silently dropped.
        if (file.exists() && (!file.canRead() || !file.canWrite())) {
            return
        }

        try {
            // A null value is stored as a JSON null, which getValue reads back as null; setValues
            // removes the field instead.
            ObjectMappers.getSharedMapper().writeValue(file, node().put(DataStore.makeKey(moduleName, key), value))
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    override fun setValues(moduleName: String?, keyValuePairs: Map<String, String?>) {
        if (file.exists() && (!file.canRead() || !file.canWrite())) {
            return
        }

        try {
            ObjectMappers.getSharedMapper().writeValue(file, node().apply {
                keyValuePairs.forEach { (key, value) ->
                    DataStore.makeKey(moduleName, key).let { itemKey ->
                        if (value == null) {
                            remove(itemKey)
                        } else {
                            put(itemKey, value)
                        }
                    }
                }
            })
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    override fun clear(moduleName: String?) {
        if (moduleName == null) {
            clear()
        } else {
            val node = node()
            // The matching names are copied to a list before removal, so the field iterator isn't
            // changed while it is walked.
            node.fieldNames().asSequence().filter {
                it.startsWith(DataStore.makeKey(moduleName, ""))
            }.toList().forEach {
                node.remove(it)
            }
            // A missing file fails canWrite, so in that case nothing is written.
            if (file.canRead() && file.canWrite()) {
                try {
                    ObjectMappers.getSharedMapper().writeValue(file, node)
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * A missing field, or a JSON null, gives null.
     */
    override fun getValue(moduleName: String?, key: String) =
        node().get(DataStore.makeKey(moduleName, key))?.asText(null)
}
