/*
 * Tests RedisCacheImpl against a Mockito mock of JedisCluster, checking the exact get, mget, set,
 * mset, del and keys calls it makes and the values it returns. The tenant comes from a supplier
 * that reads the current thread's name, so each test picks a tenant by renaming a thread,
 * including the worker of a single-thread executor. Each cache is built from FetchFunctions, which
 * supply values on a miss or on prefetch, and from CacheConverters, which turn keys and values
 * into strings and back. The tests cover constructor checks, single and bulk reads with
 * write-back, writes, invalidation, prefetch and the per-tenant thread limit.
 */
package org.jalrenor.common.rediscache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.common.rediscache.models.CacheConverters;
import org.jalrenor.common.rediscache.models.FetchFunctions;
import org.jalrenor.common.rediscache.models.RedisKeyValue;
import org.testng.Assert;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

import redis.clients.jedis.JedisCluster;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.clearInvocations;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

/**
 * The caches are built with raw constructor calls assigned to parameterized variables, and generic
 * types such as Function are mocked, so unchecked warnings are suppressed for the whole class
 * rather than at each call.
 */
@SuppressWarnings({"unchecked", "ReturnValueIgnored", "DataFlowIssue", "SpellCheckingInspection"})
public class RedisCacheImplTest {
    // Tenant ids double as thread names: the tenant supplier returns the current thread's name, so
    // naming a thread after one of these ids selects that tenant for every cache call made on it.
    private static final String TENANT_A_ID = "tenant_a";
    private static final String TENANT_B_ID = "tenant_b";
    // Every user key carries a '|' because getOrdinal splits on it and uses the part after it as
    // the fetched number, so fetching USER_3 yields 3 and USER_5 yields 5.
    private static final String USER_1 = "user|1";
    private static final String USER_2 = "user|2";
    private static final String USER_3 = "user|3";
    private static final String USER_4 = "user|4";
    private static final String USER_5 = "user|5";
    private static final String USER_6 = "user|6";
    // Passed to every cache built here; it becomes the middle segment of every expected Redis key,
    // between the tenant hash tag and the converted key.
    private static final String SERVICE_NAME = "jfac";

    // Redis keys are built as the tenant in braces (a hash tag, so that one tenant's keys share a
    // cluster slot), colon, service name, colon, then the converted key; for example
    // "{tenant_a}:jfac:user|1".
    private static final String TENANT_A_PREFIX = "{" + TENANT_A_ID + "}:" + SERVICE_NAME + ":";
    // Lets the two-tenant tests check that a tenant_b thread reads under its own prefix, apart
    // from tenant_a's keys and apart from any limit taken for tenant_a.
    private static final String TENANT_B_PREFIX = "{" + TENANT_B_ID + "}:" + SERVICE_NAME + ":";

    // Runs before each test and names the test thread tenant_a, so TENANT_A_PREFIX is the default
    // prefix and a rename made by an earlier test does not carry over to this thread.
    @SuppressWarnings("ResultOfMethodCallIgnored")
    @BeforeMethod
    public void setup() {
        Thread.currentThread().setName(TENANT_A_ID);
    }


    // The address tests pass null fetch functions and null converters, which the constructor
    // accepts, so the address check alone decides the outcome. An empty set gives the 'without
    // address' message, while a set holding a malformed entry gives the 'without valid address'
    // message checked by the next tests.
    @Test(expectedExceptions = IllegalArgumentException.class, expectedExceptionsMessageRegExp = "Initialize redis client cluster without address")
    public void testRedisCacheImplNoAddress() {
        new RedisCacheImpl(Set.of(), false, null, null, getTenantIdSupplier(), SERVICE_NAME);
    }

    // The rejected entries in this group are an empty string, a missing port, a missing host, a
    // non-numeric port and an entry with two colons; each must be refused with the same message.
    @Test(expectedExceptions = IllegalArgumentException.class, expectedExceptionsMessageRegExp = "Initialize redis client cluster without valid address")
    public void testRedisCacheImplEmptyAddress() {
        new RedisCacheImpl(Set.of(""), false, null, null, getTenantIdSupplier(), SERVICE_NAME);
    }

    @Test(expectedExceptions = IllegalArgumentException.class, expectedExceptionsMessageRegExp = "Initialize redis client cluster without valid address")
    public void testRedisCacheImplNoPort() {
        new RedisCacheImpl(Set.of("localhost:"), false, null, null, getTenantIdSupplier(), SERVICE_NAME);
    }

    @Test(expectedExceptions = IllegalArgumentException.class, expectedExceptionsMessageRegExp = "Initialize redis client cluster without valid address")
    public void testRedisCacheImplNoHost() {
        new RedisCacheImpl(Set.of(":555"), false, null, null, getTenantIdSupplier(), SERVICE_NAME);
    }

    @Test(expectedExceptions = IllegalArgumentException.class, expectedExceptionsMessageRegExp = "Initialize redis client cluster without valid address")
    public void testRedisCacheImplInvalidPort() {
        new RedisCacheImpl(Set.of("localhost:abc"), false, null, null, getTenantIdSupplier(), SERVICE_NAME);
    }

    @Test(expectedExceptions = IllegalArgumentException.class, expectedExceptionsMessageRegExp = "Initialize redis client cluster without valid address")
    public void testRedisCacheImplInvalidAddress() {
        new RedisCacheImpl(Set.of("localhost:123:wtf"), false, null, null, getTenantIdSupplier(), SERVICE_NAME);
    }

    // The address set here is empty, which by itself would fail with 'without address'; because
    // the fetch-function message is expected instead, a non-null FetchFunctions with a null member
    // must be rejected before the addresses are looked at.
    @Test(expectedExceptions = IllegalArgumentException.class, expectedExceptionsMessageRegExp = "fetch function cannot be null")
    public void testRedisCacheImplNullFetchFunction() {
        new RedisCacheImpl(Set.of(), false,
                FetchFunctions.builder().fetch(null).fetchMany(a -> Map.of()).fetchAll(Map::of).build(), null, getTenantIdSupplier(), SERVICE_NAME);
    }

    // Same ordering as the previous test, with only fetchMany left null; fetch and fetchAll are
    // valid, so the message has to name fetchMany.
    @Test(expectedExceptions = IllegalArgumentException.class, expectedExceptionsMessageRegExp = "fetchMany function cannot be null")
    public void testRedisCacheImplNullFetchManyFunction() {
        new RedisCacheImpl(Set.of(), false,
                FetchFunctions.builder().fetch(a -> null).fetchMany(null).fetchAll(Map::of).build(), null, getTenantIdSupplier(), SERVICE_NAME);
    }

    @Test(expectedExceptions = IllegalArgumentException.class, expectedExceptionsMessageRegExp = "fetchAll supplier cannot be null")
    public void testRedisCacheImplNullFetchAllFunction() {
        new RedisCacheImpl(Set.of(), false,
                FetchFunctions.builder().fetch(a -> null).fetchMany(a -> Map.of()).fetchAll(null).build(), null, getTenantIdSupplier(), SERVICE_NAME);
    }

    // Fetch functions are null and the addresses empty, yet the converter message is expected, so
    // a non-null CacheConverters with a null member is also rejected ahead of the address check.
    @Test(expectedExceptions = IllegalArgumentException.class, expectedExceptionsMessageRegExp = "keyToStringConverter function cannot be null")
    public void testRedisCacheImplNullKeyToStringConverter() {
        new RedisCacheImpl(Set.of(), false, null, CacheConverters.builder()
                .keyToStringConverter(null)
                .stringToValueConverter(a -> 5)
                .valueToStringConverter(a -> "a")
                .build(), getTenantIdSupplier(), SERVICE_NAME);
    }

    @Test(expectedExceptions = IllegalArgumentException.class, expectedExceptionsMessageRegExp = "stringToValueConverter function cannot be null")
    public void testRedisCacheImplNullStringToValueConverter() {
        new RedisCacheImpl(Set.of(), false, null, CacheConverters.builder()
                .keyToStringConverter(a -> "a")
                .stringToValueConverter(null)
                .valueToStringConverter(a -> "a")
                .build(), getTenantIdSupplier(), SERVICE_NAME);
    }

    @Test(expectedExceptions = IllegalArgumentException.class, expectedExceptionsMessageRegExp = "valueToStringConverter function cannot be null")
    public void testRedisCacheImplNullValueToStringConverter() {
        new RedisCacheImpl(Set.of(), false, null, CacheConverters.builder()
                .keyToStringConverter(a -> "a")
                .stringToValueConverter(a -> 5)
                .valueToStringConverter(null)
                .build(), getTenantIdSupplier(), SERVICE_NAME);
    }

    @Test
    public void testValueFromRedis() {
        JedisCluster jedisMock = mock(JedisCluster.class);
        // This constructor takes a ready JedisCluster instead of addresses, and the fetch
        // functions are null, so both values have to come from the stubbed get calls;
        // Long.parseLong turns the stored "1" into 1L.
        RedisCacheImpl<String, Long> cache = new RedisCacheImpl(jedisMock, null, CacheConverters.<String, Long>builder()
                .keyToStringConverter(String::valueOf)
                .valueToStringConverter(i -> Long.toString(i))
                .stringToValueConverter(Long::parseLong)
                .build(), getTenantIdSupplier(), SERVICE_NAME);
        // The stubs use the full prefixed key, "{tenant_a}:jfac:user|1"; a lookup under any other
        // key would not match them.
        when(jedisMock.get(TENANT_A_PREFIX + USER_1)).thenReturn("1");
        when(jedisMock.get(TENANT_A_PREFIX + USER_2)).thenReturn("2");
        Optional<Long> result1 = cache.value(USER_1);
        Optional<Long> result2 = cache.value(USER_2);
        Assert.assertTrue(result1.isPresent());
        Assert.assertEquals(result1.get(), Long.valueOf(1));
        Assert.assertTrue(result2.isPresent());
        Assert.assertEquals(result2.get(), Long.valueOf(2));
    }

    @Test
    public void testValueMissFromRedisFoundInDB() {
        JedisCluster jedisMock = mock(JedisCluster.class);
        // The fetch function answers 1L for any key, so a miss in Redis still yields a present
        // value of 1.
        RedisCacheImpl<String, Long> cache = new RedisCacheImpl(jedisMock, FetchFunctions.builder().fetch(a -> 1L).fetchMany(a -> Map.of()).fetchAll(Map::of).build(), CacheConverters.<String, Long>builder()
                .keyToStringConverter(String::valueOf)
                .valueToStringConverter(i -> Long.toString(i))
                .stringToValueConverter(Long::parseLong)
                .build(), getTenantIdSupplier(), SERVICE_NAME);
        // Mockito returns null for any get that is not stubbed, including the prefixed key the
        // cache asks for, so the read misses and the fetch function supplies the value.
        when(jedisMock.get(USER_1)).thenReturn(null);
        Optional<Long> result1 = cache.value(USER_1);
        Assert.assertTrue(result1.isPresent());
        Assert.assertEquals(result1.get(), Long.valueOf(1));
    }

    @Test
    public void testValueMissFromRedisMissFromDB() {
        JedisCluster jedisMock = mock(JedisCluster.class);
        RedisCacheImpl<String, Long> cache = new RedisCacheImpl(jedisMock, FetchFunctions.builder().fetch(a -> null).fetchMany(a -> Map.of()).fetchAll(Map::of).build(), CacheConverters.<String, Long>builder()
                .keyToStringConverter(String::valueOf)
                .valueToStringConverter(i -> Long.toString(i))
                .stringToValueConverter(Long::parseLong)
                .build(), getTenantIdSupplier(), SERVICE_NAME);
        when(jedisMock.get(USER_1)).thenReturn(null);
        // With fetch also returning null, a Redis miss followed by a fetch miss must come back as
        // an empty Optional, not as null or an exception.
        Optional<Long> result1 = cache.value(USER_1);
        Assert.assertTrue(result1.isEmpty());
    }

    @Test
    public void testValueNullParam() {
        JedisCluster jedisMock = mock(JedisCluster.class);
        RedisCacheImpl<String, Long> cache = new RedisCacheImpl(jedisMock, FetchFunctions.builder().fetch(a -> null).fetchMany(a -> Map.of()).fetchAll(Map::of).build(), CacheConverters.<String, Long>builder()
                .keyToStringConverter(String::valueOf)
                .valueToStringConverter(i -> Long.toString(i))
                .stringToValueConverter(Long::parseLong)
                .build(), getTenantIdSupplier(), SERVICE_NAME);
        // A null key must answer an empty Optional; the mock has no stubs, so only the returned
        // value is checked.
        Optional<Long> result1 = cache.value(null);
        Assert.assertTrue(result1.isEmpty());
    }

    @Test
    public void testValueEmptyStringParam() {
        JedisCluster jedisMock = mock(JedisCluster.class);
        RedisCacheImpl<String, Long> cache = new RedisCacheImpl(jedisMock, FetchFunctions.builder().fetch(a -> null).fetchMany(a -> Map.of()).fetchAll(Map::of).build(), CacheConverters.<String, Long>builder()
                .keyToStringConverter(String::valueOf)
                .valueToStringConverter(i -> Long.toString(i))
                .stringToValueConverter(Long::parseLong)
                .build(), getTenantIdSupplier(), SERVICE_NAME);
        // An empty-string key must answer an empty Optional; since fetch returns null here too,
        // the test does not show whether Redis was consulted for it.
        Optional<Long> result1 = cache.value("");
        Assert.assertTrue(result1.isEmpty());
    }

    @Test
    public void testValueFromCache() {
        JedisCluster jedisMock = mock(JedisCluster.class);
        RedisCacheImpl<String, Long> cache = new RedisCacheImpl(jedisMock, FetchFunctions.builder().fetch(a -> null).fetchMany(a -> Map.of()).fetchAll(Map::of).build(), CacheConverters.<String, Long>builder()
                .keyToStringConverter(String::valueOf)
                .valueToStringConverter(i -> Long.toString(i))
                .stringToValueConverter(Long::parseLong)
                .build(), getTenantIdSupplier(), SERVICE_NAME);
        when(jedisMock.get(TENANT_A_PREFIX + USER_1)).thenReturn("1");
        when(jedisMock.get(TENANT_A_PREFIX + USER_2)).thenReturn("2");
        // valueFromCache hands back the plain value rather than an Optional, read from the same
        // prefixed keys that value uses.
        Long result1 = cache.valueFromCache(USER_1);
        Long result2 = cache.valueFromCache(USER_2);
        Assert.assertEquals(result1, Long.valueOf(1));
        Assert.assertEquals(result2, Long.valueOf(2));
    }

    @SuppressWarnings({"ResultOfMethodCallIgnored", "MismatchedQueryAndUpdateOfCollection"})
    @Test
    public void testValueFromCache2Tenants() throws ExecutionException, InterruptedException, TimeoutException {
        JedisCluster jedisMock = mock(JedisCluster.class);
        RedisCacheImpl<String, Long> cache = new RedisCacheImpl(jedisMock, FetchFunctions.builder().fetch(a -> null).fetchMany(a -> Map.of()).fetchAll(Map::of).build(), CacheConverters.<String, Long>builder()
                .keyToStringConverter(String::valueOf)
                .valueToStringConverter(i -> Long.toString(i))
                .stringToValueConverter(Long::parseLong)
                .build(), getTenantIdSupplier(), SERVICE_NAME);
        when(jedisMock.get(TENANT_A_PREFIX + USER_1)).thenReturn("1");
        when(jedisMock.get(TENANT_B_PREFIX + USER_2)).thenReturn("2");
        // The test thread, named tenant_a, takes the caching limit, so other tenant_a threads are
        // expected to skip Redis while tenant_b threads are not affected.
        cache.limitCachingToCurrentThread();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<?> callFromOtherThread = executor.submit(() -> {
            // The executor reuses a single worker thread, so each task renames it first to choose
            // the tenant that task runs as.
            Thread.currentThread().setName(TENANT_A_ID);

            cache.valueFromCache(USER_1);
        });
        // Waiting on the future with a one-second timeout makes the task finish, and rethrows any
        // failure from it, before the verify below counts calls.
        callFromOtherThread.get(1, TimeUnit.SECONDS);

        // A tenant_a read from a thread other than the one holding the limit must not reach Redis
        // at all.
        verify(jedisMock, times(0)).get(eq(TENANT_A_PREFIX + USER_1));
        // Clearing the recorded calls lets the next verify count only what the tenant_b task does.
        clearInvocations(jedisMock);
        callFromOtherThread = executor.submit(() -> {
            Thread.currentThread().setName(TENANT_B_ID);

            cache.valueFromCache(USER_2);
        });
        callFromOtherThread.get(1, TimeUnit.SECONDS);
        // tenant_b holds no limit, so its read goes to Redis exactly once under its own prefix.
        verify(jedisMock, times(1)).get(eq(TENANT_B_PREFIX + USER_2));

        clearInvocations(jedisMock);
        // After the limit is removed, the same worker renamed to tenant_a is expected to read
        // Redis once again.
        cache.removeCachingLimit(getClass());
        callFromOtherThread = executor.submit(() -> {
            Thread.currentThread().setName(TENANT_A_ID);

            cache.valueFromCache(USER_1);
        });
        callFromOtherThread.get(1, TimeUnit.SECONDS);
        // Shutting the executor down lets its worker thread end once the last task is done.
        executor.shutdown();
        verify(jedisMock, times(1)).get(eq(TENANT_A_PREFIX + USER_1));
    }

    @Test
    public void testValueFromCacheNotFound() {
        JedisCluster jedisMock = mock(JedisCluster.class);
        RedisCacheImpl<String, Long> cache = new RedisCacheImpl(jedisMock, FetchFunctions.builder().fetch(a -> null).fetchMany(a -> Map.of()).fetchAll(Map::of).build(), CacheConverters.<String, Long>builder()
                .keyToStringConverter(String::valueOf)
                .valueToStringConverter(i -> Long.toString(i))
                .stringToValueConverter(s -> {
                    if (s == null) {
                        return 0L;
                    }
                    return Long.parseLong(s);
                })
                .build(), getTenantIdSupplier(), SERVICE_NAME);
        when(jedisMock.get(USER_1)).thenReturn(null);
        // The converter would turn a null string into 0L, but null is expected, so a key missing
        // from Redis must not be passed through the converter by valueFromCache.
        Long result1 = cache.valueFromCache(USER_1);
        Assert.assertNull(result1);
    }

    @Test
    public void testValueFromCacheNullParam() {
        JedisCluster jedisMock = mock(JedisCluster.class);
        RedisCacheImpl<String, Long> cache = new RedisCacheImpl(jedisMock, getDefaultStringToLongFetchFunction(), getDefaultStringToLongConvertFunction(), getTenantIdSupplier(), SERVICE_NAME);
        // A null key answers null without any stubbing on the mock.
        Long result1 = cache.valueFromCache(null);
        Assert.assertNull(result1);
    }

    @Test
    public void testGetValuesAllNotFetched() {
        JedisCluster jedisMock = mock(JedisCluster.class);
        // fetchMany answers null here, but mget finds all three keys, so the bulk fetch is not
        // needed for this result.
        RedisCacheImpl<String, String> cache = new RedisCacheImpl(jedisMock, FetchFunctions.builder().fetch(Object::toString).fetchMany(a -> null).fetchAll(Map::of).build(), getStringConvertFunctionBuilder(), getTenantIdSupplier(), SERVICE_NAME);
        // The stored text equals the key name and the converters are identities, so each returned
        // value equals its key and the map holds three entries.
        when(jedisMock.mget(new String[]{TENANT_A_PREFIX + USER_1, TENANT_A_PREFIX + USER_2, TENANT_A_PREFIX + USER_3})).thenReturn(List.of(USER_1, USER_2, USER_3));

        Map<String, Optional<String>> res = cache.getValues(List.of(USER_1, USER_2, USER_3));
        Assert.assertEquals(res.size(), 3);
    }


    @SuppressWarnings("RedundantCast")
    @Test
    public void testGetValues() {
        JedisCluster jedisMock = mock(JedisCluster.class);
        // getOrdinal is the bulk fetch: for "user|3" it splits on '|' and returns 3L, for "user|5"
        // it returns 5L.
        RedisCacheImpl<String, Long> cache = new RedisCacheImpl(jedisMock, FetchFunctions.<String, Long>builder()
                .fetch(a -> null).fetchMany(this::getOrdinal)
                .fetchAll(Map::of).build(),
                CacheConverters.<String, Long>builder().keyToStringConverter(String::valueOf)
                        .valueToStringConverter(i -> Long.toString(i)).stringToValueConverter(s -> {
                            if (s == null) {
                                return 0L;
                            }
                            return Long.parseLong(s);
                        })
                        .build(), getTenantIdSupplier(), SERVICE_NAME);
        // mget receives the five prefixed keys in input order and answers by position; the nulls
        // at the third and fifth positions mark USER_3 and USER_5 as misses.
        when(jedisMock.mget(new String[]{
                TENANT_A_PREFIX + USER_1,
                TENANT_A_PREFIX + USER_2,
                TENANT_A_PREFIX + USER_3,
                TENANT_A_PREFIX + USER_4,
                TENANT_A_PREFIX + USER_5})).thenReturn(new ArrayList<String>(Arrays.asList("1", "2", null, "4", null)));

        Map<String, Optional<Long>> result1 = cache.getValues(List.of(USER_1, USER_2, USER_3, USER_4, USER_5));
        // Only the two misses are fetched and written back, in one mset of alternating key and
        // value strings: "user|3" fetches 3, stored as "3", and "user|5" fetches 5, stored as "5".
        verify(jedisMock, times(1)).mset(new String[] {
                TENANT_A_PREFIX + USER_3,
                "3",
                TENANT_A_PREFIX + USER_5,
                "5"
        });
        Assert.assertEquals(result1.size(), 5);
        // The converter would map a null string to 0L, but the expected map holds the fetched 3
        // and 5, so Redis misses are filled from fetchMany instead of being converted.
        Assert.assertEquals(result1, Map.of(USER_1, Optional.of((long) 1), USER_2, Optional.of((long) 2),
                USER_3, Optional.of((long) 3), USER_4, Optional.of((long) 4), USER_5, Optional.of((long) 5)));
    }

    @Test
    public void testGetValuesMissFromDB() {
        JedisCluster jedisMock = mock(JedisCluster.class);
        // fetchMany answers an empty map for every call, so a key missing from Redis stays
        // missing.
        RedisCacheImpl<String, Long> cache = new RedisCacheImpl(jedisMock, FetchFunctions.builder().fetch(a -> null).fetchMany(a -> Map.of()).fetchAll(Map::of).build(), CacheConverters.<String, Long>builder()
                .keyToStringConverter(String::valueOf)
                .valueToStringConverter(i -> Long.toString(i))
                .stringToValueConverter(s -> {
                    if (s == null) {
                        return 0L;
                    }
                    return Long.parseLong(s);
                })
                .build(), getTenantIdSupplier(), SERVICE_NAME);
        when(jedisMock.mget(new String[]{
                TENANT_A_PREFIX + USER_1, TENANT_A_PREFIX + USER_2,
                TENANT_A_PREFIX + USER_3, TENANT_A_PREFIX + USER_4})).thenReturn(new ArrayList<String>(Arrays.asList("1", "2", null, "4")));
        Map<String, Optional<Long>> result1 = cache.getValues(List.of(USER_1, USER_2, USER_3, USER_4));
        // Nothing was fetched for the missing key, so there is nothing to set.
        verify(jedisMock, never()).mset(any(String[].class));
        Assert.assertEquals(result1.size(), 4);
        // USER_3 is expected as Optional.empty even though this converter maps a null string to
        // 0L, so a miss is not converted.
        Assert.assertEquals(result1, Map.of(USER_1, Optional.of((long) 1), USER_2, Optional.of((long) 2),
                USER_3, Optional.empty(), USER_4, Optional.of((long) 4)));
    }

    @Test
    public void testGetValuesDuplicateKeys() {
        JedisCluster jedisMock = mock(JedisCluster.class);
        // A mocked fetchMany records the list it is given and answers an empty map, which leaves
        // USER_1 absent in the result.
        Function<List<String>, Map<String, Long>> fetchMany = mock(Function.class);
        when(fetchMany.apply(any())).thenReturn(Map.of());
        RedisCacheImpl<String, Long> cache = new RedisCacheImpl(jedisMock, FetchFunctions.<String, Long>builder().fetch(a -> null).fetchMany(fetchMany).fetchAll(Map::of).build(),
                getDefaultStringToLongConvertFunction(), getTenantIdSupplier(), SERVICE_NAME);
        // A key asked for twice is looked up, fetched and answered once.
        Assert.assertEquals(cache.getValues(List.of(USER_1, USER_1)), Map.of(USER_1, Optional.empty()));
        // Verifying against List.of(USER_1) checks both that fetchMany ran only once and that it
        // saw the repeated key only once.
        verify(fetchMany, times(1)).apply(List.of(USER_1));
    }

    @Test
    public void testGetValuesNullParam() {
        JedisCluster jedisMock = mock(JedisCluster.class);
        RedisCacheImpl<String, Long> cache = new RedisCacheImpl(jedisMock, getDefaultStringToLongFetchFunction(),
                CacheConverters.<String, Long>builder()
                .keyToStringConverter(String::valueOf)
                .valueToStringConverter(i -> Long.toString(i))
                .stringToValueConverter(s -> {
                    if (s == null) {
                        return 0L;
                    }
                    return Long.parseLong(s);
                })
                .build(), getTenantIdSupplier(), SERVICE_NAME);
        // A null collection answers an empty map.
        Map<String, Optional<Long>> result1 = cache.getValues(null);
        Assert.assertTrue(result1.isEmpty());
    }

    @Test
    public void testGetValuesEmptyCollectionParam() {
        JedisCluster jedisMock = mock(JedisCluster.class);
        RedisCacheImpl<String, Long> cache = new RedisCacheImpl(jedisMock, getDefaultStringToLongFetchFunction(), CacheConverters.<String, Long>builder()
                .keyToStringConverter(String::valueOf)
                .valueToStringConverter(i -> Long.toString(i))
                .stringToValueConverter(s -> {
                    if (s == null) {
                        return 0L;
                    }
                    return Long.parseLong(s);
                })
                .build(), getTenantIdSupplier(), SERVICE_NAME);
        // An empty list answers an empty map as well.
        Map<String, Optional<Long>> result1 = cache.getValues(List.of());
        Assert.assertTrue(result1.isEmpty());
    }

    @Test
    public void testPut() {
        JedisCluster jedisMock = mock(JedisCluster.class);
        // The default converters append "test" to each value, so 3 is stored as "3test" and 13 as
        // "13test", while keys pass through String::valueOf under the tenant_a prefix.
        RedisCacheImpl<Object, Object> cache = new RedisCacheImpl(jedisMock, getDefaultFetchFunctionBuilder(), getDefaultConvertFunctionBuilder(), getTenantIdSupplier(), SERVICE_NAME);
        cache.put(USER_1, 3);
        cache.put(USER_2, 13);
        verify(jedisMock, times(1)).set(TENANT_A_PREFIX + USER_1, "3test");
        verify(jedisMock, times(1)).set(TENANT_A_PREFIX + USER_2, "13test");
    }

    @Test
    public void testPutNullKey() {
        JedisCluster jedisMock = mock(JedisCluster.class);
        RedisCacheImpl<Object, Object> cache = new RedisCacheImpl(jedisMock, getDefaultFetchFunctionBuilder(), getDefaultConvertFunctionBuilder(), getTenantIdSupplier(), SERVICE_NAME);
        // With a null key no set call of any kind may reach Redis.
        cache.put(null, 3);
        verify(jedisMock, times(0)).set((String) any(), (String) any());
    }

    @Test
    public void testPutNullValue() {
        JedisCluster jedisMock = mock(JedisCluster.class);
        RedisCacheImpl<Object, Object> cache = new RedisCacheImpl(jedisMock, getDefaultFetchFunctionBuilder(), getDefaultConvertFunctionBuilder(), getTenantIdSupplier(), SERVICE_NAME);
        // A null value is refused the same way as a null key: no set call at all.
        cache.put(1, null);
        verify(jedisMock, times(0)).set((String) any(), (String) any());
    }


    @Test(expectedExceptions = IllegalArgumentException.class, expectedExceptionsMessageRegExp = "Cant convert arguments to string with the given functions *")
    public void testPutWithInvalidKeyConversion() {
        JedisCluster jedisMock = mock(JedisCluster.class);
        // throwIfNotString accepts only String inputs, so the Integer key 1 makes the key
        // converter throw 'invalid type'; the test expects that failure to surface as an
        // IllegalArgumentException carrying the cache's own conversion message instead.
        RedisCacheImpl<Object, Object> cache = new RedisCacheImpl(jedisMock, getDefaultFetchFunctionBuilder(),
                CacheConverters.builder()
                .keyToStringConverter(throwIfNotString())
                        .valueToStringConverter(String::valueOf)
                        .stringToValueConverter(Long::parseLong)
                        .build(), getTenantIdSupplier(), SERVICE_NAME);
        cache.put(1, "someString");
    }

    @Test(expectedExceptions = IllegalArgumentException.class, expectedExceptionsMessageRegExp = "Cant convert arguments to string with the given functions *")
    public void testPutWithInvalidValueConversion() {
        JedisCluster jedisMock = mock(JedisCluster.class);
        // Here the key is a String and converts, while the value 3 is an Integer that the value
        // converter refuses.
        RedisCacheImpl<Object, Object> cache = new RedisCacheImpl(jedisMock, getDefaultFetchFunctionBuilder(),
                CacheConverters.builder()
                        .keyToStringConverter(String::valueOf)
                        .valueToStringConverter(throwIfNotString())
                        .stringToValueConverter(Long::parseLong)
                        .build(), getTenantIdSupplier(), SERVICE_NAME);
        cache.put("someString", 3);
    }

    @Test
    public void testPutAll() {
        JedisCluster jedisMock = mock(JedisCluster.class);
        RedisCacheImpl<Object, Object> cache = new RedisCacheImpl(jedisMock,
                getDefaultFetchFunctionBuilder(), getDefaultConvertFunctionBuilder(), getTenantIdSupplier(), SERVICE_NAME);
        // Double-brace initialisation builds an anonymous HashMap subclass filled in its instance
        // initialiser.
        Map<Object, Object> entries = new HashMap<>() {
            {
                put(USER_1, 1);
                put(USER_2, 2);
            }
        };
        // Each value gets "test" appended, so 1 becomes "1test"; the expected array lists USER_2's
        // pair first, and verify compares the varargs element by element, so the pair order must
        // match exactly.
        List<String> inputStrings = List.of(TENANT_A_PREFIX + USER_2, "2test", TENANT_A_PREFIX + USER_1, "1test");
        cache.putAll(entries);
        verify(jedisMock, times(1)).mset(inputStrings.toArray(String[]::new));
    }

    @Test
    public void testPutAllOneValue() {
        JedisCluster jedisMock = mock(JedisCluster.class);
        RedisCacheImpl<Object, Object> cache = new RedisCacheImpl(jedisMock, getDefaultFetchFunctionBuilder(), getDefaultConvertFunctionBuilder(), getTenantIdSupplier(), SERVICE_NAME);
        Map<Object, Object> entries = new HashMap<>() {
            {
                put(USER_1, 1);
            }
        };
        List<String> inputStrings = List.of(TENANT_A_PREFIX + USER_1, "1test");
        cache.putAll(entries);
        // One entry yields a single key and value pair in the mset.
        verify(jedisMock, times(1)).mset(inputStrings.toArray(String[]::new));
    }

    @Test
    public void testPutAllEmpty() {
        JedisCluster jedisMock = mock(JedisCluster.class);
        RedisCacheImpl<Object, Object> cache = new RedisCacheImpl(jedisMock, getDefaultFetchFunctionBuilder(), getDefaultConvertFunctionBuilder(), getTenantIdSupplier(), SERVICE_NAME);
        // The anonymous subclass has an empty body, so the map is empty and no mset may be sent.
        Map<Object, Object> entries = new HashMap<>() {
        };
        cache.putAll(entries);
        verify(jedisMock, never()).mset(any(String[].class));
    }

    @Test(expectedExceptions = IllegalArgumentException.class, expectedExceptionsMessageRegExp = "Cant convert arguments to string with the given functions *")
    public void testPutAllInvalidKeys() {
        JedisCluster jedisMock = mock(JedisCluster.class);
        RedisCacheImpl<Object, Object> cache = new RedisCacheImpl(jedisMock, getDefaultFetchFunctionBuilder(),
                CacheConverters.builder()
                        .keyToStringConverter(throwIfNotString())
                        .valueToStringConverter(String::valueOf)
                        .stringToValueConverter(Long::parseLong)
                        .build(), getTenantIdSupplier(), SERVICE_NAME);
        Map<Object, Object> entries = new HashMap<>() {
            {
                // Both keys are Integers, so whichever entry is converted first makes the key
                // converter throw.
                put(2, "value");
                put(3, "value2");
            }
        };
        cache.putAll(entries);
    }

    @Test(expectedExceptions = IllegalArgumentException.class, expectedExceptionsMessageRegExp = "Cant convert arguments to string with the given functions *")
    public void testPutAllInvalidValues() {
        JedisCluster jedisMock = mock(JedisCluster.class);
        RedisCacheImpl<Object, Object> cache = new RedisCacheImpl(jedisMock, getDefaultFetchFunctionBuilder(),
                CacheConverters.builder()
                        .keyToStringConverter(String::valueOf)
                        .valueToStringConverter(throwIfNotString())
                        .stringToValueConverter(Long::parseLong)
                        .build(), getTenantIdSupplier(), SERVICE_NAME);
        Map<Object, Object> entries = new HashMap<>() {
            {
                // The String keys convert, while the Integer values fail in the value converter.
                put("1", 1);
                put("2", 2);
            }
        };
        cache.putAll(entries);
    }

    @Test
    public void testPutAllNull() {
        JedisCluster jedisMock = mock(JedisCluster.class);
        RedisCacheImpl<Object, Object> cache = new RedisCacheImpl(jedisMock, getDefaultFetchFunctionBuilder(), getDefaultConvertFunctionBuilder(), getTenantIdSupplier(), SERVICE_NAME);
        // A null map is ignored without any mset.
        cache.putAll(null);
        verify(jedisMock, never()).mset(any(String[].class));
    }

    @Test
    public void testInvalidateKeyNullParam() {
        JedisCluster jedisMock = mock(JedisCluster.class);
        RedisCacheImpl<String, Long> cache = new RedisCacheImpl(jedisMock, getDefaultStringToLongFetchFunction(), getDefaultStringToLongConvertFunction(), getTenantIdSupplier(), SERVICE_NAME);
        // The cast picks the single-key overload of invalidate; a null key answers false.
        Assert.assertFalse(cache.invalidate((String) null));
    }

    @Test
    public void testInvalidateKeySuccess() {
        JedisCluster jedisMock = mock(JedisCluster.class);
        RedisCacheImpl<String, Long> cache = new RedisCacheImpl(jedisMock, getDefaultStringToLongFetchFunction(), getDefaultStringToLongConvertFunction(), getTenantIdSupplier(), SERVICE_NAME);
        // invalidate reports true when del answers one removed key for the prefixed name.
        when(jedisMock.del(TENANT_A_PREFIX + USER_1)).thenReturn(1L);
        Assert.assertTrue(cache.invalidate(USER_1));
    }

    @Test
    public void testInvalidateKeyFailure() {
        JedisCluster jedisMock = mock(JedisCluster.class);
        RedisCacheImpl<String, Long> cache = new RedisCacheImpl(jedisMock, getDefaultStringToLongFetchFunction(), getDefaultStringToLongConvertFunction(), getTenantIdSupplier(), SERVICE_NAME);
        // Any del here answers 0, whether from this stub or from Mockito's default for an
        // unstubbed long, so invalidate reports false.
        when(jedisMock.del(eq(USER_1))).thenReturn(0L);
        Assert.assertFalse(cache.invalidate(USER_1));
    }

    @Test(expectedExceptions = UnsupportedOperationException.class, expectedExceptionsMessageRegExp = "AsMap is not supported in Redis cache")
    public void testAsMapNotSupported() {
        JedisCluster jedisMock = mock(JedisCluster.class);
        RedisCacheImpl<String, Long> cache = new RedisCacheImpl(jedisMock, getDefaultStringToLongFetchFunction(), getDefaultStringToLongConvertFunction(), getTenantIdSupplier(), SERVICE_NAME);
        // asMap is expected to throw UnsupportedOperationException with the exact message in the
        // annotation.
        cache.asMap();
    }

    @Test
    public void testInvalidateKeysNullParam() {
        JedisCluster jedisMock = mock(JedisCluster.class);
        RedisCacheImpl<String, Long> cache = new RedisCacheImpl(jedisMock, getDefaultStringToLongFetchFunction(), getDefaultStringToLongConvertFunction(), getTenantIdSupplier(), SERVICE_NAME);
        // The cast picks the collection overload; with a null collection no single-key del is
        // issued.
        cache.invalidate((Collection<String>) null);
        verify(jedisMock, never()).del((String) any());
    }

    @Test
    public void testInvalidateKeyEmptyCollectionParam() {
        JedisCluster jedisMock = mock(JedisCluster.class);
        RedisCacheImpl<String, Long> cache = new RedisCacheImpl(jedisMock, getDefaultStringToLongFetchFunction(), getDefaultStringToLongConvertFunction(), getTenantIdSupplier(), SERVICE_NAME);
        // An empty list sends no del.
        cache.invalidate(Collections.emptyList());
        verify(jedisMock, never()).del((String) any());
    }

    @Test
    public void testInvalidateKeyCollectionOfNullsParam() {
        JedisCluster jedisMock = mock(JedisCluster.class);
        RedisCacheImpl<String, Long> cache = new RedisCacheImpl(jedisMock, getDefaultStringToLongFetchFunction(), getDefaultStringToLongConvertFunction(), getTenantIdSupplier(), SERVICE_NAME);
        ArrayList<String> listOfNulls = new ArrayList<>();
        listOfNulls.add(null);
        listOfNulls.add(null);
        listOfNulls.add(null);
        listOfNulls.add(null);
        // A list holding only nulls sends no del either.
        cache.invalidate(listOfNulls);
        verify(jedisMock, never()).del((String) any());
    }

    @Test
    public void testInvalidateKeyCollectionOfHalfNullHalfNot() {
        JedisCluster jedisMock = mock(JedisCluster.class);
        RedisCacheImpl<String, Long> cache = new RedisCacheImpl(jedisMock, getDefaultStringToLongFetchFunction(), getDefaultStringToLongConvertFunction(), getTenantIdSupplier(), SERVICE_NAME);
        ArrayList<String> list = new ArrayList<>();
        list.add(null);
        list.add(USER_1);
        list.add(null);
        list.add(USER_2);
        // The nulls are dropped and both real keys go into one del call, listed as USER_2 then
        // USER_1.
        cache.invalidate(list);
        verify(jedisMock, times(1)).del(new String[]{
                TENANT_A_PREFIX + USER_2,
                TENANT_A_PREFIX + USER_1
        });
    }

    @Test
    public void testInvalidateKeys() {
        JedisCluster jedisMock = mock(JedisCluster.class);
        RedisCacheImpl<String, Long> cache = new RedisCacheImpl(jedisMock, getDefaultStringToLongFetchFunction(), getDefaultStringToLongConvertFunction(), getTenantIdSupplier(), SERVICE_NAME);
        cache.invalidate(List.of(USER_1, USER_2, USER_3));
        // The expected order USER_3, USER_2, USER_1 depends on how the implementation collects the
        // keys, not on the input list order.
        verify(jedisMock, times(1)).del(new String[]{
                TENANT_A_PREFIX + USER_3,
                TENANT_A_PREFIX + USER_2,
                TENANT_A_PREFIX + USER_1});
    }

    @Test
    public void testLimitToCurrentThreadAndRemoveThreadLimit() throws Exception {
        // Create mocks
        JedisCluster jedisMock = mock(JedisCluster.class);
        // The spy answers "b" for USER_1 and "c" otherwise, and records every call so the fetches
        // can be counted.
        Function<String, String> functionSpy = getFunctionSpy();

        // Create RedisCacheImpl
        FetchFunctions<String, String> fetchFunctions = FetchFunctions.<String, String>builder()
                .fetch(functionSpy)
                .fetchMany(a -> null)
                .fetchAll(Map::of).build();
        // The identity converters store and read values as the same text, so "b" is written as
        // "b".
        RedisCacheImpl<String, String> cache = new RedisCacheImpl(jedisMock, fetchFunctions, getStringConvertFunctionBuilder(), getTenantIdSupplier(), SERVICE_NAME);

        // Limit cache to the current thread
        cache.limitCachingToCurrentThread();

        // Run cache.value() in the current thread and validate that the results are expected
        cache.value(USER_1);
        // The first value call missed in Redis, since get was not yet stubbed, fetched "b" through
        // the spy and wrote it back with set; stubbing get now lets the second call read it,
        // giving one fetch, two gets and one set in total.
        when(jedisMock.get(TENANT_A_PREFIX + USER_1)).thenReturn("b");
        cache.value(USER_1);
        verify(functionSpy, times(1)).apply(eq(USER_1));
        verify(jedisMock, times(2)).get(eq(TENANT_A_PREFIX + USER_1));
        verify(jedisMock, times(1)).set(eq(TENANT_A_PREFIX + USER_1), eq("b"));
        // Clearing both mocks makes the counts below cover only the other thread's calls.
        clearInvocations(functionSpy, jedisMock);


        // Run cache.value() in a different thread and validate that the results are expected (no caching)
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // Another thread of the same tenant while the test thread holds the limit: each of its
        // four calls goes straight to the fetch function, so the spy counts four and Redis get
        // none.
        Future<?> callFromOtherThread = executor.submit(() -> {
            Thread.currentThread().setName(TENANT_A_ID);

            cache.value(USER_1);
            cache.value(USER_1);
            cache.value(USER_1);
            cache.value(USER_1);
        });
        callFromOtherThread.get(1, TimeUnit.SECONDS);
        verify(functionSpy, times(4)).apply(eq(USER_1));
        verify(jedisMock, times(0)).get(eq(TENANT_A_PREFIX + USER_1));
        clearInvocations(functionSpy, jedisMock);


        // Remove thread limit
        cache.removeCachingLimit(getClass());
        // Validate that the other thread reads from redis again
        callFromOtherThread = executor.submit(() -> {
            // removeCachingLimit also issues a keys lookup, as the last test of this class shows,
            // and the mock answers it with an empty set; the stubbed get still answers "b", so the
            // worker reads Redis once and the spy is not called.
            Thread.currentThread().setName(TENANT_A_ID);
            cache.value(USER_1);
        });
        callFromOtherThread.get(1, TimeUnit.SECONDS);

        executor.shutdown();
        verify(functionSpy, times(0)).apply(eq(USER_1));
        verify(jedisMock, times(1)).get(eq(TENANT_A_PREFIX + USER_1));
    }

    @Test
    public void testLimitToCurrentThreadAndRemoveThreadLimit2Tenants() throws Exception {
        // Create mocks
        JedisCluster jedisMock = mock(JedisCluster.class);
        // The same spy serves both tenants, answering "b" for USER_1 and "c" for any other key.
        Function<String, String> functionSpy = getFunctionSpy();

        // Create RedisCacheImpl
        FetchFunctions<String, String> fetchFunctions = FetchFunctions.<String, String>builder()
                .fetch(functionSpy)
                .fetchMany(a -> null)
                .fetchAll(Map::of).build();
        RedisCacheImpl<String, String> cache = new RedisCacheImpl(jedisMock, fetchFunctions, getStringConvertFunctionBuilder(), getTenantIdSupplier(), SERVICE_NAME);

        // Initialize the cache
        when(jedisMock.get(TENANT_A_PREFIX + USER_1)).thenReturn("b");
        // Both tenants' keys are stubbed before the limit is taken; USER_3 is left unstubbed so
        // its read misses.
        when(jedisMock.get(TENANT_B_PREFIX + USER_2)).thenReturn("c");

        // Limit cache to the current thread
        cache.limitCachingToCurrentThread();


        // A single worker thread runs each task in turn, renamed to the tenant that task checks.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<?> callFromOtherThread;
        // Run cache.value() in a different thread (TENANT_B_ID) and validate that redis is still used for the other tenant
        callFromOtherThread = executor.submit(() -> {
            // tenant_b holds no limit: USER_2 is read from Redis as "c", and USER_3 misses Redis
            // and calls the spy once.
            Thread.currentThread().setName(TENANT_B_ID);
            cache.value(USER_2);
            cache.value(USER_3);
        });
        callFromOtherThread.get(1, TimeUnit.SECONDS);
        verify(functionSpy, times(1)).apply(eq(USER_3));
        verify(jedisMock, times(1)).get(eq(TENANT_B_PREFIX + USER_2));
        clearInvocations(jedisMock, functionSpy);

        // Run cache.value() in a different thread (TENANT_A_ID) and validate that the results are expected (no caching)
        callFromOtherThread = executor.submit(() -> {
            // Back to tenant_a on the worker, which is not the thread holding the limit, so the
            // read skips Redis and fetches through the spy.
            Thread.currentThread().setName(TENANT_A_ID);
            cache.value(USER_1);
        });
        callFromOtherThread.get(1, TimeUnit.SECONDS);
        verify(functionSpy, times(1)).apply(eq(USER_1));
        verify(jedisMock, times(0)).get(eq(TENANT_A_PREFIX + USER_1));
        clearInvocations(jedisMock, functionSpy);

        // Run cache.value() in the current thread and validate that redis is used
        cache.value(USER_1);
        // The test thread holds the limit, so its own tenant_a read still goes to Redis.
        verify(jedisMock, times(1)).get(eq(TENANT_A_PREFIX + USER_1));
        clearInvocations(jedisMock, functionSpy);


        // Remove cache limit
        cache.removeCachingLimit(getClass());
        // Validate that the value is read from redis without fetching
        cache.value(USER_1);
        // After the limit is lifted, the stubbed value is read from Redis with no fetch.
        verify(functionSpy, times(0)).apply(eq(USER_1));
        verify(jedisMock, times(1)).get(eq(TENANT_A_PREFIX + USER_1));
        executor.shutdown();
    }

    @Test
    public void testInvalidateAllForTenantNoKeysFound() {
        JedisCluster jedisMock = mock(JedisCluster.class);
        RedisCacheImpl<String, Long> cache = new RedisCacheImpl(jedisMock, getDefaultStringToLongFetchFunction(), getDefaultStringToLongConvertFunction(), getTenantIdSupplier(), SERVICE_NAME);
        // Keys are found by pattern on the tenant and service prefix; an empty result must not
        // trigger del.
        when(jedisMock.keys(TENANT_A_PREFIX + "*")).thenReturn(Set.of());
        // Renames the thread again to tenant_a, matching the setup, so the keys pattern is
        // TENANT_A_PREFIX followed by '*'.
        Thread.currentThread().setName(TENANT_A_ID);
        cache.invalidateAll();
        verify(jedisMock, never()).del(any(String[].class));
    }

    @Test
    public void testPrefetchForTenantFetchAllReturnNothing() {
        JedisCluster jedisMock = mock(JedisCluster.class);
        Supplier<Map<String, Long>> supplierSpy = getSupplierSpyEmptyMap();
        // Only fetchAll matters for prefetch; it answers an empty map through a spy so its single
        // call can be verified.
        FetchFunctions<String, Long> fetchFunctions = FetchFunctions.<String, Long>builder().fetch(a -> null).fetchMany(a -> null).fetchAll(supplierSpy).build();
        RedisCacheImpl<String, Long> cache = new RedisCacheImpl(jedisMock, fetchFunctions, getDefaultStringToLongConvertFunction(), getTenantIdSupplier(), SERVICE_NAME);
        Set<String> keysPerTenant = Set.of(TENANT_A_PREFIX + USER_1, TENANT_A_PREFIX + USER_2, TENANT_A_PREFIX + USER_3,
                TENANT_A_PREFIX + USER_4, TENANT_A_PREFIX + USER_5, TENANT_A_PREFIX + USER_6);

        // keys returns the six tenant_a names under the prefix pattern; prefetch is expected to
        // delete them all in one del before loading.
        when(jedisMock.keys(TENANT_A_PREFIX + "*")).thenReturn(keysPerTenant);
        Thread.currentThread().setName(TENANT_A_ID);
        cache.prefetch();
        // The expected del array comes from the same Set's iteration order, so it matches the
        // order of the names the mock handed back.
        verify(jedisMock, times(1)).del(keysPerTenant.toArray(String[]::new));
        verify(supplierSpy, times(1)).get();
        // An empty fetchAll result leaves nothing to write, so no mset follows the delete.
        verify(jedisMock, never()).mset(any(String[].class));
    }

    @Test
    public void testPrefetchForTenant() {
        JedisCluster jedisMock = mock(JedisCluster.class);
        Supplier<Map<String, Long>> supplierSpy = getSupplierSpy();
        FetchFunctions<String, Long> fetchFunctions = FetchFunctions.<String, Long>builder().fetch(a -> null).
                fetchMany(a -> null).fetchAll(supplierSpy).build();
        // Object::toString writes 1L as "1" and 2L as "2".
        RedisCacheImpl<String, Long> cache = new RedisCacheImpl(jedisMock, fetchFunctions, CacheConverters.<String, Long>builder()
                .keyToStringConverter(String::valueOf)
                .valueToStringConverter(Object::toString)
                .stringToValueConverter(s -> {
                    if (s == null) {
                        return 0L;
                    }
                    return Long.parseLong(s);
                })
                .build(), getTenantIdSupplier(), SERVICE_NAME);
        Set<String> keysPerTenant = Set.of(TENANT_A_PREFIX + USER_1, TENANT_A_PREFIX + USER_2, TENANT_A_PREFIX + USER_3,
                TENANT_A_PREFIX + USER_4, TENANT_A_PREFIX + USER_5, TENANT_A_PREFIX + USER_6);

        when(jedisMock.keys(TENANT_A_PREFIX + "*")).thenReturn(keysPerTenant);
        // No rename here; the setup has already named this thread tenant_a.
        cache.prefetch();
        verify(jedisMock, times(1)).del(keysPerTenant.toArray(String[]::new));
        verify(supplierSpy, times(1)).get();
        // After the delete, the two fetched entries are written back in one mset, with USER_2's
        // pair first.
        verify(jedisMock, times(1)).mset(new String[] {
            TENANT_A_PREFIX + USER_2, "2",
            TENANT_A_PREFIX + USER_1, "1"
        });
    }

    @Test
    public void testInvalidateAllForTenant() {
        JedisCluster jedisMock = mock(JedisCluster.class);
        RedisCacheImpl<String, Long> cache = new RedisCacheImpl(jedisMock, getDefaultStringToLongFetchFunction(), getDefaultStringToLongConvertFunction(), getTenantIdSupplier(), SERVICE_NAME);
        Set<String> keysPerTenant = Set.of(TENANT_A_PREFIX + USER_1, TENANT_A_PREFIX + USER_2, TENANT_A_PREFIX + USER_3,
                TENANT_A_PREFIX + USER_4, TENANT_A_PREFIX + USER_5, TENANT_A_PREFIX + USER_6);

        // invalidateAll finds the tenant's names with the same keys pattern and removes all six in
        // one del.
        when(jedisMock.keys(TENANT_A_PREFIX + "*")).thenReturn(keysPerTenant);
        Thread.currentThread().setName(TENANT_A_ID);
        cache.invalidateAll();
        verify(jedisMock, times(1)).del(keysPerTenant.toArray(String[]::new));
    }

    // Converts any String to the fixed text "key" and throws IllegalArgumentException with
    // 'invalid type' for every other input, letting one test pick which side of a put fails by
    // passing a non-String there.
    private static Function<Object, String> throwIfNotString() {
        return key -> {
            if (key instanceof String) {
                return "key";
            } else {
                throw new IllegalArgumentException("invalid type");
            }
        };
    }

    // Used by the put, putAll and asMap tests: values are written as their text plus "test", a
    // null read maps to an empty string, and other text is parsed as a long.
    private static CacheConverters<Object, Object> getDefaultConvertFunctionBuilder() {
        return CacheConverters.builder()
                .keyToStringConverter(String::valueOf)
                .valueToStringConverter(i -> i + "test")
                .stringToValueConverter(s -> {
                    if (s == null) {
                        return "";
                    }
                    return Long.parseLong(s);
                })
                .build();
    }

    // Like the converters above but typed String to Long, with a null read mapped to 0L; the read
    // tests here feed it plain digits such as "1".
    private static CacheConverters<String, Long> getDefaultStringToLongConvertFunction() {
        return CacheConverters.<String, Long>builder()
                .keyToStringConverter(String::valueOf)
                .valueToStringConverter(i -> i + "test")
                .stringToValueConverter(s -> {
                    if (s == null) {
                        return 0L;
                    }
                    return Long.parseLong(s);
                })
                .build();
    }

    // Every direction is String::valueOf, so keys and values are stored and read back as the same
    // text.
    private static CacheConverters<String, String> getStringConvertFunctionBuilder() {
        return CacheConverters.<String, String>builder()
                .keyToStringConverter(String::valueOf)
                .valueToStringConverter(String::valueOf)
                .stringToValueConverter(String::valueOf)
                .build();
    }

    // fetch answers "a" for any key, fetchMany answers null and fetchAll an empty map.
    private static FetchFunctions<Object, Object> getDefaultFetchFunctionBuilder() {
        return FetchFunctions.<Object, Object>builder().fetch(a -> "a").fetchMany(a -> null).fetchAll(Map::of).build();
    }

    // fetch answers 0L for any key, which is why a Redis miss in the fetch-indication test comes
    // back as 0.
    private static FetchFunctions<String, Long> getDefaultStringToLongFetchFunction() {
        return FetchFunctions.<String, Long>builder().fetch(a -> (long) 0)
                .fetchMany(a -> null)
                .fetchAll(Map::of).build();
    }
    // Builds the bulk fetch result from each key's part after '|': "user|4" splits into "user" and
    // "4" and maps to 4L. Each key must hold a '|' followed by digits, or the index or the parse
    // throws.
    private Map<String, Long> getOrdinal(List<String> letters) {
        Map<String, Long> ordinals = new HashMap<>();
        for (String letter : letters) {
            String[] parts = StringUtils.split(letter, '|');
            ordinals.put(letter, Long.valueOf(parts[1]));
        }
        return ordinals;
    }

    // Maps each requested key to itself, so every key passed in counts as found by the fetch.
    private Map<String, String> getDefaultFetchMany(List<String> data) {
        Map<String, String> ret = new HashMap<>();
        for (String s : data) {
            ret.put(s, s);
        }
        return ret;
    }

    // Maps every key but the first to itself: given USER_2 and USER_3 it answers only USER_3, so
    // the first requested key comes back as not found.
    private Map<String, String> getMissingFetchMany(List<String> data) {
        Map<String, String> ret = new HashMap<>();
        for (int i = 0; i < data.size(); i++) {
            if (i != 0) {
                ret.put(data.get(i), data.get(i));
            }
        }
        return ret;
    }

    @Test(expectedExceptions = UnsupportedOperationException.class, expectedExceptionsMessageRegExp = "AsMap is not supported in Redis cache")
    public void asMapUnSupported() {
        JedisCluster jedisMock = mock(JedisCluster.class);
        // Same asMap check as testAsMapNotSupported, here with Object-typed converters and fetch
        // functions.
        RedisCacheImpl<Object, Object> cache = new RedisCacheImpl(jedisMock, getDefaultFetchFunctionBuilder(), getDefaultConvertFunctionBuilder(), getTenantIdSupplier(), SERVICE_NAME);
        cache.asMap();
    }

    @Test
    public void testValueFetchIndicationFoundInCache() {
        JedisCluster jedisMock = mock(JedisCluster.class);
        RedisCacheImpl<String, Long> cache = new RedisCacheImpl(jedisMock, getDefaultStringToLongFetchFunction(), getDefaultStringToLongConvertFunction(), getTenantIdSupplier(), SERVICE_NAME);
        when(jedisMock.get(TENANT_A_PREFIX + USER_1)).thenReturn("1");
        // get finds "1", so the result carries the key, the value 1 and foundInCache true.
        RedisKeyValue<String, Long> res = cache.valueFetchIndication(USER_1);
        Assert.assertEquals(res.key(), USER_1);
        Assert.assertTrue(res.value().isPresent());
        Assert.assertEquals(res.value().get(), Long.valueOf(1));
        Assert.assertTrue(res.foundInCache());
    }

    @Test
    public void testValueFetchIndicationNotFoundInCacheFetched() {
        JedisCluster jedisMock = mock(JedisCluster.class);
        RedisCacheImpl<String, Long> cache = new RedisCacheImpl(jedisMock, getDefaultStringToLongFetchFunction(), getDefaultStringToLongConvertFunction(), getTenantIdSupplier(), SERVICE_NAME);
        // get is unstubbed and misses, so fetch supplies 0L and foundInCache is false.
        RedisKeyValue<String, Long> res = cache.valueFetchIndication(USER_1);
        Assert.assertEquals(res.key(), USER_1);
        Assert.assertTrue(res.value().isPresent());
        Assert.assertEquals(res.value().get(), Long.valueOf(0));
        Assert.assertFalse(res.foundInCache());
    }

    @Test
    public void testValueFetchIndicationNotFoundInCacheAndNotFetched() {
        JedisCluster jedisMock = mock(JedisCluster.class);
        RedisCacheImpl<String, Long> cache = new RedisCacheImpl(jedisMock, FetchFunctions.<String, Long>builder().fetch(a -> null).fetchMany(a -> null).fetchAll(Map::of).build(), getDefaultStringToLongConvertFunction(), getTenantIdSupplier(), SERVICE_NAME);
        // Both Redis and fetch miss, so the value is empty and foundInCache is false.
        RedisKeyValue<String, Long> res = cache.valueFetchIndication(USER_1);
        Assert.assertEquals(res.key(), USER_1);
        Assert.assertFalse(res.value().isPresent());
        Assert.assertFalse(res.foundInCache());
    }

    @Test
    public void testValueFetchIndicationNullKey() {
        JedisCluster jedisMock = mock(JedisCluster.class);
        RedisCacheImpl<String, Long> cache = new RedisCacheImpl(jedisMock, FetchFunctions.<String, Long>builder().fetch(a -> null).fetchMany(a -> null).fetchAll(Map::of).build(), getDefaultStringToLongConvertFunction(), getTenantIdSupplier(), SERVICE_NAME);
        // A null key comes back as a result whose key is null, with an empty value and
        // foundInCache false.
        RedisKeyValue<String, Long> res = cache.valueFetchIndication(null);

        Assert.assertNull(res.key());
        Assert.assertFalse(res.value().isPresent());
        Assert.assertFalse(res.foundInCache());
    }

    @Test
    public void testGetValuesFetchIndicationAllNotFetched() {
        JedisCluster jedisMock = mock(JedisCluster.class);
        RedisCacheImpl<String, String> cache = new RedisCacheImpl(jedisMock, FetchFunctions.<String, String>builder()
                .fetch(Object::toString).fetchMany(a -> null)
                .fetchAll(Map::of).build(), getStringConvertFunctionBuilder(), getTenantIdSupplier(), SERVICE_NAME);
        // mget finds all three keys, so all three results count as cached and none as fetched or
        // not found.
        when(jedisMock.mget(new String[]{
                TENANT_A_PREFIX + USER_1, TENANT_A_PREFIX + USER_2, TENANT_A_PREFIX + USER_3}))
                .thenReturn(List.of(USER_1, USER_2, USER_3));
        Collection<RedisKeyValue<String, String>> res = cache.getValuesFetchIndication(
                List.of(USER_1, USER_2, USER_3));

        Assert.assertTrue(getFetchedKeyValues(res).isEmpty());
        Assert.assertTrue(getNotFoundKeyValues(res).isEmpty());
        Assert.assertEquals(getCachedKeyValues(res).size(), 3);
        Assert.assertEquals(new HashSet<>(res), Set.of(
                getRedisKeyValue(USER_1, true),
                getRedisKeyValue(USER_2, true),
                getRedisKeyValue(USER_3, true)));
    }

    @Test
    public void testGetValuesFetchIndicationSomeFetched() {
        JedisCluster jedisMock = mock(JedisCluster.class);
        RedisCacheImpl<String, String> cache = new RedisCacheImpl(jedisMock, FetchFunctions.<String, String>builder()
                .fetch(Object::toString).fetchMany(this::getDefaultFetchMany)
                .fetchAll(Map::of).build(), getStringConvertFunctionBuilder(), getTenantIdSupplier(), SERVICE_NAME);
        // Only USER_1 is in Redis; getDefaultFetchMany supplies USER_2 and USER_3, which count as
        // fetched with foundInCache false.
        when(jedisMock.mget(new String[]{
                TENANT_A_PREFIX + USER_1, TENANT_A_PREFIX + USER_2, TENANT_A_PREFIX + USER_3}))
                .thenReturn(new ArrayList<String>(Arrays.asList(USER_1, null, null)));
        Collection<RedisKeyValue<String, String>> res = cache.getValuesFetchIndication(
                List.of(USER_1, USER_2, USER_3));

        Assert.assertEquals(getFetchedKeyValues(res).size(), 2);
        Assert.assertTrue(getNotFoundKeyValues(res).isEmpty());
        Assert.assertEquals(getCachedKeyValues(res).size(), 1);
        Assert.assertEquals(new HashSet<>(res), Set.of(
                getRedisKeyValue(USER_1, true),
                getRedisKeyValue(USER_2, false),
                getRedisKeyValue(USER_3, false)));
    }

    @Test
    public void testGetValuesFetchIndicationAllFetched() {
        JedisCluster jedisMock = mock(JedisCluster.class);
        RedisCacheImpl<String, String> cache = new RedisCacheImpl(jedisMock, FetchFunctions.<String, String>builder()
                .fetch(Object::toString).fetchMany(this::getDefaultFetchMany)
                .fetchAll(Map::of).build(), getStringConvertFunctionBuilder(), getTenantIdSupplier(), SERVICE_NAME);
        // All three miss in Redis and all three are supplied by the bulk fetch.
        when(jedisMock.mget(new String[]{
                TENANT_A_PREFIX + USER_1, TENANT_A_PREFIX + USER_2, TENANT_A_PREFIX + USER_3}))
                .thenReturn(new ArrayList<String>(Arrays.asList(null, null, null)));
        Collection<RedisKeyValue<String, String>> res = cache.getValuesFetchIndication(
                List.of(USER_1, USER_2, USER_3));

        Assert.assertEquals(getFetchedKeyValues(res).size(), 3);
        Assert.assertTrue(getNotFoundKeyValues(res).isEmpty());
        Assert.assertEquals(getCachedKeyValues(res).size(), 0);
        Assert.assertEquals(new HashSet<>(res), Set.of(
                getRedisKeyValue(USER_1, false),
                getRedisKeyValue(USER_2, false),
                getRedisKeyValue(USER_3, false)));
    }

    @Test
    public void testGetValuesFetchIndicationOneFetchedOneNotFoundAtAll() {
        JedisCluster jedisMock = mock(JedisCluster.class);
        RedisCacheImpl<String, String> cache = new RedisCacheImpl(jedisMock, FetchFunctions.<String, String>builder()
                .fetch(Object::toString).fetchMany(this::getMissingFetchMany)
                .fetchAll(Map::of).build(), getStringConvertFunctionBuilder(), getTenantIdSupplier(), SERVICE_NAME);
        // USER_1 is cached, and getMissingFetchMany drops the first missing key it is given;
        // USER_2 is expected as not found and USER_3 as fetched, so USER_2 must reach the fetch
        // ahead of USER_3.
        when(jedisMock.mget(new String[]{
                TENANT_A_PREFIX + USER_1, TENANT_A_PREFIX + USER_2, TENANT_A_PREFIX + USER_3}))
                .thenReturn(new ArrayList<String>(Arrays.asList(USER_1, null, null)));
        Collection<RedisKeyValue<String, String>> res = cache.getValuesFetchIndication(
                List.of(USER_1, USER_2, USER_3));

        Assert.assertEquals(getFetchedKeyValues(res).size(), 1);
        Assert.assertEquals(getNotFoundKeyValues(res).size(), 1);
        Assert.assertEquals(getCachedKeyValues(res).size(), 1);
        Assert.assertEquals(new HashSet<>(res), Set.of(
                getRedisKeyValue(USER_1, true),
                getRedisKeyWithNullValue(USER_2),
                getRedisKeyValue(USER_3, false)));
    }

    @Test
    public void testGetValuesFetchIndicationFetchedNullValue() {
        JedisCluster jedisMock = mock(JedisCluster.class);
        // A HashMap is used because Map.of rejects null values, and this fetch has to answer
        // USER_1 with null.
        Map<String, String> fetched = new HashMap<>();
        fetched.put(USER_1, null);
        RedisCacheImpl<String, String> cache = new RedisCacheImpl(jedisMock, FetchFunctions.<String, String>builder()
                .fetch(Object::toString).fetchMany(a -> fetched)
                .fetchAll(Map::of).build(), getStringConvertFunctionBuilder(), getTenantIdSupplier(), SERVICE_NAME);
        // A key that the fetch maps to null is reported as not found.
        Assert.assertEquals(cache.getValuesFetchIndication(List.of(USER_1)), List.of(getRedisKeyWithNullValue(USER_1)));
    }

    @Test
    public void testRemoveCachingLimitUnlocksWhenInvalidateAllFails() throws Exception {
        JedisCluster jedisMock = mock(JedisCluster.class);
        RedisCacheImpl<String, Long> cache = new RedisCacheImpl(jedisMock, getDefaultStringToLongFetchFunction(), getDefaultStringToLongConvertFunction(), getTenantIdSupplier(), SERVICE_NAME);
        // The test thread, named tenant_a, takes the limit.
        cache.limitCachingToCurrentThread();
        // Every keys lookup now throws, so any cleanup inside removeCachingLimit that asks for the
        // tenant's keys fails.
        when(jedisMock.keys(any(String.class))).thenThrow(new IllegalStateException("redis down"));
        // The exception must reach the caller; the check that follows runs through supplyAsync on
        // a pool thread, so it is asked from a thread other than the one that took the limit.
        Assert.assertThrows(IllegalStateException.class, () -> cache.removeCachingLimit(getClass()));
        // The limit is lifted all the same, so other threads of the tenant use redis again.
        Assert.assertFalse(CompletableFuture.supplyAsync(() -> cache.isCacheLockedForTenantByOtherThread(TENANT_A_ID)).get());
    }

    private Function<String, String> getFunctionSpy() {
        // An anonymous class gives the spy a real implementation to call through to while Mockito
        // counts each call.
        Function<String, String> stringFunction = new Function<String, String>() {
            @Override
            public String apply(String x) {
                if (Objects.equals(x, USER_1)) {
                    return "b";
                }
                return "c";
            }
        };
        // The spy returns the real answers and records every apply so the tests can verify fetch
        // counts per key.
        return spy(stringFunction);
    }

    private Supplier<Map<String, Long>> getSupplierSpyEmptyMap() {
        // Always answers an empty map, leaving prefetch nothing to write.
        Supplier<Map<String, Long>> supplier = new Supplier<>() {
            @Override
            public Map<String, Long> get() {
                return Map.of();
            }
        };
        return spy(supplier);
    }

    private Supplier<Map<String, Long>> getSupplierSpy() {
        Supplier<Map<String, Long>> supplier = new Supplier<>() {
            @Override
            public Map<String, Long> get() {
                // Returns a fresh mutable map of USER_1 to 1L and USER_2 to 2L on each call, the
                // data the prefetch test expects in its mset.
                return new HashMap<>() {
                    {
                        put(USER_1, 1L);
                        put(USER_2, 2L);
                    }
                };
            }
        };
        return spy(supplier);
    }

    // String.describeConstable returns an Optional of the string itself, so the tenant is always
    // present and equal to the current thread's name at the moment of the call.
    private Supplier<@NonNull Optional<String>> getTenantIdSupplier() {
        return () -> Thread.currentThread().getName().describeConstable();
    }

    // Fetched means a value is present but did not come from Redis; with the next two helpers this
    // splits every result into exactly one of three buckets.
    private Collection<RedisKeyValue<String, String>> getFetchedKeyValues(Collection<RedisKeyValue<String, String>> keyValues) {
        return keyValues.stream().filter(kv -> kv.value().isPresent() && !kv.foundInCache()).collect(Collectors.toSet());
    }

    // Cached means a value is present and was found in Redis.
    private Collection<RedisKeyValue<String, String>> getCachedKeyValues(Collection<RedisKeyValue<String, String>> keyValues) {
        return keyValues.stream().filter(kv -> kv.value().isPresent() && kv.foundInCache()).collect(Collectors.toSet());
    }

    // Not found means no value at all, whatever foundInCache says.
    private Collection<RedisKeyValue<String, String>> getNotFoundKeyValues(Collection<RedisKeyValue<String, String>> keyValues) {
        return keyValues.stream().filter(kv -> kv.value().isEmpty()).collect(Collectors.toSet());
    }

    // Builds the expected result for a key whose value equals its own name, as the identity
    // converters and getDefaultFetchMany produce; the set comparisons only pass if RedisKeyValue
    // compares by its fields.
    private RedisKeyValue<String, String> getRedisKeyValue(String field, boolean foundInCache) {
        return RedisKeyValue.<String, String>builder().key(field)
                .value(field.describeConstable()).foundInCache(foundInCache)
                .build();
    }

    // Builds the expected result for a key that neither Redis nor the fetch could supply: empty
    // value and foundInCache false.
    private RedisKeyValue<String, String> getRedisKeyWithNullValue(String field) {
        return RedisKeyValue.<String, String>builder().key(field)
                .value(Optional.empty()).foundInCache(false)
                .build();
    }
}
