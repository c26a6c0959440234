package com.zendelix.sdk.api.sync;

import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.objects.community.share.ShareableObject;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.objects.Identifiable;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Compares objects and ids by backend id, and tells the user's own content.
 */
public class Utils {

  private final OAX mOA;

  public Utils(OAX oa) {
    mOA = oa;
  }

  private static String idOf(Object objectOrId) {
    if (objectOrId instanceof Identifiable) {
      return SyncUtils.getBackendId((Identifiable) objectOrId);
    }
    return objectOrId != null ? objectOrId.toString() : null;
  }

  public boolean checkObjectIdMatches(Object first, Object second) {
    final String id = idOf(first);
    return id != null && id.equals(idOf(second));
  }

  public <T extends Identifiable> T getObjectByIdIfContained(Object objectOrId, Collection<T> objects) {
    if (objects != null) {
      for (T candidate : objects) {
        if (checkObjectIdMatches(objectOrId, candidate)) {
          return candidate;
        }
      }
    }
    return null;
  }

  public boolean isContainedIn(Object objectOrId, Collection<? extends Identifiable> objects) {
    return getObjectByIdIfContained(objectOrId, objects) != null;
  }

  /**
   * Types of the repositories of content the user makes.
   */
  public boolean isOwnContentRepositoryType(Repository.Type type) {
    switch (type) {
      case TOURS:
      case TRACKS:
      case POIS:
      case CONDITIONS:
      case GASTRONOMIES:
      case BASKETS:
      case COMMENTS:
      case IMAGES:
      case FACILITIES:
      case TASKS:
      case SOCIAL_GROUPS:
      case TEAM_ACTIVITIES:
        return true;
      default:
        return false;
    }
  }

  /**
   * Content made on this device and not yet on the server.
   */
  public boolean isUnsyncedContent(Identifiable object) {
    return object != null && SyncUtils.isLocalId(SyncUtils.getBackendId(object));
  }

  /** Only content the server knows can be shared. */
  public boolean isShareable(Identifiable object) {
    return object != null && !isUnsyncedContent(object);
  }

  /**
   * The link to share the content with others.
   */
  public BaseRequest<ShareableObject> loadSharingLink(String id) {
    final String backendId = SyncUtils.isLocalId(id) ? RepositoryManager.instance(mOA.getContext()).mapLocalIdsToBackendIds(CollectionUtils.wrap(id)).get(id) : id;
    return backendId != null ? mOA.communityX().share().link(backendId, null) : RequestFactory.createResultRequest(null);
  }

  /**
   * Drops media and blobs whose objects are gone, in all repositories; the active track's are
   * kept with it.
   */
  public BaseRequest<Boolean> cleanupPendingSyncData(String activeTrackId) {
    return mOA.util().block(() -> {
      final RepositoryManager manager = RepositoryManager.instance(mOA.getContext());
      for (List<Repository.Type> types : SyncAuthority.getDefaultSyncRepositoryTypesOrdered(mOA.getContext()).values()) {
        for (Repository<?> repository : manager.getRepositoriesByType(types)) {
          repository.getSyncEngine().deleteUnusedMediaAndBlobs();
        }
      }
      return true;
    });
  }

  /**
   * Content the user made on this device or keeps in a repository of own content (not others'
   * content it holds, such as starred lists).
   */
  public boolean isOwnedContent(Identifiable object) {
    if (object == null) {
      return false;
    }
    if (SyncUtils.isLocalId(object.getId())) {
      return true;
    }
    for (Set<String> localIds : RepositoryManager.instance(mOA.getContext()).mapBackendIdsToLocalIds(CollectionUtils.wrap(SyncUtils.getBackendId(object))).values()) {
      for (String localId : localIds) {
        if (isOwnContentRepositoryType(Repository.Type.fromId(localId))) {
          return true;
        }
      }
    }
    return false;
  }
}
