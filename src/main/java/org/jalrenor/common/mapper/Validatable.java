package org.jalrenor.common.mapper;

/**
 * Interface to enable the validation of any object, in order to verify internal state
 *
 */
public interface Validatable {

    /**
     * Implementation of validation of data within the interface.
     */
    void validate();
}
