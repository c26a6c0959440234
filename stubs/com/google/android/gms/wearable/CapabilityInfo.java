// Stand-in for the Google Wearable API's CapabilityInfo (play-services-wearable): the nodes offering a capability.
package com.google.android.gms.wearable;

import java.util.Set;

public interface CapabilityInfo {
    String getName();

    Set<Node> getNodes();
}
