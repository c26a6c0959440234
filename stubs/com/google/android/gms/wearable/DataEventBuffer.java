// Stand-in for the Google Wearable API's DataEventBuffer (play-services-wearable): the watch stand-in puts no data
// items, so no buffer is ever handed out.
package com.google.android.gms.wearable;

public class DataEventBuffer {
    DataEventBuffer() {}
}
