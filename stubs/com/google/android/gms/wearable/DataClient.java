// Stand-in for the Google Wearable API's DataClient (play-services-wearable): keeps the data listeners.
package com.google.android.gms.wearable;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DataClient {
    static final List<OnDataChangedListener> listeners = new CopyOnWriteArrayList<>();

    DataClient() {}

    public Task<Void> addListener(@NonNull OnDataChangedListener listener) {
        listeners.add(listener);
        // Completes at once, whereas the Play services client completes its task asynchronously
        // through the Wearable service.
        return Tasks.forResult(null);
    }

    public interface OnDataChangedListener {
        void onDataChanged(@NonNull DataEventBuffer dataEvents);
    }
}
