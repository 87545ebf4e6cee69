// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.form;

public interface IClientViewProxy {
    void addAction(String actionName, Object param);

    default void invokeControlMethod(String key, String methodName, Object... args) {
    }
}
