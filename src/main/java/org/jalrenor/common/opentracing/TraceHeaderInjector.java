package org.jalrenor.common.opentracing;

import java.util.Map;

/**
 * Trace Header provider to append OpenTracing trace-id headers into upstream requests
 *
 */
public interface TraceHeaderInjector {

    /**
     * Provides trace id headers for the current outgoing request, if such headers exist
     *
     * @param httpMethod HTTP method (GET, POST, PUT, etc.) of the request.
     * @param httpURL full URL of the request
     * @return Map of headers and their values, empty map if no trace id headers exist for the url/request.
     */
    Map<String, String> headersToInject(String httpMethod, String httpURL);

    /**
     * Returns current trace id header, if such header exists
     *
     * @return Trace id in string format or null if not found
     */
    String getCurrentTraceId();

    /**
     * Clean all resources related to this object.
     */
    void cleanup();

}
