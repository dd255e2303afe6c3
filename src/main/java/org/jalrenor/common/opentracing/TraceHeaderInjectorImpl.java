package org.jalrenor.common.opentracing;

import java.util.Collections;
import java.util.Map;

/**
 * Default implementation of TraceHeaderInjector which injects the 'uber-trace-id' trace ID header
 *
 * Business logic is building on top {@link TraceIdExtractor} passed in constructor
 *
 */
public class TraceHeaderInjectorImpl implements TraceHeaderInjector {

    public static final String UBER_TRACE_ID = "uber-trace-id";
    private final TraceIdExtractor traceIdExtractor;

    public TraceHeaderInjectorImpl(TraceIdExtractor traceIdExtractor) {
        this.traceIdExtractor = traceIdExtractor;
    }

    @Override
    public Map<String, String> headersToInject(String httpMethod, String httpURL) {
        String extractedTraceId = traceIdExtractor.getTraceId();
        if (extractedTraceId == null) {
            return Collections.emptyMap();
        }
        return Collections.singletonMap(UBER_TRACE_ID, extractedTraceId);
    }

    @Override
    public String getCurrentTraceId() {
        return traceIdExtractor.getTraceId();
    }

    @Override
    public void cleanup() {
        // no resources held
    }
}
