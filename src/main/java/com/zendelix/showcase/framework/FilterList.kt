/*
 * Holds FilterItem, a picker entry that travels through Bundles as a Parcelable together with its
 * checked state.
 */
package com.zendelix.showcase.framework

import android.os.Parcel
import android.os.Parcelable

/** The checkable entries that an [ItemPickerFragment] lists. */
object FilterList {

    class FilterItem(val title: String, val tag: String, val subtitle: String?, val iconResId: Int, val value: String?) : Parcelable {
        var isChecked = false
            private set

        fun setChecked(checked: Boolean) { isChecked = checked }

        override fun toString() = title

        override fun describeContents() = 0

        /**
         * The write order must match createFromParcel: title, tag, subtitle, icon, value, then the
         * checked flag as 1 or 0.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(title); dest.writeString(tag); dest.writeString(subtitle)
            dest.writeInt(iconResId); dest.writeString(value); dest.writeInt(if (isChecked) 1 else 0)
        }

        companion object CREATOR : Parcelable.Creator<FilterItem> {
            /**
             * Title and tag are non-null when written, so reading them back with !! holds;
             * subtitle and value may come back null.
             */
            override fun createFromParcel(source: Parcel) =
                FilterItem(source.readString()!!, source.readString()!!, source.readString(), source.readInt(), source.readString())
                    .apply { setChecked(source.readInt() == 1) }

            override fun newArray(size: Int) = arrayOfNulls<FilterItem>(size)
        }
    }
}
