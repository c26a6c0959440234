package com.zendelix.sdk.api.sync;

import android.content.Context;

import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.Identifiable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Helpers for the ids of synced objects. A stored object keeps its backend id under "id" and its
 * local id under "localId"; new objects have their local id as backend id until synced.
 */
public final class SyncUtils {

  private static final String KEY_ALLOW_SYNC = "allowSync";

  private SyncUtils() {
  }

  public static boolean isLocalId(String id) {
    return Repository.Type.fromId(id) != null;
  }

  public static String getLocalId(Identifiable object) {
    if (object == null) {
      return null;
    }
    if (object instanceof IdObject && ((IdObject) object).get("localId") instanceof String) {
      return (String) ((IdObject) object).get("localId");
    }
    return isLocalId(object.getId()) ? object.getId() : null;
  }

  public static String getBackendId(Identifiable object) {
    if (object instanceof IdObject && ((IdObject) object).get("id") instanceof String) {
      return (String) ((IdObject) object).get("id");
    }
    return object != null ? object.getId() : null;
  }

  /**
   * An object can be stored by a repository once it has a local id.
   */
  public static boolean isSyncable(Identifiable object) {
    return getLocalId(object) != null;
  }

  /**
   * meta.timestamp.lastModifiedAt of the object, else its lastModifiedAt.
   */
  public static String getLastModifiedAt(IdObject object) {
    final Object meta = object.get("meta");
    if (meta instanceof Map && ((Map<?, ?>) meta).get("timestamp") instanceof Map) {
      final Object timestamp = ((Map<?, ?>) ((Map<?, ?>) meta).get("timestamp")).get("lastModifiedAt");
      if (timestamp != null) {
        return timestamp.toString();
      }
    }
    final Object lastModifiedAt = object.get("lastModifiedAt");
    return lastModifiedAt != null ? lastModifiedAt.toString() : null;
  }

  /**
   * Objects marked with false are kept on the device only.
   */
  public static boolean isAllowedToSync(IdObject object) {
    return !Boolean.FALSE.equals(object.get(KEY_ALLOW_SYNC));
  }

  public static <B extends IdObject.BaseBuilder<B, ?>> B setIsAllowedToSync(B builder, boolean allowed) {
    return builder.set(KEY_ALLOW_SYNC, allowed);
  }

  /**
   * Requests a sync of the repositories unless the caching options allow the stored values.
   */
  public static void evaluateCachingOptionsAndSync(Context context, Collection<Repository> repositories, CachingOptions cachingOptions) {
    if (cachingOptions.getPolicy() != CachingOptions.Policy.UPDATE && cachingOptions.getPolicy() != CachingOptions.Policy.UPDATE_BACKGROUND) {
      return;
    }
    final List<Repository.Type> types = new ArrayList<>();
    for (Repository repository : repositories) {
      types.add(repository.getType());
    }
    RepositoryManager.instance(context).requestSync(types);
  }
}
