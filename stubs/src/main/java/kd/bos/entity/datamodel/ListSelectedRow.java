// Stand-in for the Kingdee Cosmic platform class of this name: a selected row of a list with its key, number, status and
// main org.
package kd.bos.entity.datamodel;

/**
 * This stub keeps only a few of the values that the platform's ListSelectedRow carries for a
 * selected list row.
 */
public class ListSelectedRow {
    private final Object primaryKeyValue;
    private String number;
    private String name;
    private String billStatus;
    private Long mainOrgId;
    private String entryEntityKey;
    private Object entryPrimaryKeyValue;
    private int rowKey;
    private String billNo;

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

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }

    public Long getMainOrgId() {
        return mainOrgId;
    }

    public void setMainOrgId(Long mainOrgId) {
        this.mainOrgId = mainOrgId;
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

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }
}
