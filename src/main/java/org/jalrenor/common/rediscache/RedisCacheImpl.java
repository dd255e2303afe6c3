/*
 * Provides a tenant-scoped read-through cache over a Redis cluster. Redis keys are
 * "{tenantId}:serviceName:" plus the converted key, values are stored as strings through the given
 * converters, and misses are loaded by the fetch functions and written back. Single lookups use
 * GET and SET; batches use one MGET and one MSET. A per-tenant ReentrantLock lets one thread take
 * exclusive control: while another thread holds it, getRedisCluster returns empty, so reads fall
 * through to the fetch functions and writes are skipped. The braces form a Redis Cluster hash tag,
 * so a tenant's keys share one slot and multi-key commands stay valid.
 */
package org.jalrenor.common.rediscache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.net.ssl.SSLSocketFactory;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.common.LazyCache;
import org.jalrenor.common.rediscache.models.CacheConverters;
import org.jalrenor.common.rediscache.models.FetchFunctions;
import org.jalrenor.common.rediscache.models.RedisKeyValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

import redis.clients.jedis.JedisCluster;

public class RedisCacheImpl<K,V> implements RedisCache<K, V>,AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(RedisCacheImpl.class);
    /**
     * Message of the IllegalArgumentException thrown whenever the supplier yields no tenant id.
     */
    public static final String TENANT_ID_NOT_PROVIDED = "Tenant ID not provided";

    /**
     * Supplies the single fetch, the batch fetch and the fetch-all used on misses and in prefetch.
     */
    private final FetchFunctions<K,V> fetchFunctions;
    /**
     * Converts keys to strings, values to strings, and Redis strings back to values.
     */
    private final CacheConverters<K, V> cacheConverters;
    /**
     * Locks for each tenant
     */
    private final Map<String, ReentrantLock> exclusiveCacheLockByTenant = new ConcurrentHashMap<>();
    /**
     * Read again on every key build and cluster access, so the tenant follows the calling context.
     */
    @Nonnull
    Supplier<@NonNull Optional<String>> tenantIdProvider;

    private final String serviceName;
    /**
     * Package-private and not final; every operation on this cache goes through this one instance.
     */
    JedisCluster jedisCluster;

    /**
     * Builds its own cluster from the addresses.
     */
    public RedisCacheImpl(@Nonnull Collection<String> addresses, boolean useSSL, SSLSocketFactory sslSocketFactory, FetchFunctions<K, V> fetchFunctions, CacheConverters<K, V> cacheConverters,
                          @NonNull Supplier<@NonNull Optional<String>> tenantIdExtractor, @NonNull String serviceName) {
        this.fetchFunctions = fetchFunctions;
        this.cacheConverters = cacheConverters;
        this.tenantIdProvider = tenantIdExtractor;
        this.serviceName = serviceName;
        this.jedisCluster = RedisUtils.getRedisCluster(addresses, useSSL, sslSocketFactory);
    }

    public RedisCacheImpl(@Nonnull Collection<String> addresses, boolean useSsl, FetchFunctions<K, V> fetchFunctions, CacheConverters<K, V> cacheConverters,
                          @NonNull Supplier<@NonNull Optional<String>> tenantIdExtractor, @NonNull String serviceName) {
        // Passes a null socket factory to RedisUtils.getRedisCluster.
        this(addresses, useSsl, null, fetchFunctions, cacheConverters, tenantIdExtractor, serviceName);
    }

    /**
     * Uses a cluster built elsewhere; close() here closes that same instance.
     */
    protected RedisCacheImpl(JedisCluster jedisCluster, FetchFunctions<K,V> fetchFunctions, CacheConverters<K, V> cacheConverters,
                             @NonNull Supplier<@NonNull Optional<String>> tenantIdExtractor, @NonNull String serviceName) {
        this.fetchFunctions = fetchFunctions;
        this.cacheConverters = cacheConverters;
        this.tenantIdProvider = tenantIdExtractor;
        this.jedisCluster = jedisCluster;
        this.serviceName = serviceName;
    }

    @Override
    public void close() throws Exception {
        if (this.jedisCluster!=null) {
            this.jedisCluster.close();
        }
    }

    @Override
    public Optional<V> value(K key) {
        log.debug("get value from redis by key: {}",key);
        if (key == null) {
            return Optional.empty();
        }
        String keyAsString = convertKeyToRedisKey(key);
        // While another thread holds the tenant lock this yields null, so the lookup is treated as
        // a miss and fetched.
        String valueFromRedis = getRedisCluster().map(cluster -> cluster.get(keyAsString)).orElse(null);

        if (valueFromRedis != null) {
            // An empty string from Redis is passed to the converter here, whereas
            // getValuesFromRedis treats blank strings as misses.
            return Optional.of(cacheConverters.getStringToValueConverter().apply(valueFromRedis));
        }else {
            log.debug("key '{}' is not found in Redis, fetching from database", key);
            V fetchedValue = fetchFunctions.getFetch().apply(key);
            if (fetchedValue!=null) {
                // A null fetch result is not cached, so the next call fetches again.
                getRedisCluster().ifPresent(cluster ->
                        cluster.set(keyAsString, cacheConverters.getValueToStringConverter().apply(fetchedValue)));
            }
            return Optional.ofNullable(fetchedValue);
        }
    }

    /**
     * Never fetches: the result is null for a null key, for a miss, or when another thread holds
     * the tenant lock.
     */
    @Override
    public V valueFromCache(K key) {
        log.debug("get value from Redis by key: {}",key);
        if (key == null) {
            return null;
        }
        String keyAsString = convertKeyToRedisKey(key);
        String valueFromRedis = getRedisCluster().map(cluster -> cluster.get(keyAsString)).orElse(null);
        if (valueFromRedis!=null) {
            return cacheConverters.getStringToValueConverter().apply(valueFromRedis);
        }else {
            return null;
        }
    }

    @Override
    public Map<K, Optional<V>> getValues(Collection<K> keys) {
        log.debug("get values from Redis by keys: {}", keys);
        if (CollectionUtils.isEmpty(keys)) {
            // Map.of() is immutable, unlike the HashMap returned for a non-empty input.
            return Map.of();
        }
        List<K> missedKeys = new ArrayList<>();
        Map<K, Optional<V>> resFromCache = getValuesFromRedis(keys, missedKeys);
        if (missedKeys.isEmpty()) return resFromCache;

        // One batch fetch covers all misses; for example, with keys [a,b,c], a cached, b fetched
        // and c unknown, the result is {a: Optional(va), b: Optional(vb), c: empty}.
        Map<K, V> fetchedValues = fetchFunctions.getFetchMany().apply(missedKeys);
        updateRedis(fetchedValues);
        appendResults(resFromCache, missedKeys, fetchedValues);
        return resFromCache;
    }

    @Override
    public void put(K key, V value) {
        // A null key or value is only logged and nothing is stored.
        if (key != null && value != null) {
            log.debug("put <{}, {}>", key, value);
            try {
                String keyAsString = convertKeyToRedisKey(key);
                String valueAsString = cacheConverters.getValueToStringConverter().apply(value);
                // The try also covers the SET and getRedisCluster, so Redis errors and a missing
                // tenant also surface as IllegalArgumentException.
                getRedisCluster().ifPresent(cluster -> cluster.set(keyAsString, valueAsString));
            } catch (Exception e) {
                throw new IllegalArgumentException("Cant convert arguments to string with the given functions ", e);
            }
        }else {
            log.warn("Invalid key or value. key {}, value {}.", key , value);
        }
    }

    @Override
    public void putAll(Map<K, V> entries) {
        if (CollectionUtils.isEmpty(entries)) {
            log.debug("Empty or null map");
            return;
        }
        log.debug("PutAll {}",entries);
        try {
            List<String> entriesAsString = new LinkedList<>();
            // MSET takes one flat array of alternating keys and values; for example, {a:1, b:2}
            // becomes [key(a), "1", key(b), "2"]. A null converted value makes List.of throw, and
            // that is wrapped too.
            entries.forEach((key, value) -> entriesAsString.addAll(List.of(convertKeyToRedisKey(key), cacheConverters.getValueToStringConverter().apply(value))));
            getRedisCluster().ifPresent(cluster -> cluster.mset(entriesAsString.toArray(String[]::new)));
        } catch (Exception e) {
            throw new IllegalArgumentException("Cant convert arguments to string with the given functions ",e);
        }
    }

    @Override
    public boolean invalidate(K k) {
        log.debug("Invalidating Redis cache entry with key '{}'",k);
        if (k == null) {
            return false;
        }
        String keyAsString = convertKeyToRedisKey(k);
        // True only if DEL removed a key; it is false for a null key, an absent key, or a lock
        // held by another thread.
        return getRedisCluster().map(cluster -> cluster.del(keyAsString) != 0).orElse(false);
    }

    @Override
    public void invalidate(Collection<K> keys) {
        log.debug("Invalidating Redis cache entries with keys '{}'",keys);
        if (CollectionUtils.isEmpty(keys)) {
            return;
        }
        // Nulls are dropped and duplicates collapse in the sets, so one DEL gets distinct keys,
        // all in the tenant's hash slot.
        Collection<K> nonNullKeys = keys.stream().filter(Objects::nonNull).collect(Collectors.toSet());
        if (CollectionUtils.isEmpty(nonNullKeys)) {
            return;
        }
        Set<String> stringKeys = nonNullKeys.stream().map(this::convertKeyToRedisKey).collect(Collectors.toSet());
        if (CollectionUtils.isEmpty(stringKeys)) {
            return;
        }
        getRedisCluster().ifPresent(cluster -> cluster.del(stringKeys.toArray(new String[0])));
    }

    @Override
    public Map<K, V> asMap() {
        log.debug("AsMap Redis cache is not supported");
        throw new UnsupportedOperationException("AsMap is not supported in Redis cache");
    }

    /**
     * Only a lock held by a different thread blocks access; the holder itself keeps using the
     * cluster.
     */
    boolean isCacheLockedForTenantByOtherThread(String tenantId) {
        var lock = exclusiveCacheLockByTenant.get(tenantId);
        if (lock == null) {
            return false;
        }
        return lock.isLocked() && !lock.isHeldByCurrentThread();
    }

    @Override
    public RedisKeyValue<K, V> valueFetchIndication(K key) {
        log.debug("get value from redis by key: {}",key);
        if (key == null) {
            // For a null key the key is null and foundInCache is false, with no Redis or fetch
            // call.
            return RedisKeyValue.<K,V>builder().key(null).value(Optional.empty()).foundInCache(false).build();
        }
        String keyAsString = convertKeyToRedisKey(key);
        String valueFromRedis = getRedisCluster().map(cluster -> cluster.get(keyAsString)).orElse(null);

        // foundInCache is true only on this branch, when the string came from Redis.
        if (valueFromRedis != null) {
            return RedisKeyValue.<K,V>builder().key(key)
                    .value(Optional.of(cacheConverters.getStringToValueConverter().apply(valueFromRedis)))
                    .foundInCache(true).build();
        }

        log.debug("key '{}' is not found in Redis, fetching from database", key);
        V fetchedValue = fetchFunctions.getFetch().apply(key);
        // A value the source does not know is neither cached nor marked as found.
        if (fetchedValue==null) {
            return RedisKeyValue.<K,V>builder().key(key)
                    .value(Optional.empty())
                    .foundInCache(false).build();
        }

        getRedisCluster().ifPresent(cluster ->
                cluster.set(keyAsString, cacheConverters.getValueToStringConverter().apply(fetchedValue)));
        return RedisKeyValue.<K,V>builder().key(key)
                .value(Optional.of(fetchedValue))
                .foundInCache(false).build();
    }

    @Override
    public Collection<RedisKeyValue<K,V>> getValuesFetchIndication(Collection<K> keys) {
        log.debug("get values from Redis by keys: {}", keys);
        if (CollectionUtils.isEmpty(keys)) {
            // An empty input returns an empty immutable set, without any Redis or fetch call.
            return Collections.emptySet();
        }
        List<K> missedKeys = new ArrayList<>();
        Map<K, Optional<V>> resFromCache = getValuesFromRedis(keys, missedKeys);
        if (missedKeys.isEmpty()) {
            // With no misses, every result carries foundInCache true.
            return mergeCachedAndFetchedValues(resFromCache, missedKeys, Map.of());
        }

        Map<K, V> fetchedValues = fetchFunctions.getFetchMany().apply(missedKeys);
        updateRedis(fetchedValues);
        return mergeCachedAndFetchedValues(resFromCache, missedKeys, fetchedValues);
    }

    @Override
    public void limitCachingToCurrentThread() {
        String tenantId = getTenantId();
        log.debug("LimitCachingToCurrentThread Thread '{}' (id: '{}'), tenantId {}", Thread.currentThread().getName(), Thread.currentThread().getId(), tenantId);
        // The lock is created once per tenant, and lock() blocks while another thread holds it.
        // Holds are counted, so each call needs its own removeCachingLimit from the same thread.
        exclusiveCacheLockByTenant.computeIfAbsent(tenantId, k -> new ReentrantLock());
        exclusiveCacheLockByTenant.get(tenantId).lock();
        // invalidateAll talks to jedisCluster directly, so the holder clears the tenant's keys
        // even though other threads now bypass Redis.
        invalidateAll();
        log.debug("Thread '{}' (id: '{}') acquired lock on redis cache", Thread.currentThread().getName(), Thread.currentThread().getId());
        log.debug("Cache disabled!");
    }

    @Override
    public void removeCachingLimit(Class clazz) {
        String tenantId = getTenantId();
        log.debug("RemoveCachingLimit Thread '{}' (id: '{}'), tenantId {}", Thread.currentThread().getName(), Thread.currentThread().getId(), tenantId);
        ReentrantLock lock = exclusiveCacheLockByTenant.get(tenantId);
        // Does nothing when no lock exists or the calling thread does not hold it.
        if (lock == null || !lock.isHeldByCurrentThread()) {
            log.debug("Cache was not disabled for {} and tenant {}", clazz.getSimpleName(), tenantId);
            return;
        }
        try {
            // Clears entries written during the exclusive period; the finally releases one hold
            // even if deletion throws.
            invalidateAll();
        } finally {
            lock.unlock();
        }
        log.debug("Enabled cache for '{}'", clazz.getSimpleName());
    }

    @Override
    public LazyCache<K, V> prefetch() {
        log.debug("Prefetch Redis cache for tenant '{}'", getTenantId());
        invalidateAll();
        // The entries come from fetchAll after the old keys are gone; putAll skips the write when
        // another thread holds the lock.
        Map<K, V> entries = fetchFunctions.getFetchAll().get();
        putAll(entries);
        return this;
    }

    @Override
    public void invalidateAll() {
        String tenantId = getTenantId();
        // Rejects blank tenant ids so the pattern cannot cover keys beyond one tenant's prefix.
        if (StringUtils.isBlank(tenantId)) {
            throw new IllegalArgumentException("tenant id must not be blank");
        }
        log.debug("Invalidating All Redis cache entries of service '{}' for tenant '{}'", serviceName, tenantId);
        // For tenant t1 and service orders, the pattern is "{t1}:orders:*". KEYS and DEL use
        // jedisCluster without the lock check.
        Set<String> keysPerTenant = jedisCluster.keys("{" + tenantId + "}:" + serviceName + ":*");
        if (!keysPerTenant.isEmpty()) {
            jedisCluster.del(keysPerTenant.toArray(new String[0]));
        }
    }

    private Optional<JedisCluster> getRedisCluster() {
        // Resolves the tenant per call and throws if the supplier has none.
        String tenantId = tenantIdProvider.get().orElseThrow(() -> new IllegalArgumentException(TENANT_ID_NOT_PROVIDED));
        var cluster = isCacheLockedForTenantByOtherThread(tenantId)?Optional.<JedisCluster>empty():Optional.of(jedisCluster);
        if (cluster.isEmpty()) {
            log.debug("Could not get redis cluster for tenant {} as it is locked", tenantId);
        }
        return cluster;
    }

    private void updateRedis(Map<K, V> fetched) {
        ArrayList<String> msetParams = new ArrayList<>();
        fetched.forEach((key, value) -> {
            // Pairs with a null key or value are left out of the MSET.
            if (key != null && value != null) {
                msetParams.add(convertKeyToRedisKey(key));
                msetParams.add(cacheConverters.getValueToStringConverter().apply(value));
            }
        });
        // The MSET is skipped when nothing remains to write.
        if (!msetParams.isEmpty()) {
            getRedisCluster().ifPresent(cluster -> cluster.mset(msetParams.toArray(new String[0])));
        }
    }

    private void appendResults(Map<K, Optional<V>> results, List<K> missedKeys, Map<K, V> fetched) {
        // Mutates the given map: fetched entries are added, wrapped with ofNullable.
        results.putAll(fetched.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> Optional.ofNullable(e.getValue()))));

        // Missed keys that the batch fetch did not return are recorded as Optional.empty.
        var missedKeysAndEmptyVal = missedKeys.stream()
                .filter(missedKey -> !fetched.containsKey(missedKey))
                .collect(Collectors.toMap(Function.identity(), key -> Optional.<V>empty()));

        results.putAll(missedKeysAndEmptyVal);
    }

    private Collection<RedisKeyValue<K,V>> mergeCachedAndFetchedValues(Map<K, Optional<V>> valuesFromCache, List<K> missedKeys, Map<K,V> fetched) {
        Collection<RedisKeyValue<K,V>> toReturn = new ArrayList<>();
        // Every cached entry is present, since getValuesFromRedis stores only hits, so all get
        // foundInCache true.
        toReturn.addAll(valuesFromCache.entrySet().stream()
                .filter(entry -> entry.getValue().isPresent())
                .map(entry -> RedisKeyValue.<K,V>builder()
                        .key(entry.getKey())
                        .value(entry.getValue())
                        .foundInCache(true)
                        .build())
                .collect(Collectors.toSet()));
        toReturn.addAll(fetched.entrySet().stream()
                .map(entry -> RedisKeyValue.<K,V>builder()
                        .key(entry.getKey())
                        .value(Optional.ofNullable(entry.getValue()))
                        .foundInCache(false)
                        .build())
                .collect(Collectors.toSet()));
        // Misses that fetchMany did not return get an empty value and foundInCache false.
        toReturn.addAll(missedKeys.stream()
                .filter(missedKey -> !fetched.containsKey(missedKey))
                .map(missedKey -> RedisKeyValue.<K,V>builder()
                        .key(missedKey)
                        .value(Optional.empty())
                        .foundInCache(false)
                        .build())
                .collect(Collectors.toSet()));
        return toReturn;
    }

    private String convertKeyToRedisKey(K key) {
        // The tenant lookup sits outside the try, so a missing tenant propagates unwrapped.
        String tenantId = getTenantId();
        try {
            // For tenant t1, service orders and a key converted to "42", the Redis key is
            // "{t1}:orders:42".
            return "{" + tenantId + "}:" + serviceName + ":" + cacheConverters.getKeyToStringConverter().apply(key);
        } catch (Exception e) {
            throw new IllegalArgumentException("Cant convert key to string with the given conversion function ", e);
        }
    }

    private String getTenantId() {
        return tenantIdProvider.get().orElseThrow(() -> new IllegalArgumentException(TENANT_ID_NOT_PROVIDED));
    }

    private Map<K,Optional<V>> getValuesFromRedis (Collection<K> keys,  List<K> missedKeys) {
        // distinct keeps the first-seen order, so index i of the MGET reply belongs to
        // keyList.get(i).
        List<K> keyList = keys.stream().distinct().toList();
        String[] keysAsString = keyList.stream().map(this::convertKeyToRedisKey).toArray(String[]::new);
        List<String> values = getRedisCluster().map(cluster -> cluster.mget(keysAsString)).orElse(Collections.emptyList());

        Map<K,Optional<V>> resFromCache = new HashMap<>();
        for (int i = 0; i < keyList.size(); i++) {
            K key = keyList.get(i);
            // no values at all when the cache is locked for the tenant
            String value = i < values.size() ? values.get(i) : null;
            // Null and blank strings both count as misses and go to missedKeys for fetching.
            if (StringUtils.isNotBlank(value)) {
                resFromCache.put(key, Optional.of(cacheConverters.getStringToValueConverter().apply(value)));
            }else {
                missedKeys.add(key);
            }
        }
        return resFromCache;
    }
}
