// Device stand-in for a paired watch (not part of the Wearable API): connect() pairs a watch with its capabilities,
// send() hands its message to the app's MessageClient listeners on the main thread as the Wearable service would,
// and inbox() holds what the app sent to it. reset() forgets every watch and listener.
package com.google.android.gms.wearable;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public final class Watch implements Node {
    /** The phone's own node id, the source of the messages in a watch's inbox. */
    public static final String PHONE_NODE_ID = "phone";
    private static final Map<String, Watch> watches = new LinkedHashMap<>();
    private static final AtomicInteger requestIds = new AtomicInteger();

    private final String id;
    private final String displayName;
    private final Set<String> capabilities;
    private final List<MessageEvent> inbox = new ArrayList<>();
    private boolean connected;

    private Watch(String id, String displayName, Set<String> capabilities) {
        this.id = id;
        this.displayName = displayName;
        this.capabilities = capabilities;
    }

    @Override public String getId() { return id; }

    @Override public String getDisplayName() { return displayName; }

    @Override public boolean isNearby() { return true; }

    public static synchronized Watch connect(String id, String displayName, String... capabilities) {
        Watch watch = watches.get(id);
        if (watch == null) {
            watch = new Watch(id, displayName, new HashSet<>(Arrays.asList(capabilities)));
            watches.put(id, watch);
        }
        watch.connected = true;
        capabilitiesChanged(watch);
        return watch;
    }

    public static synchronized void disconnect(String id) {
        Watch watch = watches.get(id);
        if (watch != null && watch.connected) {
            watch.connected = false;
            capabilitiesChanged(watch);
        }
    }

    /** Sends a message from a connected watch to the app; returns its request id, or -1 if that watch is not connected. */
    public static int send(String fromNodeId, String path, byte[] data) {
        synchronized (Watch.class) {
            Watch watch = watches.get(fromNodeId);
            if (watch == null || !watch.connected) return -1;
        }
        MessageEvent event = event(fromNodeId, path, data);
        post(() -> {
            for (MessageClient.OnMessageReceivedListener l : MessageClient.listeners) l.onMessageReceived(event);
        });
        return event.getRequestId();
    }

    /** The messages the app has sent to this watch, oldest first. */
    public static synchronized List<MessageEvent> inbox(String nodeId) {
        Watch watch = watches.get(nodeId);
        return watch == null ? new ArrayList<>() : new ArrayList<>(watch.inbox);
    }

    public static synchronized void reset() {
        watches.clear();
        MessageClient.listeners.clear();
        CapabilityClient.listeners.clear();
        DataClient.listeners.clear();
    }

    static synchronized Integer deliverToWatch(String nodeId, String path, byte[] data) {
        Watch watch = watches.get(nodeId);
        if (watch == null || !watch.connected) return null;
        MessageEvent event = event(PHONE_NODE_ID, path, data);
        watch.inbox.add(event);
        return event.getRequestId();
    }

    static synchronized List<Node> nodes(boolean connectedOnly, String capability) {
        List<Node> nodes = new ArrayList<>();
        for (Watch w : watches.values()) {
            if ((w.connected || !connectedOnly) && (capability == null || w.capabilities.contains(capability))) nodes.add(w);
        }
        return nodes;
    }

    private static void capabilitiesChanged(Watch watch) {
        for (Map.Entry<CapabilityClient.OnCapabilityChangedListener, String> e : CapabilityClient.listeners.entrySet()) {
            if (!watch.capabilities.contains(e.getValue())) continue;
            CapabilityInfo info = CapabilityClient.info(e.getValue(), true);
            post(() -> e.getKey().onCapabilityChanged(info));
        }
    }

    private static MessageEvent event(String source, String path, byte[] data) {
        int requestId = requestIds.incrementAndGet();
        byte[] bytes = data == null ? null : data.clone();
        return new MessageEvent() {
            @Override public int getRequestId() { return requestId; }
            @Override public String getPath() { return path; }
            @Override public byte[] getData() { return bytes; }
            @Override public String getSourceNodeId() { return source; }
        };
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
