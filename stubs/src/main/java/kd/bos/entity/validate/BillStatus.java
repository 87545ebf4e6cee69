// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.entity.validate;

/** A bill's status: A saved, B submitted, C audited. */
public enum BillStatus {
    A, B, C
}
