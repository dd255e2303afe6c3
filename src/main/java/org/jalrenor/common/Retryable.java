/*
 * Single-method task that returns a value or throws RetryException.
 */
package org.jalrenor.common;

@FunctionalInterface
public interface Retryable<T> {
    T tryExecute() throws RetryException;
}
