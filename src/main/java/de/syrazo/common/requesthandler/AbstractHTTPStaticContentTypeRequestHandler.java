package de.syrazo.common.requesthandler;

import de.syrazo.common.identifier.EntityIdentifier;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.Validate;

/**
 * Base of an {@link IOLITEHTTPRequestHandler} whose responses always have the same content type.
 *
 */
public abstract class AbstractHTTPStaticContentTypeRequestHandler implements IOLITEHTTPRequestHandler {

    /**
     * MIME content type of the responses.
     */
    @Nonnull
    private final String contentType;

    /**
     * @param contentType
     *            MIME content type header to use in HTTP responses. Must not be <code>null</code>.
     */
    protected AbstractHTTPStaticContentTypeRequestHandler(@Nonnull final String contentType) {
        this.contentType = Validate.notNull(contentType, "'contentType' must not be null");
    }

    /**
     * @return the content type of the responses
     */
    @Nonnull
    public final String getContentType() {
        return this.contentType;
    }

    /**
     * Passes the request on to {@link #handleRequestHook(IOLITEHTTPRequest, EntityIdentifier, String)}.
     */
    @Override
    public final IOLITEHTTPResponse handleRequest(final IOLITEHTTPRequest request,
            final EntityIdentifier callerEntityID, final String subPath) {
        return handleRequestHook(request, callerEntityID, subPath);
    }

    /**
     * Handles a request. Responses are expected to carry {@link #getContentType()}.
     *
     * @param request
     *            The request to handle.
     * @param callerEntityID
     *            Identity of the caller.
     * @param subPath
     *            Part of the requested path below the registered path.
     * @return The response to send to the client.
     */
    protected abstract IOLITEHTTPResponse handleRequestHook(IOLITEHTTPRequest request,
            EntityIdentifier callerEntityID, String subPath);
}
