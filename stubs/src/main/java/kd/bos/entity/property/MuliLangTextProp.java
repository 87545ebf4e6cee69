// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.entity.property;

/** A text in several languages; one language (zh_CN) here, kept as its text. */
public class MuliLangTextProp extends TextProp {
}
