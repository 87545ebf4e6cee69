// Stand-in for the Kingdee Cosmic platform class of this name: where a reference was found (entity, column, table).
package kd.bos.basedataref;

public class RefenceKey {
    private final String refEntityKey;
    private final String refCol;
    private final String refTable;

    public RefenceKey(String refEntityKey, String refCol, String refTable) {
        this.refEntityKey = refEntityKey;
        this.refCol = refCol;
        this.refTable = refTable;
    }

    public String getRefEntityKey() {
        return refEntityKey;
    }

    public String getRefCol() {
        return refCol;
    }

    public String getRefTable() {
        return refTable;
    }
}
