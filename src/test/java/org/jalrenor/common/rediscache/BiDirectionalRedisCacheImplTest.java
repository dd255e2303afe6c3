/*
 * Tests the two-way cache, which pairs a forward cache from String keys to Long values with an
 * inverted cache from Long back to String. Each test builds two fresh Mockito mocks of
 * RedisCacheImpl, wraps them in the class under test, stubs what the forward or inverted side
 * reports, makes one call, and then checks the result and which calls reached each side. The rule
 * tested most is back-fill: a value that was fetched rather than found in the cache must be
 * written, flipped, into the opposite cache, and a cache hit or a miss must write nothing there.
 * Writes and thread-limit calls must reach both sides; invalidation must look up values first;
 * invalidateAll, prefetch and asMap must reach only the forward side. The helpers at the end build
 * the stubbed RedisKeyValue records and the expected maps.
 */
package org.jalrenor.common.rediscache;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.jalrenor.common.rediscache.models.RedisKeyValue;
import org.testng.Assert;
import org.testng.annotations.Test;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

public class BiDirectionalRedisCacheImplTest {

    /**
     * Forward-cache keys; the tests pair USER_1, USER_2 and USER_3 with the Long values 1L, 2L and
     * 3L, so the inverted cache holds the reverse pairs.
     */
    private static final String USER_1 = "user|1";
    private static final String USER_2 = "user|2";
    private static final String USER_3 = "user|3";

    /**
     * A null key whose lookup reports no value and foundInCache false must give an empty Optional;
     * with nothing fetched, no back-fill may be written to the inverted side.
     */
    @Test
    public void testValueNullKey() {
        // Mocking a generic class yields a raw type, so this assignment is an unchecked
        // conversion; every test repeats this setup so no stubbing is shared between tests.
        RedisCacheImpl<String, Long> redis = mock(RedisCacheImpl.class);
        RedisCacheImpl<Long, String> invertedRedis = mock(RedisCacheImpl.class);
        BiDirectionalRedisCacheImpl<String, Long> cache = getBiDirectionalCache(redis, invertedRedis);
        // Mockito matches the stub by equality, so it answers only when the cache forwards the
        // same null key unchanged.
        when(redis.valueFetchIndication(null)).thenReturn(getRedisValue(null, null, false));
        Optional<Long> val = cache.value(null);
        Assert.assertFalse(val.isPresent());
        // any() also matches null arguments, so this check rules out every put on the inverted
        // side, including put(null, null).
        verify(invertedRedis, times(0)).put(any(), any());
    }

    /**
     * A hit (foundInCache true) returns the value, but the inverted side must not be written,
     * since the pair is taken to be cached already.
     */
    @Test
    public void testValueFoundInRedis() {
        RedisCacheImpl<String, Long> redis = mock(RedisCacheImpl.class);
        RedisCacheImpl<Long, String> invertedRedis = mock(RedisCacheImpl.class);
        BiDirectionalRedisCacheImpl<String, Long> cache = getBiDirectionalCache(redis, invertedRedis);
        when(redis.valueFetchIndication(USER_1)).thenReturn(getRedisValue(USER_1, 1L, true));
        Optional<Long> val = cache.value(USER_1);
        Assert.assertTrue(val.isPresent());
        verify(invertedRedis, times(0)).put(any(), any());
    }

    /**
     * This is the back-fill case: the value 1L was present but not from the cache, so the cache
     * must store the flipped pair 1L -> USER_1 in the inverted side exactly once.
     */
    @Test
    public void testValueNotFoundInRedisButFetched() {
        RedisCacheImpl<String, Long> redis = mock(RedisCacheImpl.class);
        RedisCacheImpl<Long, String> invertedRedis = mock(RedisCacheImpl.class);
        BiDirectionalRedisCacheImpl<String, Long> cache = getBiDirectionalCache(redis, invertedRedis);
        when(redis.valueFetchIndication(USER_1)).thenReturn(getRedisValue(USER_1, 1L, false));
        Optional<Long> val = cache.value(USER_1);
        Assert.assertTrue(val.isPresent());
        verify(invertedRedis, times(1)).put(1L, USER_1);
    }

    /**
     * A miss reports no value and foundInCache false; the result is empty, and no back-fill
     * happens because there is nothing to flip.
     */
    @Test
    public void testValueNotFoundInRedisAndNotFetched() {
        RedisCacheImpl<String, Long> redis = mock(RedisCacheImpl.class);
        RedisCacheImpl<Long, String> invertedRedis = mock(RedisCacheImpl.class);
        BiDirectionalRedisCacheImpl<String, Long> cache = getBiDirectionalCache(redis, invertedRedis);
        when(redis.valueFetchIndication(USER_1)).thenReturn(getRedisValue(USER_1, null, false));
        Optional<Long> val = cache.value(USER_1);
        Assert.assertTrue(val.isEmpty());
        verify(invertedRedis, times(0)).put(any(), any());
    }

    /**
     * Mirror of the null-key test on the inverted path; here foundInCache is true with no value,
     * and the result must still be empty with no write to the forward side.
     */
    @Test
    public void testInvertedValueNullKey() {
        RedisCacheImpl<String, Long> redis = mock(RedisCacheImpl.class);
        RedisCacheImpl<Long, String> invertedRedis = mock(RedisCacheImpl.class);
        BiDirectionalRedisCacheImpl<String, Long> cache = getBiDirectionalCache(redis, invertedRedis);
        when(invertedRedis.valueFetchIndication(null)).thenReturn(getRedisInvertedValue(null, null, true));
        Optional<String> val = cache.invertedValue(null);
        Assert.assertFalse(val.isPresent());
        verify(redis, times(0)).put(any(), any());
    }

    /**
     * Inverted-path hit: the Long key 1L resolves to USER_1 straight from the inverted cache, so
     * the forward side stays untouched.
     */
    @Test
    public void testInvertedValueFoundInRedis() {
        RedisCacheImpl<String, Long> redis = mock(RedisCacheImpl.class);
        RedisCacheImpl<Long, String> invertedRedis = mock(RedisCacheImpl.class);
        BiDirectionalRedisCacheImpl<String, Long> cache = getBiDirectionalCache(redis, invertedRedis);
        when(invertedRedis.valueFetchIndication(1L)).thenReturn(getRedisInvertedValue(1L, USER_1, true));
        Optional<String> val = cache.invertedValue(1L);
        Assert.assertTrue(val.isPresent());
        verify(redis, times(0)).put(any(), any());
    }

    /**
     * Inverted-path back-fill: a fetched USER_1 for key 1L must produce exactly one forward
     * put(USER_1, 1L).
     */
    @Test
    public void testInvertedValueNotFoundInRedisButFetched() {
        RedisCacheImpl<String, Long> redis = mock(RedisCacheImpl.class);
        RedisCacheImpl<Long, String> invertedRedis = mock(RedisCacheImpl.class);
        BiDirectionalRedisCacheImpl<String, Long> cache = getBiDirectionalCache(redis, invertedRedis);
        when(invertedRedis.valueFetchIndication(1L)).thenReturn(getRedisInvertedValue(1L, USER_1, false));
        Optional<String> val = cache.invertedValue(1L);
        Assert.assertTrue(val.isPresent());
        verify(redis, times(1)).put(USER_1, 1L);
    }

    /**
     * Inverted-path miss: no value, so an empty result and no forward write.
     */
    @Test
    public void testInvertedValueNotFoundInRedisAndNotFetched() {
        RedisCacheImpl<String, Long> redis = mock(RedisCacheImpl.class);
        RedisCacheImpl<Long, String> invertedRedis = mock(RedisCacheImpl.class);
        BiDirectionalRedisCacheImpl<String, Long> cache = getBiDirectionalCache(redis, invertedRedis);
        when(invertedRedis.valueFetchIndication(1L)).thenReturn(getRedisInvertedValue(1L, null, false));
        Optional<String> val = cache.invertedValue(1L);
        Assert.assertTrue(val.isEmpty());
        verify(redis, times(0)).put(any(), any());
    }

    /**
     * valueFromCache is expected to pass straight through to the forward cache and return its
     * answer unchanged.
     */
    @Test
    public void testValueFromCacheFound() {
        RedisCacheImpl<String, Long> redis = mock(RedisCacheImpl.class);
        RedisCacheImpl<Long, String> invertedRedis = mock(RedisCacheImpl.class);
        BiDirectionalRedisCacheImpl<String, Long> cache = getBiDirectionalCache(redis, invertedRedis);
        when(redis.valueFromCache(USER_1)).thenReturn(1L);
        Assert.assertEquals(cache.valueFromCache(USER_1), 1L);
    }

    /**
     * A null from the forward cache must come back as null, not be wrapped or replaced.
     */
    @Test
    public void testValueFromCacheNotFound() {
        RedisCacheImpl<String, Long> redis = mock(RedisCacheImpl.class);
        RedisCacheImpl<Long, String> invertedRedis = mock(RedisCacheImpl.class);
        BiDirectionalRedisCacheImpl<String, Long> cache = getBiDirectionalCache(redis, invertedRedis);
        when(redis.valueFromCache(USER_1)).thenReturn(null);
        Assert.assertNull(cache.valueFromCache(USER_1));
    }

    /**
     * For a null key set the forward side returns no records; the result must be an empty map and
     * the inverted side must get no putAll, not even an empty one.
     */
    @Test
    public void testGetValuesNull() {
        RedisCacheImpl<String, Long> redis = mock(RedisCacheImpl.class);
        RedisCacheImpl<Long, String> invertedRedis = mock(RedisCacheImpl.class);
        BiDirectionalRedisCacheImpl<String, Long> cache = getBiDirectionalCache(redis, invertedRedis);
        when(redis.getValuesFetchIndication(null)).thenReturn(Set.of());
        Map<String, Optional<Long>> values = cache.getValues(null);
        Assert.assertEquals(values.size(), 0);
        verify(invertedRedis, times(0)).putAll(any());
    }

    /**
     * An empty key set behaves like null: no records, an empty result and no back-fill call.
     */
    @Test
    public void testGetValuesEmptyList() {
        RedisCacheImpl<String, Long> redis = mock(RedisCacheImpl.class);
        RedisCacheImpl<Long, String> invertedRedis = mock(RedisCacheImpl.class);
        BiDirectionalRedisCacheImpl<String, Long> cache = getBiDirectionalCache(redis, invertedRedis);
        when(redis.getValuesFetchIndication(Set.of())).thenReturn(Set.of());
        Map<String, Optional<Long>> values = cache.getValues(Set.of());
        Assert.assertEquals(values.size(), 0);
        verify(invertedRedis, times(0)).putAll(any());
    }

    /**
     * All three records are cache hits, so the result maps each key to its value and no batch
     * back-fill is issued.
     */
    @Test
    public void testGetValuesAllFoundInCache() {
        RedisCacheImpl<String, Long> redis = mock(RedisCacheImpl.class);
        RedisCacheImpl<Long, String> invertedRedis = mock(RedisCacheImpl.class);
        BiDirectionalRedisCacheImpl<String, Long> cache = getBiDirectionalCache(redis, invertedRedis);
        when(redis.getValuesFetchIndication(Set.of(USER_1, USER_2, USER_3))).thenReturn(Set.of(
                getRedisValue(USER_1, 1L, true),
                getRedisValue(USER_2, 2L, true),
                getRedisValue(USER_3, 3L, true)
        ));
        Map<String, Optional<Long>> values = cache.getValues(Set.of(USER_1, USER_2, USER_3));
        Assert.assertEquals(values.size(), 3);
        Assert.assertEquals(values, getMappedKeyOptionalValue(List.of(USER_1, USER_2, USER_3), List.of(1L, 2L, 3L)));
        verify(invertedRedis, times(0)).putAll(any());
    }

    /**
     * All three records were fetched, so one putAll must carry the whole flipped map {1L=USER_1,
     * 2L=USER_2, 3L=USER_3}, as one batch rather than three single puts.
     */
    @Test
    public void testGetValuesAllFetched() {
        RedisCacheImpl<String, Long> redis = mock(RedisCacheImpl.class);
        RedisCacheImpl<Long, String> invertedRedis = mock(RedisCacheImpl.class);
        BiDirectionalRedisCacheImpl<String, Long> cache = getBiDirectionalCache(redis, invertedRedis);
        when(redis.getValuesFetchIndication(Set.of(USER_1, USER_2, USER_3))).thenReturn(Set.of(
                getRedisValue(USER_1, 1L, false),
                getRedisValue(USER_2, 2L, false),
                getRedisValue(USER_3, 3L, false)
        ));
        Map<String, Optional<Long>> values = cache.getValues(Set.of(USER_1, USER_2, USER_3));
        Assert.assertEquals(values.size(), 3);
        Assert.assertEquals(values, getMappedKeyOptionalValue(List.of(USER_1, USER_2, USER_3), List.of(1L, 2L, 3L)));
        verify(invertedRedis, times(1)).putAll(getMappedValueKey(List.of(1L, 2L, 3L), List.of(USER_1, USER_2, USER_3)));
    }

    /**
     * A mixed batch: USER_1 fetched with 1L, USER_2 missing, USER_3 a cache hit with 3L. The
     * result holds all three keys, USER_2 mapped to empty; the back-fill covers only the fetched
     * pair, giving putAll({1L=USER_1}).
     */
    @Test
    public void testGetValuesOneFetchedOneCachedOneNotFound() {
        RedisCacheImpl<String, Long> redis = mock(RedisCacheImpl.class);
        RedisCacheImpl<Long, String> invertedRedis = mock(RedisCacheImpl.class);
        BiDirectionalRedisCacheImpl<String, Long> cache = getBiDirectionalCache(redis, invertedRedis);
        when(redis.getValuesFetchIndication(Set.of(USER_1, USER_2, USER_3))).thenReturn(Set.of(
                getRedisValue(USER_1, 1L, false),
                getRedisValue(USER_2, null, false),
                getRedisValue(USER_3, 3L, true)
        ));
        Map<String, Optional<Long>> values = cache.getValues(Set.of(USER_1, USER_2, USER_3));
        Assert.assertEquals(values.size(), 3);
        // In the expected-map helper 0L stands for an absent value, so List.of(1L, 0L, 3L) expects
        // USER_2 to map to Optional.empty().
        Assert.assertEquals(values, getMappedKeyOptionalValue(List.of(USER_1, USER_2, USER_3), List.of(1L, 0L, 3L)));
        verify(invertedRedis, times(1)).putAll(getMappedValueKey(List.of(1L), List.of(USER_1)));
    }

    /**
     * Inverted-side mirror of the null-set case: empty result and no forward putAll.
     */
    @Test
    public void testGetInvertedValuesNull() {
        RedisCacheImpl<String, Long> redis = mock(RedisCacheImpl.class);
        RedisCacheImpl<Long, String> invertedRedis = mock(RedisCacheImpl.class);
        BiDirectionalRedisCacheImpl<String, Long> cache = getBiDirectionalCache(redis, invertedRedis);
        when(invertedRedis.getValuesFetchIndication(null)).thenReturn(Set.of());
        Map<Long, Optional<String>> values = cache.getInvertedValues(null);
        Assert.assertEquals(values.size(), 0);
        verify(redis, times(0)).putAll(any());
    }

    /**
     * Inverted-side mirror of the empty-set case.
     */
    @Test
    public void testGetInvertedValuesEmptyList() {
        RedisCacheImpl<String, Long> redis = mock(RedisCacheImpl.class);
        RedisCacheImpl<Long, String> invertedRedis = mock(RedisCacheImpl.class);
        BiDirectionalRedisCacheImpl<String, Long> cache = getBiDirectionalCache(redis, invertedRedis);
        when(invertedRedis.getValuesFetchIndication(Set.of())).thenReturn(Set.of());
        Map<Long, Optional<String>> values = cache.getInvertedValues(Set.of());
        Assert.assertEquals(values.size(), 0);
        verify(redis, times(0)).putAll(any());
    }

    /**
     * All inverted records are hits, so the Long keys resolve to their users and the forward side
     * receives no putAll.
     */
    @Test
    public void testGetInvertedValuesAllFoundInCache() {
        RedisCacheImpl<String, Long> redis = mock(RedisCacheImpl.class);
        RedisCacheImpl<Long, String> invertedRedis = mock(RedisCacheImpl.class);
        BiDirectionalRedisCacheImpl<String, Long> cache = getBiDirectionalCache(redis, invertedRedis);
        when(invertedRedis.getValuesFetchIndication(Set.of(1L, 2L, 3L))).thenReturn(Set.of(
                getRedisInvertedValue(1L, USER_1, true),
                getRedisInvertedValue(2L, USER_2, true),
                getRedisInvertedValue(3L, USER_3, true)
        ));
        Map<Long, Optional<String>> values = cache.getInvertedValues(Set.of(1L, 2L, 3L));
        Assert.assertEquals(values.size(), 3);
        Assert.assertEquals(values, getInvertedMappedKeyOptionalValue(List.of(1L, 2L, 3L), List.of(USER_1, USER_2, USER_3)));
        verify(redis, times(0)).putAll(any());
    }

    /**
     * All inverted records were fetched, so one forward putAll must carry {USER_1=1L, USER_2=2L,
     * USER_3=3L}.
     */
    @Test
    public void testGetInvertedValuesAllFetched() {
        RedisCacheImpl<String, Long> redis = mock(RedisCacheImpl.class);
        RedisCacheImpl<Long, String> invertedRedis = mock(RedisCacheImpl.class);
        BiDirectionalRedisCacheImpl<String, Long> cache = getBiDirectionalCache(redis, invertedRedis);
        when(invertedRedis.getValuesFetchIndication(Set.of(1L, 2L, 3L))).thenReturn(Set.of(
                getRedisInvertedValue(1L, USER_1, false),
                getRedisInvertedValue(2L, USER_2, false),
                getRedisInvertedValue(3L, USER_3, false)
        ));
        Map<Long, Optional<String>> values = cache.getInvertedValues(Set.of(1L, 2L, 3L));
        Assert.assertEquals(values.size(), 3);
        Assert.assertEquals(values, getInvertedMappedKeyOptionalValue(List.of(1L, 2L, 3L), List.of(USER_1, USER_2, USER_3)));
        verify(redis, times(1)).putAll(getInvertedMappedValueKey(List.of(USER_1, USER_2, USER_3), List.of(1L, 2L, 3L)));
    }

    /**
     * Mixed inverted batch: 1L fetched, 2L missing, 3L a hit; only USER_1 -> 1L is back-filled to
     * the forward side.
     */
    @Test
    public void testGetInvertedValuesOneFetchedOneCachedOneNotFound() {
        RedisCacheImpl<String, Long> redis = mock(RedisCacheImpl.class);
        RedisCacheImpl<Long, String> invertedRedis = mock(RedisCacheImpl.class);
        BiDirectionalRedisCacheImpl<String, Long> cache = getBiDirectionalCache(redis, invertedRedis);
        when(invertedRedis.getValuesFetchIndication(Set.of(1L, 2L, 3L))).thenReturn(Set.of(
                getRedisInvertedValue(1L, USER_1, false),
                getRedisInvertedValue(2L, null, false),
                getRedisInvertedValue(3L, USER_3, true)
        ));
        Map<Long, Optional<String>> values = cache.getInvertedValues(Set.of(1L, 2L, 3L));
        Assert.assertEquals(values.size(), 3);
        // In the inverted expected-map helper a zero-length entry marks an absent value, so the
        // middle entry expects key 2L to map to Optional.empty().
        Assert.assertEquals(values, getInvertedMappedKeyOptionalValue(List.of(1L, 2L, 3L), List.of(USER_1, "", USER_3)));
        verify(redis, times(1)).putAll(getInvertedMappedValueKey(List.of(USER_1), List.of(1L)));
    }

    /**
     * A single put must write the pair to the forward side and the flipped pair to the inverted
     * side, once each.
     */
    @Test
    public void testPut() {
        RedisCacheImpl<String, Long> redis = mock(RedisCacheImpl.class);
        RedisCacheImpl<Long, String> invertedRedis = mock(RedisCacheImpl.class);
        BiDirectionalRedisCacheImpl<String, Long> cache = getBiDirectionalCache(redis, invertedRedis);
        cache.put(USER_1, 1L);
        verify(redis, times(1)).put(USER_1, 1L);
        verify(invertedRedis, times(1)).put(1L, USER_1);
    }

    /**
     * A null key is not filtered: both sides still receive the pair, with null as the inverted
     * value.
     */
    @Test
    public void testPutNullKey() {
        RedisCacheImpl<String, Long> redis = mock(RedisCacheImpl.class);
        RedisCacheImpl<Long, String> invertedRedis = mock(RedisCacheImpl.class);
        BiDirectionalRedisCacheImpl<String, Long> cache = getBiDirectionalCache(redis, invertedRedis);
        cache.put(null, 1L);
        verify(redis, times(1)).put(null, 1L);
        verify(invertedRedis, times(1)).put(1L, null);
    }

    /**
     * A null value is likewise passed through, becoming the inverted side's key.
     */
    @Test
    public void testPutNullValue() {
        RedisCacheImpl<String, Long> redis = mock(RedisCacheImpl.class);
        RedisCacheImpl<Long, String> invertedRedis = mock(RedisCacheImpl.class);
        BiDirectionalRedisCacheImpl<String, Long> cache = getBiDirectionalCache(redis, invertedRedis);
        cache.put(USER_1, null);
        verify(redis, times(1)).put(USER_1, null);
        verify(invertedRedis, times(1)).put(null, USER_1);
    }

    /**
     * putAll(null) must not reach either side.
     */
    @Test
    public void testPutAllNull() {
        RedisCacheImpl<String, Long> redis = mock(RedisCacheImpl.class);
        RedisCacheImpl<Long, String> invertedRedis = mock(RedisCacheImpl.class);
        BiDirectionalRedisCacheImpl<String, Long> cache = getBiDirectionalCache(redis, invertedRedis);
        cache.putAll(null);
        verify(redis, times(0)).putAll(any());
        verify(invertedRedis, times(0)).putAll(any());
    }

    /**
     * An empty map is treated like null, so neither side receives a putAll call.
     */
    @Test
    public void testPutAllEmptyCollection() {
        RedisCacheImpl<String, Long> redis = mock(RedisCacheImpl.class);
        RedisCacheImpl<Long, String> invertedRedis = mock(RedisCacheImpl.class);
        BiDirectionalRedisCacheImpl<String, Long> cache = getBiDirectionalCache(redis, invertedRedis);
        cache.putAll(Map.of());
        verify(redis, times(0)).putAll(any());
        verify(invertedRedis, times(0)).putAll(any());
    }

    /**
     * A two-entry batch goes to the forward side as given and to the inverted side flipped, one
     * putAll call each.
     */
    @Test
    public void testPutAll() {
        RedisCacheImpl<String, Long> redis = mock(RedisCacheImpl.class);
        RedisCacheImpl<Long, String> invertedRedis = mock(RedisCacheImpl.class);
        BiDirectionalRedisCacheImpl<String, Long> cache = getBiDirectionalCache(redis, invertedRedis);
        cache.putAll(Map.of(USER_1, 1L, USER_2, 2L));
        verify(redis, times(1)).putAll(Map.of(USER_1, 1L, USER_2, 2L));
        verify(invertedRedis, times(1)).putAll(Map.of(1L, USER_1, 2L, USER_2));
    }

    /**
     * Limiting caching to the current thread must be applied to both sides so that they stay in
     * step.
     */
    @Test
    public void testLimitCachingToCurrentThread() {
        RedisCacheImpl<String, Long> redis = mock(RedisCacheImpl.class);
        RedisCacheImpl<Long, String> invertedRedis = mock(RedisCacheImpl.class);
        BiDirectionalRedisCacheImpl<String, Long> cache = getBiDirectionalCache(redis, invertedRedis);
        cache.limitCachingToCurrentThread();
        verify(redis, times(1)).limitCachingToCurrentThread();
        verify(invertedRedis, times(1)).limitCachingToCurrentThread();
    }

    /**
     * The Class argument, here the test class itself, must be forwarded unchanged to both sides.
     */
    @Test
    public void testRemoveCachingLimit() {
        RedisCacheImpl<String, Long> redis = mock(RedisCacheImpl.class);
        RedisCacheImpl<Long, String> invertedRedis = mock(RedisCacheImpl.class);
        BiDirectionalRedisCacheImpl<String, Long> cache = getBiDirectionalCache(redis, invertedRedis);
        cache.removeCachingLimit(getClass());
        verify(redis, times(1)).removeCachingLimit(getClass());
        verify(invertedRedis, times(1)).removeCachingLimit(getClass());
    }

    /**
     * invalidateAll is expected to clear only the forward side; the inverted side must see no
     * call.
     */
    @Test
    public void testInvalidateAll() {
        RedisCacheImpl<String, Long> redis = mock(RedisCacheImpl.class);
        RedisCacheImpl<Long, String> invertedRedis = mock(RedisCacheImpl.class);
        BiDirectionalRedisCacheImpl<String, Long> cache = getBiDirectionalCache(redis, invertedRedis);
        cache.invalidateAll();
        verify(redis, times(1)).invalidateAll();
        verify(invertedRedis, times(0)).invalidateAll();
    }

    /**
     * Single-key invalidation first reads the key's value through value(); with 1L present it must
     * invalidate USER_1 forward and 1L inverted, and return true.
     */
    @Test
    public void testInvalidateOneExist() {
        RedisCacheImpl<String, Long> redis = mock(RedisCacheImpl.class);
        RedisCacheImpl<Long, String> invertedRedis = mock(RedisCacheImpl.class);
        BiDirectionalRedisCacheImpl<String, Long> cache = getBiDirectionalCache(redis, invertedRedis);
        when(redis.value(USER_1)).thenReturn(Optional.of(1L));
        boolean res = cache.invalidate(USER_1);
        verify(redis, times(1)).invalidate(USER_1);
        verify(invertedRedis, times(1)).invalidate(1L);
        Assert.assertTrue(res);
    }

    /**
     * When value() finds nothing, neither side is invalidated and the result is false.
     */
    @Test
    public void testInvalidateOneNotExist() {
        RedisCacheImpl<String, Long> redis = mock(RedisCacheImpl.class);
        RedisCacheImpl<Long, String> invertedRedis = mock(RedisCacheImpl.class);
        BiDirectionalRedisCacheImpl<String, Long> cache = getBiDirectionalCache(redis, invertedRedis);
        when(redis.value(USER_1)).thenReturn(Optional.empty());
        boolean res = cache.invalidate(USER_1);
        // The casts select the single-key invalidate overload so that the check cannot match the
        // collection overload.
        verify(redis, times(0)).invalidate((String) any());
        verify(invertedRedis, times(0)).invalidate((Long) any());
        Assert.assertFalse(res);
    }

    /**
     * Batch invalidation reads all values through getValues first; with every value present, the
     * forward side must invalidate the key set of that lookup.
     */
    @Test
    public void testInvalidateManyAllExist() {
        RedisCacheImpl<String, Long> redis = mock(RedisCacheImpl.class);
        RedisCacheImpl<Long, String> invertedRedis = mock(RedisCacheImpl.class);
        BiDirectionalRedisCacheImpl<String, Long> cache = getBiDirectionalCache(redis, invertedRedis);
        Map<String, Optional<Long>> mappedValues = getMappedKeyOptionalValue(List.of(USER_1, USER_2, USER_3), List.of(1L, 2L, 3L));
        // The stub matches only a list equal to the one passed in, in the same order, so the keys
        // must be forwarded as given.
        when(redis.getValues(List.of(USER_1, USER_2, USER_3))).thenReturn(mappedValues);
        cache.invalidate(List.of(USER_1, USER_2, USER_3));
        verify(redis, times(1)).invalidate(mappedValues.keySet());
        // The Collection cast selects the batch overload; only the call count is checked here, not
        // which Long values are passed.
        verify(invertedRedis, times(1)).invalidate((Collection) any());
    }

    /**
     * With every looked-up value absent (0L in the helper), neither side may receive a batch
     * invalidate.
     */
    @Test
    public void testInvalidateManyNoneExist() {
        RedisCacheImpl<String, Long> redis = mock(RedisCacheImpl.class);
        RedisCacheImpl<Long, String> invertedRedis = mock(RedisCacheImpl.class);
        BiDirectionalRedisCacheImpl<String, Long> cache = getBiDirectionalCache(redis, invertedRedis);
        Map<String, Optional<Long>> mappedValues = getMappedKeyOptionalValue(List.of(USER_1, USER_2, USER_3), List.of(0L, 0L, 0L));
        when(redis.getValues(List.of(USER_1, USER_2, USER_3))).thenReturn(mappedValues);
        cache.invalidate(List.of(USER_1, USER_2, USER_3));
        verify(redis, times(0)).invalidate((Collection) any());
        verify(invertedRedis, times(0)).invalidate((Collection) any());
    }

    /**
     * Only USER_2 has a value, so the forward batch must be exactly Set.of(USER_2); a set compares
     * equal to any set with the same elements.
     */
    @Test
    public void testInvalidateManyOnlyOneExist() {
        RedisCacheImpl<String, Long> redis = mock(RedisCacheImpl.class);
        RedisCacheImpl<Long, String> invertedRedis = mock(RedisCacheImpl.class);
        BiDirectionalRedisCacheImpl<String, Long> cache = getBiDirectionalCache(redis, invertedRedis);
        Map<String, Optional<Long>> mappedValues = getMappedKeyOptionalValue(List.of(USER_1, USER_2, USER_3), List.of(0L, 2L, 0L));
        when(redis.getValues(List.of(USER_1, USER_2, USER_3))).thenReturn(mappedValues);
        cache.invalidate(List.of(USER_1, USER_2, USER_3));
        verify(redis, times(1)).invalidate(Set.of(USER_2));
        verify(invertedRedis, times(1)).invalidate((Collection) any());
    }

    /**
     * prefetch is expected to reach only the forward side.
     */
    @Test
    public void testPrefetch() {
        RedisCacheImpl<String, Long> redis = mock(RedisCacheImpl.class);
        RedisCacheImpl<Long, String> invertedRedis = mock(RedisCacheImpl.class);
        BiDirectionalRedisCacheImpl<String, Long> cache = getBiDirectionalCache(redis, invertedRedis);
        cache.prefetch();
        verify(redis, times(1)).prefetch();
        verify(invertedRedis, times(0)).prefetch();
    }

    /**
     * asMap is expected to read only the forward side; its return value is not checked here.
     */
    @Test
    public void testAsMap() {
        RedisCacheImpl<String, Long> redis = mock(RedisCacheImpl.class);
        RedisCacheImpl<Long, String> invertedRedis = mock(RedisCacheImpl.class);
        BiDirectionalRedisCacheImpl<String, Long> cache = getBiDirectionalCache(redis, invertedRedis);
        cache.asMap();
        verify(redis, times(1)).asMap();
        verify(invertedRedis, times(0)).asMap();
    }

    // Utils
    private BiDirectionalRedisCacheImpl<String, Long> getBiDirectionalCache(RedisCacheImpl<String, Long> redis, RedisCacheImpl<Long, String> invertedRedis) {
        // The forward cache is the first argument and the inverted cache the second; swapping them
        // would invert every check above.
        return new BiDirectionalRedisCacheImpl<>(redis, invertedRedis);
    }

    /**
     * Builds the forward record a mock returns; Optional.ofNullable turns a null value into an
     * empty Optional, which is how the tests model a miss.
     */
    private RedisKeyValue<String, Long> getRedisValue(String key, Long value, boolean foundInCache) {
        return RedisKeyValue.<String, Long>builder().
                key(key).
                value(Optional.ofNullable(value)).
                foundInCache(foundInCache).
                build();
    }

    /**
     * The first argument becomes the record's key and the second its value; Optional.ofNullable
     * maps a null String to empty.
     */
    private RedisKeyValue<Long, String> getRedisInvertedValue(Long value, String key, boolean foundInCache) {
        return RedisKeyValue.<Long, String>builder().
                key(value).
                value(Optional.ofNullable(key)).
                foundInCache(foundInCache).
                build();
    }

    /**
     * Builds the expected forward result from two parallel lists, pairing entries by index; the
     * size check fails the test early if the lists differ in length.
     */
    private Map<String, Optional<Long>> getMappedKeyOptionalValue(List<String> keys, List<Long> values) {
        Assert.assertEquals(keys.size(), values.size());
        HashMap<String, Optional<Long>> returnMap = new HashMap<>(keys.size());
        for (int i = 0; i < keys.size(); i++) {
            // 0L is the marker for an absent value; e.g. keys [USER_1, USER_2] with values [2L,
            // 0L] give {USER_1=Optional[2], USER_2=Optional.empty}. The comparison unboxes, so
            // every entry must be non-null.
            Optional<Long> val = values.get(i) == 0 ? Optional.empty() : Optional.of(values.get(i));
            returnMap.put(keys.get(i), val);
        }
        return returnMap;
    }

    /**
     * Builds the expected inverted result from parallel lists, with the same length check and
     * pairing by index.
     */
    private Map<Long, Optional<String>> getInvertedMappedKeyOptionalValue(List<Long> keys, List<String> values) {
        Assert.assertEquals(keys.size(), values.size());
        HashMap<Long, Optional<String>> returnMap = new HashMap<>(keys.size());
        for (int i = 0; i < keys.size(); i++) {
            // A zero-length string marks an absent value; e.g. keys [1L, 2L] with values [USER_1,
            // ""] give {1L=Optional[USER_1], 2L=Optional.empty}.
            Optional<String> val = values.get(i).length() == 0 ? Optional.empty() : Optional.of(values.get(i));
            returnMap.put(keys.get(i), val);
        }
        return returnMap;
    }

    /**
     * Builds the flipped map the inverted side should receive in a back-fill, e.g. values [1L] and
     * keys [USER_1] give {1L=USER_1}; a repeated value would keep only its last key.
     */
    private Map<Long, String> getMappedValueKey(List<Long> values, List<String> keys) {
        Assert.assertEquals(keys.size(), values.size());
        HashMap<Long, String> returnMap = new HashMap<>(keys.size());
        for (int i = 0; i < keys.size(); i++) {
            returnMap.put(values.get(i), keys.get(i));
        }
        return returnMap;
    }

    /**
     * Builds the map the forward side should receive in an inverted back-fill, keyed by the String
     * list, e.g. [USER_1] and [1L] give {USER_1=1L}.
     */
    private Map<String, Long> getInvertedMappedValueKey(List<String> values, List<Long> keys) {
        Assert.assertEquals(keys.size(), values.size());
        HashMap<String, Long> returnMap = new HashMap<>(keys.size());
        for (int i = 0; i < keys.size(); i++) {
            returnMap.put(values.get(i), keys.get(i));
        }
        return returnMap;
    }
}
