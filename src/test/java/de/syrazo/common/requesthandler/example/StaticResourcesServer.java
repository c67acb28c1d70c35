package de.syrazo.common.requesthandler.example;

import com.sun.net.httpserver.HttpServer;

import de.syrazo.common.requesthandler.AbstractHTTPStaticContentTypeRequestHandler;
import de.syrazo.common.requesthandler.IOLITEHTTPRequestHandler;
import de.syrazo.common.requesthandler.IOLITEHTTPResponse;
import de.syrazo.common.requesthandler.StaticResources;
import de.syrazo.common.requesthandler.StaticResources.PathHandlerPair;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;

import org.apache.commons.lang3.Validate;

/**
 * Example that plays the hosting HTTP server's part: it scans a folder or a JAR file for the static resources below a
 * base folder, registers each path-handler pair with the JDK's HTTP server on 127.0.0.1 and answers each request
 * through the pair's handler. Arguments: the folder or JAR file, the base folder inside it and the port.
 *
 */
public final class StaticResourcesServer {

    private StaticResourcesServer() {
        // started through main only
    }

    /**
     * @param args
     *            folder or JAR file, base folder inside it (e.g. <code>web</code>), port
     * @throws IOException
     *             If the server cannot be bound to the port.
     */
    public static void main(final String[] args) throws IOException {
        Validate.isTrue(args.length == 3, "arguments: <folder or JAR file> <base folder> <port>");
        final ClassLoader loader = new URLClassLoader(new URL[] { new File(args[0]).toURI().toURL() }, null);
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[2])), 0);
        for (final PathHandlerPair pair : StaticResources.scanClasspath(args[1], loader).values()) {
            final String mapping = "/" + pair.getPath();
            final IOLITEHTTPRequestHandler handler = pair.getHandler();
            System.out.println(mapping + " -> "
                    + ((AbstractHTTPStaticContentTypeRequestHandler) handler).getContentType());
            server.createContext(mapping, exchange -> {
                final String subPath = exchange.getRequestURI().getPath().substring(mapping.length());
                final IOLITEHTTPResponse response = handler.handleRequest(null, null, subPath);
                final byte[] content = response.getContent();
                exchange.getResponseHeaders().set("Content-Type", response.getContentType());
                exchange.sendResponseHeaders(response.getHTTPStatus(), content.length == 0 ? -1 : content.length);
                try (OutputStream body = exchange.getResponseBody()) {
                    body.write(content);
                }
            });
        }
        server.start();
        System.out.println("Serving on http://127.0.0.1:" + args[2] + "/");
    }
}
