// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Query;
import kd.bos.standin.Store;

/** The data of a form: one object of its main entity; setValue raises propertyChanged and counts as a change unless
 * unchanged or initialising. */
public abstract class AbstractFormDataModel implements IDataModel {
    private final MainEntityType type;
    private DynamicObject dataEntity;
    private int initLevel;
    private boolean dataChanged;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private IDataModelChangeListener listener;

    protected AbstractFormDataModel(MainEntityType type) {
        this.type = type;
    }

    public void setChangeListener(IDataModelChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /**
     * The includeEntry argument is ignored in this stub, which always returns the one object it
     * holds, entries included; in the platform the flag decides whether the entry rows come with
     * the data.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public void createNewData() {
        createNewData(new DynamicObject(type));
    }

    @Override
    public void createNewData(Object data) {
        dataEntity = (DynamicObject) data;
        clearChanges(dataEntity);
        currentRows.clear();
        dataChanged = false;
    }

    @Override
    public void beginInit() {
        initLevel++;
    }

    @Override
    public void endInit() {
        initLevel = Math.max(0, initLevel - 1);
    }

    /** A new request from the client: the model is not initialising, whatever an earlier request left begun. */
    public void beginRequest() {
        initLevel = 0;
    }

    /** The entry (by key) whose rows hold this property, or null for the header. */
    private String entryOf(IDataEntityProperty p) {
        return p.getParent() instanceof EntryType ? ((EntryType) p.getParent()).getName() : null;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        return property(key);
    }

    private IDataEntityProperty property(String key) {
        IDataEntityProperty p = type.findProperty(key);
        if (p == null) {
            throw new IllegalArgumentException("Field \"" + key + "\" is not on form " + type.getName());
        }
        return p;
    }

    private DynamicObject owner(IDataEntityProperty p, int row) {
        String entry = entryOf(p);
        if (entry == null) {
            return dataEntity;
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        int r = row < 0 ? getEntryCurrentRowIndex(entry) : row;
        return r >= 0 && r < rows.size() ? rows.get(r) : null;
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    @Override
    public Object getValue(String key, int row) {
        int dot = key.indexOf('.');
        if (dot > 0 && type.findProperty(key) == null) {
            DynamicObject o = owner(((EntryType) ((EntryProp) property(key.substring(0, dot))).getItemType()).getPrimaryKey(), row);
            return o == null ? null : o.get(key.substring(dot + 1));
        }
        IDataEntityProperty p = property(key);
        DynamicObject o = owner(p, row);
        return o == null ? null : o.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        IDataEntityProperty p = property(key);
        DynamicObject o = owner(p, row);
        if (o == null) {
            throw new IllegalArgumentException("No row " + row + " in the entry of " + key);
        }
        if (value instanceof LocaleDynamicObjectCollection) {
            value = ((LocaleDynamicObjectCollection) value).isEmpty() ? null : ((LocaleDynamicObjectCollection) value).get(0).get(key);
        }
        // This stub's setValue also takes a base data number (a string that is not 6 to 18 digits,
        // or one that loads no record) and looks the record up by it; in the platform, setValue
        // takes the record or its primary key, and a number goes through setItemValueByNumber.
        Object newValue = p instanceof BasedataProp ? reference((BasedataProp) p, value) : value;
        Object oldValue = o.get(key);
        if (p instanceof MulBasedataProp) {
            oldValue = new java.util.ArrayList<>((DynamicObjectCollection) oldValue);
            newValue = mulValue((MulBasedataProp) p, value);
        }
        o.set(key, newValue);
        Object stored = o.get(key);
        if (same(oldValue, stored)) {
            return;
        }
        if (initLevel > 0) {
            // values set while initialising (loading, between beginInit and endInit) are no change of the user's data
            return;
        }
        dataChanged = true;
        o.getDataEntityState().setBizChanged(p.getOrdinal(), true);
        if (listener != null) {
            int r = entryOf(p) == null ? 0 : getEntryEntity(entryOf(p)).indexOf(o);
            boolean locale = p instanceof MuliLangTextProp;
            listener.propertyChanged(new PropertyChangedArgs(p, new ChangeData[]{new ChangeData(o, r,
                    locale ? locales(key, oldValue) : oldValue, locale ? locales(key, stored) : stored)}));
        }
    }

    /** A multi-language value as the platform hands it to plug-ins: one row holding the text under the field key. */
    private static LocaleDynamicObjectCollection locales(String key, Object value) {
        DynamicObjectType t = new DynamicObjectType(key);
        TextProp text = new TextProp();
        text.setName(key);
        t.addProperty(text);
        LocaleDynamicObjectCollection rows = new LocaleDynamicObjectCollection(t);
        rows.addNew().set(key, value);
        return rows;
    }

    public void setItemValueByID(String key, Object id, int row) {
        // In the platform this sets base data by primary key. Here it is plain setValue, so a
        // number is found by number too, and propertyChanged fires as for any other change.
        setValue(key, id, row);
    }

    /** Keeps the data for the next request; the stand-in's model is always current. */
    public void updateCache() {
    }

    /** The rows of a multi-select base data set by records, ids or numbers (a list, an array or "A,B"). */
    public static DynamicObjectCollection mulValue(MulBasedataProp p, Object value) {
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        DynamicObjectCollection rows = new kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection(p.getItemType());
        java.util.List<Object> items = value == null ? java.util.List.of() : value instanceof java.util.Collection
                ? new java.util.ArrayList<>((java.util.Collection<?>) value) : value instanceof Object[] ? java.util.Arrays.asList((Object[]) value)
                : new java.util.ArrayList<>(java.util.Arrays.asList(value.toString().split(",")));
        BasedataProp ref = (BasedataProp) p.getItemType().getProperty("fbasedataid");
        for (Object item : items) {
            DynamicObject target = reference(ref, item);
            if (target != null) {
                DynamicObject row = rows.addNew();
                row.set("pkid", Store.genId());
                row.set("fbasedataid", target);
            }
        }
        return rows;
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject || b instanceof DynamicObject) {
            return a != null && b != null && String.valueOf(((DynamicObject) a).getPkValue()).equals(String.valueOf(((DynamicObject) b).getPkValue()));
        }
        if (a instanceof java.math.BigDecimal && b instanceof java.math.BigDecimal) {
            return ((java.math.BigDecimal) a).compareTo((java.math.BigDecimal) b) == 0;
        }
        return a == null ? b == null : a.equals(b);
    }

    /** A reference set by object, id or number becomes the loaded record (null when there is none). */
    public static DynamicObject reference(BasedataProp p, Object value) {
        if (value == null || value instanceof DynamicObject || "".equals(value) || "0".equals(value.toString())) {
            return (DynamicObject) (value instanceof DynamicObject ? value : null);
        }
        MainEntityType ref = (MainEntityType) p.getComplexType();
        DynamicObject o = value instanceof Number || value.toString().matches("\\d{6,18}") ? Store.load(ref, value) : null;
        if (o == null) {
            List<DynamicObject> found = Query.objects(ref.getName(), new QFilter[]{new QFilter(ref.isStringPk() ? "id" : "number", "=", value.toString())}, null);
            o = found.isEmpty() ? null : found.get(0);
        }
        return o;
    }

    /** True when the user changed a field whose change is still counted (see DataEntityState.setBizChanged). */
    private static boolean bizChanged(DynamicObject o, List<String> desc) {
        // a plug-in may mark the whole object changed (DataEntityState.setBizChanged(true))
        boolean changed = o.getDataEntityState().isBizChanged(-1);
        for (IDataEntityProperty p : o.getDataEntityType().getProperties()) {
            if (o.getDataEntityState().isBizChanged(p.getOrdinal())) {
                changed = true;
                if (desc != null) {
                    desc.add(p.getDisplayName().toString());
                }
            }
            if (p instanceof EntryProp) {
                for (DynamicObject row : o.getDynamicObjectCollection(p.getName())) {
                    changed |= bizChanged(row, desc);
                }
            }
        }
        return changed;
    }

    private static void clearChanges(DynamicObject o) {
        if (o == null) {
            return;
        }
        o.getDataEntityState().clear();
        for (IDataEntityProperty p : o.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp) {
                for (DynamicObject row : o.getDynamicObjectCollection(p.getName())) {
                    clearChanges(row);
                }
            }
        }
    }

    @Override
    public String getChangeDesc() {
        List<String> desc = new java.util.ArrayList<>();
        bizChanged(dataEntity, desc);
        StringBuilder text = new StringBuilder();
        for (String d : desc) {
            text.append(d).append('，');
        }
        return text.toString();
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey);
        // the main record, or for a sub-entry the parent entry's current row
        DynamicObject holder = owner(property(entryKey), -1);
        if (holder != null) {
            holder.detachCollection(entryKey);
        }
        currentRows.remove(entryKey);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return batchCreateNewEntryRow(entryKey, 1)[0];
    }

    /** Appends rows, then afterAddRow with them. */
    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        TableValueSetter vs = new TableValueSetter();
        for (int i = 0; i < count; i++) {
            vs.addRow();
        }
        return batchCreateNewEntryRow(entryKey, vs);
    }

    /** Appends rows with the setter's values (base data by id), then afterAddRow; the new rows are numbered on. */
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter vs) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        EntryProp entry = (EntryProp) property(entryKey);
        int[] indexes = new int[vs.getRows().size()];
        RowDataEntity[] added = new RowDataEntity[indexes.length];
        for (int i = 0; i < indexes.length; i++) {
            DynamicObject row = rows.addNew();
            Object[] values = vs.getRows().get(i);
            String[] fields = vs.getFields();
            for (int f = 0; f < values.length && f < fields.length; f++) {
                IDataEntityProperty p = property(fields[f]);
                row.set(p.getName(), p instanceof BasedataProp ? reference((BasedataProp) p, values[f]) : values[f]);
            }
            row.set("seq", rows.size());
            indexes[i] = rows.size() - 1;
            added[i] = new RowDataEntity(indexes[i], row);
        }
        if (indexes.length > 0) {
            currentRows.put(entryKey, indexes[indexes.length - 1]);
            dataChanged = true;
        }
        if (initLevel == 0 && listener != null && indexes.length > 0) {
            listener.afterAddRow(new kd.bos.entity.datamodel.events.AfterAddRowEventArgs(entry, added));
        }
        return indexes;
    }

    /** Rows changed by the plug-in directly (no events). */
    public void updateEntryCache(DynamicObjectCollection rows) {
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        deleteEntryRows(entryKey, new int[]{row});
    }

    /** beforeDeleteRow (a plug-in may refuse), then the rows go. */
    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        if (listener != null) {
            kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs e =
                    new kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs((EntryProp) property(entryKey), rows);
            listener.beforeDeleteRow(e);
            if (e.isCancel()) {
                return;
            }
        }
        DynamicObjectCollection entry = getEntryEntity(entryKey);
        int[] sorted = rows.clone();
        java.util.Arrays.sort(sorted);
        int before = entry.size();
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < entry.size()) {
                entry.remove(sorted[i]);
            }
        }
        for (int i = 0; i < entry.size(); i++) {
            // the rows left are numbered 1..n again
            entry.get(i).set("seq", i + 1);
        }
        if (entry.size() < before && initLevel == 0) {
            // deleted rows are a change of the user's data, counted on the object holding the entry
            dataChanged = true;
            owner(property(entryKey), -1).getDataEntityState().setBizChanged(property(entryKey).getOrdinal(), true);
        }
        currentRows.put(entryKey, Math.min(getEntryCurrentRowIndex(entryKey), entry.size() - 1));
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        IDataEntityProperty p = property(entryKey);
        if (!(p instanceof EntryProp)) {
            throw new IllegalArgumentException(entryKey + " is not an entry");
        }
        if (p.getParent() instanceof EntryType) {
            String parent = ((EntryType) p.getParent()).getName();
            DynamicObject parentRow = getEntryRowEntity(parent, getEntryCurrentRowIndex(parent));
            return parentRow == null ? new DynamicObjectCollection(((EntryProp) p).getItemType()) : parentRow.getDynamicObjectCollection(entryKey);
        }
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, getEntryEntity(entryKey).isEmpty() ? -1 : 0);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
        if (!changed) {
            clearChanges(dataEntity);
        }
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged && bizChanged(dataEntity, null);
    }
}
