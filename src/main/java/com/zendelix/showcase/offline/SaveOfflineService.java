/*
 * Handles each start command through one chain of checks on intent extras in onStartCommand, where
 * the first match wins: reply with progress, cancel, cancel when an ID matches, start a map
 * download, start an OOI download. downloadTask is the only record of an active download, so a new
 * download starts only when it is null. Progress, success, failure and cancel come back through
 * the DownloadListener callbacks, which update notifications and send local broadcasts carrying
 * the DownloadState. Success, failure, cancel and the cancel commands each end by calling
 * stopSelfAndForeground.
 */
package com.zendelix.showcase.offline;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.sync.Repository;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.showcase.AppNavigation;
import com.zendelix.showcase.MainActivity;

import de.geomobile.tourinfo.R;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

/**
 * Foreground service that downloads OOI data and map tiles for offline use.
 * It also receives commands for cancelling downloads.
 */
public class SaveOfflineService extends Service implements OfflineDownloadTask.DownloadListener
{
    /**
     * Non-null means a download is in progress; cancel commands set it back to null.
     */
    public OfflineDownloadTask downloadTask;

    /**
     * Static, so other code can check through isRunning without binding; onCreate sets it and
     * onDestroy clears it.
     */
    public static boolean running;

    /**
     * Built once in onCreate and reused both for startForeground and for each progress update
     * under notification ID 900.
     */
    public NotificationCompat.Builder progressNotificationBuilder;

    public NotificationManagerCompat notificationManager;

    public LocalBroadcastManager localBroadcastManager;

    public static boolean isRunning()
    {
        return running;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Sends the current state once as a PROGRESS broadcast; nothing is sent while the task has
        // no state yet.
        if (isDownloading() && intent.getBooleanExtra("broadcast_progress", false)) {
            DownloadState currentState = downloadTask.getState();
            if (currentState != null) {
                broadcastProgress(currentState);
            }

        } else if (intent.getBooleanExtra("cancel", false)) {
            if (isDownloading()) {
                // cancel(false) does not interrupt a running worker thread; clearing the field at
                // once makes isDownloading false.
                downloadTask.cancel(false);
                downloadTask = null;
            }

            // Runs even when no download is active, so a cancel always ends the service.
            stopSelfAndForeground();

        } else if (isDownloading() && intent.getBooleanExtra("cancel_if_matching", false)) {
            // Somebody else asked us to cancel an offline download if it
            // matches any of the provided OOI/region IDs.

            DownloadState downloadState = downloadTask.getState();
            if (downloadState != null) {
                String[] ooiIdList = intent.getStringArrayExtra("ooi_id_list");
                long[] regionIdList = intent.getLongArrayExtra("region_ids");

                // The OOI list is checked first, so when both extras are present the region IDs
                // are ignored; when nothing matches, the download goes on.
                if (ooiIdList != null) {
                    HashSet<String> ids = new HashSet<>(Arrays.asList(ooiIdList));
                    if (ids.contains(downloadState.getOoiId())) {
                        downloadTask.cancel(false);
                        downloadTask = null;

                        stopSelfAndForeground();
                    }

                } else if (regionIdList != null) {
                    Set<Long> regionIds = new HashSet<>();
                    for (long id : regionIdList) {
                        regionIds.add(id);
                    }

                    if (regionIds.contains(downloadState.getRegionId())) {
                        downloadTask.cancel(false);
                        downloadTask = null;

                        stopSelfAndForeground();
                    }
                }
            }

        } else if (!isDownloading() && intent.hasExtra("lat_lng_bounds")) {

            // Both start branches turn offline mode off before the download begins.
            new OfflineSettings(this).setOfflineModeEnabled(false);

            // Goes to the foreground under ID 900, the same ID that onProgress later updates.
            startForeground(900, progressNotificationBuilder.build());

            LatLngBounds latLngBounds = intent.getParcelableExtra("lat_lng_bounds");

            downloadTask = new OfflineDownloadTask(new OAX(this), OfflineDownloadTask.OfflineType.MAP);
            downloadTask.setListener(this);

            // Falls back to -1 when the extra is missing.
            int maxZoomLimit = intent.getIntExtra("max_zoom_limit", -1);

            // Runs on AsyncTask's shared thread pool with three positional parameters: map ID,
            // bounds and zoom limit.
            downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, intent.getStringExtra("offline_map_id"),
                    latLngBounds, maxZoomLimit);

        } else if (!isDownloading() && intent.hasExtra("ooi_id")) {

            new OfflineSettings(this).setOfflineModeEnabled(false);

            startForeground(900, progressNotificationBuilder.build());

            String ooiId = intent.getStringExtra("ooi_id");
            // Media is saved by default when the extra is absent.
            boolean saveMedia = intent.getBooleanExtra("should_save_media", true);

            downloadTask = new OfflineDownloadTask(new OAX(this), OfflineDownloadTask.OfflineType.OOI);
            downloadTask.setListener(this);
            downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, intent.getStringExtra("offline_map_id"),
                    ooiId, saveMedia);

        } else if (isDownloading()) {
            // A start request that arrives during a download only shows a toast; the running
            // download is not changed.
            Toast.makeText(this, R.string.download_in_progress, Toast.LENGTH_LONG).show();
        } else {
            // An idle service with nothing to do stops at once.
            stopSelfAndForeground();
        }

        // Not recreated by the system after being killed.
        return START_NOT_STICKY;
    }

    public boolean isDownloading()
    {
        return downloadTask != null;
    }

    @Override
    public void onFail(DownloadState state)
    {
        // Result notifications use ID 1000, not 900, so stopForeground(true) removes only the
        // progress notification and this one stays.
        PendingIntent downloadsIntent = PendingIntent.getActivity(this, 1000,
                new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this,
                getString(R.string.notification_channel_offline_downloads_id))
                .setSmallIcon(R.drawable.ic_notification_download)
                .setContentTitle(state.getTitle())
                .setContentIntent(downloadsIntent)
                .setAutoCancel(true);
        notificationManager.notify(1000, notificationBuilder.build());

        broadcastFail(state);

        stopSelfAndForeground();
    }

    @Override
    public void onProgress(DownloadState state)
    {
        progressNotificationBuilder.setContentTitle(state.getName());
        // A null subtitle is treated as empty; sub text is set only when the subtitle is
        // non-empty.
        String subtitle = (state.getSubtitle() != null) ? state.getSubtitle() : "";
        if (!subtitle.isEmpty()) progressNotificationBuilder.setSubText(subtitle);
        progressNotificationBuilder.setContentText(state.getTitle());
        int max = 100;
        // A negative progress value shows an indeterminate bar. Example: -1 shows an indeterminate
        // bar with 0, and 42 shows 42 of 100.
        boolean isIndeterminate = state.getProgress() < 0;
        progressNotificationBuilder.setProgress(max, isIndeterminate ? 0 : state.getProgress(), isIndeterminate);
        notificationManager.notify(900, progressNotificationBuilder.build());

        broadcastProgress(state);
    }

    @Override
    public void onCancel(DownloadState state)
    {
        // A cancel only sends a broadcast and posts no result notification.
        broadcastCancel(state);

        stopSelfAndForeground();
    }

    @Override
    public void onSuccess(DownloadState state)
    {
        // Open the saved map or OOI from the notification.

        Intent notificationIntent;
        // MAP results open the map, and any other type opens the saved OOI by its ID.
        if (state.getType() == OfflineDownloadTask.OfflineType.MAP) {
            notificationIntent = AppNavigation.createMapIntent(this);
        } else {
            notificationIntent = AppNavigation.createOoiIntent(this, state.getOoiId());
        }
        // CLEAR_TOP with SINGLE_TOP brings an existing activity instance forward instead of
        // stacking a new one.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Shares request code 1000 with onFail; FLAG_UPDATE_CURRENT makes the latest result's
        // intent replace the earlier one.
        PendingIntent ooiIntent = PendingIntent.getActivity(this, 1000,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this,
                getString(R.string.notification_channel_offline_downloads_id))
                .setSmallIcon(R.drawable.ic_notification_download)
                .setContentTitle(state.getTitle())
                .setContentIntent(ooiIntent)
                .setAutoCancel(true);
        notificationManager.notify(1000, notificationBuilder.build());

        broadcastSuccess(state);

        // Requests a sync of the offline maps repository after each successful download.
        RepositoryManager.instance(this).requestSync(Repository.Type.OFFLINE_MAPS);

        stopSelfAndForeground();
    }

    /**
     * Each of the four broadcast methods sends an action from IntentAction with the state under
     * IntentExtra.DOWNLOAD_STATE, within this app's process.
     */
    public final void broadcastCancel(DownloadState state)
    {
        Intent intent = new Intent(IntentAction.CANCEL).putExtra(IntentExtra.DOWNLOAD_STATE, state);
        localBroadcastManager.sendBroadcast(intent);
    }

    public final void broadcastFail(DownloadState state)
    {
        Intent intent = new Intent(IntentAction.FAIL).putExtra(IntentExtra.DOWNLOAD_STATE, state);
        localBroadcastManager.sendBroadcast(intent);
    }

    public final void broadcastSuccess(DownloadState state)
    {
        Intent intent = new Intent(IntentAction.SUCCESS).putExtra(IntentExtra.DOWNLOAD_STATE, state);
        localBroadcastManager.sendBroadcast(intent);
    }

    public final void broadcastProgress(DownloadState state)
    {
        Intent intent = new Intent(IntentAction.PROGRESS).putExtra(IntentExtra.DOWNLOAD_STATE, state);
        localBroadcastManager.sendBroadcast(intent);
    }

    public final void stopSelfAndForeground()
    {
        // stopForeground(true) also removes the ID 900 progress notification.
        stopForeground(true);
        stopSelf();
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        running = true;

        notificationManager = NotificationManagerCompat.from(this);

        progressNotificationBuilder = new NotificationCompat.Builder(this,
                getString(R.string.notification_channel_offline_downloads_id))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(getString(R.string.preparing_download))
                .setContentInfo("");

        progressNotificationBuilder.setProgress(100, 0, true);
        progressNotificationBuilder.setOngoing(true);

        progressNotificationBuilder.setTicker(getString(R.string.preparing_download));
        // Tapping the progress notification opens the downloads screen.
        progressNotificationBuilder.setContentIntent(PendingIntent.getActivity(this, 900,
                AppNavigation.createDownloadsIntent(this), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        // The Cancel action starts this service again with cancel=true, which the second branch of
        // onStartCommand handles.
        progressNotificationBuilder.addAction(R.drawable.ic_stat_close, getString(R.string.cancel), PendingIntent.getService(this, 900,
                new Intent(this, SaveOfflineService.class).putExtra("cancel", true), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        running = false;
    }

    /**
     * Extra key that receivers read the DownloadState from.
     */
    public static class IntentExtra
    {
        public static final String DOWNLOAD_STATE = "download_state";
    }

    /**
     * Action names for the local broadcasts; PROGRESS is sent both from onProgress and on a
     * broadcast_progress request.
     */
    public static class IntentAction
    {
        public static final String SUCCESS = "com.zendelix.offline.DOWNLOAD_SUCCESS";
        public static final String FAIL = "com.zendelix.offline.DOWNLOAD_FAIL";
        public static final String CANCEL = "com.zendelix.offline.DOWNLOAD_CANCEL";
        public static final String PROGRESS = "com.zendelix.offline.DOWNLOAD_PROGRESS_UPDATE";
    }
}
