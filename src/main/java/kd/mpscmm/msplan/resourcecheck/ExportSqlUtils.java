/*
 * Builds a preset-data SQL script that reinserts chosen resource-check records into every table
 * they occupy. A tree of InsertTableInfo objects is built from the msplan_resourcecheck metadata.
 * It holds one for the header table, one per entry table, one per property table group or
 * multilingual table, and one per multi-basedata table, each with its column list and an fid
 * filter over the given ids. export then asks the platform script builder for the insert script of
 * each named table and joins the pieces under a header text.
 */
package kd.mpscmm.msplan.resourcecheck;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.sqlscript.PreInsDataScriptBuilder;

public class ExportSqlUtils {

    public static final String APPPARAM = "mpscmm-msplan-formplugin";


    /**
     * pkIds are header ids, and every generated table is filtered by fid against them. An empty or
     * null array gives an empty where string.
     */
    public static String export(Object[] pkIds) {
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("msplan_resourcecheck");
        InsertTableInfo insertTableInfo = new InsertTableInfo(pkIds, mainEntityType);
        List<InsertTableInfo> allInsertTableInfos = insertTableInfo.getAllInseartTableInfos();
        StringBuilder result = new StringBuilder();
        allInsertTableInfos.forEach(insertTable -> {
            if (StringUtils.isNotEmpty(insertTable.getTableName())) {
                PreInsDataScriptBuilder builder = new PreInsDataScriptBuilder();
                try {
                    Map<String, Object> map = builder.genInsertSQLScript(DBRoute.of(insertTable.getRoute()), insertTable.getTableName(),
                            insertTable.getSelectField(), insertTable.getWhere(), null,  null);
                    result.append(map.get("sql"));
                } catch (Exception e) {
                    throw new KDBizException(e, BosErrorCode.bOS, String.format("KSQLExpPlugin error:%s.", e.getMessage()));
                }
            }
        });
        String sql = result.toString();
        // Replaces the text 0E-10, the scientific form in which a zero decimal can print, with a
        // plain 0 throughout the script.
        sql = sql.replaceAll("0E-10","0");
        String headtext = ResManager.loadKDStringExt("/*----------------预置脚本导出，请仔细检查核对导出脚本的正确性-----------------*/",
                "ExportSqlUtils_0", APPPARAM);
        sql = headtext + "\r\n" + sql;
        return sql;
    }

    /**
     * Describes one table to export by its name, database route, select list and where clause. The
     * root instance also collects every table found under an entity type.
     */
    private static class InsertTableInfo {

        Object[] pks;

        String tableName;

        String route;

        String selectField;

        String where;

        DynamicObjectType mt;

        /**
         * Filled only by the first constructor. Entry tables come first, then multi-basedata
         * tables, then this table, then group tables in map iteration order.
         */
        List<InsertTableInfo> allInseartTableInfos;

        /**
         * Keyed by full table name, that is the alias, an underscore and the group key, so fields
         * of the same group add columns to one instance. Group maps from entry types are merged in
         * here.
         */
        Map<String,InsertTableInfo> groupTableMap = new HashMap<>();

        public String getRoute() {
            return route;
        }

        public String getSelectField() {
            return selectField;
        }

        public String getWhere() {
            return where;
        }

        public List<InsertTableInfo> getAllInseartTableInfos() {
            return allInseartTableInfos;
        }

        public Map<String, InsertTableInfo> getGroupTableMap() {
            return groupTableMap;
        }

        public String getTableName() {
            return tableName;
        }


        /**
         * The entry pass runs before the group pass, so group tables merged from entries are
         * already in the map when this type's own groups are added. A type with an empty alias is
         * left out of the list, but its child tables are still kept.
         */
        public InsertTableInfo(Object[] pks, DynamicObjectType mt) {

            allInseartTableInfos = new ArrayList<>();
            this.pks = pks;
            this.mt = mt;
            this.tableName = mt.getAlias();
            this.route = mt.getDBRouteKey();
            this.where = generateWhere();
            this.selectField = generateSelectField();
            this.generateEntryInsertTableInfo();
            this.generateGroupInsertTableInfo();
            if (StringUtils.isNotEmpty(tableName)) {
                allInseartTableInfos.add(this);
            }
            groupTableMap.forEach((groupTableKey, insertTableInfo) -> {
                if (StringUtils.isNotEmpty(insertTableInfo.getTableName())) {
                    allInseartTableInfos.add(insertTableInfo);
                }
            });
        }

        /**
         * Builds a group table such as alias_l from a prepared select list. mt stays unset here,
         * so no child tables are derived from this instance.
         */
        public InsertTableInfo(Object[] pks,DynamicObjectType mt,String groupTable,String selectField) {
            allInseartTableInfos = new ArrayList<>();
            this.pks = pks;
            this.tableName = mt.getAlias() + '_'+groupTable;
            this.route = mt.getDBRouteKey();
            this.where = generateWhere();
            this.selectField = selectField;
        }
        /**
         * Builds a table whose name is given directly; multi-basedata tables are built this way,
         * named by the property alias.
         */
        public InsertTableInfo(Object[] pks, String route,String tableName,String selectField) {
            allInseartTableInfos = new ArrayList<>();
            this.pks = pks;
            this.tableName = tableName;
            this.route = route;
            this.where = generateWhere();
            this.selectField = selectField;
        }

        /**
         * A comma is always put in front, so selectField must already hold at least one column.
         */
        public void appendSelectField(String field) {
            selectField = selectField + ","+field;
        }

        private void generateGroupInsertTableInfo() {

            DataEntityPropertyCollection properties = mt.getProperties();
            properties.forEach(iDataEntityProperty -> {
                String field = iDataEntityProperty.getAlias();
                String tableGroupKey = iDataEntityProperty.getTableGroup();
                // A property goes to a side table when it names a table group or is multilingual.
                // Multilingual fields always use the group key l.
                if (StringUtils.isNotEmpty(field) && (StringUtils.isNotEmpty(tableGroupKey) || iDataEntityProperty instanceof MuliLangTextProp)) {
                    if (iDataEntityProperty instanceof MuliLangTextProp) {
                        tableGroupKey = "l";
                    }
                    InsertTableInfo groupInsertTableInfo = groupTableMap.get(tableName + '_' +tableGroupKey);
                    if (groupInsertTableInfo == null) {
                        // The first field of a group also brings the key columns: fpkid, fid and
                        // flocaleid for the multilingual table, fid for the others. Later fields
                        // are only appended.
                        if ("l".equals(tableGroupKey)) {
                            field = "fpkid,fid,flocaleid,"+field;
                        }else {
                            field = "fid,"+field;
                        }
                        // Multilingual fields of an entry type get no table here, so each one
                        // comes back to this branch and is skipped again.
                        if (!(mt instanceof EntryType) || !"l".equals(tableGroupKey)) {
                            groupInsertTableInfo = new InsertTableInfo(pks, mt, tableGroupKey,
                                    field);
                            if (StringUtils.isNotEmpty(groupInsertTableInfo.getTableName())) {
                                groupTableMap.put(groupInsertTableInfo.getTableName(), groupInsertTableInfo);
                            }
                        }

                    }else {
                        groupInsertTableInfo.appendSelectField(field);
                    }
                }
                // Each multi-basedata property on a non-entry type becomes its own table with the
                // columns fpkid, fid and fbasedataid.
                if (iDataEntityProperty instanceof MulBasedataProp && !(mt instanceof EntryType )) {
                    allInseartTableInfos.add(new InsertTableInfo(pks,route,iDataEntityProperty.getAlias(),"fpkid,fid,fbasedataid"));
                }
            });
        }

        private void generateEntryInsertTableInfo( ) {

            DataEntityPropertyCollection properties = mt.getProperties();
            properties.forEach(iDataEntityProperty -> {
                if (iDataEntityProperty instanceof EntryProp) {
                    InsertTableInfo entryInsertTableInfo = new InsertTableInfo(pks, ((EntryProp) iDataEntityProperty).getDynamicCollectionItemPropertyType());
                    // The entry table also selects fid, the header id that the shared fid filter
                    // matches.
                    entryInsertTableInfo.appendSelectField("fid");
                    allInseartTableInfos.add(entryInsertTableInfo);
                    groupTableMap.putAll(entryInsertTableInfo.getGroupTableMap());
                }
            });
        }


        private String generateSelectField() {
            DataEntityPropertyCollection properties = mt.getProperties();
            StringBuilder selectFieldSb = new StringBuilder();
            properties.forEach(iDataEntityProperty -> {
                String field = iDataEntityProperty.getAlias();
                // Only plain columns stored in the type's own table qualify. Grouped, multilingual
                // and multi-basedata fields go to their side tables instead.
                if (StringUtils.isNotEmpty(field) && StringUtils.isEmpty(iDataEntityProperty.getTableGroup())
                        && !(iDataEntityProperty instanceof MuliLangTextProp)
                        && !(iDataEntityProperty instanceof MulBasedataProp)) {

                    selectFieldSb.append(field).append(',');
                }
            });
            // Drops the trailing comma. This needs at least one qualifying property, since with an
            // empty builder the start index would be -1.
            selectFieldSb.delete(selectFieldSb.toString().length()-1, selectFieldSb.toString().length());
            return selectFieldSb.toString();
        }

        /**
         * Every id is quoted as text. One id 5 gives fid = '5', and ids 1 and 2 give fid in
         * ('1','2') once the last comma is removed.
         */
        private String generateWhere() {
            char d = '\'';
            if (pks == null || pks.length == 0) {
                return "";
            }
            if (pks.length == 1) {
                return "fid = "+'\'' + pks[0] + '\'';
            }

            StringBuilder sb = new StringBuilder();
            sb.append("fid in (");
            for (Object pk : pks) {
                sb.append('\'');
                sb.append(pk).append("',");
            }
            sb.delete(sb.length()-1, sb.length());
            sb.append(')');
            return sb.toString();
        }

        @Override
        public String toString() {
            return "InsertTableInfo{" +
                    "tableName='" + tableName + '\'' +
                    ", route='" + route + '\'' +
                    ", selectField='" + selectField + '\'' +
                    ", where='" + where + '\'' +
                    '}';
        }
    }

}
