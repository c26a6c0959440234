/*
 * Null-tolerant helpers for copying, wrapping and combining collections. The copy, wrap and
 * set-operation methods always create new ArrayList, LinkedHashSet, HashSet or HashMap instances,
 * while safe returns its argument itself when it is not null and removeNulls changes its argument
 * in place. Set results keep the order of the first collection, except subtraction with keepOrder
 * false. Which safeCopy overload runs depends on the argument's static type.
 */
package com.zendelix.sdk.utils;

import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.Identifiable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Null-safe collection helpers. Copies never return null: a null input gives an empty collection.
 */
public final class CollectionUtils {

    /**
     * Private so that the class, which has only static methods, cannot be instantiated.
     */
    private CollectionUtils() {
    }

    public static <T> List<T> safeCopy(Collection<? extends T> list) {
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    /**
     * Chosen over the Collection overload when the argument's static type is Set; a Set held in a
     * Collection variable gets the ArrayList copy instead.
     */
    public static <T> Set<T> safeCopy(Set<? extends T> set) {
        return set == null ? new LinkedHashSet<>() : new LinkedHashSet<>(set);
    }

    public static <T> List<T> safeCopy(List<? extends T> list) {
        // The cast sends the call to the Collection overload; without it, this call would pick the
        // List overload again and recurse forever.
        return safeCopy((Collection<? extends T>) list);
    }

    public static <K, V> Map<K, V> safeCopy(Map<? extends K, ? extends V> map) {
        return map == null ? new HashMap<>() : new HashMap<>(map);
    }

    /**
     * The list itself, or a new empty list for null.
     */
    public static <T> List<T> safe(List<T> list) {
        // No copy is made, so changes through the result reach the caller's list whenever it was
        // not null.
        return list == null ? new ArrayList<>() : list;
    }

    public static <T> Set<T> safe(Set<T> set) {
        return set == null ? new LinkedHashSet<>() : set;
    }

    /**
     * A mutable list holding the item, or an empty list for null.
     */
    public static <T> List<T> wrap(T item) {
        List<T> list = new ArrayList<>();
        if (item != null) {
            list.add(item);
        }
        return list;
    }

    public static <T> Set<T> wrapInSet(T item) {
        Set<T> set = new LinkedHashSet<>();
        if (item != null) {
            set.add(item);
        }
        return set;
    }

    public static List<String> asIdList(Collection<? extends Identifiable> items) {
        List<String> ids = new ArrayList<>();
        if (items != null) {
            for (Identifiable item : items) {
                // Skips null items and items whose id is null; duplicate ids are kept in input
                // order.
                if (item != null && item.getId() != null) {
                    ids.add(item.getId());
                }
            }
        }
        return ids;
    }

    public static Set<String> asIdSet(Collection<? extends Identifiable> items) {
        // Drops duplicate ids and keeps the first position of each, so ids a, b, a give {a, b}.
        return new LinkedHashSet<>(asIdList(items));
    }

    public static List<IdObject> asIdObjectList(Collection<String> ids) {
        List<IdObject> list = new ArrayList<>();
        if (ids != null) {
            for (String id : ids) {
                // Creates one IdObject per entry with no filtering, so the result has the same
                // size as ids.
                list.add(IdObject.builder().id(id).build());
            }
        }
        return list;
    }

    /**
     * The elements of a that are not in b, in a's order.
     */
    public static <T> Set<T> subtraction(Collection<? extends T> a, Collection<? extends T> b) {
        // Equal elements of a collapse into one before removal, so a = [1, 2, 2, 3] and b = [2]
        // give {1, 3}; a null b removes nothing.
        Set<T> result = new LinkedHashSet<>(safeCopy(a));
        if (b != null) {
            result.removeAll(b);
        }
        return result;
    }

    /**
     * Like {@link #subtraction(Collection, Collection)}; {@code keepOrder} keeps the order of {@code a}.
     */
    public static <T> Set<T> subtraction(Collection<? extends T> a, Collection<? extends T> b, boolean keepOrder) {
        Set<T> result = subtraction(a, b);
        // false copies the result into a HashSet, whose iteration order is unspecified.
        return keepOrder ? result : new HashSet<>(result);
    }

    public static <T> Set<T> intersection(Collection<? extends T> a, Collection<? extends T> b) {
        Set<T> result = new LinkedHashSet<>(safeCopy(a));
        // A null b counts as empty, so the result is then empty; a = [3, 1, 2] and b = [2, 3] give
        // {3, 2}.
        result.retainAll(b != null ? b : Collections.emptySet());
        return result;
    }

    public static <T> Set<T> union(Collection<? extends T> a, Collection<? extends T> b) {
        Set<T> result = new LinkedHashSet<>(safeCopy(a));
        // Elements of b that are already in a keep a's position, so [1, 2] and [2, 3] give {1, 2,
        // 3}.
        result.addAll(safeCopy(b));
        return result;
    }

    /**
     * Splits the items into consecutive blocks of at most size elements.
     */
    public static <T> List<List<T>> splitBy(Collection<? extends T> items, int size) {
        List<T> all = safeCopy(items);
        List<List<T>> blocks = new ArrayList<>();
        // A size of 0 or less is treated as 1 so the loop always advances. For example, 5 items
        // with size 2 give blocks of 2, 2 and 1 items, and null or empty input gives no blocks.
        for (int i = 0; i < all.size(); i += Math.max(size, 1)) {
            // Each block is copied out of subList so it does not stay a view on the working list.
            blocks.add(new ArrayList<>(all.subList(i, Math.min(i + Math.max(size, 1), all.size()))));
        }
        return blocks;
    }

    public static void removeNulls(Collection<?> items) {
        if (items != null) {
            // Removes every null in place from the given collection, so the collection must be
            // modifiable.
            items.removeAll(Collections.singleton(null));
        }
    }
}
