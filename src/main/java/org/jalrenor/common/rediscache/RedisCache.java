/*
 * Extends LazyCache with lookups that report whether each value came from Redis or had to be
 * fetched.
 */
package org.jalrenor.common.rediscache;

import java.util.Collection;

import org.jalrenor.common.LazyCache;
import org.jalrenor.common.rediscache.models.RedisKeyValue;

public interface RedisCache<K, V> extends LazyCache<K, V> {
    RedisKeyValue<K, V> valueFetchIndication(K key);

    Collection<RedisKeyValue<K, V>> getValuesFetchIndication(Collection<K> k);
}
