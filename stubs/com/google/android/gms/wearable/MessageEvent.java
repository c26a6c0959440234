// Stand-in for the Google Wearable API's MessageEvent (play-services-wearable): one message from a node.
package com.google.android.gms.wearable;

public interface MessageEvent {
    int getRequestId();

    String getPath();

    byte[] getData();

    String getSourceNodeId();
}
