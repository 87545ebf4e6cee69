// Stand-in for the Kingdee Cosmic platform class of this name: a form's configuration from metadata/<number>.json.
package kd.bos.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.plugin.Plugin;
import kd.bos.standin.Meta;

public class FormMetadataCache {
    /** The list form of an entity; null when the entity has no metadata of a list (a basedata or bill kind). */
    public static Object getListFormConfig(String number) {
        String kind = Meta.form(number).kind;
        return "basedata".equals(kind) || "bill".equals(kind) ? Meta.form(number) : null;
    }

    public static FormConfig getFormConfig(String number) {
        List<Plugin> plugins = new ArrayList<>();
        for (String name : Meta.form(number).plugins) {
            plugins.add(new Plugin(name));
        }
        return new FormConfig(plugins);
    }
}
