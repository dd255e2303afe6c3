/*
 * Function from T to V whose apply may throw checked exception E.
 */
package org.jalrenor.common;

public interface ThrowingFunction<T, V, E extends Exception> {
    V apply(T from) throws E;
}
