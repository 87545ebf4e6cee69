// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.metadata.dao;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BasedataPropField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.standin.Meta;

/**
 * Design metadata read from metadata/NUMBER.json: a form's field controls (id = key, hidden when "hidden" is true) and
 * an entity's fields (must-input; a "refbasefield" makes a base-data property field showing its "displayprop"). The id of a form or entity is
 * its number.
 */
public class MetadataDao {
    public static String getIdByNumber(String number, MetaCategory category) {
        return number;
    }

    public static Object readRuntimeMeta(String id, MetaCategory category) {
        FormMetadata form = new FormMetadata();
        EntityMetadata entity = new EntityMetadata();
        entity.setKey(id);
        Meta.eachField(Meta.json(id), (key, fj) -> {
            LocaleString caption = new LocaleString(fj.containsKey("caption") ? fj.getString("caption") : key);
            FieldAp ap = new FieldAp();
            ap.setId(key);
            ap.setKey(key);
            ap.setFieldId(key);
            ap.setName(caption);
            ap.setHidden(fj.getBooleanValue("hidden"));
            form.getItems().add(ap);
            Field<?> f = fj.containsKey("refbasefield") ? new BasedataPropField() : new Field<>();
            if (f instanceof BasedataPropField) {
                ((BasedataPropField) f).setRefBaseFieldId(fj.getString("refbasefield"));
                ((BasedataPropField) f).setRefDisplayProp(fj.getString("displayprop"));
            }
            f.setId(key);
            f.setKey(key);
            f.setName(caption);
            f.setMustInput(fj.getBooleanValue("mustinput"));
            entity.fields().put(key, f);
        });
        return category == MetaCategory.Form ? form : entity;
    }
}
