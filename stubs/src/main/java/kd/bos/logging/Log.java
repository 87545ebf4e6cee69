// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.logging;

public interface Log {
    void info(String message);

    void error(Object message);

    void error(String message, Throwable t);
}
