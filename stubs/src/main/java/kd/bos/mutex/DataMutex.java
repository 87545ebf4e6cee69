// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.mutex;

import java.io.Closeable;
import java.io.IOException;
import java.util.Map;

public interface DataMutex extends Closeable {
    boolean require(String dataObjId, String appId, String entityKey, String groupId, boolean isStrict);

    boolean release(String dataObjId, String entityKey, String groupId);

    Map<String, String> getLockInfo(String dataObjId, String appId, String entityKey);

    @Override
    void close() throws IOException;
}
