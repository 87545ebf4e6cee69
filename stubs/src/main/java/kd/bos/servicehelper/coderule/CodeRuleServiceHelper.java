// Stand-in for the Kingdee Cosmic platform class of this name: sequential bill numbers, the metadata's "coderule"
// prefix followed by six digits, one more than the highest number of that prefix in the database.
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Meta;
import kd.bos.standin.Query;

public class CodeRuleServiceHelper {
    public static synchronized String[] getBatchNumber(String entityNumber, DynamicObject data, String orgId, int count) {
        String prefix = Meta.form(entityNumber).codeRule;
        if (prefix == null) {
            return new String[0];
        }
        long max = 0;
        for (DynamicObject o : Query.objects(entityNumber, null, null)) {
            String no = o.getString("billno");
            if (no != null && no.startsWith(prefix) && no.substring(prefix.length()).matches("\\d+")) {
                max = Math.max(max, Long.parseLong(no.substring(prefix.length())));
            }
        }
        String[] numbers = new String[count];
        for (int i = 0; i < count; i++) {
            numbers[i] = prefix + String.format("%06d", max + 1 + i);
        }
        return numbers;
    }

    public static String getNumber(String entityNumber, DynamicObject data, String orgId) {
        String[] n = getBatchNumber(entityNumber, data, orgId, 1);
        return n.length == 0 ? null : n[0];
    }
}
