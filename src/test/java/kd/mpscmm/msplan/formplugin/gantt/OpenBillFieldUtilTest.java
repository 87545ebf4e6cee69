/*
 * Checks the Gantt field metadata helpers. OpenBillFieldUtil.setFileds builds the field list of
 * mrp_planorder, including entry fields and the child fields of basedata fields, with the seen set
 * passed in. The SyncDataSourceConst tables must match the properties of msplan_syncdatasource and
 * msplan_gantt_source.
 */
package kd.mpscmm.msplan.formplugin.gantt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.entity.EntityMetadataCache;
import kd.mpscmm.common.consts.SyncDataSourceConst;
import kd.mpscmm.gantt.model.EntityField;

class OpenBillFieldUtilTest {
    @Test
    void fieldListHoldsEntriesAndBaseDataFieldsWithoutLooping() {
        // seen starts with the root entity, and the test expects the call to return a finite list
        // rather than looping.
        Set<String> seen = new HashSet<>(Set.of("mrp_planorder"));
        List<EntityField> fields = OpenBillFieldUtil.setFileds("mrp_planorder", "mrp_planorder", seen);
        // The material basedata field carries its base entity bd_material and a nested name field,
        // while the entry and its entrymaterial field sit in the same flat list.
        EntityField material = fields.stream().filter(f -> "material".equals(f.getFiled())).findFirst().get();
        assertEquals("bd_material", material.getBaseEntityName());
        assertTrue(material.getChlidEntityFields().stream().anyMatch(f -> "name".equals(f.getFiled())));
        assertTrue(fields.stream().anyMatch(f -> "entryentity".equals(f.getFiled())));
        assertTrue(fields.stream().anyMatch(f -> "entrymaterial".equals(f.getFiled())));
    }

    @Test
    void everySyncableEntryHasItsKeyFieldsAndOption() {
        // Every entry in ENTRYNAMELIST needs a filedMap key and a property on the sync form, and
        // each listed field must be found on the Gantt source.
        for (String entry : SyncDataSourceConst.ENTRYNAMELIST) {
            assertTrue(SyncDataSourceConst.filedMap.containsKey(entry), entry);
            assertTrue(EntityMetadataCache.getDataEntityType("msplan_syncdatasource").getProperty(entry) != null, entry);
            for (String field : SyncDataSourceConst.filedMap.get(entry)) {
                assertTrue(EntityMetadataCache.getDataEntityType("msplan_gantt_source").findProperty(field) != null, field);
            }
        }
        // Each sub-option name in map's values must be a property of the sync form.
        SyncDataSourceConst.map.values().forEach(subs -> subs.forEach(sub ->
                assertTrue(EntityMetadataCache.getDataEntityType("msplan_syncdatasource").getProperty(sub) != null, sub)));
    }
}
