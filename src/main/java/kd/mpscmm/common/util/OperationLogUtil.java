/*
 * Writes a business operation as one info log line, "name: description".
 */
package kd.mpscmm.common.util;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 业务操作日志
 */
public class OperationLogUtil {

    private static final Log log = LogFactory.getLog(OperationLogUtil.class);

    public static void addLog(String opName, String opDesc) {
        // Nothing is persisted; the entry goes only to the logger.
        log.info(opName + ": " + opDesc);
    }
}
