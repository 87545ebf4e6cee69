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
import kd.bos.standin.Session;
import kd.bos.form.control.events.RowClickEventListener;

/** An entry's grid: the rows the user selected, cell-click listeners and column settings (headers). */
public class EntryGrid extends Control {
    private final List<CellClickListener> cellClickListeners = new ArrayList<>();
    private int[] selectRows = new int[0];
    private final Map<String, Map<String, Object>> columns = new LinkedHashMap<>();

    public void selectRows(int... rows) {
        selectRows = rows.clone();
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

    public void addCellClickListener(CellClickListener l) {
        cellClickListeners.add(l);
    }

    /** The user clicks a cell of the grid. */
    public void cellClick(String fieldKey, int row) {
        CellClickEvent e = new CellClickEvent(this, fieldKey, row);
        for (CellClickListener l : new ArrayList<>(cellClickListeners)) {
            l.cellClick(e);
        }
    }

    public void addRowClickListener(RowClickEventListener listener) {
        addListener(listener);
    }

    public void selectRows(int row, boolean focus) {
        selectRows(row);
    }

    public void selectRows(int[] rows, int focusRow) {
        selectRows = rows.clone();
    }

    public void setMustInput(String fieldKey, boolean mustInput) {
    }

    private int pageIndex = 1;

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public IDataModel getModel() {
        return view.getModel();
    }
}
