// Stand-in for the Google Wearable API's entry point (play-services-wearable): hands out the clients; the
// connected watches are played by Watch, as no Google Play services app runs here to reach a real one.
package com.google.android.gms.wearable;

import android.content.Context;

public class Wearable {
    private static final DataClient DATA = new DataClient();
    private static final CapabilityClient CAPABILITY = new CapabilityClient();
    private static final NodeClient NODE = new NodeClient();
    private static final MessageClient MESSAGE = new MessageClient();

    private Wearable() {}

    public static DataClient getDataClient(Context context) { return DATA; }

    public static CapabilityClient getCapabilityClient(Context context) { return CAPABILITY; }

    public static NodeClient getNodeClient(Context context) { return NODE; }

    public static MessageClient getMessageClient(Context context) { return MESSAGE; }
}
