package com.zendelix.sdk.utils.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A {@link Parcelable} holding a value that is not one itself; subclasses write and read the value.
 */
public abstract class BaseParcelableWrapper<T> implements Parcelable {

    private final T mValue;

    public BaseParcelableWrapper(T value) {
        mValue = value;
    }

    public BaseParcelableWrapper(Parcel source) {
        mValue = readParcel(source);
    }

    public T value() {
        return mValue;
    }

    public abstract T readParcel(Parcel source);

    public abstract void writeParcel(T value, Parcel dest, int flags);

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        writeParcel(mValue, dest, flags);
    }
}
