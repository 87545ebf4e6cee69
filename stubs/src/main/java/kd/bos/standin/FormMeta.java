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
    public MainEntityType entityType;
    public final List<String> plugins = new ArrayList<>();
    public final List<String> listPlugins = new ArrayList<>();
    /** the entity's operation plug-ins (server side), in order. */
    public final List<String> opPlugins = new ArrayList<>();
    /** control key → {type, items …}; fields and entries are controls too. */
    public final Map<String, JSONObject> controls = new LinkedHashMap<>();
    /** operation key → type (save, submit, audit, unaudit, delete, new, refresh, donothing, close …). */
    public final Map<String, String> operations = new LinkedHashMap<>();
    /** the list's common filter columns, e.g. "createorg.id". */
    public final List<String> listFilters = new ArrayList<>();
    /** the prefix of the bill numbers the code rule gives, or null. */
    public String codeRule;
    /** the list's main org field (the org of ListSelectedRow.getMainOrgId), "org" when not named. */
    public String listMainOrg;
    /** the list's columns (paths of the entity). */
    public final List<String> listColumns = new ArrayList<>();

    public MainEntityType getEntityType() {
        return entityType;
    }
}
