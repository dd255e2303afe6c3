package com.jalrenor.test;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import org.slf4j.LoggerFactory;

public final class LogTestUtils {

    private LogTestUtils() {
    }

    /**
     * Sets the logback level of the given class's logger.
     */
    public static void setLoggingLevel(Class<?> clazz, Level level) {
        ((Logger) LoggerFactory.getLogger(clazz)).setLevel(level);
    }
}
