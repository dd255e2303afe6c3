package org.jalrenor.common;

/**
 * Indicates an execution failed due to many possible reasons, relevant to multiple ways of an execution.<br>
 * <p>
 * In order to be brief and descriptive, this class represents a wrapper. To get the real cause - call {@link #getCause()}
 */

public class ExecutionFailed extends RuntimeException {

    ExecutionFailed(String msg) {
        super(msg);
    }

    ExecutionFailed(String msg, Throwable t) {
        super(msg, t);
    }
}
