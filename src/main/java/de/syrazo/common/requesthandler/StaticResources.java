package de.syrazo.common.requesthandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;

import javax.annotation.Nonnull;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.Validate;
import org.eclipse.core.runtime.FileLocator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class supporting static resources for HTTP pages. Static resources are html pages, images etc. that do not
 * change. They are looked up on the classpath and each one is paired with an {@link IOLITEHTTPRequestHandler} that
 * delivers it.
 * 
 * Typically, the following resources are loaded:
 * <ul>
 * <li>Images (.jpeg, .png, .gif)</li>
 * <li>CSS files (.css)</li>
 * <li>Ecma script(.js) or JSON data (.json)</li>
 * <li>HTML data (.html)</li>
 * <li>XML data (.xml)</li>
 * </ul>
 * 
 */
public final class StaticResources {

    /**
     * A Map entry containing all the information needed to register a path-handler pair with the plugin.
     * 
     * 
     */
    public static final class PathHandlerPair {

        private final String path;

        private final IOLITEHTTPRequestHandler handler;

        /**
         * @param path
         *            The path relative to the scanned base path. Path must not be <code>null</code>.
         * @param handler
         *            The handler to use for the path. Handler must not be <code>null</code>.
         */
        public PathHandlerPair(final String path, final IOLITEHTTPRequestHandler handler) {
            this.path = Validate.notNull(path, "path");
            this.handler = Validate.notNull(handler, "handler");
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String toString() {
            final StringBuilder builder = new StringBuilder();
            builder.append(PathHandlerPair.class.getSimpleName());
            builder.append(" (path : ");
            builder.append(this.getPath());
            builder.append(", handler : ");
            builder.append(this.getHandler());
            builder.append(")");
            return builder.toString();
        }

        /**
         * @return the path
         */
        public final String getPath() {
            return this.path;
        }

        /**
         * @return the handler
         */
        public final IOLITEHTTPRequestHandler getHandler() {
            return this.handler;
        }
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(StaticResources.class);

    private static final String SCHEME_BUNDLERESOURCE = "bundleresource";

    private static final String SCHEME_FILE = "file";

    private static final String SCHEME_FILE_PREFIX = SCHEME_FILE + ':';

    public static final String SCHEME_JAR = "jar";

    public static final String SCHEME_JAR_PREFIX = SCHEME_JAR + ':';

    public static final String JAR_PACKAGE_INDICATOR = "!/";

    private StaticResources() {
        // this is a utility class, so there is no need for an instance.
    }

    /**
     * Returns the static resource, using the context classloader of the current thread.
     * 
     * @param resourcePath
     *            Path to the static resource. A resource path is a "/"-separated path name that identifies a resource.
     * @return The content of the resource.
     * @throws IOException
     *             If an I/O exception occurs reading the resource.
     */
    public static String loadResource(final String resourcePath) throws IOException {
        return loadResource(resourcePath, null);
    }

    /**
     * Returns the static resource.
     * 
     * @param resourcePath
     *            Path to the static resource. A resource path is a "/"-separated path name that identifies a resource.
     * @param classLoader
     *            ClassLoader used to load the resource from. May be <code>null</code>. If null, the context classloader
     *            of the current thread is used.
     * @return The content of the resource.
     * @throws IOException
     *             If an I/O exception occurs reading the resource.
     */
    public static String loadResource(final String resourcePath, final ClassLoader classLoader)
            throws IOException {
        Validate.notNull(resourcePath, "resourcePath");
        final byte[] raw = loadResourceRaw(resourcePath, classLoader);
        try {
            // The bytes are always decoded as UTF-8, whatever their actual encoding. The catch is
            // not expected to run, since every Java platform supports UTF-8.
            return new String(raw, "UTF-8");
        } catch (final UnsupportedEncodingException e) {
            throw new IllegalStateException(MessageFormat.format(
                    "''{0}'' seems to be an invalid charset string.", "UTF-8"), e);
        }
    }

    /**
     * Returns the static resource.
     * 
     * @param resourcePath
     *            Path to the static resource. A resource path is a "/"-separated path name that identifies a resource.
     * @param classLoader
     *            ClassLoader used to load the resource from. May be <code>null</code>. If null, the context classloader
     *            of the current thread is used.
     * @return The content of the resource.
     * @throws IOException
     *             If an I/O exception occurs reading the resource.
     */
    @Nonnull
    public static byte[] loadResourceRaw(final String resourcePath, final ClassLoader classLoader)
            throws IOException {
        Validate.notNull(resourcePath, "resourcePath");
        final URI resourceURI = getResourceURI(resourcePath, classLoader);
        // getResourceURI yields null for a missing resource or a URL that is not a valid URI. The
        // overload below then fails its null check.
        return loadResourceRaw(resourceURI);
    }

    /**
     * Returns the static resource.
     * 
     * @param resourceURI
     *            URI of the resource.
     * @return The content of the resource.
     * @throws IOException
     *             If an I/O exception occurs reading the resource.
     */
    @Nonnull
    public static byte[] loadResourceRaw(final URI resourceURI) throws IOException {
        Validate.notNull(resourceURI, "resourceURI");

        // resources from JAR files need special handling:
        final String resourceURIScheme = resourceURI.getScheme();
        if (SCHEME_JAR.equalsIgnoreCase(resourceURIScheme)) {
            // toString keeps percent-escapes; getSchemeSpecificPart would decode them, e.g. "%20"
            // to a space, which URI.create rejects. Example: "jar:file:/opt/app.jar!/web/a.css"
            // gives containedPath "web/a.css" and package URI "file:/opt/app.jar".
            String uriAsString = resourceURI.toString(); // NOT getSchemeSpecificPart!
            final int indicatorIndex = uriAsString.indexOf(JAR_PACKAGE_INDICATOR);
            if (indicatorIndex > -1) {
                final String containedPath = uriAsString
                        .substring(indicatorIndex + JAR_PACKAGE_INDICATOR.length());
                uriAsString = uriAsString.substring(0, indicatorIndex);
                if (uriAsString.startsWith(SCHEME_JAR_PREFIX)) {
                    uriAsString = uriAsString.substring(SCHEME_JAR_PREFIX.length());
                }

                final URI packageURI = URI.create(uriAsString);
                final JarFile jarFile = new JarFile(new File(packageURI));
                final byte[] content;
                try {
                    final ZipEntry jarEntry = jarFile.getEntry(containedPath);
                    final InputStream inputStream = jarFile.getInputStream(jarEntry);
                    try {
                        content = IOUtils.toByteArray(inputStream);
                    } finally {
                        inputStream.close();
                    }
                } finally {
                    // Closed even when reading the entry fails; the inner finally has already
                    // closed the entry stream.
                    jarFile.close(); // close file
                }
                return content;
            }
            return Files.readAllBytes(Paths.get(resourceURI));
        } else if (SCHEME_FILE.equalsIgnoreCase(resourceURIScheme)) {
            return Files.readAllBytes(Paths.get(resourceURI));
        } else if (SCHEME_BUNDLERESOURCE.equalsIgnoreCase(resourceURIScheme)) {
            try {
                // we must convert the bundleresource:// to a file:// as
                // bundleresource URIs are not supported by java.nio
                return Files.readAllBytes(Paths.get(FileLocator.resolve(resourceURI.toURL()).toURI()));
            } catch (final URISyntaxException e) {
                throw new IllegalArgumentException(
                        MessageFormat.format("URI syntax error: {0}", e.getMessage()), e);
            }
        } else {
            throw new IllegalArgumentException(MessageFormat.format("Unknown scheme in URI ''{0}''",
                    resourceURI));
        }
    }

    private static URI getResourceURI(final String resourcePath, final ClassLoader classLoader) {
        final URL resourceURL;
        if (classLoader == null) {
            // With no loader given, the calling thread's context class loader is used, so the
            // result depends on which thread calls.
            resourceURL = Thread.currentThread().getContextClassLoader().getResource(resourcePath);
        } else {
            resourceURL = classLoader.getResource(resourcePath);
        }
        if (resourceURL == null) {
            return null; // the requested resource does not exist in the classloader
        }

        try {
            return resourceURL.toURI();
        } catch (final URISyntaxException e) {
            return null;
        }
    }

    /**
     * Scans the classpath's resource folder for resources and returns a Map containing the URIs of all resources and the
     * corresponding handler that delivers the resource as a Map entry.
     * 
     * @param resourcesBaseDirectory
     *            Name of the resources folder. This name must not be <code>null</code>.
     * @return An map containing a path-handler pair for every resource in resourcesBasePath and below. If an I/O error
     *         occurs, this map is empty.
     */
    public static Map<URI, PathHandlerPair> scanClasspath(final String resourcesBaseDirectory) {
        return scanClasspath(resourcesBaseDirectory, null);
    }

    /**
     * Scans the classpath's resource folder for resources and returns a Map containing the URIs of all resources and the
     * corresponding handler that delivers the resource as a Map entry.
     * 
     * @param resourcesBaseDirectory
     *            Name of the resources folder. This name must not be <code>null</code>.
     * @param classLoader
     *            ClassLoader used to scan the resources from. May be <code>null</code>. If null, the context
     *            classloader of the current thread is used.
     * @return An map containing a path-handler pair for every resource in resourcesBasePath and below. If an I/O error
     *         occurs, this map is empty.
     */
    public static Map<URI, PathHandlerPair> scanClasspath(final String resourcesBaseDirectory,
            final ClassLoader classLoader) {
        Validate.notNull(resourcesBaseDirectory, "resourcesBaseDirectory must be not null");
        try {
            return scanClasspathInternal(resourcesBaseDirectory, classLoader);
        } catch (final IOException e) {
            // Only I/O errors produce the empty map. A base directory that cannot be found still
            // throws IllegalArgumentException, and an unsupported scheme throws
            // IllegalStateException.
            LOGGER.error("Exception while scanning the classpath. Returning empty map.", e);
            return new HashMap<>();
        }
    }

    private static Map<URI, PathHandlerPair> scanClasspathInternal(final String resourcesBaseDirectory,
            final ClassLoader classLoader) throws IOException {

        assert resourcesBaseDirectory != null : "resourcesBaseDirectory must be not null";

        final URI resourcesBaseURI = getResourceURI(resourcesBaseDirectory, classLoader);
        if (resourcesBaseURI == null) {
            throw new IllegalArgumentException("resource path is invalid: " + resourcesBaseDirectory);
        }

        final Map<URI, PathHandlerPair> files = new HashMap<URI, StaticResources.PathHandlerPair>();

        // switch behaviour based on protocol
        final String uriScheme = resourcesBaseURI.getScheme();
        if (SCHEME_JAR.equalsIgnoreCase(uriScheme)) {

            // get the URI string
            final String uriFilePath = resourcesBaseURI.getRawSchemeSpecificPart();

            // convert the class path like URI into an URI string that we can use to initialize a file from
            final int indicatorIndex = uriFilePath.indexOf(JAR_PACKAGE_INDICATOR);
            if (indicatorIndex > -1) {
                String jarPath = uriFilePath.substring(0, indicatorIndex);

                // the JAR path may carry a "jar:" prefix, so it must be replaced by "file:"
                if (jarPath.startsWith(SCHEME_JAR_PREFIX)) {
                    // Example: a nested "jar:/opt/app.jar" becomes "file:/opt/app.jar". A bare
                    // "/opt/app.jar" gets "file:" prepended.
                    jarPath = SCHEME_FILE_PREFIX + jarPath.substring(SCHEME_JAR_PREFIX.length());
                } else if (!jarPath.startsWith(SCHEME_FILE_PREFIX)) {
                    jarPath = SCHEME_FILE_PREFIX + jarPath;
                }

                // scan the JAR for files within the selected base path
                scanForFilesInJar(resourcesBaseDirectory, jarPath, files, classLoader);
                // A jar URI without "!/" does not return here. It falls through to the
                // unknown-scheme exception at the end.
                return files;
            }
        } else if (SCHEME_FILE.equalsIgnoreCase(uriScheme)) {
            // run the recursive scan
            final File resourcesBasePath = Paths.get(resourcesBaseURI).toFile();
            // File.toURI appends "/" for an existing directory, so the base becomes e.g.
            // "file:/srv/web/". The file "file:/srv/web/css/a.css" then gets the relative path
            // "css/a.css".
            scanForFiles(resourcesBasePath.toURI().toString(), resourcesBasePath, files);
            return files;

        } else if (SCHEME_BUNDLERESOURCE.equalsIgnoreCase(uriScheme)) {
            // 1. resolve the bundle resource url
            // 2. convert the URL to an URI
            final File resourcesBasePath;
            try {
                // new File(URI) accepts only file: URIs, so the resolved bundle URL must point to
                // a file on disk. Otherwise IllegalArgumentException propagates.
                resourcesBasePath = new File(FileLocator.resolve(resourcesBaseURI.toURL()).toURI());
            } catch (final URISyntaxException e) {
                throw new IllegalStateException("URI syntax error", e);
            }

            // run the recursive scan, taking care of the correct absolute path for the base path
            scanForFiles(resourcesBasePath.toURI().toString(), resourcesBasePath, files);
            return files;
        }

        throw new IllegalStateException(MessageFormat.format("Unknown URI scheme ''{0}'' in URI: {1}",
                uriScheme, resourcesBaseURI));

    }

    private static void scanForFilesInJar(final String resourcesBaseDirectory, final String jarPath,
            final Map<URI, PathHandlerPair> output, final ClassLoader classLoader) throws IOException {

        final File jarFile;
        try {
            jarFile = Paths.get(URI.create(jarPath)).toFile();
        } catch (final IllegalArgumentException e) {
            final String message = MessageFormat.format(
                    "Failed to construct JAR file from path '{0}' due to an unexpected error", jarPath);
            LOGGER.error(message, e);
            throw new IllegalArgumentException(message, e);
        }

        // make sure that the base directory ends with a '/'
        String basePath = resourcesBaseDirectory;
        // The trailing slash keeps "web" from matching entries of a sibling such as "webapp/x.js";
        // "web" becomes "web/".
        if (!basePath.endsWith("/")) { //$NON-NLS-1$
            basePath += "/"; //$NON-NLS-1$
        }

        final JarFile jar = new JarFile(jarFile);
        try {

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Loading resources from {}", jar.getName()); //$NON-NLS-1$
            }

            long time = System.nanoTime();

            // iterate over the content of this jar
            final Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                final JarEntry entry = entries.nextElement();
                final String name = entry.getName();

                // skip directories and anything outside the base path
                if (name.endsWith("/") || !name.startsWith(basePath)) {
                    continue;
                }

                // The map key is the URI the class loader reports for this entry name, in the form
                // loadResourceRaw accepts.
                final URI resourceURI = getResourceURI(name, classLoader);
                final String resourceURIPath = resourceURI.toString();

                // strip the base path from the entry path
                final String relativePath = name.replaceFirst(Pattern.quote(basePath), ""); //$NON-NLS-1$

                // The handler keeps the File and entry name, not this JarFile. This JarFile is
                // closed after the scan, and the handler reopens the JAR per request.
                final IOLITEHTTPRequestHandler handler = new JarResourceRequestHandler(
                        guessContentType(resourceURIPath), jarFile, name);
                final PathHandlerPair resourceHandlerPair = new PathHandlerPair(relativePath, handler);
                output.put(resourceURI, resourceHandlerPair);
            }

            time = System.nanoTime() - time;

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Done loading resources from {} in {}ms", jar.getName(), //$NON-NLS-1$
                        TimeUnit.NANOSECONDS.toMillis(time));
            }
        } finally {
            jar.close();
        }
    }

    /**
     * Scans a folder for resources and returns a Map containing all resources and the corresponding handler that delivers
     * the resource as a Map entry.
     * 
     * @param basePath
     *            Base path used to determine the relative path of a resource. This path is used internally for recursion.
     *            This value must not be <code>null</code>.
     * @param directoryPath
     *            Path of the resources folder. This folder is scanned for directories and files. Files are returned Map
     *            entries with their relative path to basePath as path string.
     * @param output
     *            Map that is filled with the scanned resources. This map is modified by this method! This value may not be
     *            <code>null</code>.
     */
    public static void scanForFiles(final String basePath, final File directoryPath,
            final Map<URI, PathHandlerPair> output) throws IOException {
        Validate.notNull(basePath, "basePath");
        Validate.notNull(directoryPath, "directoryPath");
        Validate.notNull(output, "output");

        // listFiles returns null when the path is not a readable directory. The scan then adds
        // nothing and throws nothing.
        final File[] directoryFiles = directoryPath.listFiles();

        if (directoryFiles == null) {
            return;
        }

        // iterate over all the entries in the current directory
        for (final File file : directoryFiles) {

            // if the current entry is a directory, recurse.
            if (file.isDirectory()) {
                // The unchanged basePath is passed down, so relative paths are always measured
                // from the top directory, not the current one.
                scanForFiles(basePath, file, output);
            } else {
                // If this entry is a file, put it into the result map.

                // Convert file to URI
                final URI uri = file.toURI();
                final String uriPath = uri.toString();
                final String relativePath = uriPath.replaceFirst(Pattern.quote(basePath), ""); //$NON-NLS-1$

                final IOLITEHTTPRequestHandler handler = new FileStaticRequestHandler(
                        guessContentType(uriPath), uri);
                final PathHandlerPair resourceHandlerPair = new PathHandlerPair(relativePath, handler);
                // Keys are absolute file URIs, so each file gets exactly one entry.
                output.put(uri, resourceHandlerPair);
            }
        }
    }

    @Nonnull
    public static String guessContentType(final String uriPath) {
        // now, let's map file extensions to content types
        final int fileExtensionIndex = uriPath.lastIndexOf('.');
        // The index must be past position 0 and leave at least one character after the dot.
        // "logo.PNG" gives "png"; ".png" and "file." fall through to the default.
        if (fileExtensionIndex > 0 && fileExtensionIndex + 1 < uriPath.length()) {
            // A fixed locale makes case folding independent of the platform default; ASCII
            // extensions like "JPG" always become "jpg".
            final String fileExtension = uriPath.substring(fileExtensionIndex + 1).toLowerCase(
                    Locale.GERMANY);

            if (fileExtension.equals("png")) {
                return "image/png";
            } else if (fileExtension.equals("jpg") || fileExtension.equals("jpeg")) {
                return "image/jpeg";
            } else if (fileExtension.equals("gif")) {
                return "image/gif";
            } else if (fileExtension.equals("js")) {
                return "application/javascript";
            } else if (fileExtension.equals("json")) {
                return "application/json";
            } else if (fileExtension.equals("css")) {
                return "text/css";
            } else if (fileExtension.equals("html")) {
                return "text/html";
            } else if (fileExtension.equals("xml")) {
                return "text/xml";
            } else if (fileExtension.equals("otf")) {
                return "font/otf";
            } else if (fileExtension.equals("svg")) {
                return "image/svg+xml";
            }
        }
        // Used for unknown, missing or empty extensions, and also when the last dot sits in a
        // directory name, e.g. "v1.2/README".
        return "application/octet-stream";
    }

}
