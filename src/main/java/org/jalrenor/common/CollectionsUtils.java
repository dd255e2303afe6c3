/*
 * Compares two collections as sets and flattens nested maps into dotted key paths. findDiffs
 * splits elements into only-first, both and only-second lists, checking membership against a hash
 * set built from the other collection. flatten walks maps and collections recursively, joining
 * keys with "." for maps and appending "[]" for collection items.
 */
package org.jalrenor.common;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.experimental.UtilityClass;

import org.apache.commons.lang3.tuple.Triple;
import org.springframework.util.CollectionUtils;

@UtilityClass
public final class CollectionsUtils {
    /**
     * Returns (only in first, in both, only in second), keeping source order and duplicates: first
     * [1,2,2,3] and second [3,4] give ([1,2,2], [3], [4]). If either side is null or empty, the
     * middle list is empty and the other side is copied whole.
     */
    public static <T> Triple<List<T>, List<T>, List<T>> findDiffs(Collection<T> first, Collection<T> second) {
        boolean isFirstEmpty = CollectionUtils.isEmpty(first);
        boolean isSecondEmpty = CollectionUtils.isEmpty(second);

        if (!isFirstEmpty && !isSecondEmpty) {
            List<T> inFirstNotSecond = getInAndNotIn(first, ImmutableSet.copyOf(second));
            List<T> inSecondNotFirst = getInAndNotIn(second, ImmutableSet.copyOf(first));
            List<T> inBoth = getInAndIn(first, ImmutableSet.copyOf(second));
            return Triple.of(inFirstNotSecond, inBoth, inSecondNotFirst);
        } else {
            return Triple.of(
                    isFirstEmpty ? Collections.emptyList() : ImmutableList.copyOf(first),
                    Collections.emptyList(),
                    isSecondEmpty ? Collections.emptyList() : ImmutableList.copyOf(second));
        }
    }

    private static <T> List<T> getInAndNotIn(Collection<T> in, Set<T> notIn) {
        return in.stream().filter(t -> !notIn.contains(t)).collect(Collectors.toList());
    }

    private static <T> List<T> getInAndIn(Collection<T> first, Set<T> second) {
        return first.stream().filter(second::contains).collect(Collectors.toList());
    }

    public static Stream<String> flattenedKeys(Map<?, ?> map) {
        return map.entrySet().stream()
                .flatMap(CollectionsUtils::flatten)
                .map(Map.Entry::getKey);
    }

    public static Stream<Map.Entry<String, ?>> flatten(Map<?, ?> map) {
        return map.entrySet().stream()
                .flatMap(CollectionsUtils::flatten);
    }

    /**
     * For example, key "a" with value {b: 1, c: [2, 3]} yields ("a.b", 1), ("a.c[]", 2) and
     * ("a.c[]", 3); an empty nested map or collection yields no entries.
     */
    private static Stream<Map.Entry<String, ?>> flatten(Map.Entry<?, ?> parent) {
        if (parent.getValue() instanceof Map) {
            Map<?, ?> nested = (Map<?, ?>) parent.getValue();
            return nested.entrySet().stream()
                    .map(child -> new AbstractMap.SimpleEntry<>(parent.getKey() + "." + child.getKey(),
                            child.getValue()))
                    .flatMap(CollectionsUtils::flatten);
        } else if (parent.getValue() instanceof Collection) {
            Collection<?> nested = (Collection<?>) parent.getValue();
            return nested.stream()
                    .flatMap(child -> flatten(
                            new AbstractMap.SimpleEntry<>(parent.getKey() + "[]", child)));
        } else {
            return Stream.of(new AbstractMap.SimpleEntry<>(parent.getKey().toString(), parent.getValue()));
        }
    }
}
