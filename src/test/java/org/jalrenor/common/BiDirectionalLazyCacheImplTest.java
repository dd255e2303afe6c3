/*
 * Checks a two-way cache of String keys and Long values. The cache is built from a String-to-Long
 * function, a Long-to-String function, a bulk function over a list of Strings, a fourth argument
 * left null throughout, and a Supplier of the full map. Each test builds a fresh cache and drives
 * it through value, invertedValue, getValues, invalidate, invalidateAll, prefetch or the
 * thread-limit calls. Mockito spies or an AtomicInteger count how often the backing functions run,
 * so a repeat lookup that leaves the count unchanged shows the cached result was reused. Functions
 * that return null show that a miss comes back as an empty Optional.
 */
package org.jalrenor.common;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.function.Supplier;

import org.testng.Assert;
import org.testng.annotations.Test;

import static org.mockito.Mockito.never;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

/**
 * Tests for BiDirectionalLazyCacheImpl.
 */
public class BiDirectionalLazyCacheImplTest {

    @Test
    public void testGetString() {
        // The spied functions always answer "a" and 1L, so every lookup finds a value, and Mockito
        // records each apply call for the verify lines.
        Function<Long, String> longFunctionSpy = getSimpleStringFunction();
        Function<String, Long> stringFunctionSpy = getSimpleLongFunction();
        BiDirectionalLazyCacheImpl<String, Long> cache = new BiDirectionalLazyCacheImpl(stringFunctionSpy, longFunctionSpy,
                null, null, null);
        // Two lookups of the same key, with times(1) verified below, show that the second answer
        // came from the cache and not from a second call to the Long-to-String function.
        Optional<String> result1 = cache.invertedValue(1L),
                result2 = cache.invertedValue(1L);
        Assert.assertTrue(result1.isPresent());
        Assert.assertEquals(result1.get(), "a");
        Assert.assertTrue(result2.isPresent());
        Assert.assertEquals(result2.get(), "a");
        // invertedValue resolves through the second constructor argument only, so the
        // String-to-Long spy must stay untouched.
        verify(stringFunctionSpy, never()).apply("a");
        verify(longFunctionSpy, times(1)).apply(1L);
    }

    @Test
    public void testGetStringNonExisting() {
        // Both functions return null, which the cache must report as an empty Optional rather than
        // as a present value.
        Function<Long, String> longFunctionSpy = getMissingStringFunction();
        Function<String, Long> stringFunctionSpy = getMissingLongFunction();
        BiDirectionalLazyCacheImpl<String, Long> cache = new BiDirectionalLazyCacheImpl(stringFunctionSpy, longFunctionSpy,
                null, null, null);
        Optional<String> result = cache.invertedValue(1L);
        Assert.assertFalse(result.isPresent());
    }

    @Test
    public void testGetLong() {
        Function<Long, String> longFunctionSpy = getSimpleStringFunction();
        Function<String, Long> stringFunctionSpy = getSimpleLongFunction();
        BiDirectionalLazyCacheImpl<String, Long> cache = new BiDirectionalLazyCacheImpl(stringFunctionSpy, longFunctionSpy,
                null, null, null);
        // This mirrors testGetString in the forward direction: value goes through the first
        // constructor argument, so here that spy runs once and the other spy never runs.
        Optional<Long> result1 = cache.value("a"), result2 = cache.value("a");
        Assert.assertTrue(result1.isPresent());
        Assert.assertEquals(result1.get().longValue(), 1L);
        Assert.assertTrue(result2.isPresent());
        Assert.assertEquals(result2.get().longValue(), 1L);
        verify(stringFunctionSpy, times(1)).apply("a");
        verify(longFunctionSpy, never()).apply(1L);
    }

    @Test
    public void testGetLongNonExisting() {
        Function<Long, String> longFunctionSpy = getMissingStringFunction();
        Function<String, Long> stringFunctionSpy = getMissingLongFunction();
        BiDirectionalLazyCacheImpl<String, Long> cache = new BiDirectionalLazyCacheImpl(stringFunctionSpy, longFunctionSpy,
                null, null, null);
        Optional<Long> result = cache.value("a");
        Assert.assertFalse(result.isPresent());
    }

    @Test
    public void testGetLongs() {
        Function<Long, String> longFunction = x -> x.longValue() == 1L ? "a" : "b";
        Function<String, Long> stringFunction = x -> "a".equals(x) ? 1L : 2L ;
        // The bulk function ignores its list and returns both pairs, so getValues must give each
        // requested key its own Optional and add no other keys, hence the size check of 2.
        Function<List<String>, Map<String, Long>> stringsFunction = strings -> ImmutableMap.of("a", 1L, "b", 2L);
        BiDirectionalLazyCacheImpl<String, Long> cache = new BiDirectionalLazyCacheImpl(stringFunction, longFunction,
                stringsFunction, null, null);
        Map<String, Optional<Long>> longs = cache.getValues(ImmutableList.of("a","b"));
        Assert.assertTrue(longs.get("a").isPresent());
        Assert.assertEquals(longs.get("a").get().longValue(), 1L);
        Assert.assertTrue(longs.get("b").isPresent());
        Assert.assertEquals(longs.get("b").get().longValue(), 2L);
        Assert.assertEquals(longs.entrySet().size(), 2);
    }

    /**
     * Tests that the bulk fetch function is not called when all the keys are available in the cache
     */
    @Test
    public void testNoCallForFetchManyWhenAllKeysExistInCache() {

        Function<Long, String> longFunction = x -> x.longValue() == 1L ? "a" : "b";
        Function<String, Long> stringFunction = x -> "a".equals(x) ? 1L : 2L ;
        AtomicInteger callCount = new AtomicInteger();
        // Counts bulk calls: value("a") and value("b") fill the cache through the single-key
        // function first, so getValues should find both keys cached and leave the count at 0.
        Function<List<String>, Map<String, Long>> stringsFunction = strings -> {
            callCount.getAndIncrement();
            return ImmutableMap.of("a", 1L, "b", 2L);
        };
        BiDirectionalLazyCacheImpl<String, Long> cache = new BiDirectionalLazyCacheImpl(stringFunction, longFunction,
                stringsFunction, null, null);
        cache.value("a");
        cache.value("b");

        Map<String, Optional<Long>> longs = cache.getValues(ImmutableList.of("a","b"));
        Assert.assertEquals(callCount.get(), 0); // Make sure the bulk fetch function was not called
        Assert.assertTrue(longs.get("a").isPresent());
        Assert.assertEquals(longs.get("a").get().longValue(), 1L);
        Assert.assertTrue(longs.get("b").isPresent());
        Assert.assertEquals(longs.get("b").get().longValue(), 2L);
        Assert.assertEquals(longs.entrySet().size(), 2);
    }

    @Test
    public void testLimitToCurrentThreadAndRemoveThreadLimit() throws Exception {
        Function<Long, String> longFunctionSpy = getSimpleStringFunction();
        Function<String, Long> stringFunctionSpy = getSimpleLongFunction();
        BiDirectionalLazyCacheImpl<String, Long> cache = new BiDirectionalLazyCacheImpl(stringFunctionSpy, longFunctionSpy,
                null, null, null);

        // From here on, only lookups made on this thread are stored.
        cache.limitCachingToCurrentThread();
        cache.invertedValue(1L);
        cache.invertedValue(1L);
        verify(longFunctionSpy, times(1)).apply(1L);

        // caching is limited to the current thread, so calls from another thread are not cached
        ExecutorService executor =  Executors.newSingleThreadExecutor();
        // Each of the four calls on the executor thread misses the cache, so the 1 earlier call
        // plus these 4 gives the times(5) below.
        Future<?> callFromOtherThread = executor.submit(() -> {
            cache.invertedValue(1L);
            cache.invertedValue(1L);
            cache.invertedValue(1L);
            cache.invertedValue(1L);
        });
        // Waiting on the Future stops the verify from running before the worker finishes, and it
        // rethrows any failure from the worker.
        callFromOtherThread.get(1, TimeUnit.SECONDS);
        verify(longFunctionSpy, times(5)).apply(1L);

        // With the limit removed, the other thread's two calls store and reuse one result, so the
        // count rises by 1 to 6, not by 2.
        cache.removeCachingLimit(this.getClass());
        callFromOtherThread = executor.submit(() -> {
            cache.invertedValue(1L);
            cache.invertedValue(1L);
        });
        callFromOtherThread.get(1, TimeUnit.SECONDS);
        executor.shutdown();
        verify(longFunctionSpy, times(6)).apply(1L);
    }

    @Test
    public void testInvalidateAll() {
        Function<Long, String> longFunctionSpy = getSimpleStringFunction();
        Function<String, Long> stringFunctionSpy = getSimpleLongFunction();
        BiDirectionalLazyCacheImpl<String, Long> cache = new BiDirectionalLazyCacheImpl(stringFunctionSpy, longFunctionSpy,
                null, null, null);
        cache.invertedValue(1L);
        // After the cache is cleared, the second lookup must call the function again, which gives
        // times(2).
        cache.invalidateAll();
        cache.invertedValue(1L);
        verify(longFunctionSpy, times(2)).apply(1L);
    }

    @Test
    public void testInvalidate() {
        Function<Long, String> longFunctionSpy = getSimpleStringFunction();
        Function<String, Long> stringFunctionSpy = getSimpleLongFunction();
        BiDirectionalLazyCacheImpl<String, Long> cache = new BiDirectionalLazyCacheImpl(stringFunctionSpy, longFunctionSpy,
                null, null, null);
        cache.invertedValue(1L);
        // Invalidating by the forward key "a" also drops the inverted entry for 1L, since the next
        // invertedValue call reaches the function a second time.
        cache.invalidate("a");
        cache.invertedValue(1L);
        verify(longFunctionSpy, times(2)).apply(1L);
    }

    @Test
    public void testPrefetch() {
        Supplier<Map<String,Long>> fetchAll = () -> ImmutableMap.of("a", 1L, "b", 2L);
        // Only the fifth argument is supplied: prefetch fills both directions from the supplier,
        // taking each size from 0 to 2 without any per-key function.
        BiDirectionalLazyCacheImpl<String, Long> cache = new BiDirectionalLazyCacheImpl(null, null,
                null, null, fetchAll);
        Assert.assertEquals(cache.getInvertedCacheSize(), 0L);
        Assert.assertEquals(cache.getCacheSize(), 0L);
        cache.prefetch();
        Assert.assertEquals(cache.getInvertedCacheSize(), 2L);
        Assert.assertEquals(cache.getCacheSize(), 2L);
    }

    private Function<String,Long> getSimpleLongFunction() {
        // spy wraps this anonymous instance, keeping its fixed answer while recording each apply
        // call for verify.
        Function<String, Long> stringFunction = new Function<String,Long>(){
            @Override public Long apply(String x) { return 1L; }
        };
        return spy(stringFunction);
    }

    private Function<Long,String> getSimpleStringFunction() {
        Function<Long, String> longFunction = new Function<Long,String>(){
            @Override public String apply(Long x) { return "a"; }
        };
        return spy(longFunction);
    }

    private Function<String,Long> getMissingLongFunction() {
        // Not spied, since the tests that use it check only for an absent result.
        return x -> null;
    }

    private Function<Long,String> getMissingStringFunction() {
        return x -> null;
    }
}
