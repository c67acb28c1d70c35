package de.syrazo.common.requesthandler;

import de.syrazo.common.identifier.EntityIdentifier;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link IOLITEHTTPRequestHandler} for static content from a file.
 *
 */
public class FileStaticRequestHandler extends AbstractHTTPStaticContentTypeRequestHandler {

    @Nonnull
    private static final Logger LOGGER = LoggerFactory.getLogger(FileStaticRequestHandler.class);

    /**
     * URI of the file to serve.
     */
    @Nonnull
    private final URI fileURI;

    /**
     * Create a new {@link FileStaticRequestHandler} to serve a file.
     *
     * @param contentType
     *            MIME content type header to use in HTTP responses.
     * @param uri
     *            <code>file:</code> URI of the file.
     */
    FileStaticRequestHandler(@Nonnull final String contentType, @Nonnull final URI uri) {
        super(contentType);
        fileURI = Validate.notNull(uri, "'uri' must not be null");
    }

    /**
     * Implementation is doing nothing here, there are no resources to clean up.
     */
    @Override
    public void handlerRemoved(final String mapping, final EntityIdentifier entityID) {
        // nothing to clean up
    }

    @Override
    protected IOLITEHTTPResponse handleRequestHook(final IOLITEHTTPRequest request,
            final EntityIdentifier callerEntityID, final String subPath) {
        // The file is read on every request, as JarResourceRequestHandler does with its JAR.
        final byte[] content;
        try {
            content = Files.readAllBytes(Paths.get(fileURI));
        } catch (final IOException e) {
            LOGGER.error("Failed to load file '{}' due to an I/O error: '{}'", fileURI, e.getMessage(), e);
            return new IOLITEHTTPStaticResponse(HTTPStatus.InternalServerError, getContentType());
        }
        return new IOLITEHTTPStaticResponse(content, getContentType());
    }
}
