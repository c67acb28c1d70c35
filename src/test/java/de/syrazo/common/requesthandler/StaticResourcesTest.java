/*
 * Writes the same two web files both into a folder and into a JAR, each on a path containing a
 * space. Every test then reads them through an isolated URLClassLoader, since createResources
 * rebuilds both before each test. Loading by path, by class loader and by URI is covered, as is
 * scanning a base folder into path-handler pairs keyed by resource URI. Serving through those
 * handlers is checked, including after the source has been deleted, along with content-type
 * guessing from file names.
 */
package de.syrazo.common.requesthandler;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.syrazo.common.requesthandler.StaticResources.PathHandlerPair;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Loads, scans and serves resources from a class path folder and from a JAR, both made here under a path with a space.
 * Each resource holds its own name as content.
 */
class StaticResourcesTest {

    private static final String PAGE = "web/index.html";

    private static final String STYLE = "web/css/site.css";

    /**
     * Expected content types, keyed by the path relative to web that scanning yields.
     */
    private static final Map<String, String> CONTENT_TYPES = Map.of("index.html", "text/html", "css/site.css",
            "text/css");

    @TempDir
    File temp;

    private File folder;

    private File jar;

    @BeforeEach
    void createResources() throws IOException {
        // The space in this name and in the JAR's name checks that paths survive URL encoding.
        folder = new File(temp, "class files");
        for (final String name : new String[] { PAGE, STYLE }) {
            final File file = new File(folder, name);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), name.getBytes(UTF_8));
        }
        // The JAR lies beside the folder, not inside it, so deleting one source leaves the other
        // intact.
        jar = new File(folder.getParentFile(), "my site.jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            // webapp shares the prefix web, so a scan of web must not pick up app.js; the
            // two-entry maps asserted below rule that out.
            for (final String name : new String[] { "web/", PAGE, "web/css/", STYLE, "webapp/", "webapp/app.js" }) {
                out.putNextEntry(new JarEntry(name));
                // Directory entries carry no content.
                if (!name.endsWith("/")) {
                    out.write(name.getBytes(UTF_8));
                }
            }
        }
    }

    private static ClassLoader loaderOf(final File classPathEntry) throws MalformedURLException {
        // A null parent keeps the test's own class path out, so only the given folder or JAR is
        // visible.
        return new URLClassLoader(new URL[] { classPathEntry.toURI().toURL() }, null);
    }

    @Test
    void loadsResourceFromFolderAndJar() throws IOException {
        assertEquals(PAGE, StaticResources.loadResource(PAGE, loaderOf(folder)));
        assertArrayEquals(STYLE.getBytes(UTF_8), StaticResources.loadResourceRaw(STYLE, loaderOf(jar)));

        final Thread thread = Thread.currentThread();
        final ClassLoader previous = thread.getContextClassLoader();
        // Without a loader argument, loadResource is expected to use the thread's context class
        // loader; it is restored in finally so later tests see the previous one.
        thread.setContextClassLoader(loaderOf(jar));
        try {
            assertEquals(PAGE, StaticResources.loadResource(PAGE));
        } finally {
            thread.setContextClassLoader(previous);
        }
    }

    @Test
    void loadsResourceRawByURIScheme() throws IOException {
        assertArrayEquals(PAGE.getBytes(UTF_8), StaticResources.loadResourceRaw(new File(folder, PAGE).toURI()));
        // A jar: URI names the archive and the entry separated by "!/".
        assertArrayEquals(STYLE.getBytes(UTF_8),
                StaticResources.loadResourceRaw(URI.create("jar:" + jar.toURI() + "!/" + STYLE)));
        // Schemes other than file and jar are rejected.
        assertThrows(IllegalArgumentException.class,
                () -> StaticResources.loadResourceRaw(URI.create("http://localhost/" + PAGE)));
    }

    @Test
    void scansFolderAndJarIntoRelativePaths() throws IOException {
        for (final File source : new File[] { folder, jar }) {
            final Map<URI, PathHandlerPair> pairs = StaticResources.scanClasspath("web", loaderOf(source));
            final Map<String, Class<?>> handlerTypes = new HashMap<>();
            for (final Map.Entry<URI, PathHandlerPair> entry : pairs.entrySet()) {
                final PathHandlerPair pair = entry.getValue();
                handlerTypes.put(pair.getPath(), pair.getHandler().getClass());
                // each key is a URI that loads the resource itself
                assertArrayEquals(("web/" + pair.getPath()).getBytes(UTF_8),
                        StaticResources.loadResourceRaw(entry.getKey()));
            }
            // A folder source yields file handlers, and a JAR source yields JAR handlers.
            final Class<?> expected = source == folder ? FileStaticRequestHandler.class
                    : JarResourceRequestHandler.class;
            assertEquals(Map.of("index.html", expected, "css/site.css", expected), handlerTypes);
        }
        // A base folder that does not exist is rejected rather than yielding an empty map.
        assertThrows(IllegalArgumentException.class, () -> StaticResources.scanClasspath("missing", loaderOf(folder)));
    }

    @Test
    void servesScannedResources() throws IOException {
        for (final File source : new File[] { folder, jar }) {
            for (final PathHandlerPair pair : StaticResources.scanClasspath("web", loaderOf(source)).values()) {
                // The handlers are called with a null request and caller, so serving static
                // content must not depend on either.
                final IOLITEHTTPResponse response = pair.getHandler().handleRequest(null, null, "");
                assertEquals(200, response.getHTTPStatus());
                assertEquals(CONTENT_TYPES.get(pair.getPath()), response.getContentType());
                assertArrayEquals(("web/" + pair.getPath()).getBytes(UTF_8), response.getContent());
            }
        }
    }

    @Test
    void answersServerErrorWhenResourceIsGone() throws IOException {
        for (final File source : new File[] { folder, jar }) {
            final Map<URI, PathHandlerPair> pairs = StaticResources.scanClasspath("web", loaderOf(source));
            // The source is deleted after scanning, so each handler has to read on request and
            // find nothing.
            FileUtils.forceDelete(source);
            for (final PathHandlerPair pair : pairs.values()) {
                final IOLITEHTTPResponse response = pair.getHandler().handleRequest(null, null, "");
                assertEquals(500, response.getHTTPStatus());
                assertEquals(CONTENT_TYPES.get(pair.getPath()), response.getContentType());
                // The error response keeps the resource's content type but has an empty body.
                assertEquals(0, response.getContent().length);
            }
        }
    }

    @Test
    void guessesContentTypeFromLastExtension() {
        // The extension is matched without regard to case.
        assertEquals("image/png", StaticResources.guessContentType("img/logo.PNG"));
        assertEquals("application/octet-stream", StaticResources.guessContentType("README"));
        // A name that only starts with a dot, or ends in one, counts as having no extension.
        assertEquals("application/octet-stream", StaticResources.guessContentType(".png"));
        assertEquals("application/octet-stream", StaticResources.guessContentType("file."));
        // A dot in a directory name is not taken as the file's extension.
        assertEquals("application/octet-stream", StaticResources.guessContentType("v1.2/README"));
    }
}
