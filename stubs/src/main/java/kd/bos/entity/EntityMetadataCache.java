// Stand-in for the Kingdee Cosmic platform class of this name: entity types read from metadata/<number>.json.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.standin.Meta;

public class EntityMetadataCache {
    /** The operations of an entity: key, type, name {zh_CN}, plugins [{className}] ("operations" of its metadata). */
    public static List<Map<String, Object>> getDataEntityOperate(String number) {
        List<Map<String, Object>> list = new ArrayList<>();
        Meta.form(number).operations.forEach((key, type) -> {
            Map<String, Object> op = new LinkedHashMap<>();
            op.put("key", key);
            op.put("type", type);
            op.put("name", Map.of("zh_CN", key));
            op.put("plugins", Meta.form(number).opPlugins.getOrDefault(key, List.of()));
            list.add(op);
        });
        return list;
    }

    public static MainEntityType getDataEntityType(String number) {
        return Meta.form(number).getEntityType();
    }
}
