/*
 * Checks that ReportExtUtils builds a JSON description of a field of msplan_ds_rpt whose settings
 * depend on the field's kind. It also checks that a reference-column tree is built from base data
 * and how a comma list and a null text are handled. Each test parses the built JSON with fastjson
 * and asserts single keys, so a change to a key name breaks these checks.
 */
package kd.mpscmm.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

class ReportExtUtilsTest {

    @Test
    void eachKindOfFieldGetsItsParameterType() {
        JSONObject qty = JSON.parseObject(ReportExtUtils.buildJsonByProp("msplan_ds_rpt", "qty", "数量"));
        JSONObject date = JSON.parseObject(ReportExtUtils.buildJsonByProp("msplan_ds_rpt", "demanddate", "日期"));
        JSONObject status = JSON.parseObject(ReportExtUtils.buildJsonByProp("msplan_ds_rpt", "datastatus", "状态"));
        JSONObject material = JSON.parseObject(ReportExtUtils.buildJsonByProp("msplan_ds_rpt", "material", "物料"));
        // A key that is not a field of msplan_ds_rpt still yields a description, with the fallback
        // fieldtype "A" rather than an error.
        JSONObject dynamic = JSON.parseObject(ReportExtUtils.buildJsonByProp("msplan_ds_rpt", "nosuchfield", "自定义"));
        assertEquals("B", qty.getString("fieldtype"));
        assertEquals(2, qty.getIntValue("bigdecimalscale"));
        assertEquals("yyyy-MM-dd", date.getString("dateformatmask"));
        assertEquals("[{\"combstatusvalue\":\"A\",\"combstatusname\":\"有效\"},{\"combstatusvalue\":\"B\",\"combstatusname\":\"失效\"}]",
                status.getJSONArray("statusentryentity").toJSONString());
        assertEquals("bd_material", material.getString("entityobject"));
        assertEquals("A", dynamic.getString("fieldtype"));
        // The simple text is the caption, then "; ", then each status as value:name joined by
        // commas, in the order of statusentryentity.
        assertEquals("状态; A:有效,B:失效", ReportExtUtils.getSimpleText(status.toJSONString()));
    }

    @Test
    void referenceColumnsComeFromTheBaseDataAndBlankListsAreEmpty() {
        assertTrue(ReportExtUtils.buildRefColTree("bd_material").getTreeNode("name") != null);
        // An unknown entity number gives null, not an empty tree.
        assertNull(ReportExtUtils.buildRefColTree("no_such_entity"));
        assertEquals(List.of(), ReportExtUtils.splitCombColToList(" "));
        // Items are trimmed and blank items are dropped, so a trailing comma adds nothing.
        assertEquals(List.of("number", "name"), ReportExtUtils.splitCombColToList("number, name,"));
        assertEquals("", ReportExtUtils.getSimpleText(null));
    }
}
