/* Stand-in for the CloudView management helpers (com.exalead.mercury.mami.helper.v10.core): edits the index schemas
 * of an IndexSchemaList in place (fields). */
package com.exalead.mercury.mami.helper.v10.core;

import com.exalead.mercury.mami.indexing.v10.AlphanumFieldConfig;
import com.exalead.mercury.mami.indexing.v10.FieldConfig;
import com.exalead.mercury.mami.indexing.v10.IndexSchema;
import com.exalead.mercury.mami.indexing.v10.IndexSchemaList;
import com.exalead.mercury.mami.indexing.v10.SignedFieldConfig;
import com.exalead.mercury.mami.indexing.v10.UidFieldConfig;

public class IndexSchemaListHelper {
    private final IndexSchemaList indexSchemaList;

    public IndexSchemaListHelper(IndexSchemaList indexSchemaList) {
        this.indexSchemaList = indexSchemaList;
    }

    private IndexSchema getIndexSchema(String name) {
        IndexSchema schema = indexSchemaList.getIndexSchemaByName(name);
        if (schema == null) {
            throw new IllegalArgumentException("No index schema named " + name);
        }
        return schema;
    }

    public boolean hasField(String schemaName, String fieldName) {
        return getIndexSchema(schemaName).getFieldConfigByFieldName(fieldName) != null;
    }

    /** Adds the field to the schema, replacing a field of the same name. */
    public void addField(String schemaName, FieldConfig field) {
        IndexSchema schema = getIndexSchema(schemaName);
        schema.removeFieldConfigByFieldName(field.getFieldName());
        schema.getFieldConfig().add(field);
    }

    /** Adds a signed (integer) field; the stand-in schema keeps whether it is indexed and stored. */
    public void addSignedField(String schemaName, String fieldName, boolean indexed, boolean stored, boolean word04,
            boolean highScore) {
        SignedFieldConfig field = new SignedFieldConfig();
        field.setFieldName(fieldName);
        field.setSearchable(indexed);
        field.setRetrievable(stored);
        addField(schemaName, field);
    }

    public void addUidFieldConfig(String schemaName, String fieldName, boolean searchable, boolean retrievable, boolean ramBased,
            String implementation, int cacheSize) {
        UidFieldConfig field = new UidFieldConfig();
        field.setFieldName(fieldName);
        field.setSearchable(searchable);
        field.setRetrievable(retrievable);
        field.setRamBased(ramBased);
        field.setImplementation(implementation);
        field.setCacheSize(cacheSize);
        addField(schemaName, field);
    }

    /** An alphanumeric (text) field. */
    public static AlphanumFieldConfig makeAlphanumField(String fieldName, boolean retrievable, boolean searchable, boolean ramBased,
            int maxLength, boolean storeTf, boolean multivalued) {
        AlphanumFieldConfig field = new AlphanumFieldConfig();
        field.setFieldName(fieldName);
        field.setRetrievable(retrievable);
        field.setSearchable(searchable);
        field.setRamBased(ramBased);
        field.setMaxLength(maxLength);
        field.setStoreTf(storeTf);
        field.setMultivalued(multivalued);
        return field;
    }
}
