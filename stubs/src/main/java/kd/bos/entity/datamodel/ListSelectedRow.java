// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.entity.datamodel;

public class ListSelectedRow {
    private final Object primaryKeyValue;
    private String entryEntityKey;
    private Object entryPrimaryKeyValue;
    private int rowKey;
    private String billNo;
    private String billStatus;
    private Object mainOrgId;

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public ListSelectedRow(Object primaryKeyValue, String entryEntityKey, Object entryPrimaryKeyValue, int rowKey) {
        this(primaryKeyValue);
        this.entryEntityKey = entryEntityKey;
        this.entryPrimaryKeyValue = entryPrimaryKeyValue;
        this.rowKey = rowKey;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public String getEntryEntityKey() {
        return entryEntityKey;
    }

    public Object getEntryPrimaryKeyValue() {
        return entryPrimaryKeyValue;
    }

    public int getRowKey() {
        return rowKey;
    }

    /** A list row with its bill number, bill status and main org. */
    public ListSelectedRow(Object primaryKeyValue, String billNo, String billStatus, Object mainOrgId, int rowKey) {
        this(primaryKeyValue);
        this.billNo = billNo;
        this.billStatus = billStatus;
        this.mainOrgId = mainOrgId;
        this.rowKey = rowKey;
    }

    public String getBillNo() {
        return billNo;
    }

    public String getBillStatus() {
        return billStatus;
    }

    public Object getMainOrgId() {
        return mainOrgId;
    }
}
