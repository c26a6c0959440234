/*
 * Phone-side hub for wearable communication. The constructor registers it as data, message and
 * capability listener and asks for the connected nodes. The sync handlers are built lazily, when
 * the first non-empty node list arrives or the first message comes in. Each message is first
 * parsed by the RequestHandler into a DataPackage, which is routed by its URI. Messages that yield
 * no package are checked for the /send_everything or /send_model_ paths, and then handler models
 * are pushed back to the sending node. All handlers share one ModelSender and are kept in a map
 * keyed by their getId.
 */
package app.wear;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.UiThread;

import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.zendelix.wearcommunication.DataPackage;
import com.zendelix.wearcommunication.RequestHandler;

import java.util.HashMap;
import java.util.List;

import app.healthconnect.HealthConnectManager;
import app.wear.map.WearMapResponder;
import app.wear.sync.BaseWearHandler;
import app.wear.sync.NavigationWearModel;
import app.wear.sync.PhoneSettingsModel;
import app.wear.sync.WearTrackHandler;

public class WearCommunicator implements DataClient.OnDataChangedListener, CapabilityClient.OnCapabilityChangedListener, MessageClient.OnMessageReceivedListener {
    /**
     * Created by the first getInstance call and returned unchanged by every later call.
     */
    public static WearCommunicator instance;
    public boolean initialized = false;
    public WearMapResponder tileRequester;
    public ModelSender dataSender;

    /**
     * Built lazily by getRequestHandler. onMessageReceived reads the field directly only after
     * calling that getter, so the field is set by then.
     */
    public RequestHandler requestHandler;
    public WearTrackHandler trackSyncHandler;
    public NavigationWearModel routeSyncHandler;
    public PhoneSettingsModel ttsHandler;
    public final Context appContext;
    /**
     * Filled by initHandlers. A second handler with the same getId would replace the first one.
     */
    public final HashMap<String, BaseWearHandler> handlers = new HashMap<>();

    public WearCommunicator(Context context) {

        // Keeps the application context so the long-lived singleton does not hold an activity.
        this.appContext = context.getApplicationContext();
        Wearable.getDataClient(context).addListener(this);
        Wearable.getMessageClient(context).addListener(this);
        // Capability changes are watched only for the watch capability name, matching the lookup
        // below.
        Wearable.getCapabilityClient(context)
                .addListener(
                        this, "zendelix_watch");
        Wearable.getCapabilityClient(context).getCapability("zendelix_watch",
                CapabilityClient.FILTER_ALL).addOnSuccessListener(WearCommunicator::onCapabilityFound);
        Wearable.getNodeClient(context).getConnectedNodes().addOnSuccessListener(this::onNodesConnected);
    }

    public static WearCommunicator getInstance(Context appContext) {
        if (instance == null) {
            instance = new WearCommunicator(appContext.getApplicationContext());
        }
        return instance;
    }

    public static void onCapabilityFound(CapabilityInfo capabilityInfo) {

    }

    /**
     * An empty or null node list leaves the handlers unbuilt until a message arrives.
     */
    private void onNodesConnected(List<Node> nodes) {
        if (nodes != null && !nodes.isEmpty()) {
            initHandlers();
        }
    }

    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public void onDataChanged(@NonNull DataEventBuffer dataEvents) {

    }

    @Override
    public void onCapabilityChanged(@NonNull CapabilityInfo capabilityInfo) {

    }


    public RequestHandler getRequestHandler() {
        if (requestHandler == null) {
            requestHandler = new RequestHandler(appContext, false);
        }
        return requestHandler;
    }

    public WearMapResponder getTileRequester() {
        if (tileRequester == null) {
            tileRequester = new WearMapResponder(getRequestHandler());
        }
        return tileRequester;
    }

    public final void initHandlers() {
        if (initialized) return;
        // The flag is set before any handler is built, so later calls from node or message
        // callbacks return at once.
        initialized = true;
        dataSender = new ModelSender(appContext);
        trackSyncHandler = new WearTrackHandler();
        trackSyncHandler.setSender(dataSender);
        handlers.put(trackSyncHandler.getId(), trackSyncHandler);
        ttsHandler = new PhoneSettingsModel();
        ttsHandler.setSender(dataSender);
        handlers.put(ttsHandler.getId(), ttsHandler);
        routeSyncHandler = new NavigationWearModel();
        routeSyncHandler.setSender(dataSender);
        handlers.put(routeSyncHandler.getId(), routeSyncHandler);
    }

    @Override
    public void onMessageReceived(@NonNull MessageEvent messageEvent) {
        // Building the handlers first guarantees the handler fields used below are non-null, even
        // if the node callback has not fired.
        initHandlers();
        String path = messageEvent.getPath();
        DataPackage dp = getRequestHandler().handleMessage(messageEvent);
        if (dp != null) {
            // The URIs are compared with separate if statements, but each is a distinct string, so
            // a package triggers at most one branch.
            if (dp.getUri().equals("/tile_request")) {
                getTileRequester().handleTileRequest(dp, appContext);
            }
            if (dp.getUri().equals("/tracksync")) {
                trackSyncHandler.sendTrackPoints(dp, requestHandler);
            }
            if (dp.getUri().equals("/routesync")) {
                routeSyncHandler.sendRouteSync(dp, requestHandler);
            }
            if (dp.getUri().equals("/trackcontroller")) {
                trackSyncHandler.handleRequestOnMain(dp, appContext, requestHandler);
            }
            if (dp.getUri().equals("/tts_config_request")) {
                ttsHandler.handleTtsRequest(dp, appContext, requestHandler);
            }
            if (dp.getUri().equals("/map_details_request")) {
                // handleMapDetails is marked @UiThread, so the work is posted to the main looper
                // instead of running on the listener's thread.
                new Handler(Looper.getMainLooper()).post(() -> handleMapDetails(dp));
            }
            if (dp.getUri().equals("/init_request")) {
                InitResponder.handle(dp, requestHandler, appContext);
            }
            if (dp.getUri().equals("/health_connect_request")) {
                HealthConnectManager.Companion.getInstance(appContext.getApplicationContext())
                        .insertFitnessFromWatch(dp, requestHandler);
            }
        } else {
            // Only reached when the RequestHandler returns no package. For a model request, the
            // path "/send_model_X" yields the handler id "X".
            if (path.equals("/send_everything")) {
                sendEverything(messageEvent.getSourceNodeId());
            } else if (path.startsWith("/send_model_")) {
                sendModel(path.substring("/send_model_".length()), messageEvent.getSourceNodeId());
            }
        }
    }

    @UiThread
    private void handleMapDetails(DataPackage dp) {
        WearMapResponder.respondWithMapDetails(dp, requestHandler, appContext);
    }

    public final void sendModel(String id, String toNodeId) {
        BaseWearHandler baseWearHandler = handlers.get(id);
        // An unknown id sends nothing.
        if (baseWearHandler != null) {
            dataSender.send(baseWearHandler, toNodeId);
        }
    }

    public final void sendEverything(String toNodeId) {
        // Iterates the HashMap values, so the send order between handlers is unspecified.
        for (BaseWearHandler handler : handlers.values()) {
            dataSender.send(handler, toNodeId);
        }
    }

}
