/*
 * Bundles the three data-source loaders for one key, several keys or all keys. The builder's
 * build() runs the private constructor, which rejects any null loader before assigning fields.
 */
package org.jalrenor.common.rediscache.models;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.concurrent.Immutable;

import lombok.Builder;
import lombok.Value;

import org.jalrenor.common.ArgUtils;

/**
 * Allows defining the function for fetching the data from the underlying DB when needed
 */
@Immutable
@Value
@Builder
public class FetchFunctions<K, V> {

    Function<K, V> fetch;

    Function<List<K>, Map<K, V>> fetchMany;

    /**
     * This is a Supplier rather than a Function because loading everything takes no keys.
     */
    Supplier<Map<K, V>> fetchAll;

    private FetchFunctions(Function<K, V> fetch, Function<List<K>, Map<K, V>> fetchMany, Supplier<Map<K, V>> fetchAll) {
        // Each of the three loaders is required, and no default is substituted for a missing one.
        validate(fetch, fetchMany, fetchAll);
        this.fetch = fetch;
        this.fetchMany = fetchMany;
        this.fetchAll = fetchAll;
    }

    private void validate(Function<K, V> fetch, Function<List<K>, Map<K, V>> fetchMany, Supplier<Map<K, V>> fetchAll) {
        ArgUtils.requireNonNull(fetch, "fetch function cannot be null");
        ArgUtils.requireNonNull(fetchMany, "fetchMany function cannot be null");
        ArgUtils.requireNonNull(fetchAll, "fetchAll supplier cannot be null");
    }

}
