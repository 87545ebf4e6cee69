// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.logging;

/** A logger that writes to standard error. */
public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String message) {
        System.err.println("INFO " + name + ": " + message);
    }

    public void warn(String message, Throwable e) {
        System.err.println("WARN " + name + ": " + message + " " + e);
    }

    public void error(Throwable e) {
        System.err.println("ERROR " + name + ": " + e);
    }

    public void error(String message, Throwable e) {
        System.err.println("ERROR " + name + ": " + message + " " + e);
    }
}
