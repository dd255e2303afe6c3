/*
 * Checks the ExceptionLogUtils helpers against exception chains of known length. Two tests pass a
 * mocked Logger and verify which debug and warn calls debugOrWarn makes, depending on what
 * isDebugEnabled returns. verifyMessageStack counts the markers that getAllMessagesWithoutStack
 * leaves for chains built by produceChainOfErrors. A chain of size n has one plain
 * RuntimeException at the bottom and n-1 AnotherRuntimeException wrappers above it. The remaining
 * tests set a real logback level through LogTestUtils and call the helpers without asserting
 * anything, so they only show that those paths complete.
 */
package org.jalrenor.common;

import com.jalrenor.test.LogTestUtils;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.testng.Assert;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

@Slf4j
public class ExceptionLogUtilsTest {
    /**
     * Prefix of every wrapper message; the wrapper's counter is appended, and verifyMessageStack
     * counts how often the prefix occurs.
     */
    private static final String WRAP_MESSAGE = "wrapping with counter ";
    /**
     * Prefix of the innermost exception's message, which must occur exactly once whatever the
     * chain length.
     */
    private static final String ROOT_CAUSE_MSG = "root cause of exception for counter ";

    @Test
    void verifyMockDebug() {
        Logger logger = mock(Logger.class);
        when(logger.isDebugEnabled()).thenReturn(true);
        ExceptionLogUtils.debugOrWarn(logger, "message", new Exception("bla"));
        // With debug enabled the message goes to warn on its own, while the throwable goes to
        // debug with an empty message.
        verify(logger, times(1)).debug(eq(""), any(Throwable.class));
        verify(logger, times(1)).warn(eq("message"));
    }

    @Test
    void verifyMockWarn() {
        Logger logger = mock(Logger.class);
        when(logger.isDebugEnabled()).thenReturn(false);
        ExceptionLogUtils.debugOrWarn(logger, "", new Exception("bla"));
        // With debug disabled, no debug overload may be called at all; only the single warn is
        // expected.
        verify(logger, times(0)).debug(any(String.class), any(Throwable.class));
        verify(logger, times(1)).warn(any(String.class));
    }

    @DataProvider(name = "ints")
    public static Object[][] ints() {
        // Sizes 0 and 1 both produce a single root exception, because produceChainOfErrors
        // compares the counter against size minus one.
        return new Object[][] {{0}, {1}, {2}, {3}, {4}, {5}};
    }

    @Test(dataProvider = "ints")
    void verifyMessageStack(int expectedChainSize) {
        try {
            LogTestUtils.setLoggingLevel(ExceptionLogUtilsTest.class, ch.qos.logback.classic.Level.DEBUG);
            // Assert.fail throws an AssertionError, which the catch of Exception below does not
            // catch, so the failure still surfaces.
            produceChainOfErrors(0, expectedChainSize);
            Assert.fail("should not reach here");
        } catch (Exception e) {
            // Example: size 3 throws the root at counter 2 and wraps it at counters 1 and 0,
            // giving 2 wrappers; size 0 gives max(0, -1) = 0.
            int expectedCauseBySize = Math.max(0, expectedChainSize - 1);
            String messages = ExceptionLogUtils.getAllMessagesWithoutStack(e);
            log.debug(messages);
            // root cause
            Assert.assertEquals(1, StringUtils.countMatches(messages, ROOT_CAUSE_MSG), "root cause message must appear once");
            // wrapped exceptions
            Assert.assertEquals(expectedCauseBySize, StringUtils.countMatches(messages, WRAP_MESSAGE), "wrapped message must appear " + expectedCauseBySize + " times");
            // The outermost exception has no "Caused by:" before it, so only its n-1 nested causes
            // add one each.
            Assert.assertEquals(expectedCauseBySize, StringUtils.countMatches(messages, "Caused by:"), "Caused By: must appear " + expectedCauseBySize + " times");
            // The root is a plain RuntimeException, so only the wrappers contribute this simple
            // name to the count.
            Assert.assertEquals(expectedCauseBySize, StringUtils.countMatches(messages, AnotherRuntimeException.class.getSimpleName()), "Cause Exception type must appear " + expectedCauseBySize + " times");
        }
    }


    @Test
    void checkWarn() {
        // At WARN the debug branch is disabled, so both the warn and the error variants take their
        // non-debug path.
        LogTestUtils.setLoggingLevel(ExceptionLogUtilsTest.class, ch.qos.logback.classic.Level.WARN);
        ExceptionLogUtils.debugOrWarn(log, "checkWarn", new Exception("expected without stack trace"));
        ExceptionLogUtils.debugOrError(log, "checkError", new Exception("expected without stack trace"));
    }

    @Test
    void checkError() {
        LogTestUtils.setLoggingLevel(ExceptionLogUtilsTest.class, ch.qos.logback.classic.Level.ERROR);
        ExceptionLogUtils.debugOrWarn(log, "checkError", new Exception("expected without stack trace"));
    }

    @Test
    void checkDebug() {
        LogTestUtils.setLoggingLevel(ExceptionLogUtilsTest.class, ch.qos.logback.classic.Level.DEBUG);
        ExceptionLogUtils.debugOrWarn(log, "checkDebug", new Exception("expected with stack trace"));
    }

    @Test
    void checkChainOfErrorsInWarn() {
        LogTestUtils.setLoggingLevel(ExceptionLogUtilsTest.class, ch.qos.logback.classic.Level.WARN);
        try {
            produceChainOfErrors(0, 3);
        } catch (Exception e) {
            ExceptionLogUtils.debugOrWarn(log, "checkChainOfErrorsInWarn", e);
        }
    }

    @Test
    void checkErrorInWarnWithNullMessage() {
        LogTestUtils.setLoggingLevel(ExceptionLogUtilsTest.class, ch.qos.logback.classic.Level.WARN);
        try {
            // A size of 0 throws a single root exception, so this test exercises a null message
            // with no cause chain.
            produceChainOfErrors(0, 0);
        } catch (Exception e) {
            ExceptionLogUtils.debugOrWarn(log, null, e);
        }
    }

    @Test
    void checkErrorInDebugWithNullMessage() {
        LogTestUtils.setLoggingLevel(ExceptionLogUtilsTest.class, ch.qos.logback.classic.Level.DEBUG);
        try {
            produceChainOfErrors(0, 0);
        } catch (Exception e) {
            ExceptionLogUtils.debugOrWarn(log, null, e);
        }
    }

    @Test
    void checkChainOfErrorsInDebug() {
        LogTestUtils.setLoggingLevel(ExceptionLogUtilsTest.class, ch.qos.logback.classic.Level.DEBUG);
        try {
            produceChainOfErrors(0, 3);
        } catch (Exception e) {
            ExceptionLogUtils.debugOrWarn(log, "checkChainOfErrorsInDebug", e);
        }
    }

    /**
     * Recurses until the counter reaches size minus one, throws the root there, and each returning
     * frame wraps what it catches. Example for (0, 3): frames 0 and 1 recurse, frame 2 throws the
     * "…2" root, frame 1 wraps it as "…1" and frame 0 wraps that as "…0". Because the catch takes
     * RuntimeException, it also catches the AnotherRuntimeException thrown by deeper frames.
     */
    private void produceChainOfErrors(int counter, int expectedChainSize) {
        if (counter < expectedChainSize - 1) {
            try {
                produceChainOfErrors(counter + 1, expectedChainSize);
            } catch (RuntimeException e) {
                throw new AnotherRuntimeException(WRAP_MESSAGE + counter, e);
            }
        } else {
            throw new RuntimeException(ROOT_CAUSE_MSG + counter);
        }
    }

    /**
     * A distinct subclass, so that its simple name can be counted apart from the root's plain
     * RuntimeException.
     */
    private static class AnotherRuntimeException extends RuntimeException {

        public AnotherRuntimeException() {
            this(null, null);
        }

        public AnotherRuntimeException(final String message) {
            this(message, null);
        }

        public AnotherRuntimeException(Throwable e) {
            // Reuses the cause's message, or passes null when there is no cause.
            this(e != null ? e.getMessage() : null, e);
        }

        public AnotherRuntimeException(final String message, final Throwable cause) {
            super(message);
            // Throwable.initCause may be called only once, so skipping it for a null cause leaves
            // the cause unset instead of fixing it to null.
            if (cause != null) {
                super.initCause(cause);
            }
        }
    }
}
