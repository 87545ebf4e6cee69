// Stand-in for the Kingdee Cosmic platform class of this name: finds the records of any entity (by its metadata) whose
// base-data fields, in the header or in an entry, reference the given records.
package kd.bos.basedataref;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.standin.Meta;
import kd.bos.standin.Store;

public class BaseDataCheckRefrence {
    public void setDraftValidReference(boolean draftValid) {
    }

    /** pk → the first reference found; pks nobody references are left out. */
    public Map<Object, BaseDataCheckRefrenceResult> checkRef(BasedataEntityType type, Object[] pks) {
        Map<Object, BaseDataCheckRefrenceResult> result = new LinkedHashMap<>();
        for (String number : Meta.numbers()) {
            MainEntityType t = Meta.form(number).getEntityType();
            if (t.getAlias().equalsIgnoreCase(type.getAlias()) || !Store.exists(t)) {
                continue;
            }
            for (Map.Entry<EntityType, IDataEntityProperty> ref : references(t, type.getName()).entrySet()) {
                for (DynamicObject o : Store.loadAll(t)) {
                    for (Object pk : pks) {
                        if (!result.containsKey(pk) && referenced(o, ref.getKey(), ref.getValue(), pk)) {
                            result.put(pk, new BaseDataCheckRefrenceResult(new RefenceKey(number, ref.getValue().getAlias(), ref.getKey().getAlias())));
                        }
                    }
                }
            }
        }
        return result;
    }

    private static Map<EntityType, IDataEntityProperty> references(MainEntityType t, String target) {
        Map<EntityType, IDataEntityProperty> refs = new LinkedHashMap<>();
        for (EntityType et : t.getAllEntities().values()) {
            for (IDataEntityProperty p : et.getProperties()) {
                if (p instanceof BasedataProp && target.equals(((BasedataProp) p).getBaseEntityId()) && Store.stored(p)) {
                    refs.put(et, p);
                }
            }
        }
        return refs;
    }

    private static boolean referenced(DynamicObject o, EntityType et, IDataEntityProperty p, Object pk) {
        if (et == o.getDataEntityType()) {
            return String.valueOf(pk).equals(String.valueOf(o.get(p.getName() + "_id")));
        }
        for (IDataEntityProperty q : o.getDataEntityType().getProperties()) {
            if (q instanceof EntryProp && ((EntryProp) q).getItemType() == et) {
                for (DynamicObject row : o.getDynamicObjectCollection(q.getName())) {
                    if (String.valueOf(pk).equals(String.valueOf(row.get(p.getName() + "_id")))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
