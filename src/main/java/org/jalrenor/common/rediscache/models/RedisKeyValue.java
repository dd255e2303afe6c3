/*
 * Pairs a key with its value, which may be absent, and whether the cache held it.
 */
package org.jalrenor.common.rediscache.models;

import java.util.Optional;

import lombok.Builder;

@Builder
public record RedisKeyValue<K, V>(K key, Optional<V> value, boolean foundInCache) {
}
