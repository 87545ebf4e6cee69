/*
 * Configuration tables for copying gantt data-source entries. ENTRYNAMELIST is the set of copyable
 * entries; map gives each entry's sub-entries, filedMap the fields that identify the same row, and
 * noSetFileds the fields never copied.
 */
package kd.mpscmm.common.consts;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 甘特图数据源同步：可同步的分录（同步界面上的同名选项）、其子分录、判断同一行的字段与不复制的字段
 */
public class SyncDataSourceConst {

	/**
	 * The order of this list is the order of the entries.
	 */
	public static final List<String> ENTRYNAMELIST = Arrays.asList("entityselect", "crossset", "entityfilter",
			"highlightgroupentry", "colorentryentity", "filedentryentity", "qfiledentryentity");

	/**
	 * Only crossset and entityfilter have sub-entries; for any other entry get returns null.
	 */
	public static final Map<String, List<String>> map = new HashMap<>();

	public static final Map<String, List<String>> filedMap = new HashMap<>();

	/**
	 * id and seq stay out because the target row keeps its own identity and sequence.
	 */
	public static final List<String> noSetFileds = Arrays.asList("id", "seq");

	static {
		map.put("crossset", Arrays.asList("crosscontententry", "crossmoveentry", "crossiconset"));
		map.put("entityfilter", Arrays.asList("subentryentity"));

		// Two rows match when all of the listed fields agree, e.g. entityselect rows compare
		// gantttype and entity.
		filedMap.put("entityselect", Arrays.asList("gantttype", "entity"));
		filedMap.put("crossset", Arrays.asList("crossentity", "startdatefiled", "enddatefiled"));
		filedMap.put("entityfilter", Arrays.asList("entitycond"));
		filedMap.put("highlightgroupentry", Arrays.asList("entryhighlightgroupflag"));
		filedMap.put("colorentryentity", Arrays.asList("colorcondfilter_tag"));
		filedMap.put("filedentryentity", Arrays.asList("entryentityname", "entryfieldflag"));
		filedMap.put("qfiledentryentity", Arrays.asList("fieldflag"));
	}
}
