// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.servicehelper.coderule;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Code rules: sequential numbers "<ENTITY>-0001" onwards, skipping numbers stored or handed out before. */
public class CodeRuleServiceHelper {
    private static final Set<String> ISSUED = new HashSet<>();

    public static synchronized String getNumber(String entity, DynamicObject data, String orgId) {
        String prefix = entity.substring(entity.lastIndexOf('_') + 1).toUpperCase() + "-";
        for (int n = 1; ; n++) {
            String number = String.format("%s%04d", prefix, n);
            if (!ISSUED.contains(entity + number) && !QueryServiceHelper.exists(entity, new QFilter[]{new QFilter("number", "=", number)})) {
                ISSUED.add(entity + number);
                return number;
            }
        }
    }

    /** A new start of the host forgets the numbers handed out. */
    public static synchronized void reset() {
        ISSUED.clear();
    }
}
