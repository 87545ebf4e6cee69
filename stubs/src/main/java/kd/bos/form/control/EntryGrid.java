// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CellStyle;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.standin.Session;

/** An entry's grid: the rows the user selected, row, cell and hyperlink listeners and column settings (headers). */
public class EntryGrid extends Control {
    private final List<CellClickListener> cellClickListeners = new ArrayList<>();
    private int[] selectRows = new int[0];
    private final Map<String, Map<String, Object>> columns = new LinkedHashMap<>();
    private final Map<String, Boolean> mustInputs = new LinkedHashMap<>();

    public void selectRows(int... rows) {
        // the client ignores rows the entry does not have
        selectRows = java.util.Arrays.stream(rows).filter(r -> r >= 0 && r < view.getModel().getEntryRowCount(key)).toArray();
        rows = selectRows;
        if (rows.length > 0) {
            view.getModel().setEntryCurrentRowIndex(key, rows[0]);
        }
    }

    public void selectRows(int row) {
        selectRows(row < 0 ? new int[0] : new int[]{row});
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public List<CellClickListener> getCellClickListeners() {
        return cellClickListeners;
    }

    public void setColumnProperty(String column, String property, Object value) {
        columns.computeIfAbsent(column, c -> new LinkedHashMap<>()).put(property, value);
        Session.print("  [" + key + "] " + column + " " + property + " = " + value);
    }

    public Map<String, Map<String, Object>> getColumns() {
        return columns;
    }

    /** Paints cells: the user sees each cell's colour. */
    public void setCellStyle(List<CellStyle> styles) {
        List<String> cells = new ArrayList<>();
        for (CellStyle c : styles) {
            cells.add(c.getFieldKey() + "[" + c.getRow() + "]=" + c.getBackColor());
        }
        Session.print("  [" + key + "] colours " + String.join(", ", cells));
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public void addCellClickListener(CellClickListener l) {
        cellClickListeners.add(l);
    }

    /** The user clicks a cell of the grid (its row becomes the entry's current row). */
    public void cellClick(String fieldKey, int row) {
        getModel().setEntryCurrentRowIndex(key, row);
        CellClickEvent e = new CellClickEvent(this, fieldKey, row);
        for (CellClickListener l : new ArrayList<>(cellClickListeners)) {
            l.cellClick(e);
        }
    }

    public void addRowClickListener(RowClickEventListener listener) {
        addListener(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        addListener(listener);
    }

    /** The user clicks rows (the last one is the current row), or double-clicks one. */
    public void rowClick(int[] rows, boolean doubleClick) {
        selectRows(rows, rows.length - 1);
        RowClickEvent e = new RowClickEvent(this, rows.length == 0 ? -1 : rows[rows.length - 1]);
        for (RowClickEventListener l : getListeners(RowClickEventListener.class)) {
            if (doubleClick) {
                l.entryRowDoubleClick(e);
            } else {
                l.entryRowClick(e);
            }
        }
    }

    /** The user clicks the hyperlink of a cell. */
    public void hyperLinkClick(String fieldName, int row) {
        getModel().setEntryCurrentRowIndex(key, row);
        HyperLinkClickEvent e = new HyperLinkClickEvent(this, fieldName, row);
        for (HyperLinkClickListener l : getListeners(HyperLinkClickListener.class)) {
            l.hyperLinkClick(e);
        }
    }

    public void selectRows(int row, boolean focus) {
        selectRows(row);
    }

    public void selectRows(int[] rows, int focusRow) {
        selectRows = rows.clone();
        if (rows.length > 0) {
            getModel().setEntryCurrentRowIndex(key, focusRow >= 0 && focusRow < rows.length ? rows[focusRow] : rows[0]);
        }
    }

    public void clearEntryState() {
        selectRows = new int[0];
    }

    public EntryState getEntryState() {
        return new EntryState(selectRows.clone());
    }

    /** Makes a column of the grid must-input (or not): save then refuses a row without its value. */
    public void setMustInput(String fieldKey, boolean mustInput) {
        mustInputs.put(fieldKey, mustInput);
    }

    /** The must-input settings made at run time, column → must-input. */
    public Map<String, Boolean> getMustInputs() {
        return mustInputs;
    }

    private int pageIndex = 1;

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    /** What the user has selected in the grid. */
    public static class EntryState {
        private final int[] selectedRows;

        EntryState(int[] selectedRows) {
            this.selectedRows = selectedRows;
        }

        public int[] getSelectedRows() {
            return selectedRows;
        }
    }
}
