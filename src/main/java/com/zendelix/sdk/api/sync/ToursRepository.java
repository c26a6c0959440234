package com.zendelix.sdk.api.sync;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.sync.diff.SyncPatch;
import com.zendelix.sdk.api.sync.engine.DeleteResultObject;
import com.zendelix.sdk.api.sync.engine.ResultObject;
import com.zendelix.sdk.api.sync.engine.SyncData;
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject;
import com.zendelix.sdk.logging.Logger;
import com.zendelix.sdk.modules.community.CommunitySynchronizationModule;
import com.zendelix.sdk.objects.ooi.verbose.Tour;

import android.net.Uri;

import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.sync.query.RepositoryQuery;
import com.zendelix.sdk.api.util.StreamUtils;
import com.zendelix.sdk.objects.community.CommunityResult;
import com.zendelix.sdk.objects.community.authentication.LoginResult;
import com.zendelix.sdk.objects.community.gpx.GPXData;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.CollectionUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * The user's own tours (Tour), synced with the community server.
 */
public class ToursRepository extends Repository<Tour> {

  public ToursRepository(OAX oa, Logger logger) {
    super(oa, Type.TOURS, logger);
  }

  private CommunitySynchronizationModule sync() {
    return getOA().communityX().synchronization();
  }

  /**
   * A new tour with a local id, not yet stored.
   */
  @Override
  public Tour newItem(android.os.Bundle extras) {
    return Tour.builder().id(getSyncEngine().generateId()).type(OoiType.TOUR).build();
  }

  @Override
  public Class<Tour> getObjectClass() {
    return Tour.class;
  }

  @Override
  public SyncData<List<ResultIdObject>> fetchAllIds() {
    return fetchIds(sync().loadTourIds());
  }

  @Override
  public SyncData<List<ResultObject>> fetchObjectsFromServer(List<String> backendIds) {
    return fetchObjects(sync().loadTours(backendIds));
  }

  @Override
  public SyncData<ResultObject> createObjectOnServer(ObjectNode json, String operationTimestamp) {
    return stored(sync().createTour(serverJson(json)), operationTimestamp);
  }

  @Override
  public SyncData<ResultObject> updateObjectOnServer(String id, ObjectNode serverObject, List<SyncPatch> patches, String operationTimestamp) {
    return stored(sync().updateTour(id, serverJson(serverObject)), operationTimestamp);
  }

  @Override
  public SyncData<DeleteResultObject> deleteObjectOnServer(String id, ObjectNode serverObject) {
    return deleted(id, sync().deleteTour(id));
  }

  /**
   * A tour made from a GPX file, or why there is none.
   */
  public static class GPXImport {
    public enum Error {
      NOT_LOGGED_IN,
      INVALID_FILE,
      NETWORK_ERROR
    }

    private final Tour mData;
    private final Error mError;

    public GPXImport(Tour data, Error error) {
      mData = data;
      mError = error;
    }

    public Tour getData() {
      return mData;
    }

    public Error getError() {
      return mError;
    }
  }

  /**
   * The GPX file written for a content, or why there is none.
   */
  public static class GPXExport {
    public enum Error {
      NOT_LOGGED_IN,
      INVALID_FILE,
      NETWORK_ERROR
    }

    private final File mData;
    private final Error mError;

    public GPXExport(File data, Error error) {
      mData = data;
      mError = error;
    }

    public File getFile() {
      return mData;
    }

    public Error getError() {
      return mError;
    }
  }

  public BaseRequest<Integer> loadTourCount(RepositoryQuery query, CachingOptions cachingOptions) {
    return getOA().util().block(() -> getSyncEngine().queryLocalIds(query).getTotalCount());
  }

  /**
   * The server turns the GPX file into a tour, which is stored here as a new tour; without
   * keepMetadata its title and texts are dropped.
   */
  public BaseRequest<GPXImport> importGPXTrack(Uri uri, boolean keepMetadata) {
    return getOA().util().block(() -> {
      final byte[] bytes = StreamUtils.getBytesFromUri(getContext(), uri);
      if (bytes == null) {
        return new GPXImport(null, GPXImport.Error.INVALID_FILE);
      }
      final GPXData gpxData = GPXData.builder().data(new String(bytes, StandardCharsets.UTF_8)).filename(uri.getLastPathSegment()).build();
      final CommunityResult<ObjectNode> result = getOA().communityX().gpx().importTrack(gpxData).sync();
      // A request the server refuses yields no result, as one that never reaches it does: a server that
      // answers the session's token check has refused the file.
      if (result == null || result.getData() == null) {
        final LoginResult check = result != null ? null : getOA().communityX().user().autoLogin(true).sync();
        return new GPXImport(null, result != null && result.getError() != null ? GPXImport.Error.NOT_LOGGED_IN
          : result != null || check != null && check.getType() != LoginResult.Type.NETWORK_ERROR ? GPXImport.Error.INVALID_FILE : GPXImport.Error.NETWORK_ERROR);
      }
      final ObjectNode json = result.getData();
      json.remove("id");
      json.put("id", getSyncEngine().generateId());
      if (!keepMetadata) {
        json.remove("title");
        json.remove("texts");
      }
      final Tour tour = createBlocking(getDbJson().fromJson(json, Tour.class));
      return new GPXImport(tour, tour == null ? GPXImport.Error.INVALID_FILE : null);
    });
  }

  /**
   * Stores a new tour; one without a category (a plan, or a GPX file the server gives none) gets the root of the
   * routing tour tree, as the editor's category picker shows it. Creating runs off the main thread.
   */
  @Override
  public Tour createBlocking(Tour item) {
    return super.createBlocking(item.getCategory() != null ? item
      : item.newBuilder().category(getOA().routing().loadTree(OoiType.TOUR).sync()).build());
  }

  /**
   * Writes the GPX file of the content (local or backend id) that the server exports.
   */
  public BaseRequest<GPXExport> exportGPXTrack(String id, File file, OoiType type) {
    return getOA().util().block(() -> {
      final List<String> backendIds = RepositoryManager.instance(getContext()).mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(id));
      if (backendIds == null || backendIds.size() != 1 || SyncUtils.isLocalId(backendIds.get(0))) {
        return new GPXExport(null, GPXExport.Error.INVALID_FILE);
      }
      final CommunityResult<GPXData> result = getOA().communityX().gpx().exportTrack(backendIds.get(0), type).sync();
      if (result == null || result.getData() == null || result.getData().getData() == null) {
        return new GPXExport(null, result != null && result.getError() != null ? GPXExport.Error.NOT_LOGGED_IN : GPXExport.Error.NETWORK_ERROR);
      }
      try (FileOutputStream out = new FileOutputStream(file)) {
        out.write(result.getData().getData().getBytes(StandardCharsets.UTF_8));
      }
      catch (IOException e) {
        return new GPXExport(null, GPXExport.Error.INVALID_FILE);
      }
      return new GPXExport(file, null);
    });
  }

  /**
   * Makes a new tour of a stored track.
   */
  public BaseRequest<Tour> importTrack(String trackId) {
    return getOA().util().block(() -> {
      final TracksRepository tracks = RepositoryManager.instance(getContext()).getTracks();
      final List<com.zendelix.sdk.api.sync.store.objects.SyncDatabaseObject> stored = SyncUtils.isLocalId(trackId)
        ? tracks.getSyncEngine().loadJsonsByLocalIds(CollectionUtils.wrap(trackId), false)
        : tracks.getSyncEngine().loadJsonsByBackendIds(CollectionUtils.wrap(trackId), false);
      if (stored.isEmpty()) {
        return null;
      }
      final ObjectNode json = stored.get(0).getJson().deepCopy();
      json.remove("localId");
      json.remove("meta");
      // The stored line of a track (DbJson's field for "path") is a tour's field for "track".
      json.set("local_db_field_track", json.remove("local_db_field_path"));
      json.put("type", OoiType.TOUR.mRawValue).put("id", getSyncEngine().generateId());
      return createBlocking(getDbJson().fromJson(json, Tour.class));
    });
  }
}
