package org.jalrenor.common;

import java.util.regex.Pattern;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Wraps a parsing failure without exposing sensitive data (keys, passwords) that its messages may hold.
 * <p>
 * The message is the cause's text with the sensitive values masked. When any exception in the cause chain holds
 * sensitive data the cause is not kept, and the root cause's stack trace stands in this exception's stack trace.
 */
public class JsonSensitiveDataException extends RuntimeException {

    private static final Pattern SENSITIVE_DATA = Pattern.compile("(?i)(key|password): .+");

    public JsonSensitiveDataException(Throwable cause) {
        this(cause, holdsSensitiveData(cause));
    }

    private JsonSensitiveDataException(Throwable cause, boolean sensitive) {
        super(mask(cause), sensitive ? null : cause);
        if (sensitive) {
            setStackTrace(ExceptionUtils.getRootCause(cause).getStackTrace());
        }
    }

    private static String mask(Throwable cause) {
        String text = cause == null ? null : cause.toString();
        return text == null ? "" : SENSITIVE_DATA.matcher(text).replaceAll("$1: ******");
    }

    private static boolean holdsSensitiveData(Throwable cause) {
        return ExceptionUtils.getThrowableList(cause).stream()
                .map(Throwable::toString)
                .anyMatch(text -> text != null && SENSITIVE_DATA.matcher(text).find());
    }
}
