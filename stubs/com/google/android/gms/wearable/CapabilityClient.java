// Stand-in for the Google Wearable API's CapabilityClient (play-services-wearable): capabilities are those the
// watches connected through Watch advertise; listeners hear when such a watch comes or goes.
package com.google.android.gms.wearable;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CapabilityClient {
    public static final int FILTER_ALL = 0;
    public static final int FILTER_REACHABLE = 1;

    static final Map<OnCapabilityChangedListener, String> listeners = new ConcurrentHashMap<>();

    CapabilityClient() {}

    public Task<Void> addListener(@NonNull OnCapabilityChangedListener listener, @NonNull String capability) {
        listeners.put(listener, capability);
        return Tasks.forResult(null);
    }

    public Task<CapabilityInfo> getCapability(@NonNull String capability, int nodeFilter) {
        // Returns an already completed task built from the watches Watch holds, whereas the Play
        // services client answers asynchronously through the Wearable service.
        return Tasks.forResult(info(capability, nodeFilter == FILTER_REACHABLE));
    }

    static CapabilityInfo info(String name, boolean reachableOnly) {
        HashSet<Node> nodes = new HashSet<>(Watch.nodes(reachableOnly, name));
        return new CapabilityInfo() {
            @Override public String getName() { return name; }
            @Override public java.util.Set<Node> getNodes() { return nodes; }
        };
    }

    public interface OnCapabilityChangedListener {
        void onCapabilityChanged(@NonNull CapabilityInfo capabilityInfo);
    }
}
