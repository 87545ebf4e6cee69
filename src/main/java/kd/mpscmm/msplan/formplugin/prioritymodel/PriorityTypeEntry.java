/*
 * Holds one priority element row as plain fields: element id, name, element type, business object
 * and sort. The field names match the entry keys that the list plugin copies between types and
 * models. There is a no-argument constructor and an all-fields constructor, plus one getter and
 * one setter per field, with no checks or conversion.
 */
package kd.mpscmm.msplan.formplugin.prioritymodel;

public class PriorityTypeEntry {

    //elementid -> 要素
    private long elementid;

    //elementname -> 要素名称
    private String elementname;

    //elementtype -> 要素类别
    private String elementtype;

    //elementobject -> 要素业务对象
    private String elementobject;

    //sort -> 排序
    private String sort;

    public PriorityTypeEntry(){
    }

    /**
     * Each argument is assigned unchanged; with the no-argument constructor, elementid stays 0 and
     * the string fields stay null until set.
     */
    public PriorityTypeEntry(long elementid, String elementname, String elementtype, String elementobject, String sort) {
        this.elementid = elementid;
        this.elementname = elementname;
        this.elementtype = elementtype;
        this.elementobject = elementobject;
        this.sort = sort;
    }

    public long getElementid() {
        return elementid;
    }

    public void setElementid(long elementid) {
        this.elementid = elementid;
    }

    public String getElementname() {
        return elementname;
    }

    public void setElementname(String elementname) {
        this.elementname = elementname;
    }

    public String getElementtype() {
        return elementtype;
    }

    public void setElementtype(String elementtype) {
        this.elementtype = elementtype;
    }

    public String getElementobject() {
        return elementobject;
    }

    public void setElementobject(String elementobject) {
        this.elementobject = elementobject;
    }

    public String getSort() {
        return sort;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }
}
