package de.syrazo.common.requesthandler;

/**
 * HTTP request that the hosting HTTP server hands to an {@link IOLITEHTTPRequestHandler}.
 *
 */
public interface IOLITEHTTPRequest {
}
