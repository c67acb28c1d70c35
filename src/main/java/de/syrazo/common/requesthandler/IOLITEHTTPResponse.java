package de.syrazo.common.requesthandler;

import java.util.Map;

/**
 * Response of an {@link IOLITEHTTPRequestHandler}, which the hosting HTTP server writes back to the client.
 *
 */
public interface IOLITEHTTPResponse {

    /**
     * @return The body of the response.
     */
    byte[] getContent();

    /**
     * @return The cookies to set, as name-value pairs.
     */
    Map<String, String> getCookies();

    /**
     * @return The MIME content type of the response.
     */
    String getContentType();

    /**
     * @return The HTTP status code of the response.
     */
    int getHTTPStatus();

    /**
     * @return Additional HTTP headers, as key-value pairs.
     */
    Map<String, String> getHeaderKeyValuePairs();
}
