package org.jalrenor.common;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;

/**
 * A cache which fetches missing values lazily from an external source (e.g. DB) and keeps them for future use.
 */
public interface LazyCache<K, V> {

    /**
     * Returns the value of the given key, from the cache or, when missing there, fetched and then cached.
     */
    Optional<V> value(K k);

    /**
     * Returns the cached value of the given key, null if not cached. Nothing is fetched.
     */
    V valueFromCache(K k);

    /**
     * Returns the values of all the given keys. Only the keys missing in the cache are fetched (and cached).
     */
    Map<K, Optional<V>> getValues(Collection<K> keys);

    void put(K k, V value);

    void putAll(Map<K, V> entries);

    /**
     * Disables the cache for all threads but the current one, after clearing it.
     * Must call {@link #removeCachingLimit(Class)} to release the cache.
     */
    void limitCachingToCurrentThread();

    void invalidateAll();

    /**
     * @return true if the key had a cached value which was removed.
     */
    boolean invalidate(K k);

    void invalidate(Collection<K> keys);

    /**
     * Clears the cache and enables it again for all threads, after {@link #limitCachingToCurrentThread()}.
     *
     * @param clazz the class releasing the limit, for logging.
     */
    void removeCachingLimit(Class clazz);

    /**
     * Replaces the content of the cache with all the values fetched at once.
     */
    LazyCache<K, V> prefetch();

    Map<K, V> asMap();
}
