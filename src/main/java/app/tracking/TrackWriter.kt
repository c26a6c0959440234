/*
 * Writes one CSV file of location samples per instance. The constructor creates a timestamped file
 * under the app's external files directory and writes the header row. Each appendLocation call
 * then adds one row, comparing the location with the last entry of the given history. Every write
 * reopens the file in append mode, and a write reports false when there is no path or the I/O
 * fails.
 */
package app.tracking

import android.content.Context
import android.location.Location
import android.os.Build

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Just a helper to write the tracking data into a file.
 */
class TrackWriter(context: Context) {

    /**
     * Stays null when the context has no external files directory; every later write then returns
     * false.
     */
    var filePath: String? = null

    init {
        createTrackFile(context)
    }

    /**
     * create file to record tracking info
     *
     * File is <external files dir>/tracks/sampleapp-track-<timestamp>.csv
     */
    private fun createTrackFile(context: Context?) {
        val dateTimeStamp = SimpleDateFormat("yyyy-MM-dd-HH.mm.ss", Locale.GERMANY).format(Calendar.getInstance().time)

        context?.getExternalFilesDir(null)?.let { basePath ->
            val directory = File(basePath, "tracks")
            // mkdirs is called only when the directory is missing; if it cannot be created, the
            // file goes straight into the base directory.
            filePath = if (directory.exists() || directory.mkdirs()) {
                File(directory, "sampleapp-track-$dateTimeStamp.csv").absolutePath
            } else {
                // Fallback in case we can't create the subdirectory
                basePath.absolutePath + "/" + "sampleapp-track-$dateTimeStamp.csv"
            }

            // The header has 15 columns, matching the 15 fields written per row by appendLocation.
            writeLine("latitude,longitude,horizontalAccuracy,verticalAccuracy,course,courseAccuracy,speed,altitude,lastSmoothedAltitude,timestamp,distance,timeInterval,computedSpeed,activity,confidence\n")
        }
    }

    /**
     * after createTrackFile store each new location in file
     */
    fun appendLocation(location: Location, locationHistory: List<Location>?, lastSmoothedAltitude: Float): Boolean {
        var timeInterval: Double = 0.0
        var distance: Double = 0.0
        var computedSpeed: Double = 0.0
        // The previous location is the last history entry. Location.time is in milliseconds, so 30
        // m over 10000 ms gives a computedSpeed of 0.003 m per ms.
        if (locationHistory != null && locationHistory.size > 1) {
            val previousLocation = locationHistory[locationHistory.size - 1]
            timeInterval = (location.time - previousLocation.time).toDouble()
            distance = location.distanceTo(previousLocation).toDouble()
            computedSpeed = distance / timeInterval
        }

        // course accuracy from API 26 on
        var courseAccuracy = -1f
        // hasBearingAccuracy and bearingAccuracyDegrees exist only from API 26 on; otherwise -1 is
        // written.
        if (Build.VERSION.SDK_INT >= 26 && location.hasBearingAccuracy()) {
            courseAccuracy = location.bearingAccuracyDegrees
        }

        // Locale.US keeps the decimal point a dot, so commas only separate columns; the activity
        // and confidence columns are always -1.
        val line = String.format(Locale.US, "%f,%f,%f,%f,%f,%f,%f,%f,%f,%d,%f,%f,%f,%d,%d\n",
                location.latitude,
                location.longitude,
                if (location.hasAccuracy()) location.accuracy else -1f,
                if (Build.VERSION.SDK_INT >= 26 && location.hasVerticalAccuracy()) location.verticalAccuracyMeters else -1f,
                if (location.hasBearing()) location.bearing else 0f,
                courseAccuracy,
                if (location.hasSpeed()) location.speed else -1f,
                if (location.hasAltitude()) location.altitude else 0.0,
                lastSmoothedAltitude,
                location.time,
                distance,
                timeInterval,
                computedSpeed,
                -1,
                -1)
        return writeLine(line)
    }

    /**
     * write a single line in file
     */
    private fun writeLine(line: String): Boolean {
        filePath?.let { path ->
            try {
                // The use block closes the stream even when write throws.
                FileOutputStream(path, true).use { outputStream ->
                    outputStream.write(line.toByteArray())
                }
                return true
            } catch (exception: IOException) {
                exception.printStackTrace()
            }
        }
        return false
    }

    companion object
}
