// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;

/** A field of a form (as opposed to an entry or the primary key). */
public interface IFieldHandle {
    LocaleString getDisplayName();
}
