// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.form.control;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The grid of a sub-entry; operation columns may hide their items on some rows. */
public class SubEntryGrid extends EntryGrid {
    private final Map<Integer, Set<String>> hiddenItems = new HashMap<>();

    public void hideOperateItems(String operateColumn, int row, List<String> itemKeys) {
        hiddenItems.computeIfAbsent(row, r -> new HashSet<>()).addAll(itemKeys);
    }

    public boolean isItemHidden(int row, String itemKey) {
        return hiddenItems.getOrDefault(row, Set.of()).contains(itemKey);
    }

    /** The rows are drawn again (their data changed): items are shown until hidden anew. */
    public void redraw() {
        hiddenItems.clear();
    }
}
