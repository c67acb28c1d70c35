package de.syrazo.common.requesthandler;

import de.syrazo.common.identifier.EntityIdentifier;

/**
 * Handler that the hosting HTTP server registers for a path and calls for each request on that path.
 *
 */
public interface IOLITEHTTPRequestHandler {

    /**
     * Handles a request.
     *
     * @param request
     *            The request to handle.
     * @param callerEntityID
     *            Identity of the caller.
     * @param subPath
     *            Part of the requested path below the registered path.
     * @return The response to send to the client.
     */
    IOLITEHTTPResponse handleRequest(IOLITEHTTPRequest request, EntityIdentifier callerEntityID, String subPath);

    /**
     * Called when the handler has been removed from its mapping.
     *
     * @param mapping
     *            The path the handler was registered for.
     * @param entityID
     *            Identity of the entity that removed the handler.
     */
    void handlerRemoved(String mapping, EntityIdentifier entityID);
}
