package org.jalrenor.common.opentracing;

/**
 * Functional interface which provides current span trace ID of related to incoming request.
 *
 */
@FunctionalInterface
public interface TraceIdExtractor {

    /**
     * OpenTracing trace ID for current incoming call, if such trace id exists.
     *
     * @return Trace ID, or null if trace ID not found.
     */
    String getTraceId();

}
