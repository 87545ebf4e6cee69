// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.designer.property;

/** The designer's editor of combo items; msplan uses only the bean type it serialises them with. */
public class ComboItemsEditPlugin {
    public static class ComboJsonSerializer {
    }
}
