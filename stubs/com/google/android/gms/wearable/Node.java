// Stand-in for the Google Wearable API's Node (play-services-wearable): a connected device.
package com.google.android.gms.wearable;

public interface Node {
    String getId();

    String getDisplayName();

    boolean isNearby();
}
