package com.zendelix.sdk.api.sync;

import android.os.Bundle;

/**
 * What started a sync: the app by itself, the user, or a forced run.
 */
public enum SyncTrigger {
  AUTOMATIC,
  USER,
  FORCED;

  public void putTo(Bundle bundle, String key) {
    bundle.putString(key, name());
  }

  public static SyncTrigger from(Bundle bundle, String key) {
    final String value = bundle != null ? bundle.getString(key) : null;
    return value != null ? valueOf(value) : AUTOMATIC;
  }
}
