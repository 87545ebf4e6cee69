// Stand-in for the Kingdee Cosmic platform class of this name: the status field (A saved, B submitted, C audited).
package kd.bos.entity.property;

public class BillStatusProp extends ComboProp {
}
