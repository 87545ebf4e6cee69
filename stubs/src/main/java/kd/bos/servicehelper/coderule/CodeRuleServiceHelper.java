// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.servicehelper.coderule;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Meta;
import kd.bos.standin.Query;

/** Code rules: sequential numbers "<ENTITY>-0001" onwards, skipping numbers stored or handed out before; a bill whose
 *  metadata names a "coderule" prefix gets bill numbers of that prefix and six digits, after the highest stored one. */
public class CodeRuleServiceHelper {
    private static final Set<String> ISSUED = new HashSet<>();

    public static synchronized String getNumber(String entity, DynamicObject data, String orgId) {
        if (Meta.form(entity).codeRule != null) {
            return getBatchNumber(entity, data, orgId, 1)[0];
        }
        String prefix = entity.substring(entity.lastIndexOf('_') + 1).toUpperCase() + "-";
        for (int n = 1; ; n++) {
            String number = String.format("%s%04d", prefix, n);
            if (!ISSUED.contains(entity + number) && !QueryServiceHelper.exists(entity, new QFilter[]{new QFilter("number", "=", number)})) {
                ISSUED.add(entity + number);
                return number;
            }
        }
    }

    /** Bill numbers of the entity's code rule; none when it has no code rule. */
    public static synchronized String[] getBatchNumber(String entity, DynamicObject data, String orgId, int count) {
        String prefix = Meta.form(entity).codeRule;
        if (prefix == null) {
            return new String[0];
        }
        long max = 0;
        for (DynamicObject o : Query.objects(entity, null, null)) {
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

    /** A new start of the host forgets the numbers handed out. */
    public static synchronized void reset() {
        ISSUED.clear();
    }
}
