/*
 * threeWayMerge first guards its inputs. Then merge builds a new object key by key from the local,
 * base and server copies, recursing into nested objects and calling mergeArrays for whitelisted
 * arrays. diff walks the server copy against the result to list the patches. The result carries
 * the timestamp of the side judged newer, and its values are deep copies, so the inputs stay
 * unchanged.
 */
package com.zendelix.sdk.api.sync.diff;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.utils.TimestampUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Three-way merge of JSON objects: a key changed on one side only takes that side's value; a key
 * changed on both sides takes the newer side's value, objects are merged key by key, and the
 * whitelisted arrays keep the elements added on either side. Blacklisted keys always come from
 * the server when it has them.
 */
public final class JsonDiffTool {

  private JsonDiffTool() {
  }

  public static MergeResult threeWayMerge(JsonWithTimestamp local, JsonWithTimestamp base, JsonWithTimestamp server,
                                          Set<String> blacklistedKeys, Set<String> whitelistedArrayKeys) {
    // A missing local JSON is treated as an empty object.
    final ObjectNode localJson = local.getJson() != null ? local.getJson() : JsonNodeFactory.instance.objectNode();
    // With no server copy there is nothing to merge against, so the local JSON comes back with no
    // patches and its own timestamp.
    if (server == null || server.getJson() == null) {
      return new MergeResult(localJson.deepCopy(), new ArrayList<>(), local.getTimestamp());
    }
    // Ties go to local: equal millis make localIsNewer true.
    final boolean localIsNewer = TimestampUtils.millisFromIso8601Timestamp(local.getTimestamp())
      >= TimestampUtils.millisFromIso8601Timestamp(server.getTimestamp());
    final ObjectNode merged = merge(localJson, base != null ? base.getJson() : null, server.getJson(), localIsNewer,
      blacklistedKeys != null ? blacklistedKeys : Collections.emptySet(),
      whitelistedArrayKeys != null ? whitelistedArrayKeys : Collections.emptySet());
    final List<SyncPatch> patches = new ArrayList<>();
    // Patches run from the server copy to the merged one, so applying them on the server brings it
    // level.
    diff("", server.getJson(), merged, patches);
    return new MergeResult(merged, patches, localIsNewer ? local.getTimestamp() : server.getTimestamp());
  }

  private static ObjectNode merge(ObjectNode local, ObjectNode base, ObjectNode server, boolean localIsNewer,
                                  Set<String> blacklistedKeys, Set<String> whitelistedArrayKeys) {
    final ObjectNode result = JsonNodeFactory.instance.objectNode();
    // Server keys come first, then keys only the local copy has; each key appears once, in that
    // order.
    final Set<String> keys = new LinkedHashSet<>();
    server.fieldNames().forEachRemaining(keys::add);
    local.fieldNames().forEachRemaining(keys::add);
    for (String key : keys) {
      final JsonNode l = local.get(key);
      final JsonNode s = server.get(key);
      final JsonNode b = base != null ? base.get(key) : null;
      final JsonNode value;
      // A blacklisted key takes the server's value, or the local one when the server lacks it.
      if (blacklistedKeys.contains(key)) {
        value = s != null ? s : l;
      } else if (Objects.equals(l, s) || Objects.equals(s, b)) {
        value = l;
      } else if (Objects.equals(l, b)) {
        value = s;
      } else if (l instanceof ObjectNode && s instanceof ObjectNode) {
        value = merge((ObjectNode) l, b instanceof ObjectNode ? (ObjectNode) b : null, (ObjectNode) s, localIsNewer,
          blacklistedKeys, whitelistedArrayKeys);
      } else if (whitelistedArrayKeys.contains(key) && l instanceof ArrayNode && s instanceof ArrayNode) {
        value = mergeArrays((ArrayNode) l, b instanceof ArrayNode ? (ArrayNode) b : null, (ArrayNode) s);
      } else {
        // A true conflict: base title "A", local "B" and server "C" give "B" when local is newer,
        // else "C".
        value = localIsNewer ? l : s;
      }
      // A null value leaves the key out, which is how deletions reach the result.
      if (value != null) {
        result.set(key, value.deepCopy());
      }
    }
    return result;
  }

  /**
   * The server's elements less those removed locally, then those added locally.
   */
  private static ArrayNode mergeArrays(ArrayNode local, ArrayNode base, ArrayNode server) {
    final ArrayNode result = JsonNodeFactory.instance.arrayNode();
    // Example: base [1,2], local [2,3], server [1,2,4]. Element 1 was removed locally and is
    // dropped, 2 and 4 stay, then the local pass adds 3, giving [2,4,3].
    for (JsonNode element : server) {
      if (base == null || !contains(base, element) || contains(local, element)) {
        result.add(element);
      }
    }
    for (JsonNode element : local) {
      // Only local elements new since base are added, and never twice; with no base, every local
      // element not yet in the result is added.
      if (!contains(result, element) && (base == null || !contains(base, element))) {
        result.add(element);
      }
    }
    return result;
  }

  private static boolean contains(ArrayNode array, JsonNode element) {
    // Linear scan using JsonNode's deep equality, so merging arrays is quadratic in their length.
    for (Iterator<JsonNode> it = array.elements(); it.hasNext(); ) {
      if (it.next().equals(element)) {
        return true;
      }
    }
    return false;
  }

  private static void diff(String path, ObjectNode from, ObjectNode to, List<SyncPatch> patches) {
    from.fieldNames().forEachRemaining(key -> {
      // Removals come before adds and replaces in the patch list.
      if (!to.has(key)) {
        patches.add(new SyncPatch("remove", path + "/" + key, null));
      }
    });
    to.fields().forEachRemaining(entry -> {
      final JsonNode old = from.get(entry.getKey());
      if (old == null) {
        patches.add(new SyncPatch("add", path + "/" + entry.getKey(), entry.getValue()));
      } else if (old instanceof ObjectNode && entry.getValue() instanceof ObjectNode) {
        diff(path + "/" + entry.getKey(), (ObjectNode) old, (ObjectNode) entry.getValue(), patches);
      } else if (!old.equals(entry.getValue())) {
        patches.add(new SyncPatch("replace", path + "/" + entry.getKey(), entry.getValue()));
      }
    });
  }
}
