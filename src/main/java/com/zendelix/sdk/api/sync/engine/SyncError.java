package com.zendelix.sdk.api.sync.engine;

import android.content.Context;

import de.geomobile.tourinfo.R;

/**
 * Why a sync step stopped, or how it is to go on after a failure.
 */
public enum SyncError {
  UNKNOWN_ERROR,
  NETWORK_ERROR,
  NOT_LOGGED_IN,
  SYNC_CANCELLED,
  START_ABORTED,
  NEEDS_RESYNC,
  CREATE_OR_UPDATE_ON_SERVER_FAILED,
  CONTINUE_WITH_OBJECT_ERROR,
  CONTINUE_BUT_REMOVE_OBJECT,
  QUEUE_FAILED_CONTINUE_SYNC,
  QUEUE_FAILED_CONTINUE_SYNC_CLEAR_KEY;

  /**
   * The message shown to the user for a failed sync.
   */
  public String userErrorMessage(Context context) {
    switch (this) {
      case NETWORK_ERROR:
        return context.getString(R.string.sync_error_network);
      case NOT_LOGGED_IN:
        return context.getString(R.string.sync_error_not_logged_in);
      default:
        return context.getString(R.string.sync_error_other);
    }
  }
}
