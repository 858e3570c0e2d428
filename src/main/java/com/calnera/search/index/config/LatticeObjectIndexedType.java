package com.calnera.search.index.config;

import com.calnera.search.Log;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * A Lattice Object Indexable Type.
 */
public abstract class LatticeObjectIndexedType extends IndexedType {
    private Taxonomy[] taxonomies;
    private Field[] fields;
    private List<Field> fieldsWithConstValues;

    public final boolean isIndexed, isReplace;
    public final boolean _isFTSable;
    public final boolean staleData;

    public LatticeObjectIndexedType(Taxonomy[] taxonomies, Field[] fields, boolean isIndexed, boolean isReplace, boolean staleData, boolean isFTSable) {
        this.taxonomies = taxonomies;
        this.fields = fields;
        fieldsWithConstValues = new LinkedList<>();
        for (Field f : fields) {
            if (f.selectable.startsWith("CONST:")) {
                fieldsWithConstValues.add(f);
            }
        }

        this.isIndexed = isIndexed;
        this.isReplace = isReplace;
        this._isFTSable = isFTSable;
        this.staleData = staleData;
    }

    public boolean isFTSable() {
        return _isFTSable;
    }

    public void setFields(Field[] array) {
        fields = array;
        updateFieldsWithConstValues();
    }

    public void setTaxonomies(Taxonomy[] array) {
        taxonomies = array;
    }

    private void updateFieldsWithConstValues() {
        fieldsWithConstValues = new LinkedList<>();
        for (Field f : fields) {
            if (f.selectable.startsWith("CONST:")) {
                fieldsWithConstValues.add(f);
            }
        }
    }

    public void addTaxonomies(List<Taxonomy> list) {
        for (int i = 0; i < taxonomies.length; i++) {
            if (!list.contains(taxonomies[i])) {
                list.add(taxonomies[i]);
            }
        }
    }

    public void addFields(List<Field> list, Set<Field> set) {
        for (int i = 0; i < fields.length; i++) {
            if (!set.contains(fields[i])) {
                list.add(fields[i]);
                set.add(fields[i]);
            }
        }
    }

    public void addFields(Map<String, Field> map) {
        for (int i = 0; i < fields.length; i++) {
            String b_name = fields[i].name.toLowerCase();
            String b_key = fields[i].key != null ? fields[i].key.toLowerCase() : null;
            // map key is the name, joined with the key by a \u0007 separator when a key is present
            String f_n = (b_key != null && !b_key.isEmpty()) ? (b_name + "\u0007" + b_key) : b_name;
            Field ef = map.get(f_n);
            if (ef != null) {
                if (ef == fields[i] || ef.equals(fields[i])) {
                    continue;
                }
                if (Log.BLOGGER.isDebugEnabled()) {
                    Log.BLOGGER.debug(Log.getTenantMarker(), "invalid XML searchindex configuration while adding field to type {}: duplicate field name '{}' key '{}'", new Object[]{name, fields[i].name, fields[i].key});
                }
            }
            map.put(f_n, fields[i]);
        }
    }

    public Field getField(String name) {
        for (int i = 0; i < fields.length; i++) {
            if (name.equals(fields[i].name)) {
                return fields[i];
            }
        }

        return null;
    }

    public Taxonomy getTaxonomy(String name) {
        for (int i = 0; i < taxonomies.length; i++) {
            if (name.equals(taxonomies[i].name)) {
                return taxonomies[i];
            }
        }

        return null;
    }

    public Field getField(String name, String key) {
        for (int i = 0; i < fields.length; i++) {
            if (name.equals(fields[i].name) && key.equals(fields[i].key)) {
                return fields[i];
            }
        }

        return null;
    }

    public Field getField(String name, String key, String overrideTypeName) {
        Field f = getField(name, key);
        if (f == null) {
            return null;
        }
        if (Objects.equals(f.getOverrideTypes(), overrideTypeName)) {
            return f;
        }
        return null;
    }

    public Field[] fieldsWithConstValues() {
        return fieldsWithConstValues.toArray(new Field[0]);
    }

    public Field getFieldBySelectable(String selectable) {
        for (int i = 0; i < fields.length; i++) {
            if (selectable.equals(fields[i].selectable)) {
                return fields[i];
            }
        }

        return null;
    }

    public Taxonomy[] taxonomies() {
        return taxonomies;
    }

    public Taxonomy[] customTaxonomies() {
        List<Taxonomy> list = new ArrayList<>();
        for (Taxonomy t : taxonomies) {
            if (t.attributes != null && t.attributes.containsKey("customized")) {
                list.add(t);
            }
        }
        return list.toArray(new Taxonomy[0]);
    }

    public Field[] indexedFields() {
        return fields;
    }

    public Field[] customIndexedFields() {
        List<Field> list = new ArrayList<>();
        for (Field f : fields) {
            if (f.attributes != null && f.attributes.containsKey("customized")) {
                list.add(f);
            }
        }
        return list.toArray(new Field[0]);
    }

    public boolean isIndexed() {
        return isIndexed;
    }

    public boolean isReplace() {
        return isReplace;
    }

    public boolean getStaleData() {
        return staleData;
    }
}
