// Stand-in host: what metadata/<number>.json says of one form and its entity.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.MainEntityType;

public class FormMeta {
    public String number;
    /** bill, basedata, dynamic, parameter, report, list. */
    public String kind;
    /** the app the form belongs to ("app" in its metadata). */
    public String app;
    public MainEntityType entityType;
    public final List<String> plugins = new ArrayList<>();
    public final List<String> listPlugins = new ArrayList<>();
    /** control key → {type, items …}; fields and entries are controls too. */
    public final Map<String, JSONObject> controls = new LinkedHashMap<>();
    /** operation key → type (save, submit, audit, unaudit, delete, new, refresh, donothing, close …). */
    public final Map<String, String> operations = new LinkedHashMap<>();
    /** operation key → its operation plug-ins ({className}), where the metadata gives an operation as {type, plugins}. */
    public final Map<String, List<Map<String, String>>> opPlugins = new LinkedHashMap<>();
    /** the list's common filter columns, e.g. "createorg.id". */
    public final List<String> listFilters = new ArrayList<>();
    /** the prefix of the bill numbers the code rule gives, or null. */
    public String codeRule;
    /** the list's main org field (the org of ListSelectedRow.getMainOrgId), or null for the create org. */
    public String listMainOrg;
    /** the list form's own fields and controls (model fields such as a year, trees, calendars …), or null. */
    public FormMeta listForm;
    /** the list's columns (paths of the entity). */
    public final List<String> listColumns = new ArrayList<>();
    /** what a child form without plug-ins returns (host's "return" command): string, map, data, list:CLASS. */
    public String returns;
    /** a report's rows: {"entity": ENTITY, "columns": [...]}; its filter items are fields of the entity. */
    public JSONObject report;

    public MainEntityType getEntityType() {
        return entityType;
    }
}
