/*
 * Builds a bundle as a plain directory in a temporary folder, with two web files and a
 * hand-written manifest. It then starts an OSGi framework found through ServiceLoader and installs
 * both the bundle that holds FileLocator and the web bundle. Finally it calls scanClasspath and
 * loadResourceRaw through reflection on the bundle's own copy of StaticResources. Both files must
 * map to FileStaticRequestHandler under paths relative to web, and raw loading must return the
 * file's bytes.
 */
package de.syrazo.common.requesthandler;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.eclipse.core.runtime.FileLocator;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.framework.wiring.BundleWiring;

/**
 * Runs the bundleresource branch of {@link StaticResources} inside an Equinox framework, from a directory bundle that
 * holds a web folder and takes the compiled library from target/classes.
 */
class BundleResourceTest {

    /**
     * These packages are both imported by the bundle and exported by the system bundle, so the
     * bundle's copy of the library resolves them from the test class path.
     */
    private static final String IMPORTS = "org.apache.commons.io,org.apache.commons.lang3,org.slf4j";

    @TempDir
    File temp;

    @Test
    void scansAndLoadsBundleResources() throws Exception {
        final File bundleFolder = new File(temp, "bundle");
        // Each file holds its own relative name as content, which lets the assertions compare
        // bytes with the name.
        for (final String name : new String[] { "web/index.html", "web/css/site.css" }) {
            final File file = new File(bundleFolder, name);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), name.getBytes(UTF_8));
        }
        final Manifest manifest = new Manifest();
        final Attributes attributes = manifest.getMainAttributes();
        attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        attributes.putValue(Constants.BUNDLE_MANIFESTVERSION, "2");
        attributes.putValue(Constants.BUNDLE_SYMBOLICNAME, "web.bundle");
        // FileLocator's bundle must be installed and started below, or this requirement leaves the
        // bundle unresolved.
        attributes.putValue(Constants.REQUIRE_BUNDLE, "org.eclipse.equinox.common");
        attributes.putValue(Constants.IMPORT_PACKAGE, IMPORTS);
        // The external entry is the code source of StaticResources, so the bundle's class loader
        // defines its own copy of the library instead of delegating to the test's.
        attributes.putValue(Constants.BUNDLE_CLASSPATH, ".,external:"
                + new File(StaticResources.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        new File(bundleFolder, "META-INF").mkdir();
        try (OutputStream out = new FileOutputStream(new File(bundleFolder, "META-INF/MANIFEST.MF"))) {
            manifest.write(out);
        }

        // The first FrameworkFactory on the class path is used, and its storage lives under the
        // temporary folder so every run starts empty.
        final Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(
                Map.of(Constants.FRAMEWORK_STORAGE, new File(temp, "storage").getAbsolutePath(),
                        Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, IMPORTS));
        framework.start();
        try {
            final BundleContext context = framework.getBundleContext();
            context.installBundle(FileLocator.class.getProtectionDomain().getCodeSource().getLocation().toString())
                    .start();
            // The folder is installed by reference, so its resources stay where the test wrote
            // them.
            final Bundle bundle = context.installBundle("reference:" + bundleFolder.toURI());
            bundle.start();
            final ClassLoader loader = bundle.adapt(BundleWiring.class).getClassLoader();
            // This Class is distinct from the test's StaticResources, so every member is reached
            // through reflection and results are handled as Object.
            final Class<?> resources = loader.loadClass(StaticResources.class.getName());

            final Map<?, ?> pairs = (Map<?, ?>) resources.getMethod("scanClasspath", String.class, ClassLoader.class)
                    .invoke(null, "web", loader);
            final Map<Object, String> handlerTypes = new HashMap<>();
            for (final Object pair : pairs.values()) {
                final Object handler = pair.getClass().getMethod("getHandler").invoke(pair);
                // Handler types are compared by simple name, because their Class objects come from
                // the bundle's loader.
                handlerTypes.put(pair.getClass().getMethod("getPath").invoke(pair),
                        handler.getClass().getSimpleName());
            }
            assertEquals(Map.of("index.html", "FileStaticRequestHandler", "css/site.css", "FileStaticRequestHandler"),
                    handlerTypes);
            // The full path including web is passed here, while the scanned paths above are
            // relative to web.
            assertArrayEquals("web/index.html".getBytes(UTF_8), (byte[]) resources
                    .getMethod("loadResourceRaw", String.class, ClassLoader.class)
                    .invoke(null, "web/index.html", loader));
        } finally {
            framework.stop();
            // Waits up to 10000 milliseconds so the framework releases its storage before the
            // temporary folder is removed.
            framework.waitForStop(10000);
        }
    }
}
