package com.calnera.search.recentcontent;

import com.calnera.search.index.impl.IndexingUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.stream.Collectors;

import matrix.db.Context;

/**
 * A RecentObject is a simple wrapper around the object's id, physicalid, indexed field,
 * ds6w_fields, and if the index field is selectable extra field.
 */
public class RecentObject implements Serializable {

    private static final long serialVersionUID = 1515553900090200165L;

    protected String id;

    protected String physicalId;

    protected String iplmIconName;

    // indexed field, extra indexed field (if
    // selectable)
    protected Map<String, String> basicField = new HashMap<>();

    // ds6w_field value(s)
    protected Map<String, HashSet<String>> basicDs6wField = new HashMap<>();

    // ds6w_field formatted field name with type
    protected Map<String, String> ds6wPredicateConfigType = new HashMap<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPhysicalId() {
        return physicalId;
    }

    public void setPhysicalId(String physicalId) {
        this.physicalId = physicalId;
    }

    public void setIPLMIconName(String iconFileName) {
        this.iplmIconName = iconFileName;
    }

    public String getIPLMIconName() {
        return iplmIconName;
    }

    public String getField(String fldName) {
        return basicField.get(fldName);
    }

    public void setField(String fldName, String fldValue) {
        basicField.put(fldName, fldValue);
    }

    public HashSet<String> getBasicDs6wField(String ds6wFldName) {
        return basicDs6wField.get(ds6wFldName);
    }

    public void setBasicDs6wField(String predSymName, String val) {
        HashSet<String> basicFields = basicDs6wField.get(predSymName);
        if (basicFields == null) {
            basicFields = new HashSet<>();
            basicDs6wField.put(predSymName, basicFields);
        }
        // multiple values are separated by the BEL character
        if (val != null && !val.trim().isEmpty()) {
            String[] values = val.split("\u0007");
            if (values != null) {
                for (String value : values) {
                    basicFields.add(value);
                }
            }
        }
    }

    public void setDs6wPredicateConfigType(Context ctx, String predicateSymbolicName) throws Exception {
        if (!ds6wPredicateConfigType.containsKey(predicateSymbolicName)) {
            ds6wPredicateConfigType.put(predicateSymbolicName.toLowerCase(),
                    RecentContent.getDs6wPredicateConfigType(ctx, predicateSymbolicName));
        }
    }

    public String getDs6wPredicateConfigType(String ds6wFieldName) {
        return ds6wPredicateConfigType.get(IndexingUtils.escapeFieldName(ds6wFieldName).toLowerCase());
    }

    public void addAllBasicFields(Map<String, String> basicFields) {
        this.basicField.putAll(basicFields);
    }

    public Map<String, String> getAllBasicFields() {
        return basicField;
    }

    public void addAllDs6wFields(Map<String, HashSet<String>> ds6wFieldsValues) {
        basicDs6wField.putAll(ds6wFieldsValues);
    }

    public Map<String, HashSet<String>> getAllDs6wFields() {
        return basicDs6wField;
    }

    public void addAllDs6wPredicateConfigType(Map<String, String> predicateConfigType) {
        ds6wPredicateConfigType.putAll(predicateConfigType);
    }

    public Map<String, String> getAllDs6wPredicateConfigType() {
        return ds6wPredicateConfigType;
    }

    @Override
    public String toString() {
        String ds6wFields = basicDs6wField.keySet().stream().map(key -> key + "-" + basicDs6wField.get(key))
                .collect(Collectors.joining(","));
        String fields = basicField.keySet().stream().map(key -> key + "-" + basicField.get(key))
                .collect(Collectors.joining(","));
        return "RecentObject [id=" + id + ", physicalId=" + physicalId
                + ", fields(<fieldname>-<selectable>/<selectable_value>)={" + fields + "}, ds6wfields={" + ds6wFields
                + "}, predicateTypes={" + ds6wPredicateConfigType + "}]";

    }

}
