// Stand-in for the Kingdee Cosmic platform class of this name: logs through java.util.logging (warnings and errors only,
// on standard error, so that the start command's output stays what a user sees).
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class LogFactory {
    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return getLog(type.getName());
    }

    public static Log getLog(String name) {
        Logger logger = Logger.getLogger(name);
        logger.setLevel(Level.WARNING);
        return new Log() {
            private void log(Level level, String message, Object... args) {
                Throwable t = args.length > 0 && args[args.length - 1] instanceof Throwable ? (Throwable) args[args.length - 1] : null;
                String text = String.valueOf(message);
                for (Object a : args) {
                    if (a != t && text.contains("{}")) {
                        text = text.replaceFirst("\\{}", java.util.regex.Matcher.quoteReplacement(String.valueOf(a)));
                    }
                }
                logger.log(level, text, t);
            }

            @Override
            public void debug(String message, Object... args) {
                log(Level.FINE, message, args);
            }

            @Override
            public void info(String message, Object... args) {
                log(Level.INFO, message, args);
            }

            @Override
            public void warn(String message, Object... args) {
                log(Level.WARNING, message, args);
            }

            @Override
            public void error(String message, Object... args) {
                log(Level.SEVERE, message, args);
            }

            @Override
            public void error(Throwable t) {
                log(Level.SEVERE, String.valueOf(t), t);
            }
        };
    }
}
