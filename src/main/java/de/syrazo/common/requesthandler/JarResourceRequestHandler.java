package de.syrazo.common.requesthandler;

import de.syrazo.common.identifier.EntityIdentifier;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import javax.annotation.Nonnull;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link IOLITEHTTPRequestHandler} for static content from a JAR file.
 *
 */
public class JarResourceRequestHandler extends AbstractHTTPStaticContentTypeRequestHandler {

    @Nonnull
    private static final Logger LOGGER = LoggerFactory.getLogger(JarResourceRequestHandler.class);

    /**
     * JAR file to load the resources from.
     */
    @Nonnull
    private final File jarFile;

    /**
     * Name of the resource in the JAR file.
     */
    @Nonnull
    private final String resourceName;

    /**
     * Create a new {@link JarResourceRequestHandler} to serve a specific resource from a JAR file. This method expects
     * the caller to pass in a valid content type, JAR file and resource name. The resource name is the canonical name
     * of the resource within the JAR file.
     *
     * @param contentType
     *            MIME content type header to use in HTTP responses.
     * @param jar
     *            Canonical file path to the JAR file.
     * @param name
     *            Canonical name of the requested resource in the JAR file. This name must be in valid JAR format.
     */
    JarResourceRequestHandler(@Nonnull final String contentType, @Nonnull final File jar,
            @Nonnull final String name) {
        // Package-private: only code in this package creates these handlers, passing a JAR path
        // and an entry name found by scanning.
        super(contentType);
        jarFile = Validate.notNull(jar, "'jar' must not be null");
        resourceName = Validate.notNull(name, "'name' must not be null");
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

        // here, we assume that the configured file path is totally correct.
        final JarFile jar;
        try {
            // The JAR is opened and closed on every request instead of being held open. No file
            // handle stays open between requests, which is why handlerRemoved has nothing to
            // release.
            jar = new JarFile(jarFile);
        } catch (final IOException e) {
            // SLF4J fills the two placeholders from the first two arguments. The trailing Throwable
            // has no placeholder, so it is logged with its stack trace.
            LOGGER.error("Failed to open JAR file '{}' due to an I/O error: '{}'",
                    jarFile.getAbsolutePath(), e.getMessage(), e);
            // Error responses have an empty body but still carry the resource's content type.
            return new IOLITEHTTPStaticResponse(HTTPStatus.InternalServerError, getContentType());
        }

        // open the file and load the content
        final byte[] content;
        try {
            content = loadJarContent(jar, resourceName);
        } catch (final IOException e) {
            LOGGER.error("Failed to load resource '{}' from JAR '{}' due to an I/O error: '{}'",
                    resourceName, jarFile.getName(), e.getMessage(), e);
            return new IOLITEHTTPStaticResponse(HTTPStatus.InternalServerError, getContentType());
        } finally {
            try {
                jar.close();
            } catch (final IOException e) {
                LOGGER.warn("Unexpected I/O problem while closing JAR file '{}': '{}'. Error will be ignored.",
                        jarFile.getAbsolutePath(), e.getMessage(), e);
            }
        }

        return new IOLITEHTTPStaticResponse(content, getContentType());
    }

    private static byte[] loadJarContent(@Nonnull final JarFile jarFile, @Nonnull final String containedPath)
            throws IOException {
        // open the file and load the content
        final ZipEntry jarEntry = jarFile.getEntry(containedPath);
        final InputStream inputStream = jarFile.getInputStream(jarEntry);
        try {
            return IOUtils.toByteArray(inputStream);
        } finally {
            inputStream.close();
        }
    }
}
