/*
 * Holds one snapshot of activity metrics (distance, altitude, speed, pace, timing and GPS fix) as
 * mutable fields, and moves it across Android Parcel boundaries. writeToParcel writes the fields
 * in a fixed order, and the private Parcel constructor, reached through CREATOR, reads them back
 * in that same order. Any change to one side must be mirrored on the other, or every later value
 * is read at a shifted offset. pausedSinceMilliseconds, maxHeartRate and averageHeartRate are not
 * parcelled.
 */
package com.zendelix.datacollector

import android.os.Parcel
import android.os.Parcelable

class DataCollectorBundle() : Parcelable {
    /**
     * Reads must match writeToParcel in order and type: 17 doubles, a float, 4 longs, a float, 2
     * doubles, an int, then 2 bytes.
     */
    private constructor(parcel: Parcel) : this() {
        isLowSpeed = true
        totalAscent = parcel.readDouble()
        totalDescent = parcel.readDouble()
        totalDistance = parcel.readDouble()
        movedDistance = parcel.readDouble()
        minAltitude = parcel.readDouble()
        maxAltitude = parcel.readDouble()
        currentAltitude = parcel.readDouble()
        currentSpeed = parcel.readDouble()
        maxSpeed = parcel.readDouble()
        averageSpeed = parcel.readDouble()
        totalAverageSpeed = parcel.readDouble()
        acceleration = parcel.readDouble()
        minutesPerMeter = parcel.readDouble()
        averageMinutesPerMeter = parcel.readDouble()
        metersPerMinute = parcel.readDouble()
        averageMetersPerMinute = parcel.readDouble()
        climbRate = parcel.readDouble()
        // Read as a float because it is written with writeFloat; reading a double here would
        // misalign every following field.
        bearing = parcel.readFloat()
        trackedMilliseconds = parcel.readLong()
        recordedMilliseconds = parcel.readLong()
        movedMilliseconds = parcel.readLong()
        pausedMilliseconds = parcel.readLong()
        gpsAccuracy = parcel.readFloat()
        latitude = parcel.readDouble()
        longitude = parcel.readDouble()
        gpsSignalStrength = parcel.readInt()
        // Any positive byte decodes as true; writeToParcel only ever writes 1 or 0.
        isLowSpeed = parcel.readByte() > 0
        isMoving = parcel.readByte() > 0
    }

    /**
     * Not written to the parcel, so an unparcelled bundle keeps the default of 0.
     */
    var pausedSinceMilliseconds: Long = 0L
    /**
     * Both heart-rate fields default to NaN and are not parcelled, so they are still NaN after a
     * round trip.
     */
    var maxHeartRate = Double.NaN
    var averageHeartRate = Double.NaN
    var isLowSpeed = true
    var totalAscent = 0.0
    var totalDescent = 0.0
    var totalDistance = 0.0
    var movedDistance = 0.0
    var minAltitude = 0.0
    var maxAltitude = 0.0
    var currentAltitude = 0.0
    var currentSpeed = 0.0
    var maxSpeed = 0.0
    var averageSpeed = 0.0
    var totalAverageSpeed = 0.0
    var acceleration = 0.0
    var minutesPerMeter = 0.0
    var averageMinutesPerMeter = 0.0
    var metersPerMinute = 0.0
    var averageMetersPerMinute = 0.0
    var climbRate = 0.0
    var bearing = 0.0f
    var trackedMilliseconds = 0L
    var recordedMilliseconds = 0L
    var movedMilliseconds = 0L
    var pausedMilliseconds = 0L
    var gpsAccuracy = 0.0f
    var latitude = 0.0
    var longitude = 0.0
    var gpsSignalStrength: Int = 0
    var isMoving = false

    /**
     * flags is ignored; every field is written unconditionally.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeDouble(totalAscent)
        dest.writeDouble(totalDescent)
        dest.writeDouble(totalDistance)
        dest.writeDouble(movedDistance)
        dest.writeDouble(minAltitude)
        dest.writeDouble(maxAltitude)
        dest.writeDouble(currentAltitude)
        dest.writeDouble(currentSpeed)
        dest.writeDouble(maxSpeed)
        dest.writeDouble(averageSpeed)
        dest.writeDouble(totalAverageSpeed)
        dest.writeDouble(acceleration)
        dest.writeDouble(minutesPerMeter)
        dest.writeDouble(averageMinutesPerMeter)
        dest.writeDouble(metersPerMinute)
        dest.writeDouble(averageMetersPerMinute)
        dest.writeDouble(climbRate)
        dest.writeFloat(bearing)
        dest.writeLong(trackedMilliseconds)
        dest.writeLong(recordedMilliseconds)
        dest.writeLong(movedMilliseconds)
        dest.writeLong(pausedMilliseconds)
        dest.writeFloat(gpsAccuracy)
        dest.writeDouble(latitude)
        dest.writeDouble(longitude)
        dest.writeInt(gpsSignalStrength)
        // Parcel has no boolean write here, so each flag is encoded as a 1 or 0 byte.
        dest.writeByte((if (isLowSpeed) 1 else 0).toByte())
        dest.writeByte((if (isMoving) 1 else 0).toByte())
    }

    /**
     * 0 means the parcelled content holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DataCollectorBundle> = object : Parcelable.Creator<DataCollectorBundle> {
            override fun createFromParcel(parcel: Parcel): DataCollectorBundle {
                return DataCollectorBundle(parcel)
            }

            // Returns an array of nulls of the requested size for the platform to fill.
            override fun newArray(size: Int): Array<DataCollectorBundle?> {
                return arrayOfNulls(size)
            }
        }
    }

}
