// Stand-in for the Kingdee Cosmic platform class of this name: temporary files kept in the stand-in's local folder.
package kd.bos.cache;

import java.io.InputStream;

import kd.bos.standin.Files;

public class TempFileCache {
    public String saveAsUrl(String name, InputStream in, int timeout) {
        return Files.save("tempfile", name, in);
    }
}
