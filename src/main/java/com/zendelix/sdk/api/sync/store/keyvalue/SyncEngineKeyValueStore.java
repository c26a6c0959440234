package com.zendelix.sdk.api.sync.store.keyvalue;

import java.util.List;

/**
 * Key value store specialized for key value pairs and recently updated or deleted ids.
 */
public interface SyncEngineKeyValueStore {

  /**
   * Adds the given ID to the repository.
   */
  boolean addUpdatedId(String id);

  /**
   * Adds the given IDs to a list.
   *
   * @param idList List of id to add
   * @return <code>true</code> if the list was successfully added
   * @see #addUpdatedId(String)
   */
  boolean addUpdatedIds(List<String> idList);

  /**
   * Adds the given ID to the repository.
   */
  boolean addLocalDeletedId(String id);

  /**
   * Adds the given IDs to a list.
   *
   * @param idList List of id to add
   * @return <code>true</code> if the list was successfully added
   * @see #addLocalDeletedId(String)
   */
  boolean addLocalDeletedIds(List<String> idList);

  /**
   * Returns a list of all stored key value pairs.
   */
  List<KeyValuePair> getKeyValuePairs();

  /**
   * Returns a list of all recently updated ids.
   */
  List<String> recentlyUpdatedIds();

  /**
   * Returns a list of all ids added to track recently deleted content.
   *
   * @see #removeRecentlyLocalDeletedId(String)
   */
  List<String> recentlyLocalDeletedIds();

  /**
   * Remove the given id from the recently deleted ids.
   *
   * @see #recentlyLocalDeletedIds()
   */
  boolean removeRecentlyLocalDeletedId(String localId);

  /**
   * Clear the recently deleted ids for all ids with timestamp older than the given one.
   *
   * @see #recentlyLocalDeletedIds()
   */
  boolean removeRecentlyLocalDeletedIds(long deletedOlderThan);

  /**
   * Counterpart of removeRecentlyLocalDeletedIds(long) for the recently updated ids. The argument
   * is a timestamp bound, not a count.
   */
  boolean removeRecentlyUpdatedIds(long deletedOlderThan);

  /**
   * List form of removeRecentlyLocalDeletedId(String). It removes several local ids from the
   * recently deleted ids in one call.
   */
  boolean removeRecentlyLocalDeletedIds(List<String> localIds);

  /**
   * List form for the recently updated ids. It takes the ids returned by recentlyUpdatedIds().
   */
  boolean removeRecentlyUpdatedIds(List<String> localId);

  /**
   * Set a list of KeyValuePairs to the database.
   *
   * @param keyValuePairs List of KeyValuePair
   * @return <code>true</code> if the list was successfully created/updated
   * @see #getKeyValuePairs()
   */
  boolean setKeyValuePairs(List<KeyValuePair> keyValuePairs);

  /**
   * Removes the {@code KeyValuePairs} with the given keys from the database.
   *
   * @see #setKeyValuePairs(List)
   */
  boolean removeValuesForKeys(List<String> keys);
}
