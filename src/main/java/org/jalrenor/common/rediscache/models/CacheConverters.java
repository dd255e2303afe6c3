/*
 * Holds the three string conversions a Redis cache needs: key to string, value to string, and
 * string back to value. Instances come only from the builder, whose build() goes through the
 * private constructor. All three functions are therefore checked for null before any field is set.
 */
package org.jalrenor.common.rediscache.models;

import java.util.function.Function;

import javax.annotation.concurrent.Immutable;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;

import org.jalrenor.common.ArgUtils;

/**
 * Allows defining each aspect of the binding between the redis cache and our objects.
 */
@Immutable
@Value
@Builder
public class CacheConverters<K, V> {

    Function<K, @NonNull String> keyToStringConverter;

    Function<V, @NonNull String> valueToStringConverter;

    Function<String, @NonNull V> stringToValueConverter;

    private CacheConverters(Function<K, String> keyToStringConverter, Function<V, String> valueToStringConverter,
                            Function<String, V> stringToValueConverter) {
        // Validation runs before assignment, so a missing converter fails the build instead of
        // producing an instance with a null field.
        validate(keyToStringConverter, valueToStringConverter, stringToValueConverter);
        this.keyToStringConverter = keyToStringConverter;
        this.valueToStringConverter = valueToStringConverter;
        this.stringToValueConverter = stringToValueConverter;
    }

    private void validate(Function<K, String> keyToStringConverter, Function<V, String> valueToStringConverter,
                          Function<String, V> stringToValueConverter) {
        ArgUtils.requireNonNull(keyToStringConverter, "keyToStringConverter function cannot be null");
        ArgUtils.requireNonNull(valueToStringConverter, "valueToStringConverter function cannot be null");
        ArgUtils.requireNonNull(stringToValueConverter, "stringToValueConverter function cannot be null");
    }

}
