package app.edit

import android.os.Parcel
import android.os.Parcelable
import com.zendelix.sdk.api.ObjectMappers

/** Carries one SDK object (or null) in a bundle as its JSON and class name. */
class ParcelableWrapper<T>(private val value: T?) : Parcelable {

    fun value(): T? = value

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(value?.let { it::class.java.name })
        dest.writeString(value?.let { ObjectMappers.getSharedMapper().writeValueAsString(it) })
    }

    companion object CREATOR : Parcelable.Creator<ParcelableWrapper<Any>> {
        override fun createFromParcel(source: Parcel): ParcelableWrapper<Any> {
            val type = source.readString()
            val json = source.readString()
            return ParcelableWrapper(if (type == null || json == null) null else ObjectMappers.getSharedMapper().readValue(json, Class.forName(type)))
        }

        override fun newArray(size: Int): Array<ParcelableWrapper<Any>?> = arrayOfNulls(size)
    }
}
