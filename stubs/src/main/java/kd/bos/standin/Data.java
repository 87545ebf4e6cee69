// Stand-in host: loads a JSON data file (entity number → records; fields by key, base data by number or id,
// entries as lists of rows) into the database.
package kd.bos.standin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

public final class Data {
    private Data() {
    }

    public static int load(InputStream in) throws IOException {
        JSONObject all = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
        int n = 0;
        for (Map.Entry<String, Object> e : all.entrySet()) {
            DynamicObjectType t = Store.typeOf(e.getKey());
            List<DynamicObject> objs = new ArrayList<>();
            for (Object rec : (JSONArray) e.getValue()) {
                DynamicObject o = new DynamicObject(t);
                fill(o, (JSONObject) rec);
                objs.add(o);
                Store.save(o);
            }
            n += objs.size();
        }
        return n;
    }

    private static void fill(DynamicObject o, JSONObject rec) {
        for (String key : rec.keySet()) {
            IDataEntityProperty p = o.getDataEntityType().getProperty(key);
            if (p == null) {
                throw new IllegalArgumentException("Field " + key + " is not in " + o.getDataEntityType().getName());
            }
            Object v = rec.get(key);
            if (p instanceof MulBasedataProp) {
                o.set(key, AbstractFormDataModel.mulValue((MulBasedataProp) p, v instanceof JSONArray ? ((JSONArray) v).toArray() : v));
            } else if (p instanceof EntryProp) {
                DynamicObjectCollection rows = o.getDynamicObjectCollection(key);
                for (Object row : (JSONArray) v) {
                    fill(rows.addNew(), (JSONObject) row);
                }
            } else if (p instanceof BasedataProp) {
                o.set(key, v == null ? null : required((BasedataProp) p, v));
            } else {
                o.set(key, v instanceof JSONObject || v instanceof JSONArray ? v.toString() : v);
            }
        }
    }

    private static DynamicObject required(BasedataProp p, Object v) {
        DynamicObject ref = AbstractFormDataModel.reference(p, v);
        if (ref == null) {
            throw new IllegalArgumentException("No " + p.getBaseEntityId() + " " + v + " (for " + p.getName() + ")");
        }
        return ref;
    }
}
