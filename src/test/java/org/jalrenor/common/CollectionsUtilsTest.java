/*
 * Checks how CollectionsUtils flattens nested maps and lists into dotted key paths, and how it
 * splits two lists three ways. Flattened output is compared with containsOnly, because Map.of
 * gives no fixed iteration order.
 */
package org.jalrenor.common;

import com.google.common.base.Supplier;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Triple;
import org.fest.assertions.Assertions;
import org.testng.Assert;
import org.testng.annotations.Test;

public class CollectionsUtilsTest {

    @Test
    public void testFlatten() {
        // Nested map keys are joined with a dot, so b's inner entry b1 becomes "b.b1=1", while the
        // top-level a stays "a=1".
        Stream<Map.Entry<String, ?>> flattened = CollectionsUtils.flatten(Map.of(
                "a", 1,
                "b", Map.of(
                        "b1", 1,
                        "b2", 2)
        ));
        Assertions.assertThat(flattened.map(Objects::toString).collect(Collectors.toList())).containsOnly(
                "a=1",
                "b.b1=1",
                "b.b2=2"
        );
    }

    @Test
    public void testFlattenWithList() {
        // The Supplier rebuilds the stream on each get, because the println and the assertion each
        // consume one and a Stream can be read only once.
        Supplier<Stream<Map.Entry<String, ?>>> flattener = () -> CollectionsUtils.flatten(Map.of(
                "a", 1,
                "b", Map.of(
                        "b1", 1,
                        "b2", List.of("c21", Map.of("d21", 1)))
        ));
        System.out.println(flattener.get().collect(Collectors.toList()));
        // List elements add "[]" to the path with no index, and a map inside the list continues
        // that path, giving "b.b2[].d21".
        Assertions.assertThat(flattener.get().map(Objects::toString).collect(Collectors.toList())).containsOnly(
                "a=1",
                "b.b1=1",
                "b.b2[]=c21",
                "b.b2[].d21=1"
        );
    }

    @Test
    public void testFlattenedKeys() {
        Stream<String> flattened = CollectionsUtils.flattenedKeys(Map.of(
                "a", 1,
                "b", Map.of(
                        "b1", 1,
                        "b2", 2)
        ));
        Assertions.assertThat(flattened.collect(Collectors.toList())).containsOnly(
                "a",
                "b.b1",
                "b.b2"
        );
    }

    @Test
    public void testFlattenedKeysWithList() {
        Stream<String> flattened = CollectionsUtils.flattenedKeys(Map.of(
                "a", 1,
                "b", Map.of(
                        "b1", 1,
                        "b2", List.of("c21", "c22"))
        ));
        // Both list items yield the same key "b.b2[]", so the key stream repeats it once per
        // element.
        Assertions.assertThat(flattened.collect(Collectors.toList())).containsOnly(
                "a",
                "b.b1",
                "b.b2[]",
                "b.b2[]"
        );
    }

    @Test
    public void testFindDiffs() {
        // The Triple holds items found only in the first list, items in both (2 and 3, in the
        // first list's order here), and items found only in the second list. An empty first list
        // puts everything on the right.
        Assert.assertEquals(CollectionsUtils.findDiffs(List.of(1, 2, 3), List.of(4, 3, 2)),
                Triple.of(List.of(1), List.of(2, 3), List.of(4)));
        Assert.assertEquals(CollectionsUtils.findDiffs(List.of(), List.of(1, 2)),
                Triple.of(List.of(), List.of(), List.of(1, 2)));
    }
}
