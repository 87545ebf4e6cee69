// Stand-in for the Kingdee Cosmic platform interface of this name (a plain replacement written from msplan's callers).
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {
    String getName();

    DataEntityPropertyCollection getProperties();

    /** The type that holds this one (a sub-entry's entry); null where the stand-in has no such nesting. */
    default IDataEntityType getParent() {
        return null;
    }
}
