// Stand-in for the Kingdee Cosmic platform class of this name: receives the rows of a sheet read by ExcelReader.
package kd.bos.impt;

import java.util.Map;

public abstract class SheetHandler {
    public abstract void handleRow(ParsedRow row);

    public static class ParsedRow {
        private final int rowNum;
        private final Map<Integer, String> data;

        public ParsedRow(int rowNum, Map<Integer, String> data) {
            this.rowNum = rowNum;
            this.data = data;
        }

        public int getRowNum() {
            return rowNum;
        }

        /** column index → cell text, the non-empty cells only. */
        public Map<Integer, String> getData() {
            return data;
        }
    }
}
