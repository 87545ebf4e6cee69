// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.logging;

import org.apache.log4j.Logger;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        Logger logger = Logger.getLogger(type);
        return new Log() {
            public void info(String message) {
                logger.info(message);
            }

            public void error(Object message) {
                logger.error(message);
            }

            public void error(String message, Throwable t) {
                logger.error(message, t);
            }
        };
    }
}
