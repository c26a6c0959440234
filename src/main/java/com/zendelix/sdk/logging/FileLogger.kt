/*
 * Appends log entries to text files in a logs folder under the app's external files directory, and
 * deletes old monthly files. Each log method launches a coroutine on the IO dispatcher that checks
 * shouldLog and sends a FileLog into a channel. A single long-running coroutine started in init
 * receives these entries one at a time and appends each to the file it names. Calls return without
 * waiting for the write, and any failure while writing drops the entry. The companion object
 * builds the default monthly name and lets callers find the folder or a file without creating
 * them.
 */
package com.zendelix.sdk.logging

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * Logs the output to a local txt File.
 *
 * Every Log-Command gets pushed to a Channel which will write to the given
 * [logFileName] in the external files directory under logs/.
 * For ease of use, the [logFileName] defaults to fileLogger_M_yyyy,
 * so a log file will be created for every month.
 * You can override this behaviour by setting the [logFileName] to a value of your choice.
 *
 * Example output:
 *
 * ```
 * 2022-03-16 12:12:47.365 W/FileLogger Message
 * ```
 */
class FileLogger @JvmOverloads constructor(
    context: Context,
    var logFileName: String = monthlyFileName(Calendar.getInstance()),
    override val isConfidentialLogger: Boolean = true
) : Logger() {

    /**
     * The application context is kept so the logger does not hold on to the Context it was built
     * with, such as an Activity.
     */
    private val context = context.applicationContext
    /**
     * Unbuffered channel: each send suspends its coroutine until the writer loop takes the entry,
     * so entries are handed over one at a time.
     */
    private val channel = Channel<FileLog>()
    /**
     * Shared by the writer loop and every per-call coroutine; the empty handler keeps uncaught
     * exceptions from reaching the default handler.
     */
    private var coroutineContext: CoroutineContext = Dispatchers.IO +
            CoroutineName("fileLogger") + CoroutineExceptionHandler { _, _ ->
        // Exceptions while writing to the file are ignored.
    }

    private var job: Job

    init {
        // The prefix is applied only here; assigning logFileName later uses the name exactly as
        // given.
        if (isConfidentialLogger.not()) {
            logFileName = "public_$logFileName"
        }
        // Removes the default monthly log files that are 3 to 12 months old.
        CoroutineScope(Dispatchers.IO + CoroutineExceptionHandler { _, _ -> }).launch {
            val logDir = File(context.getExternalFilesDir(null), "logs")
            if (!logDir.exists()) {
                cancel("Log-Dir does not exist")
            }
            // Builds the ten names for 3 through 12 months back from now; run in March 2022, i = 3
            // gives fileLogger_12_2021 and i = 12 gives fileLogger_3_2021.
            val oldFileNames = mutableListOf<String>()
            for (i in 3 until 13) {
                val calendar = Calendar.getInstance()
                // Calendar.add rolls the year back as needed, so the month and year stay
                // consistent across January.
                calendar.add(Calendar.MONTH, -i)
                oldFileNames.add(monthlyFileName(calendar))
            }
            // Only .txt names starting with fileLogger_ are checked, so public_ files are not
            // removed here; files older than 12 months also stay because their names are not in
            // the list.
            logDir.listFiles { _, name ->
                name.split(".").lastOrNull() == "txt" && name.startsWith("fileLogger_")
            }?.forEach { file ->
                if (oldFileNames.contains(file.nameWithoutExtension)) {
                    file.delete()
                }
            }
        }

        // The only receiver of the channel; it loops for the logger's lifetime and handles entries
        // strictly one after another.
        job = CoroutineScope(coroutineContext).launch {
            while (true) {
                with(channel.receive()) {
                    // createFile only builds the path and makes the logs folder; the file itself
                    // is created by the FileOutputStream below.
                    val file = createFile(fileName)
                    if (file != null) {
                        // Checked before opening, because opening in append mode creates the file
                        // and would make every file look existing.
                        val isNewFile = file.exists().not()
                        try {
                            val fileChannel = FileOutputStream(file, true).channel
                            // Takes an exclusive lock on the whole file, waiting for other
                            // holders; it is released when use closes the channel.
                            fileChannel.lock()
                            // The timestamp is taken when the writer handles the entry, not when
                            // the log method was called.
                            val timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH).format(
                                Date(System.currentTimeMillis())
                            )
                            // For example: 2022-03-16 12:12:47.365 W/FileLogger Message.
                            val logMsg = "$timestamp $logType/$tag $message"
                            fileChannel.use {
                                if (isNewFile) {
                                    val text = "Start writing to Logfile ${file.name} at $timestamp"
                                    it.write(ByteBuffer.wrap(text.toByteArray(StandardCharsets.UTF_8)))
                                }
                                // Writing the newline before the entry puts each entry on a new
                                // line after the header or the previous entry.
                                it.write(ByteBuffer.wrap("\n".toByteArray(StandardCharsets.UTF_8)))
                                it.write(ByteBuffer.wrap(logMsg.toByteArray(StandardCharsets.UTF_8)))
                            }
                        } catch (e: Exception) {
                            // The entry is dropped if it can't be written.
                        }
                    }
                }
            }
        }

    }

    /**
     * Creates a file in the external files directory with the given
     * [fileName], which defaults to [logFileName]
     *
     * @param fileName String
     */
    private fun createFile(fileName: String = logFileName): File? {
        // Rebuilt on every call, so the folder is made again if it was deleted while logging.
        val dir = File(context.getExternalFilesDir(null), "logs")
        // Returning null makes the writer drop the entry when the folder is missing and cannot be
        // made.
        if (!dir.exists() && !dir.mkdirs()) {
            return null
        }
        return File(dir, "$fileName.${FILE_EXTENSION}")
    }

    /**
     * priority is used only for the shouldLog check before sending; logType is the letter written
     * into the line.
     */
    data class FileLog(val message: String, val tag: String, val priority: Int, val logType: String, val fileName: String)

    /**
     * Runs inside a coroutine launched by a log method, so a suspended send holds only that
     * coroutine, not the caller.
     */
    private suspend fun write(fileName: String, logType: String, tag: String, priority: Int, message: String, confidential: Boolean) {
        if (shouldLog(priority, confidential)) {
            channel.send(
                FileLog(
                    message = message,
                    tag = tag,
                    priority = priority,
                    logType = logType,
                    fileName = fileName
                )
            )
        }
    }

    /**
     * The overloads without fileName read logFileName at call time, so a later change to it
     * applies to later calls.
     */
    override fun d(tag: String, message: String, confidential: Boolean) {
        d(tag, message, logFileName, confidential)
    }

    /**
     * Priorities passed to shouldLog with the confidential flag are i 0, d 1, w 2, e 3.
     */
    fun d(tag: String, message: String, fileName: String, confidential: Boolean) {
        CoroutineScope(coroutineContext).launch {
            write(fileName, "D", tag, 1, message, confidential)
        }
    }

    override fun i(tag: String, message: String, confidential: Boolean) {
        i(tag, message, logFileName, confidential)
    }

    fun i(tag: String, message: String, fileName: String, confidential: Boolean) {
        CoroutineScope(coroutineContext).launch {
            write(fileName, "I", tag, 0, message, confidential)
        }
    }

    override fun w(tag: String, message: String, confidential: Boolean) {
        w(tag, message, logFileName, confidential)
    }

    fun w(tag: String, message: String, fileName: String, confidential: Boolean) {
        CoroutineScope(coroutineContext).launch {
            write(fileName, "W", tag, 2, message, confidential)
        }
    }

    override fun e(tag: String, message: String, confidential: Boolean) {
        e(tag, message, null, logFileName, confidential)
    }

    fun e(tag: String, message: String, fileName: String, confidential: Boolean) {
        e(tag, message, null, fileName, confidential)
    }

    override fun e(tag: String, message: String, throwable: Throwable, confidential: Boolean) {
        e(tag, message, throwable, logFileName, confidential)
    }

    /**
     * The throwable's message and stack trace are joined to message with newlines before
     * launching, so the full text is built on the calling thread.
     */
    fun e(tag: String, message: String, throwable: Throwable? = null, fileName: String, confidential: Boolean) {
        var errorMessage = message
        if (throwable != null) {
            val throwableString = Log.getStackTraceString(throwable)
            errorMessage += "\n" + throwable.message + "\n" + throwableString
        }
        CoroutineScope(coroutineContext).launch {
            write(fileName, "E", tag, 3, errorMessage, confidential)
        }
    }

    companion object {

        private const val FILE_EXTENSION = "txt"
        private const val DEFAULT_FILE_NAME = "fileLogger"

        /** The name of the log file for [calendar]'s month, e.g. "fileLogger_3_2022". */
        private fun monthlyFileName(calendar: Calendar) =
            "${DEFAULT_FILE_NAME}_${calendar.get(Calendar.MONTH) + 1}_${calendar.get(Calendar.YEAR)}"

        /**
         * Returns null both when the logs folder is missing and when the file does not exist; the
         * default is the current month's name, without the public_ prefix.
         */
        @JvmStatic
        @JvmOverloads
        fun getLogFile(context: Context, fileName: String = monthlyFileName(Calendar.getInstance())): File? {
            val file = getLogFolder(context)?.let { File(it, "$fileName.$FILE_EXTENSION") }
            return if (file?.exists() == true) file else null
        }

        /**
         * Never creates the folder; it returns null until createFile or something else has made
         * it.
         */
        @JvmStatic
        fun getLogFolder(context: Context): File? {
            val logFolder = File(context.getExternalFilesDir(null), "logs")
            return if (logFolder.exists().not()) {
                null
            } else {
                logFolder
            }
        }
    }
}
