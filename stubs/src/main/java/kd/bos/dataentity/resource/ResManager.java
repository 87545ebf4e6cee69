// Stand-in for the Kingdee Cosmic platform class of this name: returns the default (Chinese) text, formatted with its arguments.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDStringExt(String text, String resourceId, String project, Object... args) {
        return loadKDString(text, resourceId, project, args);
    }

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        if (args == null || args.length == 0) {
            return text;
        }
        try {
            return String.format(text, args);
        } catch (RuntimeException e) {
            return text;
        }
    }
}
