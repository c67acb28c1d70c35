/*
 * Checks the IOLITEHTTPStaticResponse constructors for status, content type and body encoding, and
 * requires that getContent returns a fresh copy.
 */
package de.syrazo.common.requesthandler;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.UnsupportedEncodingException;

import org.junit.jupiter.api.Test;

class IOLITEHTTPStaticResponseTest {

    @Test
    void buildsFixedResponses() throws UnsupportedEncodingException {
        // Without an explicit status, the byte constructor yields 200.
        final IOLITEHTTPResponse fromBytes = new IOLITEHTTPStaticResponse(new byte[] { 1, 2 }, "image/png");
        assertEquals(200, fromBytes.getHTTPStatus());
        assertEquals("image/png", fromBytes.getContentType());
        assertArrayEquals(new byte[] { 1, 2 }, fromBytes.getContent());

        // With a status but no charset, the string is encoded as UTF-8, so this one character
        // becomes two bytes.
        final IOLITEHTTPResponse fromUTF8 = new IOLITEHTTPStaticResponse("\u00e4", HTTPStatus.InternalServerError,
                "text/plain");
        assertEquals(500, fromUTF8.getHTTPStatus());
        assertArrayEquals("\u00e4".getBytes(UTF_8), fromUTF8.getContent());

        // Here the middle string is a charset name, and ISO-8859-1 encodes the same character as
        // one byte.
        final IOLITEHTTPResponse fromLatin1 = new IOLITEHTTPStaticResponse("\u00e4", "ISO-8859-1", "text/plain");
        assertEquals(200, fromLatin1.getHTTPStatus());
        assertArrayEquals(new byte[] { (byte) 0xe4 }, fromLatin1.getContent());

        assertThrows(UnsupportedEncodingException.class,
                () -> new IOLITEHTTPStaticResponse("a", "no-such-charset", "text/plain"));
    }

    @Test
    void getContentHandsOutCopies() {
        final IOLITEHTTPResponse response = new IOLITEHTTPStaticResponse("abc", "text/plain");
        // Writing into the returned array must leave the stored body unchanged.
        response.getContent()[0] = 'x';
        assertArrayEquals("abc".getBytes(UTF_8), response.getContent());
    }
}
