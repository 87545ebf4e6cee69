// Stand-in for the Kingdee Cosmic platform class of this name: a BOTP convert rule, read from the rules file
// botp/rules.json on the classpath (id, name, source, target, enabled, groupmode, condition, fields).
package kd.bos.entity.botp;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;

public class ConvertRuleElement {
    private final JSONObject rule;

    public ConvertRuleElement(JSONObject rule) {
        this.rule = rule;
    }

    public String getId() {
        return rule.getString("id");
    }

    public LocaleString getName() {
        return new LocaleString(rule.getString("name"));
    }

    public String getSourceEntityNumber() {
        return rule.getString("source");
    }

    public String getTargetEntityNumber() {
        return rule.getString("target");
    }

    public boolean isEnabled() {
        return !Boolean.FALSE.equals(rule.getBoolean("enabled"));
    }

    public GroupByPolicy getGroupByPolicy() {
        return rule.containsKey("groupmode") ? new GroupByPolicy(rule.getString("groupmode")) : null;
    }

    /** The rule's run condition on the source bill ("field=value[,value…]"), blank for every bill. */
    public String getRunCondition() {
        return rule.getString("condition");
    }

    /** Target field (entry fields as "entry.field") → source field, or a 'literal'. */
    public Map<String, String> getFieldMap() {
        Map<String, String> map = new LinkedHashMap<>();
        JSONObject fields = rule.getJSONObject("fields");
        if (fields != null) {
            fields.forEach((k, v) -> map.put(k, String.valueOf(v)));
        }
        return map;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ConvertRuleElement && getId().equals(((ConvertRuleElement) o).getId());
    }

    @Override
    public int hashCode() {
        return getId().hashCode();
    }
}
