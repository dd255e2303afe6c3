/*
 * Tests JsonSensitiveDataException, which takes a Throwable or null and builds its message from
 * the cause's toString. The expected strings show the masking rule. Matching ignores case, and
 * after a label ending in key or password followed by a colon and a space, the rest of that line
 * becomes six asterisks. A label with nothing after its colon on the line is left alone. When any
 * exception in the cause chain holds such data, the cause is dropped and the root cause's frames
 * appear in the new stack trace, so getMessage, toString and printStackTrace never show the
 * original values. Otherwise the cause is kept.
 */
package org.jalrenor.common;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.List;

import lombok.SneakyThrows;
import org.apache.commons.lang3.ArrayUtils;
import org.mockito.MockitoAnnotations;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;
import org.yaml.snakeyaml.scanner.ScannerException;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertNotNull;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertTrue;

public class JsonSensitiveDataExceptionTest {
    /**
     * No label here is followed by a colon, so this text must pass through unmasked.
     */
    private static final String NON_SENSITIVE_MESSAGE = "first line\nsecond line\tbla-bla\nthe last line";
    /**
     * The line with Key: also holds Password:, and its whole remainder is replaced once; someField
     * has no matching label and stays as it is.
     */
    private static final String SENSITIVE_DATA_MESSAGE = "first line\nsecond line" +
            "Key: 987yh\t bla-blaPassword: 123\n     password: :!%dsad \n" +
            " somePassword: test=\n" +
            "someField: thisShouldNotBeMasked\n" +
            "someOtherPassword: : ******\n" +
            "a linekey:\n" +
            "the last linekey: :";
    /**
     * someOtherPassword: : ****** collapses to a single ******, and the final linekey: : is masked
     * even with no newline after it, while a linekey: with nothing after the colon is untouched.
     */
    private static final String MASKED_MESSAGE = "first line\nsecond lineKey: ******\n " +
            "    password: ******\n " +
            "somePassword: ******\n" +
            "someField: thisShouldNotBeMasked\n" +
            "someOtherPassword: ******\n" +
            "a linekey:\n" +
            "the last linekey: ******";


    /**
     * Handle from openMocks, closed after each method so the Mockito session does not carry over
     * between tests.
     */
    private AutoCloseable openMocks;
    @BeforeMethod
    public void prepare(){
        openMocks = MockitoAnnotations.openMocks(this);
    }

    @AfterMethod
    @SneakyThrows
    public void cleanup() {
        openMocks.close();
    }

    @Test
    public void testPasswordMaskingForYamlException() {

        // A mocked ScannerException lets toString, getCause and getStackTrace be stubbed with
        // exact values. The stack trace is a real one, so the containsAll check below compares
        // actual frames.
        ScannerException causeCause = mock(ScannerException.class);
        when(causeCause.toString()).thenReturn("causeCause " + SENSITIVE_DATA_MESSAGE);
        when(causeCause.getCause()).thenReturn(null);
        when(causeCause.getStackTrace()).thenReturn(new RuntimeException().getStackTrace());

        RuntimeException cause = mock(RuntimeException.class);
        when(cause.toString()).thenReturn(SENSITIVE_DATA_MESSAGE);
        when(cause.getCause()).thenReturn(causeCause);
        when(cause.getStackTrace()).thenReturn(new RuntimeException().getStackTrace());

        // Sensitive text sits at both levels of the chain here, so the message is masked and the
        // cause is not kept.
        JsonSensitiveDataException je = new JsonSensitiveDataException(cause);
        assertEquals(je.getMessage(), MASKED_MESSAGE);
        assertNull(je.getCause());
        assertContainsNoSensitiveData(je.toString());
        List<StackTraceElement> resultStackTrace = Arrays.asList(je.getStackTrace());
        // The root cause's frames must survive inside the new exception's own stack trace even
        // though the cause itself was dropped.
        assertTrue(resultStackTrace.containsAll(Arrays.asList(causeCause.getStackTrace())));
        StringWriter sw = new StringWriter();
        // Printing the full trace checks that no part of the printed output leaks a value,
        // including any cause sections.
        je.printStackTrace(new PrintWriter(sw));

        assertContainsNoSensitiveData(sw.toString());
    }

    @Test
    public void testWhenCausedByScannerExceptionOnly() {
        ScannerException cause = mock(ScannerException.class);
        when(cause.toString()).thenReturn(SENSITIVE_DATA_MESSAGE);
        when(cause.getCause()).thenReturn(null);
        when(cause.getStackTrace()).thenReturn(new RuntimeException().getStackTrace());

        // Single-level case: the sensitive exception is the direct cause and has no cause of its
        // own.
        JsonSensitiveDataException je = new JsonSensitiveDataException(cause);
        assertEquals(je.getMessage(), MASKED_MESSAGE);
        assertNull(je.getCause());
        assertContainsNoSensitiveData(je.toString());
        List<StackTraceElement> resultStackTrace = Arrays.asList(je.getStackTrace());
        assertTrue(resultStackTrace.containsAll(Arrays.asList(cause.getStackTrace())));
        StringWriter sw = new StringWriter();
        je.printStackTrace(new PrintWriter(sw));

        assertContainsNoSensitiveData(sw.toString());
    }

    @Test
    public void testWhenSensitiveDataOnlyInRootCause() {
        ScannerException causeCause = mock(ScannerException.class);
        when(causeCause.toString()).thenReturn("causeCause " + SENSITIVE_DATA_MESSAGE);
        when(causeCause.getCause()).thenReturn(null);
        when(causeCause.getStackTrace()).thenReturn(new RuntimeException().getStackTrace());

        RuntimeException cause = mock(RuntimeException.class);
        when(cause.toString()).thenReturn("cause" +NON_SENSITIVE_MESSAGE);
        when(cause.getCause()).thenReturn(causeCause);
        when(cause.getStackTrace()).thenReturn(new RuntimeException().getStackTrace());

        JsonSensitiveDataException je = new JsonSensitiveDataException(cause);
        // The direct cause's text has nothing to mask, so the message is its toString unchanged.
        // The cause is still dropped because the root below it holds sensitive data.
        assertEquals(je.getMessage(), "cause" + NON_SENSITIVE_MESSAGE);
        assertNull(je.getCause());
        assertContainsNoSensitiveData(je.toString());
        List<StackTraceElement> resultStackTrace = Arrays.asList(je.getStackTrace());
        assertTrue(resultStackTrace.containsAll(Arrays.asList(causeCause.getStackTrace())));
        StringWriter sw = new StringWriter();
        je.printStackTrace(new PrintWriter(sw));

        assertContainsNoSensitiveData(sw.toString());
    }

    @Test(description = "Fails after changes on RTDEV-43911. Passes on IntelliJ", enabled = false)
    public void testWhenNoSensitiveData() {
        ScannerException causeCause = mock(ScannerException.class);
        when(causeCause.toString()).thenReturn("causeCause " + NON_SENSITIVE_MESSAGE);
        when(causeCause.getCause()).thenReturn(null);
        when(causeCause.getStackTrace()).thenReturn(new RuntimeException().getStackTrace());

        RuntimeException cause = mock(RuntimeException.class);
        when(cause.toString()).thenReturn("cause " +NON_SENSITIVE_MESSAGE);
        when(cause.getCause()).thenReturn(causeCause);
        when(cause.getStackTrace()).thenReturn(new RuntimeException().getStackTrace());

        JsonSensitiveDataException je = new JsonSensitiveDataException(cause);
        // With nothing sensitive anywhere, both levels of the chain stay attached, and the printed
        // trace shows them as Caused by: sections.
        assertEquals(je.getMessage(), "cause " + NON_SENSITIVE_MESSAGE);
        assertEquals(je.getCause(), cause);
        assertEquals(je.getCause().getCause(), causeCause);
        StringWriter sw = new StringWriter();
        je.printStackTrace(new PrintWriter(sw));

        assertTrue(sw.toString().contains("Caused by:"));
    }

    @Test
    public void testWithNullToStringException() {
        RuntimeException cause = mock(RuntimeException.class);
        // A null toString yields an empty message, and with nothing to mask the cause is kept.
        when(cause.toString()).thenReturn(null);
        when(cause.getCause()).thenReturn(null);
        JsonSensitiveDataException je = new JsonSensitiveDataException(cause);
        assertEquals(je.getCause(), cause);
        assertEquals(je.getMessage(), "");
    }

    @Test
    public void testJsonExceptionWithNullMessageInCause() {
        // A real exception with no message has a toString of just its class name. The test only
        // requires that some non-null message results and that the cause is kept.
        RuntimeException cause = new RuntimeException();
        JsonSensitiveDataException e = new JsonSensitiveDataException(cause);
        assertEquals(e.getCause(), cause);
        assertNotNull(e.getMessage());
    }

    @Test
    public void testNullArgumentConstruction() {
        // A null cause must still give a usable exception, with a non-null message and toString
        // and a non-empty stack trace.
        JsonSensitiveDataException e = new JsonSensitiveDataException (null);
        assertNotNull(e.getMessage());
        assertNotNull(e.toString());
        assertTrue(ArrayUtils.isNotEmpty(e.getStackTrace()));
    }

    /**
     * Fails if the given text contains any of the listed fragments, such as the values after Key:,
     * Password: and password: in SENSITIVE_DATA_MESSAGE.
     */
    private void assertContainsNoSensitiveData(String str) {
        assertFalse(str.contains("123"));
        assertFalse(str.contains("987yh"));
        assertFalse(str.contains(":!%dsad"));
        assertFalse(str.contains("test="));
        assertFalse(str.contains("876j"));
    }


}
