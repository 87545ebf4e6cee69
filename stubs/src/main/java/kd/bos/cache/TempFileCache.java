// Stand-in for the Kingdee Cosmic platform class of this name: temporary files kept in a local folder; the url of a file
// is its path there (the stand-in does not expire them).
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

public class TempFileCache {
    static final Path ROOT = Paths.get(System.getProperty("java.io.tmpdir"), "msplan-files");

    public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
        try {
            Path dir = Files.createDirectories(ROOT.resolve(UUID.randomUUID().toString()));
            Path file = dir.resolve(name);
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
            return file.toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public InputStream getInputStream(String url) {
        try {
            return Files.newInputStream(Paths.get(url));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
