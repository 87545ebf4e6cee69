// Stand-in for the Kingdee Cosmic platform class of this name: entity types read from metadata/<number>.json.
package kd.bos.entity;

import kd.bos.standin.Meta;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String number) {
        return Meta.form(number).getEntityType();
    }
}
