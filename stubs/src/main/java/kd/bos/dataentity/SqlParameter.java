// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.dataentity;

public class SqlParameter {
    private final Object value;

    /** The stand-in's SQL takes its parameters in order: only the value is kept. */
    public SqlParameter(String name, int dbType, Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
