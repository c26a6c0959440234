package com.zendelix.sdk.api.sync.framework;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the SyncAdapter to the system for the community authority; AppSyncService does so for the
 * app authority.
 */
public class SyncService extends Service {

  private static SyncAdapter sSyncAdapter;

  @Override
  public void onCreate() {
    synchronized (SyncService.class) {
      if (sSyncAdapter == null) {
        sSyncAdapter = new SyncAdapter(getApplicationContext());
      }
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    return sSyncAdapter.getSyncAdapterBinder();
  }

  public static class AppSyncService extends SyncService {
  }
}
