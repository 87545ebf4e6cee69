// Stand-in host: the file service's local folder (JVM property standin.files, target/standin-files by default).
// A url is a path relative to that folder: attachments/<name> for uploads, tempfile/<name> for files to download.
package kd.bos.standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public final class Files {
    private Files() {
    }

    public static Path path(String url) {
        return Paths.get(System.getProperty("standin.files", "target/standin-files")).resolve(url).toAbsolutePath();
    }

    public static String save(String folder, String name, InputStream in) {
        String url = folder + "/" + name;
        try {
            java.nio.file.Files.createDirectories(path(folder));
            java.nio.file.Files.copy(in, path(url), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return url;
    }

    public static InputStream open(String url) {
        try {
            return java.nio.file.Files.newInputStream(path(url));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
