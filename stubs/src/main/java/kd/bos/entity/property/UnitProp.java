// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.entity.property;

/** A measure-unit field: base data of bd_measureunits. */
public class UnitProp extends BasedataProp {
}
