/*
 * Keeps two Redis-backed lazy caches over one shared JedisCluster in step: one maps keys to values
 * and the other maps values back to keys. Lookups in either direction ask the matching cache for a
 * result with a fetch indication. When the entry had to be loaded by the fetch functions rather
 * than read from Redis, the reverse pair is written into the other cache. Puts write both
 * directions, and invalidation by key first resolves the value so the inverted entry can be
 * deleted too. Thread limits apply to both caches, while invalidateAll, prefetch and asMap
 * delegate only to the forward cache.
 */
package org.jalrenor.common.rediscache;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.net.ssl.SSLSocketFactory;

import lombok.NonNull;

import org.jalrenor.common.BiDirectionalLazyCache;
import org.jalrenor.common.LazyCache;
import org.jalrenor.common.rediscache.models.CacheConverters;
import org.jalrenor.common.rediscache.models.FetchFunctions;
import org.jalrenor.common.rediscache.models.RedisKeyValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

import redis.clients.jedis.JedisCluster;

public class BiDirectionalRedisCacheImpl<K,V> implements BiDirectionalLazyCache<K,V> {

    private static final Logger log = LoggerFactory.getLogger(BiDirectionalRedisCacheImpl.class);
    /**
     * Forward cache; its keys and values are K to V.
     */
    private final RedisCacheImpl<K,V> redisCache;
    /**
     * Reverse cache; it stores each value as a key pointing back to its K.
     */
    private final RedisCacheImpl<V,K> redisCacheInverted;

    public BiDirectionalRedisCacheImpl(@Nonnull Collection<String> addresses, boolean useSSL, SSLSocketFactory sslSocketFactory, FetchFunctions<K,V> fetchFunctions,
                                       FetchFunctions<V,K> fetchInvertedFunctions, CacheConverters<K, V> cacheConverters,
                                       CacheConverters<V, K> cacheInvertedConverters,
                                       @NonNull Supplier<@NonNull Optional<String>> tenantIdSupplier, @NonNull String serviceName) {
        // Both caches get the same cluster, tenant supplier and service name, so all their Redis
        // keys share the "{tenant}:service:" prefix.
        JedisCluster jedisCluster = RedisUtils.getRedisCluster(addresses, useSSL, sslSocketFactory);
        this.redisCache = new RedisCacheImpl<>(jedisCluster, fetchFunctions, cacheConverters, tenantIdSupplier, serviceName);
        this.redisCacheInverted = new RedisCacheImpl<>(jedisCluster, fetchInvertedFunctions, cacheInvertedConverters, tenantIdSupplier, serviceName);
    }

    /**
     * Wraps two prebuilt caches as given; nothing checks that they share a cluster or a service
     * name.
     */
    protected BiDirectionalRedisCacheImpl(RedisCacheImpl<K,V> redisCache, RedisCacheImpl<V,K> redisCacheInverted) {
        this.redisCache = redisCache;
        this.redisCacheInverted = redisCacheInverted;
    }

    @Override
    public Optional<K> invertedValue(V value) {
        log.trace("Inverted value {}", value);
        // The inverted cache returns the K for this value and reports whether it came from Redis
        // or from the inverted fetch function.
        RedisKeyValue<V, K> res = redisCacheInverted.valueFetchIndication(value);
        res.value().ifPresentOrElse(key -> {
                    // Only a freshly fetched pair is mirrored into the forward cache; a Redis hit
                    // causes no write.
                    if(!res.foundInCache()) {
                        redisCache.put(key, value);
                    }
                }
        , () -> log.debug("Inverted value not found for {}",value));
        return res.value();
    }

    @Override
    public Map<V, Optional<K>> getInvertedValues(Collection<V> values) {
        log.trace("Inverted values {}", values);
        Collection<RedisKeyValue<V, K>> res = redisCacheInverted.getValuesFetchIndication(values);
        // Fetched pairs arrive as value to key and are flipped to key to value for the forward
        // cache; two fetched values with the same key make toMap throw IllegalStateException.
        var putInCache =res.stream().filter(vk-> vk.value().isPresent() && !vk.foundInCache())
                .collect(Collectors.toMap(kv->kv.value().get(), RedisKeyValue::key));
        if (!putInCache.isEmpty()) {
            redisCache.putAll(putInCache);
        }
        // Each requested value maps to its key, or to Optional.empty when neither Redis nor the
        // fetch function knew it.
        return res.stream().collect(Collectors.toMap(RedisKeyValue::key, RedisKeyValue::value));
    }

    @Override
    public Optional<V> value(K key) {
        log.trace("Value {}", key);
        // Mirror image of invertedValue: a value loaded by the fetch function is also written as
        // value to key in the inverted cache.
        RedisKeyValue<K, V> res = redisCache.valueFetchIndication(key);
        res.value().ifPresent(val -> {
                    if(!res.foundInCache()) {
                        redisCacheInverted.put(val, key);
                    }
                }
        );
        return res.value();
    }

    @Override
    public V valueFromCache(K lookup) {
        log.trace("Value from cache {}", lookup);
        // Reads only the forward cache and never fetches, so no inverted entry is written here.
        return redisCache.valueFromCache(lookup);
    }

    @Override
    public Map<K, Optional<V>> getValues(Collection<K> keys) {
        log.trace("Get value {}", keys);
        Collection<RedisKeyValue<K, V>> res = redisCache.getValuesFetchIndication(keys);
        // Keeps freshly fetched entries and flips them to value to key; two keys fetched with the
        // same value make toMap throw IllegalStateException.
        var putInCache =res.stream().filter(kv-> kv.value().isPresent() && !kv.foundInCache())
                .collect(Collectors.toMap(kv->kv.value().get(), RedisKeyValue::key));
        if (!putInCache.isEmpty()) {
            redisCacheInverted.putAll(putInCache);
        }
        return res.stream().collect(Collectors.toMap(RedisKeyValue::key, RedisKeyValue::value));
    }

    @Override
    public void put(K key, V value) {
        log.trace("Put {} {}", key, value);
        // Forward entry first, then reverse; a failure in the second call leaves the forward entry
        // written.
        redisCache.put(key, value);
        redisCacheInverted.put(value, key);
    }

    @Override
    public void putAll(Map<K, V> entries) {
        log.trace("PutAll {}", entries);
        // Returns before building the inverted map for a null or empty input.
        if (CollectionUtils.isEmpty(entries)) {
            return;
        }
        redisCache.putAll(entries);
        // Repeated values among the entries make toMap throw IllegalStateException here, after the
        // forward cache has already been written.
        var invertedEntries = entries.entrySet().stream().collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey));
        redisCacheInverted.putAll(invertedEntries);
    }

    @Override
    public void limitCachingToCurrentThread() {
        log.trace("LimitCachingToCurrentThread {}", Thread.currentThread().getId());
        // Both caches take the same per-tenant lock type and each clears its tenant keys after
        // locking.
        redisCache.limitCachingToCurrentThread();
        redisCacheInverted.limitCachingToCurrentThread();
    }

    @Override
    public void invalidateAll() {
        log.trace("InvalidateAll");
        // With the public constructor both caches share the tenant and service name, so the key
        // pattern deleted here also matches the inverted entries.
        redisCache.invalidateAll();
    }

    @Override
    public boolean invalidate(K k) {
        log.trace("Invalidate {}",k);
        // The value is looked up through the read-through path, which may fetch it and write it to
        // Redis just before it is deleted; it is needed to find the inverted key.
        V v = redisCache.value(k).orElse(null);
        if (v!=null) {
            redisCache.invalidate(k);
            redisCacheInverted.invalidate(v);
        }
        // True means the key had a value in Redis or in the source, not that a Redis key was
        // removed.
        return v!=null;
    }

    @Override
    public void invalidate(Collection<K> k) {
        log.trace("Invalidate {}",k);
        // Misses are fetched and cached before deletion, just as in the single-key case.
        var res = redisCache.getValues(k);
        Map<K, V> existingValues = res.entrySet().stream()
                .filter(entry -> entry.getValue().isPresent())
                .collect(Collectors.toMap(Map.Entry::getKey, kv -> kv.getValue().get()));

        // Only keys that resolved to a value are deleted from either side.
        if (existingValues.size()>0) {
            redisCache.invalidate(existingValues.keySet());
            redisCacheInverted.invalidate(existingValues.values());
        }
    }

    @Override
    public LazyCache<K, V> prefetch() {
        log.trace("Prefetch");
        // Only the forward cache is refilled, and the object returned is that forward cache
        // itself, not this wrapper.
        return redisCache.prefetch();
    }

    @Override
    public Map<K, V> asMap() {
        // RedisCacheImpl.asMap always throws UnsupportedOperationException.
        return redisCache.asMap();
    }

    @Override
    public void removeCachingLimit(Class clazz) {
        log.trace("RemoveCachingLimit {}", Thread.currentThread().getId());
        // Releases the lock on both caches; each one only unlocks if the current thread holds it.
        redisCache.removeCachingLimit(clazz);
        redisCacheInverted.removeCachingLimit(clazz);
    }
}
