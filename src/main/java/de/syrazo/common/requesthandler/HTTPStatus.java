package de.syrazo.common.requesthandler;

/**
 * HTTP status codes used in responses.
 *
 */
public enum HTTPStatus {

    /**
     * 200 OK.
     */
    OK(200),

    /**
     * 500 Internal Server Error.
     */
    InternalServerError(500);

    /**
     * The numeric HTTP status code.
     */
    public final int code;

    HTTPStatus(final int code) {
        this.code = code;
    }
}
