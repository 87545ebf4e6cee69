// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.logging;

/** A logger; the stand-in hands the lines on to log4j. */
public class Log {
    private final org.apache.log4j.Logger logger;

    Log(Class<?> type) {
        this.logger = org.apache.log4j.Logger.getLogger(type);
    }

    public void info(String message, Object... args) {
        logger.info(message);
    }

    public void warn(String message, Object... args) {
        logger.warn(message);
    }

    public void error(String message, Throwable t) {
        logger.error(message, t);
    }

    public void error(String message) {
        logger.error(message);
    }
}
