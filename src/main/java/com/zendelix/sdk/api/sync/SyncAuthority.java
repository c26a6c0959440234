/*
 * Maps each repository type to one of two sync authorities. It converts between the enum, the
 * authority string read from a string resource, and the type lists kept in sync extras. Each
 * lookup by name resolves the resource through a Context, so the methods that return or match
 * authority strings need one. The static helpers walk values() in declaration order, so COMMUNITY
 * comes first in every map and set they build. Type lists cross a Bundle as comma-joined
 * identifiers and come back through Type.fromIdentifier.
 */
package com.zendelix.sdk.api.sync;

import android.content.Context;
import android.os.Bundle;

import com.zendelix.sdk.api.sync.Repository.Type;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import de.geomobile.tourinfo.R;

/**
 * The sync authorities: COMMUNITY syncs the signed-in user's content, APP the data kept without
 * an account. Each owns its repository types in the order they are synced.
 */
public enum SyncAuthority {
  COMMUNITY(R.string.sync_authority_community, Type.USER_PROFILE, Type.PURCHASES, Type.CHALLENGES, Type.BASKETS,
    Type.STARRED_BASKETS, Type.MY_MAP, Type.TOURS, Type.TRACKS, Type.POIS, Type.GASTRONOMIES, Type.CONDITIONS,
    Type.COMMENTS, Type.FACILITIES, Type.TASKS, Type.IMAGES, Type.SOCIAL_GROUPS, Type.TEAM_ACTIVITIES,
    Type.SOCIAL_FOLLOWING, Type.SOCIAL_FOLLOWERS, Type.SOCIAL_BLOCKING, Type.SOCIAL_BLOCKERS, Type.BUDDY_BEACON, Type.FOREIGN_BASKETS,
    Type.FOREIGN_TOURS, Type.FOREIGN_TRACKS, Type.FOREIGN_POIS, Type.FOREIGN_GASTRONOMIES, Type.FOREIGN_CONDITIONS,
    Type.FOREIGN_FACILITIES, Type.FOREIGN_TASKS, Type.FOREIGN_IMAGES),
  APP(R.string.sync_authority_app, Type.CONTENT_REACH, Type.OFFLINE, Type.OFFLINE_MAPS);

  private final int mResourceId;
  /**
   * A fixed-size list over the constructor's array; the public getters hand out copies of it.
   */
  private final List<Type> mTypes;

  SyncAuthority(int resourceId, Type... types) {
    mResourceId = resourceId;
    mTypes = Arrays.asList(types);
  }

  public String asString(Context context) {
    return context.getString(mResourceId);
  }

  /**
   * Matches against the resolved string, not the enum name, and gives null for an unknown or null
   * authority.
   */
  public static SyncAuthority fromString(Context context, String authority) {
    for (SyncAuthority syncAuthority : values()) {
      if (syncAuthority.asString(context).equals(authority)) {
        return syncAuthority;
      }
    }
    return null;
  }

  public static Set<String> getKnownSyncAuthorities(Context context) {
    final Set<String> authorities = new LinkedHashSet<>();
    for (SyncAuthority syncAuthority : values()) {
      authorities.add(syncAuthority.asString(context));
    }
    // A LinkedHashSet keeps declaration order, so COMMUNITY's string comes before APP's.
    return authorities;
  }

  public static Map<String, List<Type>> getDefaultSyncRepositoryTypesOrdered(Context context) {
    final Map<String, List<Type>> types = new LinkedHashMap<>();
    for (SyncAuthority syncAuthority : values()) {
      // Each list is a new ArrayList, so a caller may change it without touching the enum's list.
      types.put(syncAuthority.asString(context), new ArrayList<>(syncAuthority.mTypes));
    }
    return types;
  }

  public static List<Type> getDefaultSyncRepositoryTypesOrdered(Context context, String authority) {
    final SyncAuthority syncAuthority = fromString(context, authority);
    // An unknown authority gives an empty modifiable list rather than null.
    return syncAuthority != null ? new ArrayList<>(syncAuthority.mTypes) : new ArrayList<>();
  }

  public static String getSyncAuthority(Context context, Type type) {
    for (SyncAuthority syncAuthority : values()) {
      // Returns the first authority whose list holds the type, or null for a type in neither list.
      if (syncAuthority.mTypes.contains(type)) {
        return syncAuthority.asString(context);
      }
    }
    return null;
  }

  /**
   * The types by authority, each list in the order given.
   */
  public static Map<String, List<Type>> groupByAuthority(Context context, List<Type> types) {
    // Example: [POIS, OFFLINE, TOURS, POIS] gives COMMUNITY's string mapped to [POIS, TOURS] and
    // APP's string mapped to [OFFLINE]. Keys follow first appearance, duplicates are dropped and
    // types with no authority are skipped.
    final Map<String, List<Type>> groups = new LinkedHashMap<>();
    for (Type type : types) {
      final String authority = getSyncAuthority(context, type);
      if (authority != null) {
        if (!groups.containsKey(authority)) {
          groups.put(authority, new ArrayList<>());
        }
        if (!groups.get(authority).contains(type)) {
          groups.get(authority).add(type);
        }
      }
    }
    return groups;
  }

  /** Sync extras take only plain values, so the identifiers go in as one comma-separated string. */
  public static void putRepositoryTypesToBundle(String key, Bundle bundle, List<Type> types) {
    final List<String> identifiers = new ArrayList<>();
    for (Type type : types) {
      identifiers.add(type.mIdentifier);
    }
    // An empty list stores an empty string, which getRepositoryTypesFromBundle reads back as no
    // types.
    bundle.putString(key, android.text.TextUtils.join(",", identifiers));
  }

  public static List<Type> getRepositoryTypesFromBundle(String key, Bundle bundle) {
    final List<Type> types = new ArrayList<>();
    final String joined = bundle != null ? bundle.getString(key) : null;
    // A null bundle, a missing key or an empty string all give an empty list.
    if (joined != null && !joined.isEmpty()) {
      final String[] identifiers = joined.split(",");
      for (String identifier : identifiers) {
        final Type type = Type.fromIdentifier(identifier);
        // Identifiers for which fromIdentifier gives null are skipped without error, so the result
        // may be shorter than the stored list.
        if (type != null) {
          types.add(type);
        }
      }
    }
    return types;
  }
}
