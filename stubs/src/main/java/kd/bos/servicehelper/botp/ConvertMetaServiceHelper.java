// Stand-in for the Kingdee Cosmic platform class of this name: the convert rules of the file botp/rules.json.
package kd.bos.servicehelper.botp;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.entity.botp.ConvertRuleElement;

public class ConvertMetaServiceHelper {
    private static List<ConvertRuleElement> all() {
        List<ConvertRuleElement> rules = new ArrayList<>();
        try (InputStream in = ConvertMetaServiceHelper.class.getResourceAsStream("/botp/rules.json")) {
            if (in != null) {
                JSONArray arr = JSON.parseArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                for (int i = 0; i < arr.size(); i++) {
                    rules.add(new ConvertRuleElement(arr.getJSONObject(i)));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return rules;
    }

    public static ConvertRuleElement loadRule(String ruleId) {
        for (ConvertRuleElement r : all()) {
            if (r.getId().equals(ruleId)) {
                return r;
            }
        }
        return null;
    }

    /** The rules from a source entity to a target entity, enabled or not. */
    public static List<ConvertRuleElement> loadRules(String sourceEntityNumber, String targetEntityNumber) {
        List<ConvertRuleElement> rules = new ArrayList<>();
        for (ConvertRuleElement r : all()) {
            if (r.getSourceEntityNumber().equals(sourceEntityNumber) && r.getTargetEntityNumber().equals(targetEntityNumber)) {
                rules.add(r);
            }
        }
        return rules;
    }
}
