/*
 * Exercises LazyCacheImpl with small in-memory sources whose calls are recorded in lists, so each
 * test can assert exactly which keys reached the source and how often. Fetch functions a test does
 * not use are passed as null.
 */
package org.jalrenor.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.testng.Assert;
import org.testng.annotations.Test;

public class LazyCacheImplTest {

    @Test
    public void testValueIsFetchedOnceThenServedFromCache() {
        List<String> fetched = new ArrayList<>();
        LazyCacheImpl<String, Integer> cache = new LazyCacheImpl<>(key -> {
            fetched.add(key);
            return key.length();
        }, null, null);
        Assert.assertEquals(cache.value("abc"), Optional.of(3));
        Assert.assertEquals(cache.value("abc"), Optional.of(3));
        // A single entry shows the second lookup was served from the cache.
        Assert.assertEquals(fetched, List.of("abc"));
    }

    @Test
    public void testGetValuesFetchesOnlyMissingKeys() {
        List<List<String>> fetched = new ArrayList<>();
        LazyCacheImpl<String, Integer> cache = new LazyCacheImpl<>(String::length, keys -> {
            fetched.add(keys);
            return Map.of("bb", 2);
        }, null);
        cache.value("a");
        Map<String, Optional<Integer>> values = cache.getValues(List.of("a", "bb", "ccc"));
        // "a" was cached by the earlier value call, so the many-key fetch receives only the two
        // missing keys, in request order.
        Assert.assertEquals(fetched, List.of(List.of("bb", "ccc")));
        // "ccc" is absent from the fetched map, so it is answered as empty rather than left out.
        Assert.assertEquals(values, Map.of("a", Optional.of(1), "bb", Optional.of(2), "ccc", Optional.empty()));
    }

    @Test
    public void testGetValuesOfARepeatedKey() {
        List<List<String>> fetched = new ArrayList<>();
        LazyCacheImpl<String, Integer> cache = new LazyCacheImpl<>(String::length, keys -> {
            fetched.add(keys);
            return Map.of();
        }, null);
        Assert.assertEquals(cache.getValues(List.of("bb", "bb")), Map.of("bb", Optional.empty()));
        // The repeated key reaches the fetch once and gives a single result entry.
        Assert.assertEquals(fetched, List.of(List.of("bb")));
    }

    @Test
    public void testPrefetchReplacesContent() {
        LazyCacheImpl<String, Integer> cache = new LazyCacheImpl<>(String::length, null, () -> Map.of("a", 1, "bb", 2));
        cache.put("old", 0);
        cache.prefetch();
        // The entry put before prefetch is gone, so prefetch replaces the content instead of
        // merging into it.
        Assert.assertEquals(cache.asMap(), Map.of("a", 1, "bb", 2));
    }

    @Test
    public void testLimitCachingToCurrentThread() throws Exception {
        LazyCacheImpl<String, Integer> cache = new LazyCacheImpl<>(String::length, null, null);
        cache.limitCachingToCurrentThread();
        try {
            cache.value("abc");
            Assert.assertEquals(cache.valueFromCache("abc"), Integer.valueOf(3));
            // supplyAsync runs on a pool thread, which sees nothing while the limit holds, even
            // for a key this thread just cached.
            Assert.assertNull(CompletableFuture.supplyAsync(() -> cache.valueFromCache("abc")).get());
        } finally {
            // Released in finally so a failed assertion does not leave the cache limited.
            cache.removeCachingLimit(LazyCacheImplTest.class);
        }
    }
}
