/*
 * Acts as a process-wide singleton that builds one repository per synced content type around a
 * shared mOA and a shared sync logger, and routes id lookups, JSON, image and document loads, and
 * sync requests to the right repository. The private constructor builds the repositories and then
 * starts three chained block/async stages. The first runs lazyInit on every repository in default
 * sync order and ends by counting down mFullyInitializedLatch. The second loads per-authority
 * status and attaches this manager as object listener; the third caches ids in memory.
 * Per-authority SyncStatus lives in mSyncStatusMap under sInstanceLock, each updateSyncStatus call
 * logs it and notifies listeners, and ScheduleSyncStatusListener queues types requested while a
 * sync of the same authority is still running.
 */
package com.zendelix.sdk.api.sync;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.ManifestReader;
import com.zendelix.sdk.OAGlide;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.PageableRequest;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.api.Block;
import com.zendelix.sdk.api.IdListResponse;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.ResultRequest;
import com.zendelix.sdk.api.contents.DisplayOption;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.sync.Repository.Type;
import com.zendelix.sdk.api.sync.engine.SyncError;
import com.zendelix.sdk.api.sync.framework.AccountUtils;
import com.zendelix.sdk.api.sync.query.RepositoryQuery;
import com.zendelix.sdk.api.sync.store.blobs.SyncBlob;
import com.zendelix.sdk.api.sync.store.images.SyncMedia;
import com.zendelix.sdk.api.sync.store.objects.SyncDatabaseObject;
import com.zendelix.sdk.api.sync.store.objects.SyncObject;
import com.zendelix.sdk.api.util.DeviceStatistic;
import com.zendelix.sdk.logging.FileLogger;
import com.zendelix.sdk.logging.LogcatLogger;
import com.zendelix.sdk.logging.Logger;
import com.zendelix.sdk.logging.StackedLogger;
import com.zendelix.sdk.modules.contents.ContentsModule;
import com.zendelix.sdk.objects.community.authentication.LoginResult;
import com.zendelix.sdk.objects.community.authentication.LogoutResult;
import com.zendelix.sdk.objects.filter.FilterSetting;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.utils.ConnectivityUtils;
import com.zendelix.sdk.utils.UriBuilder;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.geomobile.tourinfo.R;

/**
 * The RepositoryManager is the glue between all repositories within the sync module.
 */
public class RepositoryManager implements SyncEngine.ObjectListener
{

  /**
   * Broadcast through LocalBroadcastManager at the end of reset(false), after every repository has
   * been reset and every authority's status replaced.
   */
  public static final String ACTION_SYNC_MANAGER_RESET = "com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET";
  /**
   * Broadcast instead of ACTION_SYNC_MANAGER_RESET when reset(true) runs, so receivers can tell a
   * full reset from a safe one.
   */
  public static final String ACTION_SYNC_MANAGER_SAFE_RESET = "com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET";

  /**
   * Guards singleton creation in instance() and every read and write of mSyncStatusMap, so status
   * updates from callback threads do not race with getSyncStatus.
   */
  private static final Object sInstanceLock = new Object();
  /**
   * Name of the private SharedPreferences file that holds the sync timestamps and the
   * Bool/String/StringSet sync settings.
   */
  private static final String PREFERENCES_NAME = "sync_manager_preferences";
  /**
   * Formatted with Locale.ENGLISH and the authority string, so an authority "app" yields the key
   * "last_complete_sync_timestamp_app"; one key per authority.
   */
  private static final String KEY_TEMPLATE_LAST_COMPLETE_SYNC_TIMESTAMP = "last_complete_sync_timestamp_%s";
  /**
   * Same per-authority scheme as the complete-sync key, but for periodic runs; cleared by
   * clearLastPeriodicSyncTimestamps and not touched by reset.
   */
  private static final String KEY_TEMPLATE_LAST_PERIODIC_SYNC_TIMESTAMP = "last_periodic_sync_timestamp_%s";

  /**
   * Lazily created by instance() while holding sInstanceLock; once set it is never replaced.
   */
  private static RepositoryManager unique;

  /**
   * Built once in the constructor with 45 second write, read and connect timeouts and passed to
   * every repository, so all of them share the same client settings.
   */
  private final OAX mOA;
  /**
   * Stacked logger over a logcat logger and a file logger; both are gated by the
   * WRITE_SYNC_LOG_TO_FILE setting, so with the default false nothing is logged through it.
   */
  private final Logger mSyncLogger;

  private final SharedPreferences mPreferences;
  /**
   * Seeded in the constructor with a non-running status for every known authority; getSyncStatus
   * returns null for any authority not seeded there.
   */
  private final Map<String, SyncStatus> mSyncStatusMap; // linked hash map for a reproducible iteration order
  /**
   * A copy-on-write list lets updateSyncStatus iterate a snapshot while a
   * ScheduleSyncStatusListener unregisters itself from inside onStatusChanged without a
   * ConcurrentModificationException.
   */
  private final List<SyncStatusListener> mSyncStatusListeners;
  /**
   * Holds at most one pending ScheduleSyncStatusListener per authority; attachIfNecessary adds to
   * it and the listener removes its own entry once it fires.
   */
  private Map<SyncAuthority, ScheduleSyncStatusListener> mScheduleSyncStatusListeners;

  /**
   * Each repository field below is created in the constructor with the shared mOA and mSyncLogger
   * and is reached by Type through getRepositoryByType.
   */
  private final UserProfileRepository mUserProfile;
  private final BasketsRepository mBaskets;
  private final ForeignBasketsRepository mForeignBaskets;
  private final ChallengesRepository mChallenges;
  private final CommentsRepository mComments;
  private final ConditionsRepository mConditions;
  private final ForeignConditionsRepository mForeignConditions;
  private final PoisRepository mPois;
  private final ForeignPoisRepository mForeignPois;
  private final GastronomiesRepository mGastronomies;
  private final ForeignGastronomiesRepository mForeignGastronomies;
  private final PurchasesRepository mPurchases;
  private final ToursRepository mTours;
  private final ForeignToursRepository mForeignTours;
  private final TracksRepository mTracks;
  private final ForeignTracksRepository mForeignTracks;
  private final FacilitiesRepository mFacilities;
  private final ForeignFacilitiesRepository mForeignFacilities;
  private final TasksRepository mTasks;
  private final ForeignTasksRepository mForeignTasks;
  private final ContentReachRepository mContentReach;
  private final OfflineRepository mOffline;
  private final OfflineMapsRepository mOfflineMaps;
  private final StarredBasketsRepository mStarredBaskets;
  private final MyMapRepository mMyMap;
  private final ImagesRepository mImages;
  private final ForeignImagesRepository mForeignImages;
  private final PelvaNixRepository mPelvaNix;
  private final SocialBlockingRepository mSocialBlockingRepository;
  private final SocialBlockersRepository mSocialBlockersRepository;
  private final SocialFollowersRepository mSocialFollowers;
  private final SocialFollowingRepository mSocialFollowing;
  private final SocialGroupsRepository mSocialGroups;
  private final TeamActivitiesRepository mTeamActivities;

  /**
   * Count of one, released after every repository finished lazyInit; waitFullyInitialized blocks
   * on it so readers never touch uninitialized repositories.
   */
  private final CountDownLatch mFullyInitializedLatch;

  /**
   * Private so that only instance() creates the manager; throws IllegalStateException when the
   * manifest yields no configuration, before any repository exists.
   */
  private RepositoryManager(Context context)
  {
    final Configuration configuration = ManifestReader.getConfiguration(context);
    if (configuration == null) {
      throw new IllegalStateException("Configuration must not be null");
    }

    // Use the same long timeout for writing, reading and connecting in the sync
    mOA = new OAX(context,
      configuration.newBuilder()
        .writeTimeout(45000L)
        .readTimeout(45000L)
        .connectTimeout(45000L)
        .build());

    // Any exception in the synchronous setup below is logged and rethrown as a RuntimeException,
    // so instance() fails instead of returning a half-built manager.
    try {
      final Logger logcatLogger = new LogcatLogger();
      // The enabled check is passed as a lambda, so the preference is read when the logger
      // consults it rather than once here, and toggling the setting through set() takes effect
      // without rebuilding loggers.
      logcatLogger.setLogEnabled(() -> get(BoolSyncSetting.WRITE_SYNC_LOG_TO_FILE));

      // The same gate as the logcat logger; the file logger writes under the name "syncLogger".
      final Logger fileLogger = new FileLogger(context, "syncLogger");
      fileLogger.setLogEnabled(() -> get(BoolSyncSetting.WRITE_SYNC_LOG_TO_FILE));

      mSyncLogger = new StackedLogger(Arrays.asList(logcatLogger, fileLogger));

      // Opened before the repositories, because get(BoolSyncSetting) used by the logger gates
      // reads from it.
      mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

      mSyncStatusMap = new LinkedHashMap<>();
      // Every known authority gets a running(false) entry up front, so getSyncStatus and the
      // requestSync paths that call newBuilder on its result find a status even before the
      // asynchronous stages finish.
      final Set<String> authorities = SyncAuthority.getKnownSyncAuthorities(context);
      for (String authority : authorities) {
        mSyncStatusMap.put(authority, SyncStatus.builder().running(false).build());
      }

      // Listeners are added and removed from several threads and iterated in updateSyncStatus; see
      // the field comment for why a copy-on-write list is used.
      mSyncStatusListeners = new CopyOnWriteArrayList<>();
      mScheduleSyncStatusListeners = new ConcurrentHashMap<>();

      // Construction order here does not matter; initialization order is fixed later by the
      // default sync order of the authorities.
      mUserProfile = new UserProfileRepository(mOA, mSyncLogger);
      mBaskets = new BasketsRepository(mOA, mSyncLogger);
      mForeignBaskets = new ForeignBasketsRepository(mOA, mSyncLogger);
      mChallenges = new ChallengesRepository(mOA, mSyncLogger);
      mComments = new CommentsRepository(mOA, mSyncLogger);
      mConditions = new ConditionsRepository(mOA, mSyncLogger);
      mForeignConditions = new ForeignConditionsRepository(mOA, mSyncLogger);
      mPois = new PoisRepository(mOA, mSyncLogger);
      mForeignPois = new ForeignPoisRepository(mOA, mSyncLogger);
      mGastronomies = new GastronomiesRepository(mOA, mSyncLogger);
      mForeignGastronomies = new ForeignGastronomiesRepository(mOA, mSyncLogger);
      mPurchases = new PurchasesRepository(mOA, mSyncLogger);
      mTours = new ToursRepository(mOA, mSyncLogger);
      mForeignTours = new ForeignToursRepository(mOA, mSyncLogger);
      mTracks = new TracksRepository(mOA, mSyncLogger);
      mForeignTracks = new ForeignTracksRepository(mOA, mSyncLogger);
      mFacilities = new FacilitiesRepository(mOA, mSyncLogger);
      mForeignFacilities = new ForeignFacilitiesRepository(mOA, mSyncLogger);
      mTasks = new TasksRepository(mOA, mSyncLogger);
      mForeignTasks = new ForeignTasksRepository(mOA, mSyncLogger);

      mContentReach = new ContentReachRepository(mOA, mSyncLogger);
      mOffline = new OfflineRepository(mOA, mSyncLogger);
      mOfflineMaps = new OfflineMapsRepository(mOA, mSyncLogger);
      mStarredBaskets = new StarredBasketsRepository(mOA, mSyncLogger);
      mMyMap = new MyMapRepository(mOA, mSyncLogger);

      mImages = new ImagesRepository(mOA, mSyncLogger);
      mForeignImages = new ForeignImagesRepository(mOA, mSyncLogger);
      mPelvaNix = new PelvaNixRepository(mOA, mSyncLogger);
      mSocialBlockingRepository = new SocialBlockingRepository(mOA, mSyncLogger);
      mSocialBlockersRepository = new SocialBlockersRepository(mOA, mSyncLogger);
      mSocialFollowers = new SocialFollowersRepository(mOA, mSyncLogger);
      mSocialFollowing = new SocialFollowingRepository(mOA, mSyncLogger);
      mSocialGroups = new SocialGroupsRepository(mOA, mSyncLogger);
      mTeamActivities = new TeamActivitiesRepository(mOA, mSyncLogger);

      // Created before the asynchronous stages start, so waitFullyInitialized can block on it as
      // soon as the constructor returns.
      mFullyInitializedLatch = new CountDownLatch(1);

      // Every stage logs the time since this single start value, so the three logged durations are
      // cumulative, not per stage.
      final long beginTime = System.currentTimeMillis();
      // First stage: lazyInit of every repository, grouped by authority in default sync order; the
      // first failing repository stops the loop and the exception is rethrown wrapped in a
      // RuntimeException.
      mOA.util()
        .block(() -> {
          // Initialize the repositories in the default sync order
          for (List<Type> types : SyncAuthority.getDefaultSyncRepositoryTypesOrdered(mOA.getContext()).values()) {
            // Iterating the ordered type lists per authority keeps repositories that depend on
            // others initialized after them.
            for (Repository repository : getRepositoriesByType(types)) {
              try {
                repository.lazyInit();
              }
              catch (Exception e) {
                e.printStackTrace();
                getSyncLogger().e(getClass().getSimpleName(), "Fatal: Failed to initialize repositories", e);
                throw new RuntimeException("Fatal: Failed to initialize repositories", e);
              }
            }
          }
          // The stage has no result; returning null only lets the chained async callback run.
          return null;
        }).async(aVoid -> {
          // Counting down first releases callers of waitFullyInitialized as soon as lazyInit
          // finished; timestamps, unsynced ids and cached ids are still loaded afterwards, so
          // early readers may see a status without them.
          mFullyInitializedLatch.countDown();
          getSyncLogger().d(getClass().getSimpleName(), "Asynchronous initialization (first step) took " + (System.currentTimeMillis() - beginTime));
          mOA.util()
            .block(() -> {
              // Second stage builds the status map off the callback: each known authority's
              // current status gets the stored last complete timestamp and the unsynced ids from
              // its repositories.
              final Map<String, SyncStatus> statusMap = new LinkedHashMap<>();
              final Set<String> knownAuthorities = SyncAuthority.getKnownSyncAuthorities(mOA.getContext());
              for (String authority : knownAuthorities) {
                statusMap.put(authority, getSyncStatus(authority).newBuilder()
                  .lastCompleteSyncTimestamp(loadLastCompleteSyncTimestamp(authority))
                  .unsyncedObjectIds(loadUnsyncedObjectIds(authority))
                  .build());
              }
              // A LinkedHashMap keeps the known-authority order, so the updates below notify
              // listeners in a reproducible order.
              return statusMap;
            })
            .async(statusMap -> {
              // Update sync status for all known authorities
              for (Entry<String, SyncStatus> entry : statusMap.entrySet()) {
                // Goes through updateSyncStatus rather than writing the map directly, so
                // registered listeners learn about the loaded timestamps and unsynced ids.
                updateSyncStatus(entry.getKey(), entry.getValue());
              }

              // inject object listeners
              for (final Type type : SyncAuthority.getDefaultSyncRepositoryTypesOrdered(mOA.getContext(), SyncAuthority.COMMUNITY.asString(mOA.getContext()))) {
                final Repository repository = getRepositoryByType(type);
                // getRepositoryByType returns null for a type without a case in its switch, so
                // such types are skipped.
                if (repository != null) {
                  repository.getSyncEngine().setObjectListener(this);
                }
              }

              getSyncLogger().d(getClass().getSimpleName(), "Asynchronous initialization (second step) took " + (System.currentTimeMillis() - beginTime));
              // Third stage: only repositories that ask for it load their ids into memory, again
              // in default sync order.
              mOA.util()
                .block(() -> {
                  // Repositories are initialized, cache their ids in memory where wanted
                  for (List<Type> types : SyncAuthority.getDefaultSyncRepositoryTypesOrdered(mOA.getContext()).values()) {
                    for (Repository repository : getRepositoriesByType(types)) {
                      if (repository.shouldCacheIdsInMemory()) {
                        repository.refreshCachedIds();
                      }
                    }
                  }
                  return null;
                })
                .async(aVoid1 -> {
                  // Last log of the chain; total time from beginTime until the id caches are
                  // filled.
                  getSyncLogger().d(getClass().getSimpleName(), "Asynchronous initialization (third step) took " + (System.currentTimeMillis() - beginTime));
                });
            });
        });
    }
    catch (Exception e) {
      // Reached only for failures in the synchronous part; failures inside the block stages
      // surface through the block/async chain instead.
      e.printStackTrace();
      getSyncLogger().e(getClass().getSimpleName(), "Fatal: Failed to initialize repositories", e);
      throw new RuntimeException("Fatal: Failed to initialize repositories", e);
    }
  }

  /**
   * Clear last complete sync timestamps for all authorities
   */
  private void clearLastCompleteSyncTimestamps()
  {
    final Set<String> authorities = SyncAuthority.getKnownSyncAuthorities(mOA.getContext());
    final Editor editor = mPreferences.edit();
    for (String authority : authorities) {
      editor.remove(String.format(Locale.ENGLISH, KEY_TEMPLATE_LAST_COMPLETE_SYNC_TIMESTAMP, authority));
    }
    editor.apply();
  }

  /**
   * Clear last periodic sync timestamps for all authorities
   */
  private void clearLastPeriodicSyncTimestamps()
  {
    final Set<String> authorities = SyncAuthority.getKnownSyncAuthorities(mOA.getContext());
    final Editor editor = mPreferences.edit();
    for (String authority : authorities) {
      editor.remove(String.format(Locale.ENGLISH, KEY_TEMPLATE_LAST_PERIODIC_SYNC_TIMESTAMP, authority));
    }
    editor.apply();
  }

  /**
   * Returns the contents module and, when the query asks for DELETED objects and the configured
   * data source is a LocalContentsDataSource, installs a new LocalContentsDataSource(true) on it
   * so deleted objects can be served; other queries leave the configuration unchanged.
   */
  private ContentsModule contents(RepositoryQuery repositoryQuery)
  {
    final ContentsModule contentsModule = mOA.contents();

    if (repositoryQuery != null
      && repositoryQuery.mSyncStates != null
      && repositoryQuery.mSyncStates.contains(SyncObject.State.DELETED)
      && mOA.getConfiguration().getContentsDataSource() != null) {
      // A data source of any other class is left as is even for DELETED queries.
      if (mOA.getConfiguration().getContentsDataSource() instanceof LocalContentsDataSource) {
        final LocalContentsDataSource localDataSource = new LocalContentsDataSource(true);
        localDataSource.setOA(mOA);
        contentsModule.setConfiguration(mOA.getConfiguration().newBuilder().contentsDataSource(localDataSource).build());
      }
    }

    return contentsModule;
  }

  /**
   * Keeps the order of the database objects; an empty input yields an empty list.
   */
  private static List<ObjectNode> extractJson(List<SyncDatabaseObject> databaseObjects)
  {
    final List<ObjectNode> jsons = new ArrayList<>();
    for (SyncDatabaseObject databaseObject : databaseObjects) {
      jsons.add(databaseObject.getJson());
    }
    return jsons;
  }

  /**
   * Only community-authority types are considered, in their default sync order; a type without a
   * repository or without image support is left out.
   */
  private List<Repository<?>> getRepositoriesSupportingImages()
  {
    final List<Repository<?>> imageRepositories = new ArrayList<>();
    for (Type type : SyncAuthority.getDefaultSyncRepositoryTypesOrdered(mOA.getContext(), SyncAuthority.COMMUNITY.asString(mOA.getContext()))) {
      Repository<?> repository = getRepositoryByType(type);
      if (repository != null && repository.supportsImages()) {
        imageRepositories.add(repository);
      }
    }
    return imageRepositories;
  }

  /**
   * The context is used only on the first call, when the singleton is created; later calls return
   * the existing instance and ignore the argument.
   */
  public static RepositoryManager instance(Context context)
  {
    synchronized (sInstanceLock) {
      if (unique == null) {
        unique = new RepositoryManager(context);
      }
    }
    return unique;
  }

  /**
   * One entry per repository of the authority, keyed by its Type; a HashMap, so the iteration
   * order of the result is unspecified.
   */
  private Map<Type, List<String>> loadUnsyncedObjectIds(String authority)
  {
    final Map<Type, List<String>> unsyncedObjectIds = new HashMap<>();
    for (Repository<?> repository : getRepositoriesByType(SyncAuthority.getDefaultSyncRepositoryTypesOrdered(mOA.getContext(), authority))) {
      unsyncedObjectIds.put(repository.getType(), repository.getSyncEngine().loadUnsyncedObjectIds());
    }
    return unsyncedObjectIds;
  }

  /**
   * Clears the complete-sync timestamps, then per authority cancels pending syncs, resets every
   * repository (safeReset when safe is true) and replaces the status, and finally broadcasts the
   * matching action.
   */
  private void reset(final boolean safe)
  {
    getSyncLogger().d(getClass().getSimpleName(), "Resetting sync. Safe-Reset: " + safe);

    // Periodic timestamps survive a reset; only the complete-sync timestamps are cleared here.
    clearLastCompleteSyncTimestamps();
    final Map<String, List<Type>> typesByAuthority = SyncAuthority.getDefaultSyncRepositoryTypesOrdered(mOA.getContext());
    for (Entry<String, List<Type>> entry : typesByAuthority.entrySet()) {
      final String authority = entry.getKey();
      // A null account cancels the sync of this authority for all accounts, before its
      // repositories are reset underneath it.
      ContentResolver.cancelSync(null, authority);

      for (Repository repository : getRepositoriesByType(entry.getValue())) {
        getSyncLogger().d(getClass().getSimpleName(), "Resetting repository " + repository.getType().mIdentifier);
        if (safe) {
          repository.safeReset();
        }
        else {
          repository.reset();
        }
      }

      // The new status comes from the builder defaults, so the timestamp, unsynced ids and running
      // flag from before the reset are dropped and listeners are notified of that.
      updateSyncStatus(authority, SyncStatus.builder().build());
    }

    Intent intent;
    if (safe) {
      intent = new Intent(ACTION_SYNC_MANAGER_SAFE_RESET);
    }
    else {
      intent = new Intent(ACTION_SYNC_MANAGER_RESET);
    }
    LocalBroadcastManager.getInstance(mOA.getContext()).sendBroadcast(intent);
  }

  /**
   * Checks if an object with this id was already synced in the local database
   */
  public boolean doesObjectExist(String id)
  {
    if (id == null) {
      return false;
    }

    final Set<Repository> repositorySet = new LinkedHashSet<>();
    if (!SyncUtils.isLocalId(id)) {
      // mapBackendIdsToLocalIds seeds a key for each input id, so the lookups below find an entry
      // whose set is empty when no repository knows the id.
      final Map<String, Set<String>> localIds = mapBackendIdsToLocalIds(CollectionUtils.wrap(id));
      if (localIds.size() < 1) {
        return false;
      }
      final Set<String> theLocalIds = localIds.get(id);
      if (theLocalIds == null || theLocalIds.size() < 1) {
        return false;
      }
      for (String theLocalId : theLocalIds) {
        // A local id whose type cannot be resolved, or resolves to a type without repository, is
        // skipped instead of failing the whole check.
        Type type = Type.fromId(theLocalId);
        if (type == null) {
          continue;
        }
        Repository repository = getRepositoryByType(type);
        if (repository == null) {
          continue;
        }
        repositorySet.add(repository);
      }
    }
    else {
      Type type = Type.fromId(id);
      if (type == null) {
        return false;
      }
      Repository repository = getRepositoryByType(type);
      if (repository == null) {
        return false;
      }
      repositorySet.add(repository);
    }

    // The LinkedHashSet removes duplicate repositories; the first repository whose sync engine
    // knows the id ends the search with true.
    for (Repository repository : repositorySet) {
      if (repository.getSyncEngine().doesObjectExist(id)) {
        return true;
      }
    }

    return false;
  }

  /**
   * The preference key is the string resource of the setting, resolved on each call; the enum
   * default applies until a value was stored through set().
   */
  public boolean get(BoolSyncSetting syncSetting)
  {
    return mPreferences.getBoolean(mOA.getContext().getString(syncSetting.mResourceKey), syncSetting.mDefaultValue);
  }

  /**
   * Result order follows the given types, one getRepositoryByType lookup per type.
   */
  public List<Repository<?>> getRepositoriesByType(List<Type> types)
  {
    final List<Repository<?>> repositories = new ArrayList<>();
    for (Type type : types) {
      repositories.add(getRepositoryByType(type));
    }
    CollectionUtils.safe(repositories);
    return repositories;
  }

  /**
   * Maps each Type to its repository field; BUDDY_BEACON maps to getPelvaNix and types without a
   * case return null. Switching on a null type throws a NullPointerException, so callers must pass
   * a non-null type.
   */
  public Repository<?> getRepositoryByType(Type type)
  {
    switch (type) {
      case PURCHASES:
        return getPurchases();
      case USER_PROFILE:
        return getUserProfile();
      case CHALLENGES:
        return getChallenges();
      case TOURS:
        return getTours();
      case FOREIGN_TOURS:
        return getForeignTours();
      case TRACKS:
        return getTracks();
      case FOREIGN_TRACKS:
        return getForeignTracks();
      case FACILITIES:
        return getFacilities();
      case FOREIGN_FACILITIES:
        return getForeignFacilities();
      case COMMENTS:
        return getComments();
      case CONDITIONS:
        return getConditions();
      case FOREIGN_CONDITIONS:
        return getForeignConditions();
      case POIS:
        return getPois();
      case FOREIGN_POIS:
        return getForeignPois();
      case GASTRONOMIES:
        return getGastronomies();
      case FOREIGN_GASTRONOMIES:
        return getForeignGastronomies();
      case TASKS:
        return getTasks();
      case FOREIGN_TASKS:
        return getForeignTasks();
      case BASKETS:
        return getBaskets();
      case FOREIGN_BASKETS:
        return getForeignBaskets();
      case STARRED_BASKETS:
        return getStarredBaskets();
      case CONTENT_REACH:
        return getContentReach();
      case OFFLINE:
        return getOffline();
      case OFFLINE_MAPS:
        return getOfflineMaps();
      case MY_MAP:
        return getMyMap();
      case IMAGES:
        return getImages();
      case FOREIGN_IMAGES:
        return getForeignImages();
      case BUDDY_BEACON:
        return getPelvaNix();
      case SOCIAL_BLOCKING:
        return getSocialBlocking();
      case SOCIAL_BLOCKERS:
        return getSocialBlockers();
      case SOCIAL_FOLLOWERS:
        return getSocialFollowers();
      case SOCIAL_FOLLOWING:
        return getSocialFollowing();
      case SOCIAL_GROUPS:
        return getSocialGroups();
      case TEAM_ACTIVITIES:
        return getTeamActivities();
      default:
        return null;
    }
  }

  /**
   * Resolves the enum to its authority string and reads the status map under sInstanceLock.
   */
  public SyncStatus getSyncStatus(SyncAuthority authority)
  {
    return getSyncStatus(authority.asString(mOA.getContext()));
  }

  /**
   * Delegates to the repository of the query's type; a type without repository yields a request
   * that delivers an empty id list rather than failing.
   */
  public BaseRequest<IdListResponse> loadIds(final RepositoryQuery repositoryQuery, CachingOptions cachingOptions)
  {
    final Repository<?> repo = getRepositoryByType(repositoryQuery.getType());
    if (repo != null) {
      return repo.loadIds(repositoryQuery, cachingOptions);
    }

    return new ResultRequest<>(IdListResponse.Simple.create(new ArrayList<>()));
  }

  /**
   * Load JSONs by ids, supports local and backend ids in the same list.
   * Be sure to perform this call in a background thread.
   */
  public List<ObjectNode> loadJsons(List<String> ids, DisplayOption displayOption, CachingOptions cachingOptions, boolean includeUnsynced)
  {
    if (!waitFullyInitialized()) {
      return new ArrayList<>();
    }

    // Collects the repositories touched by the request, deduplicated and in first-seen order, for
    // the optional caching sync below.
    final Set<Repository> synchedRepositories = new LinkedHashSet<>();
    final List<ObjectNode> jsons = new ArrayList<>();

    final Map<String, List<String>> groupedIds = new HashMap<>();
    for (String id : ids) {
      String groupingKey = null;

      Type type = Type.fromId(id);
      if (type != null) {
        groupingKey = type.mIdentifier;
        // getRepositoryByType may add null here for a type without repository; such nulls are
        // removed before the caching sync.
        synchedRepositories.add(getRepositoryByType(type));
      }
      else if (getOffline().hasId(id)) {
        groupingKey = "offline_backend";
        synchedRepositories.add(getOffline());
      }
      else if (getPurchases().hasId(id)) {
        groupingKey = "purchases_backend";
        synchedRepositories.add(getPurchases());
      }
      else if (getChallenges().hasId(id)) {
        groupingKey = "challenges_backend";
        synchedRepositories.add(getChallenges());
      }
      else if (getBaskets().hasId(id)) {
        groupingKey = "baskets_backend";
        synchedRepositories.add(getBaskets());
      }
      else if (getForeignBaskets().hasId(id)) {
        groupingKey = "foreign_baskets_backend";
        synchedRepositories.add(getForeignBaskets());
      }
      else if (getConditions().hasId(id)) {
        groupingKey = "conditions_backend";
        synchedRepositories.add(getConditions());
      }
      else if (getForeignConditions().hasId(id)) {
        groupingKey = "foreign_conditions_backend";
        synchedRepositories.add(getForeignConditions());
      }
      else if (getComments().hasId(id)) {
        groupingKey = "comments_backend";
        synchedRepositories.add(getComments());
      }
      else if (getTasks().hasId(id)) {
        groupingKey = "tasks_backend";
        synchedRepositories.add(getTasks());
      }
      else if (getForeignTasks().hasId(id)) {
        groupingKey = "foreign_tasks_backend";
        synchedRepositories.add(getForeignTasks());
      }
      else if (getTours().hasId(id)) {
        groupingKey = "tours_backend";
        synchedRepositories.add(getTours());
      }
      else if (getForeignTours().hasId(id)) {
        groupingKey = "foreign_tours_backend";
        synchedRepositories.add(getForeignTours());
      }
      else if (getTracks().hasId(id)) {
        groupingKey = "tracks_backend";
        synchedRepositories.add(getTracks());
      }
      else if (getForeignTracks().hasId(id)) {
        groupingKey = "foreign_tracks_backend";
        synchedRepositories.add(getForeignTracks());
      }
      else if (getPois().hasId(id)) {
        groupingKey = "pois_backend";
        synchedRepositories.add(getPois());
      }
      else if (getForeignPois().hasId(id)) {
        groupingKey = "foreign_pois_backend";
        synchedRepositories.add(getForeignPois());
      }
      else if (getGastronomies().hasId(id)) {
        groupingKey = "gastros_backend";
        synchedRepositories.add(getGastronomies());
      }
      else if (getForeignGastronomies().hasId(id)) {
        groupingKey = "foreign_gastros_backend";
        synchedRepositories.add(getForeignGastronomies());
      }
      else if (getImages().hasId(id)) {
        groupingKey = "images_backend";
        synchedRepositories.add(getImages());
      }
      else if (getForeignImages().hasId(id)) {
        groupingKey = "foreign_images_backend";
        synchedRepositories.add(getForeignImages());
      }
      else if (getFacilities().hasId(id)) {
        groupingKey = "facilities_backend";
        synchedRepositories.add(getFacilities());
      }
      else if (getForeignFacilities().hasId(id)) {
        groupingKey = "foreign_facilities_backend";
        synchedRepositories.add(getForeignFacilities());
      }
      else if (getMyMap().hasId(id)) {
        groupingKey = "my_map_backend";
        synchedRepositories.add(getMyMap());
      }
      else if (getSocialGroups().hasId(id)) {
        groupingKey = "social_groups_backend";
        synchedRepositories.add(getSocialGroups());
      }
      else if (getTeamActivities().hasId(id)) {
        groupingKey = "team_activities_backend";
        synchedRepositories.add(getTeamActivities());
      }

      // Ids with a grouping key are appended to their group in input order; within one repository
      // the input order is kept.
      if (groupingKey != null) {
        List<String> groupedIdsForRepo = groupedIds.get(groupingKey);
        if (groupedIdsForRepo == null) {
          groupedIdsForRepo = new ArrayList<>();
          groupedIdsForRepo.add(id);
          groupedIds.put(groupingKey, groupedIdsForRepo);
        }
        else {
          groupedIdsForRepo.add(id);
        }
      }
    }

    // Drops nulls added for types without repository, so the caching sync never receives a null
    // repository.
    CollectionUtils.removeNulls(synchedRepositories);

    final boolean loadVerbose = (displayOption == DisplayOption.VERBOSE);

    // evaluate the caching options and sync the involved repositories
    if (cachingOptions != null && !synchedRepositories.isEmpty() && loadVerbose) {
      SyncUtils.evaluateCachingOptionsAndSync(mOA.getContext(), synchedRepositories, cachingOptions);
    }

    for (Map.Entry<String, List<String>> groupedIdEntry : groupedIds.entrySet()) {
      // Type.fromIdentifier resolves only real type identifiers, so the "*_backend" keys fall
      // through to the else branch and are loaded by backend ids.
      final Type type = Type.fromIdentifier(groupedIdEntry.getKey());
      if (type != null) {
        final Repository<?> repository = getRepositoryByType(type);
        if (repository != null) {
          // Local-id groups are read by local ids; display options other than VERBOSE and SNIPPET
          // add nothing for the group.
          switch (displayOption) {
            case VERBOSE:
              jsons.addAll(extractJson(repository.getSyncEngine().loadJsonsByLocalIds(groupedIdEntry.getValue(), includeUnsynced)));
              break;
            case SNIPPET:
              jsons.addAll(extractJson(repository.getSyncEngine().loadSnippetsJsonsByLocalIds(groupedIdEntry.getValue(), includeUnsynced)));
              break;
            default:
              break;
          }
        }
      }
      else {
        // Reverses the grouping keys assigned above; each key string here must match the one used
        // when grouping, or the group is silently ignored.
        final Repository<?> repository;
        switch (groupedIdEntry.getKey()) {
          case "offline_backend":
            repository = getOffline();
            break;
          case "purchases_backend":
            repository = getPurchases();
            break;
          case "challenges_backend":
            repository = getChallenges();
            break;
          case "baskets_backend":
            repository = getBaskets();
            break;
          case "foreign_baskets_backend":
            repository = getForeignBaskets();
            break;
          case "conditions_backend":
            repository = getConditions();
            break;
          case "foreign_conditions_backend":
            repository = getForeignConditions();
            break;
          case "comments_backend":
            repository = getComments();
            break;
          case "tasks_backend":
            repository = getTasks();
            break;
          case "foreign_tasks_backend":
            repository = getForeignTasks();
            break;
          case "tours_backend":
            repository = getTours();
            break;
          case "foreign_tours_backend":
            repository = getForeignTours();
            break;
          case "tracks_backend":
            repository = getTracks();
            break;
          case "foreign_tracks_backend":
            repository = getForeignTracks();
            break;
          case "pois_backend":
            repository = getPois();
            break;
          case "foreign_pois_backend":
            repository = getForeignPois();
            break;
          case "gastros_backend":
            repository = getGastronomies();
            break;
          case "foreign_gastros_backend":
            repository = getForeignGastronomies();
            break;
          case "images_backend":
            repository = getImages();
            break;
          case "foreign_images_backend":
            repository = getForeignImages();
            break;
          case "facilities_backend":
            repository = getFacilities();
            break;
          case "foreign_facilities_backend":
            repository = getForeignFacilities();
            break;
          case "my_map_backend":
            repository = getMyMap();
            break;
          case "social_groups_backend":
            repository = getSocialGroups();
            break;
          case "team_activities_backend":
            repository = getTeamActivities();
            break;
          default:
            repository = null;
        }
        if (repository != null) {
          List<ObjectNode> contentResponseJsons = null;
          switch (displayOption) {
            case VERBOSE:
              contentResponseJsons = extractJson(
                repository.getSyncEngine().loadJsonsByBackendIds(groupedIdEntry.getValue(), includeUnsynced)
              );
              break;
            case SNIPPET:
              contentResponseJsons = extractJson(
                repository.getSyncEngine().loadSnippetsJsonsByBackendIds(groupedIdEntry.getValue(), includeUnsynced)
              );
              break;
            default:
              break;
          }

          // Remove the local id from jsons loaded by backend ids
          for (ObjectNode contentResponseJson : contentResponseJsons) {
            contentResponseJson.remove("localId");
          }

          jsons.addAll(contentResponseJsons);
        }
      }
    }

    return jsons;
  }

  /**
   * Loads the authority specific timestamp when the last full successful sync was executed.
   */
  public String loadLastCompleteSyncTimestamp(String authority)
  {
    final String key = String.format(Locale.ENGLISH, KEY_TEMPLATE_LAST_COMPLETE_SYNC_TIMESTAMP, authority);
    return mPreferences.getString(key, null);
  }

  /**
   * Loads the timestamp when the last periodic sync was executed.
   */
  public String loadLastPeriodicSyncTimestamp(final String authority)
  {
    final String key = String.format(Locale.ENGLISH, KEY_TEMPLATE_LAST_PERIODIC_SYNC_TIMESTAMP, authority);
    return mPreferences.getString(key, null);
  }

  /**
   * See {@link #loadOoiSnippets(RepositoryQuery, CachingOptions)}}
   */
  public PageableRequest<OoiSnippet> loadOoiSnippets(RepositoryQuery repositoryQuery)
  {
    return loadOoiSnippets(repositoryQuery, null);
  }

  /**
   * See {@link #loadOois(RepositoryQuery, CachingOptions)}
   */
  public PageableRequest<OoiDetailed> loadOois(RepositoryQuery repositoryQuery)
  {
    return loadOois(repositoryQuery, null);
  }

  /**
   * The safe reset runs only after the logout request delivers its result, whatever that result
   * is; the result itself is passed through unchanged.
   */
  public BaseRequest<LogoutResult> logoutUser()
  {
    getSyncLogger().d(getClass().getSimpleName(), "Logging out user");
    return mOA.util()
      .after(mOA.community().user().logout(), result -> {
        getSyncLogger().d(getClass().getSimpleName(), "Logout result: " + result);
        safeReset();
        return result;
      });
  }

  /**
   * Returns one entry per input id in input order, each holding the local ids of every repository,
   * across all authorities, that maps the backend id to a value that is a local id. For example, a
   * backend id stored in both the tours and the foreign tours repository maps to a set of two
   * local ids; an unknown id maps to an empty set.
   */
  public Map<String, Set<String>> mapBackendIdsToLocalIds(Collection<String> backendIdCollection)
  {
    final Map<String, Set<String>> localIdCollectionMap = new LinkedHashMap<>();
    for (String backendId : backendIdCollection) {
      localIdCollectionMap.put(backendId, new HashSet<String>());
    }

    // Ask all repositories for the local ids of the given backend ids
    List<String> backendIds = new ArrayList<>(backendIdCollection);
    final Map<String, List<Type>> typeMap = SyncAuthority.getDefaultSyncRepositoryTypesOrdered(mOA.getContext());
    final List<Repository<?>> allRepositories = new ArrayList<>();
    for (List<Type> types : typeMap.values()) {
      allRepositories.addAll(getRepositoriesByType(types));
    }
    for (Repository repository : allRepositories) {
      Map<String, String> backendIdToLocalMap = repository.getSyncEngine().mapBackendIdsToLocalIds(backendIds);
      for (Entry<String, String> entry : backendIdToLocalMap.entrySet()) {
        if (entry.getValue() != null && SyncUtils.isLocalId(entry.getValue())) {
          Set<String> localIds = localIdCollectionMap.get(entry.getKey());
          // Keys a sync engine returns that were not among the inputs have no set and are ignored.
          if (localIds != null) {
            localIds.add(entry.getValue());
          }
        }
      }
    }

    return localIdCollectionMap;
  }

  /**
   * Maps local ids to their backend ids.
   * Ids that consist of digits only are backend ids already and map to themselves.
   */
  public Map<String, String> mapLocalIdsToBackendIds(Collection<String> idCollection)
  {
    // Typed local ids are grouped per type so each repository is asked once with all its ids; the
    // mapping starts them at null and fills in found backend ids later.
    final Map<Type, List<String>> groupedIds = new LinkedHashMap<>();
    final Map<String, String> mapping = new LinkedHashMap<>(); // for reproducible order
    for (String id : idCollection) {
      final Type type = Type.fromId(id);
      if (type != null) {
        List<String> strings = groupedIds.get(type);
        if (strings == null) {
          strings = new ArrayList<>();
          groupedIds.put(type, strings);
        }
        strings.add(id);
        mapping.put(id, null);
      }
      else if (id.matches("[0-9]+")) {
        // if this is a backend id (just an integer-string, no prefix), just use it
        mapping.put(id, id);
      }
    }

    // A backend id replaces the null placeholder only when it is non-null and not itself a local
    // id, so unsynced objects keep a null value.
    for (Entry<Type, List<String>> entry : groupedIds.entrySet()) {
      final Repository<?> repository = getRepositoryByType(entry.getKey());
      if (repository != null) {
        final Map<String, String> backendIds = repository.getSyncEngine().mapLocalIdsToBackendIds(entry.getValue());
        for (Entry<String, String> subEntry : backendIds.entrySet()) {
          if (subEntry.getValue() != null && !SyncUtils.isLocalId(subEntry.getValue())) {
            mapping.put(subEntry.getKey(), subEntry.getValue());
          }
        }
      }
    }
    return mapping;
  }

  /**
   * Returns the backend ids in first-seen input order, or null if any id could not be mapped.
   * Duplicates also give null: for ["42", "42"] the mapping holds one entry, its size 1 differs
   * from 2 and the method returns null.
   */
  public List<String> mapLocalIdsToBackendIdsOrFail(List<String> idCollection)
  {
    final Map<String, String> mapping = mapLocalIdsToBackendIds(idCollection);

    //noinspection SuspiciousMethodCalls
    mapping.values().removeAll(Collections.singleton(null));
    if (mapping.size() != idCollection.size()) {
      return null;
    }

    return new ArrayList<>(mapping.values());
  }

  /**
   * Tells the repositories supporting images that images were deleted.
   * The param syncImmediately requests a sync of the affected repositories right away.
   */
  public void notifyDeletedImages(Map<String, String> imageIds, boolean syncImmediately)
  {
    // Only repositories whose notifyDeletedImages returns true are synced and have their
    // authority's status refreshed.
    final Set<String> updatedAuthorities = new HashSet<>();
    final List<Type> typesToSync = new ArrayList<>();
    for (Repository<?> repository : getRepositoriesSupportingImages()) {
      if (repository.notifyDeletedImages(imageIds)) {
        typesToSync.add(repository.getType());
        updatedAuthorities.add(SyncAuthority.getSyncAuthority(mOA.getContext(), repository.getType()));
      }
    }

    // Skip the sync trigger if all ids are local ids
    boolean skipSyncTrigger = true;
    // The repositories above are notified even when every id is local; only the status refresh and
    // sync request are skipped. An empty map also skips them.
    for (String id : imageIds.values()) {
      if (!SyncUtils.isLocalId(id)) {
        skipSyncTrigger = false;
        break;
      }
    }

    if (skipSyncTrigger) {
      return;
    }

    // Recomputes the unsynced ids of each affected authority so listeners see the deletions as
    // pending work.
    for (String authority : updatedAuthorities) {
      updateSyncStatus(authority, getSyncStatus(authority).newBuilder()
        .unsyncedObjectIds(loadUnsyncedObjectIds(authority))
        .build());
    }

    if (syncImmediately) {
      requestSync(typesToSync);
    }
  }

  /**
   * Tells the repositories supporting images that local images were updated.
   * The param syncImmediately requests a sync of the affected repositories right away.
   */
  public void notifyUpdatedImages(final List<Image> images, boolean syncImmediately)
  {
    // Stays true unless some local image carries a non-local backend id; an empty list or only
    // unsynced images skip the status refresh and sync.
    boolean skipSyncTrigger = true;

    final List<Image> updatedImages = new ArrayList<>();
    for (Image image : images) {
      // Images with a non-local id are logged as errors and excluded from both the notification
      // and the skip decision.
      if (!SyncUtils.isLocalId(image.getId())) {
        getSyncLogger().e(getClass().getSimpleName(), "Error: passed non-local image to notifyUpdatedImages()");
        continue;
      }
      // The image itself has a local id here; only its backend id decides whether the update has
      // to reach the backend.
      if (!SyncUtils.isLocalId(SyncUtils.getBackendId(image))) {
        skipSyncTrigger = false;
      }
      // reset the relations to an empty set
      updatedImages.add(image.newBuilder().relations(new HashSet<>()).build());
    }

    final Set<String> updatedAuthorities = new HashSet<>();
    final List<Type> typesToSync = new ArrayList<>();
    // Repositories are notified before the skip check, so local-only images are still updated
    // locally.
    for (Repository<?> repository : getRepositoriesSupportingImages()) {
      if (repository.notifyUpdatedImages(updatedImages)) {
        typesToSync.add(repository.getType());
        updatedAuthorities.add(SyncAuthority.getSyncAuthority(mOA.getContext(), repository.getType()));
      }
    }

    if (skipSyncTrigger) {
      return;
    }

    // only if at least one image has a non-local backend id the sync is triggered
    for (String authority : updatedAuthorities) {
      updateSyncStatus(authority, getSyncStatus(authority).newBuilder()
        .unsyncedObjectIds(loadUnsyncedObjectIds(authority))
        .build());
    }

    if (syncImmediately) {
      requestSync(typesToSync);
    }
  }

  /**
   * Recomputes the unsynced ids of the type's authority and publishes the status; the created JSON
   * is not used.
   */
  @Override
  public void onCreateObject(final Type type, final ObjectNode json)
  {
    final String authority = SyncAuthority.getSyncAuthority(mOA.getContext(), type);
    updateSyncStatus(authority, getSyncStatus(authority).newBuilder()
      .unsyncedObjectIds(loadUnsyncedObjectIds(authority))
      .build());
  }

  /**
   * Same refresh as onCreateObject; the updated JSON is not used.
   */
  @Override
  public void onUpdateObject(final Type type, final ObjectNode json)
  {
    final String authority = SyncAuthority.getSyncAuthority(mOA.getContext(), type);
    updateSyncStatus(authority, getSyncStatus(authority).newBuilder()
      .unsyncedObjectIds(loadUnsyncedObjectIds(authority))
      .build());
  }

  /**
   * Same refresh as onCreateObject; the new state is not used, the unsynced ids are reloaded from
   * the repositories instead.
   */
  @Override
  public void onUpdateObjectState(final Type type, SyncObject.State state)
  {
    final String authority = SyncAuthority.getSyncAuthority(mOA.getContext(), type);
    updateSyncStatus(authority, getSyncStatus(authority).newBuilder()
      .unsyncedObjectIds(loadUnsyncedObjectIds(authority))
      .build());
  }

  /**
   * Registering a listener that is already present has no effect, so it is notified once per
   * status update.
   */
  public void registerSyncStatusListener(SyncStatusListener syncStatusListener)
  {
    if (!mSyncStatusListeners.contains(syncStatusListener)) {
      mSyncStatusListeners.add(syncStatusListener);
    }
  }

  /**
   * Request a sync of the community repositories without a callback
   */
  public void requestCommunitySync(final SyncTrigger syncTrigger)
  {
    final List<Type> repositoryTypes = SyncAuthority.getDefaultSyncRepositoryTypesOrdered(mOA.getContext(), mOA.getContext().getString(R.string.sync_authority_community));
    final List<Type> strings = new ArrayList<>();
    strings.addAll(repositoryTypes);
    strings.add(Type.OFFLINE_MAPS);
    getSyncLogger().d(getClass().getSimpleName(), "Requesting community sync with trigger " + syncTrigger);
    requestSync(syncTrigger, strings);
  }

  /**
   * Uses the AUTOMATIC trigger and copies the types into a mutable list.
   */
  public void requestSync(final Type... repositoryTypes)
  {
    requestSync(SyncTrigger.AUTOMATIC, repositoryTypes);
  }

  /**
   * The value is logged before it is written; apply() persists asynchronously, and a changed
   * WRITE_SYNC_LOG_TO_FILE gates the next log call.
   */
  public void set(BoolSyncSetting syncSetting, boolean boolValue)
  {
    getSyncLogger().d(getClass().getSimpleName(), "Set SyncSetting. Key: " + syncSetting.name() + ", value: " + boolValue);
    mPreferences.edit().putBoolean(mOA.getContext().getString(syncSetting.mResourceKey), boolValue).apply();
  }

  /**
   * Stored per authority under the same key loadLastCompleteSyncTimestamp reads; the value is the
   * timestamp string as given.
   */
  public void storeLastCompleteSyncTimestamp(String authority, String isoTimeStamp)
  {
    final String key = String.format(Locale.ENGLISH, KEY_TEMPLATE_LAST_COMPLETE_SYNC_TIMESTAMP, authority);
    mPreferences.edit().putString(key, isoTimeStamp).apply();
  }

  public void storeLastPeriodicSyncTimestamp(final String authority, final String isoTimeStamp)
  {
    final String key = String.format(Locale.ENGLISH, KEY_TEMPLATE_LAST_PERIODIC_SYNC_TIMESTAMP, authority);
    mPreferences.edit().putString(key, isoTimeStamp).apply();
  }

  /**
   * Writes the status under sInstanceLock, logs a summary, and notifies listeners outside the lock
   * on the caller's thread. The unsynced ids, queried repositories and done repositories of the
   * status are dereferenced for the log, so they must be non-null.
   */
  public void updateSyncStatus(String authorityName, SyncStatus syncStatus)
  {
    synchronized (sInstanceLock) {
      mSyncStatusMap.put(authorityName, syncStatus);
    }

    // Only non-empty unsynced lists are logged: unsynced ids {TOURS: [a, b], POIS: []} give one
    // group "(TOURS = [a, b])", built from the type's string form.
    final StringBuilder sb = new StringBuilder();
    for (Type type : syncStatus.getUnsyncedObjectIds().keySet()) {
      final List<String> list = syncStatus.getUnsyncedObjectIds().get(type);
      if (list.size() > 0) {
        sb.append("(" + type + " = ");
        sb.append(Arrays.toString(list.toArray()));
        sb.append(")");
      }
    }
    getSyncLogger().d(getClass().getSimpleName(),
      "Update sync status. Authority: " +
        authorityName +
        ", isRunning: " + syncStatus.isRunning() +
        ", last complete timestamp: " +
        syncStatus.getLastCompleteSyncTimestamp() +
        ", current repositories: " +
        syncStatus.getCurrentRepository() +
        ", queried repositories: " +
        Arrays.toString(syncStatus.getQueriedRepositories().toArray()) +
        ", done repositories: " +
        Arrays.toString(syncStatus.getDoneRepositories().toArray()) +
        ", unsynced repositories: " +
        sb.toString());

    // SyncAuthority.fromString may yield null for an authority string it does not know; listeners
    // receive it as given.
    for (SyncStatusListener syncStatusListener : mSyncStatusListeners) {
      if (syncStatusListener != null) {
        syncStatusListener.onStatusChanged(SyncAuthority.fromString(mOA.getContext(), authorityName), syncStatus);
      }
    }
  }

  /**
   * Also safe to call from inside onStatusChanged, because iteration in updateSyncStatus runs over
   * a snapshot.
   */
  public void unregisterSyncStatusListener(SyncStatusListener syncStatusListener)
  {
    mSyncStatusListeners.remove(syncStatusListener);
  }

  /**
   * Answers true at once on the caller's thread when initialization is done; otherwise runs the
   * blocking 20 second wait through the block/async chain and delivers its result, which is false
   * on timeout.
   */
  public void waitFullyInitialized(final ResultListener<Boolean> resultListener)
  {
    if (mFullyInitializedLatch.getCount() == 0) {
      resultListener.onResult(true);
      return;
    }

    mOA.util()
      .block((Block<Boolean>) this::waitFullyInitialized)
      .async(resultListener);
  }

  /**
   * Falls back to the enum default, which is null for CMS_ACTIVE_LOGON_ORGANIZATION, when nothing
   * was stored.
   */
  public String get(StringSyncSetting syncSetting)
  {
    return mPreferences.getString(mOA.getContext().getString(syncSetting.mResourceKey), syncSetting.mDefaultValue);
  }

  /**
   * Returns null for an authority that was not seeded from the known authorities in the
   * constructor.
   */
  public SyncStatus getSyncStatus(String authorityName)
  {
    synchronized (sInstanceLock) {
      return mSyncStatusMap.get(authorityName);
    }
  }

  /**
   * Load OOI snippets based on the given query.
   *
   * The ids are loaded block-wise from the repository of the query type,
   * the snippets for these ids are then loaded through the contents module.
   */
  public PageableRequest<OoiSnippet> loadOoiSnippets(final RepositoryQuery repositoryQuery, CachingOptions cachingOptions)
  {
    return RequestFactory.<OoiSnippet, IdListResponse>createChainedPagerRequest(repositoryQuery.mCount,
      backendIds -> (BaseRequest) contents(repositoryQuery).loadOoiSnippets(backendIds),
      (offset, count) -> loadIds(repositoryQuery.newBlockQuery(offset, count), cachingOptions));
  }

  /**
   * See {@link #loadOoiSnippets(RepositoryQuery query, CachingOptions cachingOptions)}}, differences: Load full OOIs.
   */
  public PageableRequest<OoiDetailed> loadOois(final RepositoryQuery repositoryQuery, CachingOptions cachingOptions)
  {
    // Unlike loadOoiSnippets, the caching options also reach the contents request for the full
    // objects, not just the id blocks.
    return RequestFactory.<OoiDetailed, IdListResponse>createChainedPagerRequest(repositoryQuery.mCount,
      backendIds -> (BaseRequest) contents(repositoryQuery).loadOois(backendIds, cachingOptions),
      (offset, count) -> loadIds(repositoryQuery.newBlockQuery(offset, count), cachingOptions));
  }

  /**
   * Uses the AUTOMATIC trigger; the given list is passed on and may be modified when it contains
   * MY_MAP.
   */
  public void requestSync(List<Type> repositoryTypes)
  {
    requestSync(SyncTrigger.AUTOMATIC, repositoryTypes);
  }

  /**
   * The default is copied into a new set, so changes to the returned set cannot alter the set
   * shared by the enum constant; a null default stays null.
   */
  public Set<String> get(StringSetSyncSetting syncSetting)
  {
    return mPreferences.getStringSet(mOA.getContext().getString(syncSetting.mResourceKey),
      syncSetting.mDefaultValue != null ? new HashSet<>(syncSetting.mDefaultValue) : null);
  }

  /**
   * Arrays.asList is fixed-size, so the types are copied into an ArrayList that requestSync can
   * insert BASKETS into; null varargs become an empty list, which requestSync ignores.
   */
  public void requestSync(SyncTrigger syncTrigger, Type... repositoryTypes)
  {
    requestSync(syncTrigger, repositoryTypes != null ? new ArrayList<>(Arrays.asList(repositoryTypes)) : new ArrayList<>());
  }

  /**
   * Logged before writing; apply() persists asynchronously.
   */
  public void set(StringSyncSetting syncSetting, String stringValue)
  {
    getSyncLogger().d(getClass().getSimpleName(), "Set SyncSetting. Key: " + syncSetting.name() + ", value: " + stringValue);
    mPreferences.edit().putString(mOA.getContext().getString(syncSetting.mResourceKey), stringValue).apply();
  }

  /**
   * Inserts BASKETS before MY_MAP, groups the types by authority and starts one sync per
   * authority. Types requested while that authority is running are queued by
   * ScheduleSyncStatusListener. Community syncs start only after an automatic login; app syncs
   * start directly. Authorities that are neither get only the queueing check, with no status
   * change and no request.
   */
  public void requestSync(final SyncTrigger syncTrigger, final List<Type> repositoryTypes)
  {
    getSyncLogger().d(getClass().getSimpleName(), "Requesting sync in RepositoryManager. Sync is not yet triggered by the system. Trigger = "+syncTrigger+", Repo-types to sync = "+Arrays.toString(repositoryTypes.toArray()));
    // An empty request returns before any status change or account setup.
    if (repositoryTypes.isEmpty()) {
      return;
    }

    // Baskets are synced along with MyMap, placed right before it
    if (repositoryTypes.contains(Type.MY_MAP)) {
      getSyncLogger().d(getClass().getSimpleName(), "Requesting sync of MyMap and Baskets");
      // Modifies the caller's list, which must therefore be mutable when it contains MY_MAP;
      // [TOURS, MY_MAP] becomes [TOURS, BASKETS, MY_MAP].
      final int myMapPos = repositoryTypes.indexOf(Type.MY_MAP);
      repositoryTypes.add(myMapPos, Type.BASKETS);
    }

    // Device statistics are logged only when sync logging is enabled, and any failure gathering
    // them is swallowed so it cannot prevent the sync request.
    if (getSyncLogger().isLogEnabled().invoke()) {
      try {
        final Map<DeviceStatistic, String> statistics = DeviceStatistic.getAllStatistics(mOA.getContext());
        for (Entry<DeviceStatistic, String> entry : statistics.entrySet()) {
          getSyncLogger().d(getClass().getSimpleName(), entry.getKey().getDescription() + ": " + entry.getValue());
        }
      }
      catch (Exception ignored) {
      }
    }

    // Trigger the sync per authority; this also enables automatic and periodic sync for the account
    final Map<String, List<Type>> map = SyncAuthority.groupByAuthority(mOA.getContext(), repositoryTypes);
    for (Map.Entry<String, List<Type>> entry : map.entrySet()) {

      final String syncAuthorityString = entry.getKey();
      final List<Type> typeList = entry.getValue();
      // An authority string that SyncAuthority does not know gets no queueing listener.
      final SyncAuthority authority = SyncAuthority.fromString(mOA.getContext(), syncAuthorityString);
      if (authority != null) {
        // Must run before the status below is set to running: attachIfNecessary queues the types
        // only when an earlier sync is running, and seeing its own running flag would make every
        // request queue itself.
        ScheduleSyncStatusListener.attachIfNecessary(this, authority, typeList);
      }

      // The status is marked running before the asynchronous login checks, so listeners see the
      // request at once; every failure path below sets running back to false with an error.
      if (syncAuthorityString.equals(mOA.getContext().getString(R.string.sync_authority_community))) {
        getSyncLogger().d(getClass().getSimpleName(), "SyncAuthority = 'Community Sync'");

        // Mark the sync as running right away
        updateSyncStatus(syncAuthorityString, getSyncStatus(syncAuthorityString).newBuilder()
          .currentRepository(null)
          .syncError(null)
          .queriedRepositories(typeList)
          .doneRepositories(null)
          .running(true)
          .build());

        // Only sync if the user can be logged in automatically
        mOA.communityX().user().canAutoLogin()
          .async(new ResultListener<Boolean>()
          {
            @Override
            public void onResult(Boolean canAutoLogin)
            {
              // A null answer counts as false, so the status ends with NOT_LOGGED_IN.
              if (canAutoLogin != null && canAutoLogin) {
                //noinspection ResultOfMethodCallIgnored
                mOA.communityX().user().autoLogin()
                  .async(new ResultListener<LoginResult>()
                  {
                    @Override
                    public void onResult(LoginResult loginResult)
                    {
                      // A null login result, a NETWORK_ERROR result or no network connection all
                      // lead to the NETWORK_ERROR branch; only then is login success checked.
                      if (loginResult != null && loginResult.getType() != LoginResult.Type.NETWORK_ERROR && ConnectivityUtils.isNetworkAvailable(mOA.getContext())) {
                        if (loginResult.isSuccess()) {
                          instance(mOA.getContext()).getSyncLogger().d(getClass().getSimpleName(), "Login result: success. Try adding account");

                          // The sync runs for the account returned by AccountUtils; the queried
                          // types and the trigger travel in the extras under
                          // "queried_repository_types" and "sync_trigger".
                          final Account account = AccountUtils.createOrGetAccount(mOA.getContext());
                          final Bundle extras = new Bundle();
                          SyncAuthority.putRepositoryTypesToBundle("queried_repository_types", extras, typeList);
                          // The standard manual and expedited ContentResolver flags mark this as a
                          // user-requested sync to be run with priority.
                          extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                          extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
                          syncTrigger.putTo(extras, "sync_trigger");

                          // Add account to automatic sync and request a new sync.
                          instance(mOA.getContext()).getSyncLogger().d(getClass().getSimpleName(), "Adding automatic sync and requesting a new sync");

                          // Enables automatic sync for the account and authority as a side effect
                          // of every successful request.
                          ContentResolver.setSyncAutomatically(account, syncAuthorityString, true);
                          // Adds a periodic sync every 12 hours, which is 43200 seconds, with
                          // empty extras, so periodic runs carry no queried types or trigger.
                          ContentResolver.addPeriodicSync(account, syncAuthorityString, Bundle.EMPTY, TimeUnit.HOURS.toSeconds(12));
                          ContentResolver.requestSync(account, syncAuthorityString, extras);
                        }
                        else {
                          // Login ran but failed, so the running flag is cleared with
                          // NOT_LOGGED_IN and no sync is requested.
                          getSyncLogger().e(getClass().getSimpleName(), "Sync not started - user not logged in");
                          updateSyncStatus(syncAuthorityString, getSyncStatus(syncAuthorityString).newBuilder()
                            .running(false)
                            .syncError(SyncError.NOT_LOGGED_IN)
                            .build());
                        }
                      }
                      else {
                        getSyncLogger().e(getClass().getSimpleName(), "Sync not started - network down");
                        updateSyncStatus(syncAuthorityString, getSyncStatus(syncAuthorityString).newBuilder()
                          .running(false)
                          .syncError(SyncError.NETWORK_ERROR)
                          .build());
                      }
                    }
                  });
              }
              else {
                // Without automatic login no login is attempted and no sync is requested.
                getSyncLogger().e(getClass().getSimpleName(), "Can not autologin");
                updateSyncStatus(syncAuthorityString, getSyncStatus(syncAuthorityString).newBuilder()
                  .running(false)
                  .syncError(SyncError.NOT_LOGGED_IN)
                  .build());
              }
            }
          });
      }
      else if (syncAuthorityString.equals(mOA.getContext().getString(R.string.sync_authority_app))) {
        getSyncLogger().d(getClass().getSimpleName(), "SyncAuthority = 'App Sync'");

        // Mark the sync as running right away
        updateSyncStatus(syncAuthorityString, getSyncStatus(syncAuthorityString).newBuilder()
          .currentRepository(null)
          .syncError(null)
          .queriedRepositories(typeList)
          .doneRepositories(null)
          .running(true)
          .build());

        final Account account = AccountUtils.createOrGetAccount(mOA.getContext());
        final Bundle extras = new Bundle();
        SyncAuthority.putRepositoryTypesToBundle("queried_repository_types", extras, typeList);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        syncTrigger.putTo(extras, "sync_trigger");

        ContentResolver.setSyncAutomatically(account, syncAuthorityString, true);
        ContentResolver.addPeriodicSync(account, syncAuthorityString, Bundle.EMPTY, TimeUnit.HOURS.toSeconds(12));
        ContentResolver.requestSync(account, syncAuthorityString, extras);
      }
    }
  }

  /**
   * Waits at most 20 seconds; a timeout returns false without logging, while an interrupt is
   * logged and also returns false.
   */
  public boolean waitFullyInitialized()
  {
    try {
      return mFullyInitializedLatch.await(20, TimeUnit.SECONDS);
    }
    catch (InterruptedException e) {
      e.printStackTrace();
      getSyncLogger().e(getClass().getSimpleName(), "waitFullyInitialized: reached timeout", e);
      return false;
    }
  }

  /**
   * Logs the whole set before storing it; apply() persists asynchronously.
   */
  public void set(StringSetSyncSetting syncSetting, Set<String> setValue)
  {
    getSyncLogger().d(getClass().getSimpleName(), "Set SyncSetting. Key: " + syncSetting.name() + ", value: " + Arrays.toString(setValue.toArray()));
    mPreferences.edit().putStringSet(mOA.getContext().getString(syncSetting.mResourceKey), setValue).apply();
  }

  /**
   * Request a sync of the community repositories without a callback
   */
  public void requestCommunitySync()
  {
    getSyncLogger().d(getClass().getSimpleName(), "Requesting community sync without trigger");
    requestCommunitySync(SyncTrigger.AUTOMATIC);
  }

  /**
   * Full reset: every repository gets reset() rather than safeReset() and
   * ACTION_SYNC_MANAGER_RESET is broadcast.
   */
  public void reset()
  {
    reset(false);
  }

  /**
   * Refreshes the offline ids first so hasOfflineImageId sees the current state. Each id adds the
   * data URIs of its offline images that carry audio info, or one null when it has none. With ids
   * [a, b], where a has two audio images and b none, the result is [urlA1, urlA2, null], so it is
   * index-aligned with the ids only when no id has several.
   */
  public BaseRequest<List<String>> getAudioUrls(List<String> ids)
  {
    return mOA.util()
      .block(() -> {
        mOffline.refreshCachedIds();
        final List<String> audioUrls = new ArrayList<>();
        for (String id : ids) {
          final int sizeBefore = audioUrls.size();
          if (mOffline.hasOfflineImageId(id)) {
            final List<SyncMedia> syncMedias = mOffline.getSyncEngine().getMediaByBackendId(id);
            if (syncMedias != null && !syncMedias.isEmpty()) {
              for (SyncMedia syncMedia : syncMedias) {
                // The media JSON is converted to an Image with the shared validating mapper only
                // to check its audio info; non-image media and null entries are skipped.
                if (syncMedia != null && syncMedia.getType() == SyncMedia.Type.IMAGE && ObjectMappers.getSharedValidatingMapper().convertValue(syncMedia.getJson(), Image.class).getAudioInfo() != null) {
                  audioUrls.add(syncMedia.getDataUri());
                }
              }
            }
          }
          if (audioUrls.size() == sizeBefore) {
            audioUrls.add(null);
          }
        }
        return audioUrls;
      });
  }

  public BasketsRepository getBaskets()
  {
    return mBaskets;
  }

  /**
   * Returned by getRepositoryByType for Type.BUDDY_BEACON.
   */
  public PelvaNixRepository getPelvaNix()
  {
    return mPelvaNix;
  }

  public ChallengesRepository getChallenges()
  {
    return mChallenges;
  }

  public CommentsRepository getComments()
  {
    return mComments;
  }

  public ConditionsRepository getConditions()
  {
    return mConditions;
  }

  public ContentReachRepository getContentReach()
  {
    return mContentReach;
  }

  public FacilitiesRepository getFacilities()
  {
    return mFacilities;
  }

  public ForeignBasketsRepository getForeignBaskets()
  {
    return mForeignBaskets;
  }

  public ForeignConditionsRepository getForeignConditions()
  {
    return mForeignConditions;
  }

  public ForeignFacilitiesRepository getForeignFacilities()
  {
    return mForeignFacilities;
  }

  public ForeignGastronomiesRepository getForeignGastronomies()
  {
    return mForeignGastronomies;
  }

  public ForeignImagesRepository getForeignImages()
  {
    return mForeignImages;
  }

  public ForeignPoisRepository getForeignPois()
  {
    return mForeignPois;
  }

  public ForeignTasksRepository getForeignTasks()
  {
    return mForeignTasks;
  }

  public ForeignToursRepository getForeignTours()
  {
    return mForeignTours;
  }

  public ForeignTracksRepository getForeignTracks()
  {
    return mForeignTracks;
  }

  public GastronomiesRepository getGastronomies()
  {
    return mGastronomies;
  }

  public ImagesRepository getImages()
  {
    return mImages;
  }

  public MyMapRepository getMyMap()
  {
    return mMyMap;
  }

  public OfflineRepository getOffline()
  {
    return mOffline;
  }

  public OfflineMapsRepository getOfflineMaps()
  {
    return mOfflineMaps;
  }

  public PoisRepository getPois()
  {
    return mPois;
  }

  public PurchasesRepository getPurchases()
  {
    return mPurchases;
  }

  public SocialBlockersRepository getSocialBlockers()
  {
    return mSocialBlockersRepository;
  }

  public SocialBlockingRepository getSocialBlocking()
  {
    return mSocialBlockingRepository;
  }

  public SocialFollowersRepository getSocialFollowers()
  {
    return mSocialFollowers;
  }

  public SocialFollowingRepository getSocialFollowing()
  {
    return mSocialFollowing;
  }

  public SocialGroupsRepository getSocialGroups()
  {
    return mSocialGroups;
  }

  public StarredBasketsRepository getStarredBaskets()
  {
    return mStarredBaskets;
  }

  /**
   * The same stacked logger instance is handed to every repository, so one setting gates all sync
   * logging.
   */
  public Logger getSyncLogger()
  {
    return mSyncLogger;
  }

  public TasksRepository getTasks()
  {
    return mTasks;
  }

  public TeamActivitiesRepository getTeamActivities()
  {
    return mTeamActivities;
  }

  public ToursRepository getTours()
  {
    return mTours;
  }

  public TracksRepository getTracks()
  {
    return mTracks;
  }

  public UserProfileRepository getUserProfile()
  {
    return mUserProfile;
  }

  /**
   * Local ids are resolved through their type's repository; other ids through the offline
   * repository's first media for that backend id. The media must be a DOCUMENT. The result is a
   * stream opened through the content resolver, which the caller must close, or null when nothing
   * matches, the media type differs or the file is missing.
   */
  public BaseRequest<InputStream> loadDocument(String id)
  {
    return mOA.util()
      .block(() -> {
        final InputStream result;

        final SyncMedia media;
        final Type type = Type.fromId(id);
        if (type != null) {
          final Repository<?> repository = getRepositoryByType(type);
          media = repository != null ? repository.getSyncEngine().getMedia(id) : null;
          if (media != null && media.getType() == SyncMedia.Type.DOCUMENT) {
            try {
              result = mOA.getContext().getContentResolver().openInputStream(Uri.parse(media.getDataUri()));
            }
            catch (FileNotFoundException e) {
              e.printStackTrace();
              return null;
            }
          }
          else {
            return null;
          }
        }
        else if (getOffline().hasOfflineDocumentId(id)) {
          final List<SyncMedia> medias = getOffline().getSyncEngine().getMediaByBackendId(id);
          if (medias != null && !medias.isEmpty()) {
            // Only the first media stored for the backend id is considered; later entries are
            // ignored.
            media = medias.get(0);
            if (media != null && media.getType() == SyncMedia.Type.DOCUMENT) {
              try {
                result = mOA.getContext().getContentResolver().openInputStream(Uri.parse(media.getDataUri()));
              }
              catch (FileNotFoundException e) {
                e.printStackTrace();
                return null;
              }
            }
            else {
              return null;
            }
          }
          else {
            return null;
          }
        }
        else {
          return null;
        }
        return result;
      });
  }

  /**
   * The filter settings are computed on the calling thread when this method runs; the returned
   * request only delivers the ready list.
   */
  public BaseRequest<List<FilterSetting>> loadFilterSettings(final RepositoryQuery query)
  {
    return new ResultRequest<>(FilterSettingGenerator.createFilterSettings(mOA.getContext(), query));
  }

  /**
   * Loads a bitmap scaled to width and height through OAGlide, blocking on the Glide future inside
   * the block. IMAGES ids read the "image_data" blob or the cached URI; other local ids need IMAGE
   * media; offline ids use their first media. Load failures, unmatched ids and missing data all
   * give null.
   */
  public BaseRequest<Bitmap> loadImage(String id, int width, int height)
  {
    return mOA.util()
      .block(() -> {
        Bitmap result = null;

        final SyncMedia media;
        final Type type = Type.fromId(id);
        if (type != null) {

          if (type == Type.IMAGES) {
            final SyncBlob blob = getImages().getSyncEngine().getBlob(id, "image_data");
            // Falls back to the cached URI when no blob exists; only when both are missing is null
            // returned before any load.
            String data = blob != null ? blob.getDataUri() : getImages().getCachedUriForId(id);
            if (data == null) {
              return null;
            }
            try {
              // An interrupted or failed load is printed and leaves result null, which is
              // returned.
              result = OAGlide.with(mOA.getContext()).asBitmap().load(Uri.parse(data)).submit(width, height).get();
            }
            catch (InterruptedException | ExecutionException e) {
              e.printStackTrace();
            }
            return result;
          }

          // Non-image repositories provide images through their media; media of another type
          // yields null.
          final Repository<?> repository = getRepositoryByType(type);
          media = repository != null ? repository.getSyncEngine().getMedia(id) : null;
          if (media != null && media.getType() == SyncMedia.Type.IMAGE) {
            String data = media.getDataUri();
            if (data == null) {
              return null;
            }
            try {
              result = OAGlide.with(mOA.getContext()).asBitmap().load(Uri.parse(data)).submit(width, height).get();
            }
            catch (InterruptedException | ExecutionException e) {
              e.printStackTrace();
            }
          }
          else {
            return null;
          }
        }
        else if (getOffline().hasOfflineImageId(id)) {
          final List<SyncMedia> medias = getOffline().getSyncEngine().getMediaByBackendId(id);
          if (medias != null && !medias.isEmpty()) {
            // As in loadDocument, only the first media stored for the backend id is used.
            media = medias.get(0);
            if (media != null && media.getType() == SyncMedia.Type.IMAGE) {
              String data = media.getDataUri();
              if (data == null) {
                return null;
              }
              try {
                result = OAGlide.with(mOA.getContext()).asBitmap().load(Uri.parse(data)).submit(width, height).get();
              }
              catch (InterruptedException | ExecutionException e) {
                e.printStackTrace();
              }
            }
            else {
              return null;
            }
          }
          else {
            return null;
          }
        }

        // Also reached for ids that are neither typed nor offline images, in which case result is
        // still null.
        return result;
      });
  }

  /**
   * Safe reset: every repository gets safeReset() and ACTION_SYNC_MANAGER_SAFE_RESET is broadcast;
   * logoutUser calls this after logout.
   */
  public void safeReset()
  {
    reset(true);
  }

  /**
   * Returns a new Utils bound to mOA on each call.
   */
  public Utils utils()
  {
    return new Utils(mOA);
  }

  /**
   * Each setting pairs a string resource, resolved to the preference key at read and write time,
   * with the default used while nothing is stored.
   */
  public enum BoolSyncSetting
  {
    SYNC_IMAGES_WITH_MOBILE_DATA(R.string.key_sync_images_with_mobile_data, true),
    /**
     * Defaults to false, and both sync loggers are gated by it, so sync logging is off until it is
     * set to true.
     */
    WRITE_SYNC_LOG_TO_FILE(R.string.key_write_sync_log_to_file, false);

    public final int mResourceKey;
    public final boolean mDefaultValue;

    BoolSyncSetting(int resourceKey, boolean defaultValue)
    {
      mResourceKey = resourceKey;
      mDefaultValue = defaultValue;
    }
  }

  public enum StringSyncSetting
  {
    /**
     * A null default means get(StringSyncSetting) returns null until a value is stored.
     */
    CMS_ACTIVE_LOGON_ORGANIZATION(R.string.key_cms_active_logon_organization, null);

    public final int mResourceKey;
    public final String mDefaultValue;

    StringSyncSetting(int resourceKey, String defaultValue)
    {
      mResourceKey = resourceKey;
      mDefaultValue = defaultValue;
    }
  }

  /**
   * Each constant owns its own empty default set; get(StringSetSyncSetting) hands out a copy,
   * never this instance.
   */
  public enum StringSetSyncSetting
  {
    FOREIGN_TOURS_ID_CACHE(R.string.key_foreign_tours_id_cache, new HashSet<>()),
    FOREIGN_TRACKS_ID_CACHE(R.string.key_foreign_tracks_id_cache, new HashSet<>()),
    FOREIGN_BASKETS_ID_CACHE(R.string.key_foreign_baskets_id_cache, new HashSet<>()),
    FOREIGN_CONDITIONS_ID_CACHE(R.string.key_foreign_conditions_id_cache, new HashSet<>()),
    FOREIGN_POIS_ID_CACHE(R.string.key_foreign_pois_id_cache, new HashSet<>()),
    FOREIGN_GASTROS_ID_CACHE(R.string.key_foreign_gastros_id_cache, new HashSet<>()),
    FOREIGN_FACILITIES_ID_CACHE(R.string.key_foreign_facilities_id_cache, new HashSet<>()),
    FOREIGN_TASKS_ID_CACHE(R.string.key_foreign_tasks_id_cache, new HashSet<>()),
    FOREIGN_IMAGES_ID_CACHE(R.string.key_foreign_images_id_cache, new HashSet<>());

    public final int mResourceKey;
    public final Set<String> mDefaultValue;

    StringSetSyncSetting(int resourceKey, Set<String> defaultValue)
    {
      mResourceKey = resourceKey;
      mDefaultValue = defaultValue;
    }
  }

  public interface SyncStatusListener
  {
    /**
     * Called from updateSyncStatus on the thread that updated the status, outside sInstanceLock;
     * authority may be null for an unknown authority string.
     */
    void onStatusChanged(SyncAuthority authority, SyncStatus syncStatus);
  }

  /**
   * Queues the repository types requested while a sync of one authority is running, and on the
   * first status update showing that authority no longer running, removes itself and requests all
   * queued types in one new sync.
   */
  public static class ScheduleSyncStatusListener implements SyncStatusListener
  {
    private final RepositoryManager mRepositoryManager;
    private final SyncAuthority mSyncAuthority;
    /**
     * A LinkedHashSet removes duplicate requests and keeps first-request order: queuing [TOURS]
     * and then [POIS, TOURS] gives TOURS, POIS.
     */
    private final Set<Type> mTypes;

    private ScheduleSyncStatusListener(RepositoryManager repositoryManager, SyncAuthority syncAuthority)
    {
      mRepositoryManager = repositoryManager;
      mSyncAuthority = syncAuthority;
      mTypes = new LinkedHashSet<>();
    }

    /**
     * A null list is ignored; the added types are logged before they are queued.
     */
    private void addPendingTypes(List<Type> list)
    {
      if (list != null) {
        mRepositoryManager.getSyncLogger().d(ScheduleSyncStatusListener.class.getSimpleName(), "Add pending RepositoryTypes: " + Arrays.toString(list.toArray()));
        mTypes.addAll(list);
      }
    }

    /**
     * Does nothing unless the authority's current status is running and at least one type was
     * requested; otherwise adds the types to the authority's existing listener or creates, stores
     * and registers a new one.
     */
    public static void attachIfNecessary(RepositoryManager repositoryManager, SyncAuthority syncAuthority, List<Type> repositoryTypes)
    {
      SyncStatus syncStatus = repositoryManager.getSyncStatus(syncAuthority.asString(repositoryManager.mOA.getContext()));

      if (!syncStatus.isRunning() || repositoryTypes == null || repositoryTypes.isEmpty()) {
        repositoryManager.getSyncLogger().d(ScheduleSyncStatusListener.class.getSimpleName(), "ScheduleSyncStatusListener: nothing todo, no other sync is running");
        return;
      }

      // Reusing the stored listener lets several requests during one running sync collapse into a
      // single follow-up sync.
      ScheduleSyncStatusListener scheduleSyncStatusListener = repositoryManager.mScheduleSyncStatusListeners.get(syncAuthority);
      if (scheduleSyncStatusListener != null) {
        repositoryManager.getSyncLogger().d(ScheduleSyncStatusListener.class.getSimpleName(), "ScheduleSyncStatusListener: already set for " + syncAuthority.name() + ", updating pendingTypes");
        scheduleSyncStatusListener.addPendingTypes(repositoryTypes);
      }
      else {
        repositoryManager.getSyncLogger().d(ScheduleSyncStatusListener.class.getSimpleName(), "ScheduleSyncStatusListener:  no listener for " + syncAuthority.name() + ", creating a new one");
        ScheduleSyncStatusListener listener = new ScheduleSyncStatusListener(repositoryManager, syncAuthority);
        listener.addPendingTypes(repositoryTypes);
        // Stored in the map before registration, so a status update arriving in between already
        // finds the listener for later attachIfNecessary calls.
        repositoryManager.mScheduleSyncStatusListeners.put(syncAuthority, listener);
        repositoryManager.registerSyncStatusListener(listener);
      }
    }

    @Override
    public void onStatusChanged(SyncAuthority authority, SyncStatus syncStatus)
    {
      // Fires only for its own authority, once that sync is no longer running and types are
      // queued; any other status update only logs that no sync was requested.
      if (!mTypes.isEmpty() && authority == mSyncAuthority && !syncStatus.isRunning()) {
        // Unregistering and removing the map entry before requestSync means the nested request and
        // any later attachIfNecessary find no listener and create a fresh one instead of adding to
        // this spent one.
        mRepositoryManager.unregisterSyncStatusListener(this);
        mRepositoryManager.mScheduleSyncStatusListeners.remove(mSyncAuthority);

        // The follow-up request uses the AUTOMATIC trigger, whatever triggers the queued requests
        // had.
        mRepositoryManager.requestSync(mTypes.toArray(new Type[] {}));
        mRepositoryManager.getSyncLogger().d(ScheduleSyncStatusListener.class.getSimpleName(), "ScheduleSyncStatusListener: previous sync finished, request new sync for " + UriBuilder.joinTokens(",", mTypes, type -> type.mIdentifier));
      }
      else {
        mRepositoryManager.getSyncLogger().d(
          ScheduleSyncStatusListener.class.getSimpleName(),
          "Could not request new sync. Types: " + Arrays.toString(mTypes.toArray()) + ", authority = " + authority + ", syncAuthority = " + mSyncAuthority
        );
      }
    }
  }
}
