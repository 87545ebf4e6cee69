// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.dataentity.entity;

/** A multi-language value as the ORM holds it. */
public class OrmLocaleValue extends LocaleString {
    private static final long serialVersionUID = 1L;
}
