package kd.mpscmm.msplan.mservice.service.resourcecheck.task;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/**
 * 资源检查执行工具
 */
public class ExecUtils {

	private ExecUtils() {
	}

	/**
	 * The default mapping of a check's result rows: result detail field → field of the checked bill. The bill id goes
	 * to bizbillid (from the id-set field), its number to bizbillno, its org to bizorg, when the bill has them.
	 */
	public static Map<String, String> getDefFieldTransferMap(String mainEntityNumber, String idSetTag) {
		Map<String, String> map = new HashMap<>(8);
		MainEntityType type = EntityMetadataCache.getDataEntityType(mainEntityNumber);
		map.put("bizbillid", idSetTag);
		if (type.findProperty("billno") != null) {
			map.put("bizbillno", "billno");
		} else if (type.findProperty("number") != null) {
			map.put("bizbillno", "number");
		}
		if (type.findProperty("org") != null) {
			map.put("bizorg", "org");
		}
		return map;
	}
}
