// Stand-in for the Kingdee Cosmic platform class of this name: the BOTP table ids of entities (a fixed number per
// entity number), as T_BOTP_BillTracker's FSTableId/FTTableId hold them.
package kd.bos.botp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.botp.runtime.TableDefine;

public class ConvertDataService {
    private static final Map<Long, String> ENTITIES = new ConcurrentHashMap<>();

    public TableDefine loadTableDefine(String entityNumber, String tableNumber) {
        long id = 100000L + (tableNumber.hashCode() & 0x7fffffffL);
        ENTITIES.put(id, entityNumber);
        return new TableDefine(id, entityNumber);
    }

    public TableDefine loadTableDefine(Long tableId) {
        return new TableDefine(tableId, ENTITIES.get(tableId));
    }
}
