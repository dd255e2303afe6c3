/*
 * Keeps the key-to-value cache from LazyCacheImpl and a reverse value-to-key cache in step, so a
 * lookup in either direction fills both. All reverse-side access goes through getInvertedCache,
 * which swaps in a zero-size cache while caching is off for the calling thread.
 * limitCachingToCurrentThread takes exclusiveCacheLock and clears both sides; removeCachingLimit
 * clears them again and then unlocks.
 */
package org.jalrenor.common;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BiDirectionalLazyCacheImpl<K, V> extends LazyCacheImpl<K, V> implements BiDirectionalLazyCache<K, V> {

    private static final Logger log = LoggerFactory.getLogger(BiDirectionalLazyCacheImpl.class);

    /**
     * Reverse entries expire five minutes after being written.
     */
    private final Cache<V, K> invertedCache = CacheBuilder.newBuilder().expireAfterWrite(5, TimeUnit.MINUTES).build();
    /**
     * A maximumSize of 0 evicts every put at once, so reverse writes made while caching is off are
     * dropped.
     */
    private final Cache<V, K> invertedCacheDummy = CacheBuilder.newBuilder().maximumSize(0L).build();
    private final Function<V, K> fetchInvertedFunction;
    private final Function<List<V>, Map<V, K>> fetchManyInverted;

    public BiDirectionalLazyCacheImpl(Function<K, V> fetchFunction, Function<V, K> fetchInvertedFunction,
                                      Function<List<K>, Map<K, V>> fetchMany, Function<List<V>, Map<V, K>> fetchManyInverted,
                                      Supplier<Map<K, V>> fetchAll) {
        super(fetchFunction, fetchMany, fetchAll);
        this.fetchInvertedFunction = fetchInvertedFunction;
        this.fetchManyInverted = fetchManyInverted;
    }

    @Override
    public Optional<V> value(K lookup) {
        Optional<V> value = super.value(lookup);
        // Records the reverse pair so that a later invertedValue call for this value hits the
        // cache.
        value.ifPresent(v -> getInvertedCache().put(v, lookup));
        return value;
    }

    @Override
    public Optional<K> invertedValue(V lookup) {
        K value = getInvertedCache().getIfPresent(lookup);

        // A null fetch result is not cached, so an unknown value is fetched again on every call.
        if (value == null) {
            value = fetchInvertedFunction.apply(lookup);

            if (value != null) {
                getCache().put(value, lookup);
                getInvertedCache().put(lookup, value);
            }
        }

        return Optional.ofNullable(value);
    }

    @Override
    public Map<K, Optional<V>> getValues(Collection<K> keys) {
        Map<K, Optional<V>> values = super.getValues(keys);
        values.forEach((key, optional) -> optional.ifPresent(value -> getInvertedCache().put(value, key)));

        return values;
    }

    @Override
    public Map<V, Optional<K>> getInvertedValues(Collection<V> keys) {
        Map<V, K> allCached = getAllInverted(keys);
        // Each missing value is requested once; fetchManyInverted is called even when nothing is
        // missing, so it must accept an empty list.
        List<V> missing = getMissingInInvertedCache(keys, allCached);
        Map<V, K> fetched = fetchManyInverted.apply(missing);
        populateInvertedCacheWithMissingElements(fetched);
        return getBestVersion(keys, allCached, fetched);
    }

    @Override
    public void putAll(Map<K, V> entries) {
        // If two keys share one value, the reverse cache keeps whichever key is put last.
        entries.forEach((k, v) -> {
            getCache().put(k, v);
            getInvertedCache().put(v, k);
        });
    }

    /**
     * Must call {@link #removeCachingLimit(Class)} to release the cache.
     */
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
        getInvertedCache().invalidateAll();
    }

    @Override
    public boolean invalidate(K k) {
        log.debug("Invalidating cache entry with key '{}'", k);
        // The reverse entry is reached through the forward value, so if the forward entry is gone
        // the reverse one stays until it expires; the return says whether a forward entry existed.
        V v = getCache().getIfPresent(k);
        if (v != null) {
            getInvertedCache().invalidate(v);
            getCache().invalidate(k);
        }
        return v != null;
    }

    @Override
    public void invalidate(Collection<K> keys) {
        keys.forEach(this::invalidate);
    }

    @Override
    public void removeCachingLimit(Class clazz) {
        // Clearing before unlocking discards what the exclusive thread cached; the unlock must run
        // on the same thread that locked.
        invalidateAll();
        this.exclusiveCacheLock.unlock();
        log.info("Enabled cache for '{}'", clazz.getSimpleName());
    }

    @Override
    public LazyCache<K, V> prefetch() {
        invalidateAll();
        putAll(fetchAll.get());

        return this;
    }

    private void populateInvertedCacheWithMissingElements(Map<V, K> fetched) {
        fetched.forEach((key, value) -> {
            getInvertedCache().put(key, value);
            getCache().put(value, key);
        });
    }

    private List<V> getMissingInInvertedCache(Collection<V> keys, Map<V, K> allCached) {
        return keys.stream().distinct().filter(s -> Objects.isNull(allCached.get(s))).collect(Collectors.toList());
    }

    private Map<V, K> getAllInverted(Collection<V> keys) {
        return getInvertedCache().getAllPresent(keys);
    }

    private Cache<V, K> getInvertedCache() {
        // The real cache is used when caching is enabled or when this thread holds the exclusive
        // lock, so the locking thread keeps caching.
        return (!isCacheEnabled() && !exclusiveCacheLock.isHeldByCurrentThread())
                ? invertedCacheDummy
                : invertedCache;
    }

    public long getInvertedCacheSize() {
        return getInvertedCache().size();
    }
}
