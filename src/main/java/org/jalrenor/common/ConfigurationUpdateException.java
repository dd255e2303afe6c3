/*
 * Unchecked exception built from either a caught exception or a message.
 */
package org.jalrenor.common;

public class ConfigurationUpdateException extends RuntimeException {

    public ConfigurationUpdateException(Exception ex) {
        super(ex);
    }

    public ConfigurationUpdateException(String message) {
        super(message);
    }

}
