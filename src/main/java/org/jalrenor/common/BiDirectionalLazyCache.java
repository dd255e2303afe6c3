package org.jalrenor.common;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;

/**
 * Enhances the caching functionality of {@link LazyCacheImpl} unidirectional cache
 * for {@link LazyCacheImpl#prefetch()} by adding the opposite direction of fetching .
 */
public interface BiDirectionalLazyCache<K, V> extends LazyCache<K, V> {

    Optional<K> invertedValue(V lookup);

    Map<V, Optional<K>> getInvertedValues(Collection<V> keys);
}
