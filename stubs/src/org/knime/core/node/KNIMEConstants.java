/* Stand-in for the host platform's constants class (not the real product): only the installation ID. */
package org.knime.core.node;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;

import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.service.datalocation.Location;

/**
 * Holds the ID of this installation.
 */
public final class KNIMEConstants {

    private static final String DIR_NAME = "com.talbetia.licenses.stubs";

    private static final String FILE_NAME = "instance-id";

    private static String instanceID;

    private KNIMEConstants() {
    }

    /**
     * Returns one ID per installation. It is a random UUID made on the first call and kept in the file
     * {@code com.talbetia.licenses.stubs/instance-id} of the OSGi configuration area (in the user's home
     * directory when there is no configuration area), so later runs of the same installation read it back.
     * If the file cannot be written, the ID lasts only for this run.
     *
     * @return the ID of this installation
     */
    public static synchronized String getKNIMEInstanceID() {
        if (instanceID == null) {
            final Path file = idFile();
            try {
                if (Files.isRegularFile(file)) {
                    final String s = new String(Files.readAllBytes(file), StandardCharsets.UTF_8).trim();
                    if (!s.isEmpty()) {
                        instanceID = s;
                        return instanceID;
                    }
                }
            } catch (IOException ex) {
                NodeLogger.getLogger(KNIMEConstants.class).warn("Could not read " + file + ": " + ex.getMessage(), ex);
            }
            instanceID = UUID.randomUUID().toString();
            try {
                Files.createDirectories(file.getParent());
                Files.write(file, instanceID.getBytes(StandardCharsets.UTF_8));
            } catch (IOException ex) {
                NodeLogger.getLogger(KNIMEConstants.class).warn("Could not write " + file + ": " + ex.getMessage(), ex);
            }
        }
        return instanceID;
    }

    private static Path idFile() {
        Path dir = null;
        try {
            final Location loc = Platform.getConfigurationLocation();
            final URL url = loc == null ? null : loc.getURL();
            if (url != null && "file".equals(url.getProtocol())) {
                dir = new File(url.getPath()).toPath();
            }
        } catch (RuntimeException | LinkageError ex) { // no running platform: use the home directory
            dir = null;
        }
        if (dir == null) {
            dir = Paths.get(System.getProperty("user.home"), "." + DIR_NAME);
            return dir.resolve(FILE_NAME);
        }
        return dir.resolve(DIR_NAME).resolve(FILE_NAME);
    }
}
