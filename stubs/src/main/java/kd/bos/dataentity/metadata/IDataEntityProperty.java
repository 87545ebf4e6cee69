// Stand-in for the Kingdee Cosmic platform interface of this name (a plain replacement written from msplan's callers).
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
    String getName();

    Class<?> getPropertyType();

    String getAlias();

    LocaleString getDisplayName();

    IDataEntityType getParent();

    /** The position of the property in its entity. */
    int getOrdinal();

    /** The split table group its column is in; null for the entity's own table. */
    String getTableGroup();
}
