// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
// The log is written through log4j.
package kd.bos.logging;

import org.apache.log4j.Logger;

public final class LogFactory {
    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        Logger logger = Logger.getLogger(type);
        return new Log() {
            private String text(String message, Object... args) {
                String s = String.valueOf(message);
                for (Object a : args) {
                    if (!(a instanceof Throwable)) {
                        s = s.replaceFirst("\\{}", java.util.regex.Matcher.quoteReplacement(String.valueOf(a)));
                    }
                }
                return s;
            }

            public void info(String message, Object... args) {
                logger.info(text(message, args));
            }

            public void warn(String message, Object... args) {
                logger.warn(text(message, args));
            }

            public void error(String message, Object... args) {
                logger.error(text(message, args));
            }

            public void debug(String message, Object... args) {
                logger.debug(text(message, args));
            }
        };
    }
}
