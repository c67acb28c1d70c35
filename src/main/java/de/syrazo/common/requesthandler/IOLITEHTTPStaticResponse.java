package de.syrazo.common.requesthandler;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Response that always returns a fixed content, with a fixed status code and
 * fixed content type.
 * 
 */
public class IOLITEHTTPStaticResponse implements IOLITEHTTPResponse {

    public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

    public static final String ENCODING_UTF8 = "UTF-8";

    public static final String ENCODING_USASCII = "US-ASCII";

    private static final Logger LOGGER = LoggerFactory.getLogger(IOLITEHTTPStaticResponse.class);

    private final byte[] responseContent;

    private final String responseContentType;

    private final int code;

    /**
     * Yields an empty body with status OK.
     */
    public IOLITEHTTPStaticResponse(final String contentType) {
        this(EMPTY_BYTE_ARRAY, HTTPStatus.OK, contentType);
    }

    /**
     * 
     * @param content
     *            The content of the response. Must not be <code>null</code>.
     * @param statusCode
     *            The HTTP return code of the response
     * @param contentType
     *            The content type of the response
     */
    @SuppressFBWarnings(value = "EI_EXPOSE_REP2", justification = "Mutable 'content' array is not copied due to performance "
            + "reasons. The caller is trusted.")
    public IOLITEHTTPStaticResponse(byte[] content, final HTTPStatus statusCode, final String contentType) {
        Validate.notNull(content, "content must not be null");
        Validate.notNull(contentType, "contentType must not be null");
        Validate.notNull(statusCode, "status code must not be null");
        // The array is kept as given, not copied, so the caller must not change it after
        // construction. getContent() hands out copies instead.
        responseContent = content;
        responseContentType = contentType;
        // Only the numeric code is stored. statusCode is checked above, so this dereference never
        // sees null.
        code = statusCode.code;
    }

    /**
     * 
     * @param statusCode
     *            The HTTP return code of the response
     * @param contentType
     *            The content type of the response
     */
    public IOLITEHTTPStaticResponse(final HTTPStatus statusCode, final String contentType) {
        this(EMPTY_BYTE_ARRAY, statusCode, contentType);
    }

    /**
     * 
     * @param content
     *            The content of the response. Must not be <code>null</code>.
     * @param contentType
     *            The content type of the response
     */
    public IOLITEHTTPStaticResponse(final byte[] content, final String contentType) {
        this(content, HTTPStatus.OK, contentType);
    }

    /**
     * 
     * @param utf8content
     *            The content of the response. Must not be <code>null</code>.
     * @param contentType
     *            The content type of the response
     */
    public IOLITEHTTPStaticResponse(String utf8content, final String contentType) {
        // No checked exception here: UTF-8 encoding goes through the no-exception helper, unlike
        // the charset overloads below.
        this(getContentNoException(utf8content, ENCODING_UTF8), HTTPStatus.OK, contentType);
    }

    /**
     * The constructors only pass UTF-8, which every Java platform must support, so the
     * empty-content fallback is not expected to run. A null content still throws
     * IllegalArgumentException, which is not caught here.
     */
    private static byte[] getContentNoException(final String content, final String charset) {
        try {
            return getContent(content, charset);
        } catch (final UnsupportedEncodingException e) {
            LOGGER.warn("Exception in getContentNoException. Returning empty content.", e);
            return EMPTY_BYTE_ARRAY;
        }
    }

    /**
     * Null content or charset fails here with IllegalArgumentException. This happens before the
     * delegated constructor runs its own Validate checks, which throw NullPointerException
     * instead.
     */
    private static byte[] getContent(final String content, final String charset)
            throws UnsupportedEncodingException {
        if (content == null) {
            throw new IllegalArgumentException("'content' argument must not be null");
        }
        if (charset == null) {
            throw new IllegalArgumentException("'charset' argument must not be null");
        }
        // An empty string maps to the shared zero-length array. Sharing it is harmless because a
        // zero-length array has no elements to change.
        if (content.length() < 1) {
            return EMPTY_BYTE_ARRAY;
        }
        return content.getBytes(charset);
    }

    /**
     * 
     * @param content
     *            The content of the response. Must not be <code>null</code>.
     * @param charset
     *            Charset used for encoding the String
     * @param contentType
     *            The content type of the response
     * @throws UnsupportedEncodingException
     *             Is thrown if the given charset is not supported by this system.
     */
    public IOLITEHTTPStaticResponse(final String content, final String charset, final String contentType)
            throws UnsupportedEncodingException {
        this(getContent(content, charset), HTTPStatus.OK, contentType);
    }

    /**
     * 
     * @param utf8content
     *            The content of the response. Must not be <code>null</code>.
     * @param statusCode
     *            The HTTP return code of the response
     * @param contentType
     *            The content type of the response
     */
    public IOLITEHTTPStaticResponse(final String utf8content, final HTTPStatus statusCode,
            final String contentType) {
        this(getContentNoException(utf8content, ENCODING_UTF8), statusCode, contentType);
    }

    /**
     * 
     * @param content
     *            The content of the response. Must not be <code>null</code>.
     * @param charset
     *            Charset used for encoding the String
     * @param statusCode
     *            The HTTP return code of the response
     * @param contentType
     *            The content type of the response
     * @throws UnsupportedEncodingException
     *             Is thrown if the given charset is not supported by this system.
     */
    public IOLITEHTTPStaticResponse(final String content, final String charset, final HTTPStatus statusCode,
            final String contentType) throws UnsupportedEncodingException {
        this(getContent(content, charset), statusCode, contentType);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final byte[] getContent() {
        // Each call returns a fresh copy, so a receiver that writes into the result cannot alter
        // what later calls return.
        return responseContent.clone();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final Map<String, String> getCookies() {
        // Cookies and extra headers are always empty; only status, content type and body differ
        // between instances.
        return Collections.emptyMap();
    }

    /**
     * @return the responseContentType
     */
    @Override
    public final String getContentType() {
        return this.responseContentType;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int getHTTPStatus() {
        return code;
    }

    @Override
    public final Map<String, String> getHeaderKeyValuePairs() {
        return Collections.emptyMap();
    }
}
