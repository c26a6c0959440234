// Stand-in for the Google Wearable API's MessageClient (play-services-wearable): messages to a node go to that
// watch's inbox in Watch; messages from a watch reach the listeners added here.
package com.google.android.gms.wearable;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MessageClient {
    static final List<OnMessageReceivedListener> listeners = new CopyOnWriteArrayList<>();

    MessageClient() {}

    public Task<Void> addListener(@NonNull OnMessageReceivedListener listener) {
        listeners.add(listener);
        return Tasks.forResult(null);
    }

    public Task<Integer> sendMessage(@NonNull String nodeId, @NonNull String path, byte[] data) {
        Integer requestId = Watch.deliverToWatch(nodeId, path, data);
        // 4000 is WearableStatusCodes.TARGET_NODE_NOT_CONNECTED.
        return requestId != null ? Tasks.forResult(requestId)
                : Tasks.forException(new ApiException(new Status(4000, "TARGET_NODE_NOT_CONNECTED")));
    }

    public interface OnMessageReceivedListener {
        void onMessageReceived(@NonNull MessageEvent messageEvent);
    }
}
