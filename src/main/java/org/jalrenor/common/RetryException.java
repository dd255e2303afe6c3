/*
 * Checked exception declared by Retryable.tryExecute, with a message and optional cause.
 */
package org.jalrenor.common;

public class RetryException extends Exception {
    public RetryException(String msg) {
        super(msg);
    }

    public RetryException(String msg, Throwable t) {
        super(msg, t);
    }
}
