// Stand-in for the Google Wearable API's NodeClient (play-services-wearable): lists the watches Watch has connected.
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;

public class NodeClient {
    NodeClient() {}

    public Task<List<Node>> getConnectedNodes() {
        return Tasks.forResult(Watch.nodes(true, null));
    }
}
