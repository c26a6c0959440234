package com.zendelix.sdk.api.sync.store.queue;

import java.util.List;

/**
 * First-in first-out queue of operations handed to the repository before or after a sync.
 */
public interface SyncEngineQueueStore {

  enum Tag {
    BEFORE,
    AFTER
  }

  boolean addObjectsToQueue(List<FifoQueueObject> queueObjects);

  /**
   * The entries of the tag in the order they were added.
   */
  List<FifoQueueObject> getObjectsFromQueue(Tag tag);

  boolean removeObjectsFromQueue(String key, Tag tag);
}
