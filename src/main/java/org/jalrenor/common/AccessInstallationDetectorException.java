/*
 * Unchecked exception carrying either a wrapped cause or a plain message.
 */
package org.jalrenor.common;

public class AccessInstallationDetectorException extends RuntimeException {

    public AccessInstallationDetectorException(Exception ex) {
        super(ex);
    }

    public AccessInstallationDetectorException(String message) {
        super(message);
    }
}
