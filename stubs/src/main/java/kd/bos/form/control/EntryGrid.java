// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.form.control;

import kd.bos.form.control.events.RowClickEventListener;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];

    public void addRowClickListener(RowClickEventListener listener) {
        addListener(listener);
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    public void selectRows(int row) {
        selectRows = row < 0 ? new int[0] : new int[]{row};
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
}
