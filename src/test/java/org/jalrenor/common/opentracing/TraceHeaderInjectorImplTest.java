/*
 * Checks that the supplier's trace id is returned under the UBER_TRACE_ID header, and that a null
 * id gives no headers at all.
 */
package org.jalrenor.common.opentracing;

import java.util.Map;

import org.testng.Assert;
import org.testng.annotations.Test;

public class TraceHeaderInjectorImplTest {

    @Test
    public void testHeadersToInject() {
        Assert.assertEquals(new TraceHeaderInjectorImpl(() -> "trace-1").headersToInject("GET", "http://localhost/api"),
                Map.of(TraceHeaderInjectorImpl.UBER_TRACE_ID, "trace-1"));
        Assert.assertEquals(new TraceHeaderInjectorImpl(() -> null).headersToInject("GET", "http://localhost/api"), Map.of());
    }
}
