// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.entity.property;

/** A text field with one value per language (kept in the entity's "_l" table). */
public class MuliLangTextProp extends TextProp {
}
