package org.jalrenor.common;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LazyCacheImpl<K, V> implements LazyCache<K, V> {
    private static final Logger log = LoggerFactory.getLogger(LazyCacheImpl.class);
    private final Cache<K, V> cache;
    private final Cache<K, V> cacheDummy = CacheBuilder.newBuilder().maximumSize(0).build();
    private final Function<K, V> fetchFunction;
    private final Function<List<K>, Map<K, V>> fetchMany;
    final Supplier<Map<K, V>> fetchAll;
    final ReentrantLock exclusiveCacheLock = new ReentrantLock();

    /**
     * Creates an Cache as a light weight solution to minimalize DB calls and provide a memorized version.
     *
     * @param fetchFunction function which takes a key K and resolves to the actual value through a external call.
     * @param fetchMany     function which takes a list key K and resolves to the actual value through a external call.
     */
    public LazyCacheImpl(Function<K, V> fetchFunction, Function<List<K>, Map<K, V>> fetchMany, Supplier<Map<K, V>> fetchAll) {
        this(fetchFunction, fetchMany, fetchAll, 5);
    }

    /**
     * Creates an Cache as a light weight solution to minimalize DB calls and provide a memorized version.
     *
     * @param fetchFunction        function which takes a key K and resolves to the actual value through a external call.
     * @param fetchMany            function which takes a list key K and resolves to the actual value through a external call.
     * @param expireInMinutes time in minutes after which cache entries expire.
     */
    public LazyCacheImpl(Function<K, V> fetchFunction, Function<List<K>, Map<K, V>> fetchMany, Supplier<Map<K, V>> fetchAll, int expireInMinutes) {
        this(fetchFunction, fetchMany, fetchAll, expireInMinutes, TimeUnit.MINUTES);
    }

    /**
     * Creates an Cache as a light weight solution to minimalize DB calls and provide a memorized version.
     *
     * @param fetchFunction function which takes a key K and resolves to the actual value through a external call.
     * @param fetchMany     function which takes a list key K and resolves to the actual value through a external call.
     * @param expiry        time after which cache entries expire.
     * @param type          time unit for expiry counter.
     */
    public LazyCacheImpl(Function<K, V> fetchFunction, Function<List<K>, Map<K, V>> fetchMany, Supplier<Map<K, V>> fetchAll, long expiry, TimeUnit type) {
        this.fetchFunction = fetchFunction;
        this.fetchMany = fetchMany;
        this.fetchAll = fetchAll;
        cache = CacheBuilder.newBuilder()
                .expireAfterWrite(expiry, type)
                .build();
    }

    /**
     * Retrieve a value for a given Key. Data is fetched from an external source and updates the backing store of the map for future use.
     *
     * @param k key for value.
     * @return value associated with k.
     */
    @Override
    public Optional<V> value(K k) {
        V v = getCache().getIfPresent(k);
        if (v == null) {
            v = fetchFunction.apply(k);
            if (v != null) {
                getCache().put(k, v);
            }
        }
        return Optional.ofNullable(v);
    }

    @Override
    public V valueFromCache(K k) {
        return getCache().getIfPresent(k);
    }

    @Override
    public Map<K, Optional<V>> getValues(Collection<K> lookup) {
        // If nothing to retrieve, return immediately
        if (lookup == null || lookup.isEmpty()) {
            return Maps.newHashMap();
        }

        // Retrieve what you can from inner cache
        Map<K, V> allCached = getAllPresent(lookup);
        // Determine what is missing in the cache
        List<K> missing = getMissingInCache(lookup, allCached);

        // Retrieve from backing store and merge with what we already have
        Map<K, V> fetched = Maps.newHashMap();
        if (!missing.isEmpty()) {
            fetched = fetchMany.apply(missing);
            putAll(fetched);
        }

        // Fetched values take precedence over cached ones
        return getBestVersion(lookup, allCached, fetched);
    }

    public V getValues(K id) {
        return getCache().getIfPresent(id);
    }

    @Override
    public void put(K k, V value) {
        getCache().put(k, value);
    }

    @Override
    public void putAll(Map<K, V> entries) {
        // Invoking this way around so that we can use getCache...
        entries.forEach((k, v) -> getCache().put(k, v));
    }

    @Override
    public void limitCachingToCurrentThread() {
        exclusiveCacheLock.lock();
        log.debug("Thread '{}' (id: '{}') acquired lock on bi-directional cache", Thread.currentThread().getName(), Thread.currentThread().getId());
        invalidateAll();
        log.info("Cache disabled!");
    }

    @Override
    public void invalidateAll() {
        getCache().invalidateAll();
    }

    @Override
    public boolean invalidate(K k) {
        log.debug("Invalidating cache entry with key '{}'", k);
        V v = getCache().getIfPresent(k);
        if (v != null) {
            getCache().invalidate(k);
        }
        return v != null;
    }

    @Override
    public void invalidate(Collection<K> keys) {
        getCache().invalidateAll(keys);
    }

    @Override
    public void removeCachingLimit(Class clazz) {
        invalidateAll();
        exclusiveCacheLock.unlock();
        log.info("Enabled cache for '{}'", clazz.getSimpleName());
    }

    @Override
    public LazyCache<K, V> prefetch() {
        invalidateAll();
        Map<K, V> entries = fetchAll.get();
        putAll(entries);
        return this;
    }

    @Override
    public Map<K, V> asMap() {
        return cache.asMap();
    }

    /**
     * The means of cache interaction here is searched by a list of keys, some of which can be null.
     *
     * @param search     the list of keys searched for.
     * @param cached     the map of found search elements. (Not relevant if cache is disabled!)
     * @param actual     the elements found by a external call which was required to get all the required values.
     * @param <T>        the *key* of the lookup.
     * @param <U>        the *value* of the lookup.
     * @return mapping of all results. If the key was not in found anywhere it will map to empty else everything which is needed for proper identification.
     */
    <T, U> Map<T, Optional<U>> getBestVersion(Collection<T> search, Map<T, U> cached, Map<T, U> actual) {
        return search.stream().distinct().collect(Collectors.toMap(Function.identity(), g -> {
            if (actual.containsKey(g)) {
                // value loaded from the backing store as the cache was not enabled or it not find the value.
                return Optional.of(actual.get(g));
            }
            // The value when either not enabled for caching or it was found previously.
            return Optional.ofNullable(cached.get(g));
        }));
    }

    /**
     * Determines what is missing in cache.
     * When caching is disabled all entries will be missing.
     *
     * @param keys the search keys.
     * @return      list of keys which do not have a value. If we are using a disabled cache all of them can be out of cache.
     */
    private List<K> getMissingInCache(Collection<K> keys, Map<K, V> allCached) {
        return keys.stream().distinct().filter(l -> Objects.isNull(allCached.get(l))).collect(Collectors.toList());
    }

    /**
     * Wrapper to encapsulate if cache is enabled or disabled.
     * @param keys search keys.
     * @return map of present values in cache. Can just be be empty when cache is disabled.
     */
    private Map<K, V> getAllPresent(Collection<K> keys) {
        return getCache().getAllPresent(keys);
    }

    /**
     * Internal method to determine if cache is enabled or disabled.
     * When enabled it returns the real cache otherwise a dummy cache is returned.
     * @return cache real or dummy implementation.
     */
    Cache<K, V> getCache() {
        return (isCacheEnabled() || exclusiveCacheLock.isHeldByCurrentThread() ? this.cache : this.cacheDummy);
    }

    /**
     * Internal method to determine if cache is enabled or disabled.
     * @return true when enabled. False otherwise.
     */
    boolean isCacheEnabled() {
        return !exclusiveCacheLock.isLocked();
    }

    public long getCacheSize() {
        return getCache().size();
    }
}
