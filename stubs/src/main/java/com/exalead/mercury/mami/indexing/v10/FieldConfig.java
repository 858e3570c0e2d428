/* Stand-in for the CloudView management API (com.exalead.mercury.mami.indexing.v10): configuration bean, kept as XML by the engine stand-in. */
package com.exalead.mercury.mami.indexing.v10;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FieldConfig")
@XmlSeeAlso({AlphanumFieldConfig.class, BinaryFieldConfig.class, SignedFieldConfig.class, ValueFieldConfig.class, CategoryFieldConfig.class, UidFieldConfig.class})
public class FieldConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    protected String fieldName;
    protected int version;
    protected boolean searchable;
    protected boolean retrievable;
    protected boolean multivalued;
    protected boolean ramBased;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String value) {
        this.fieldName = value;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int value) {
        this.version = value;
    }

    public boolean isSearchable() {
        return searchable;
    }

    public void setSearchable(boolean value) {
        this.searchable = value;
    }

    public boolean isRetrievable() {
        return retrievable;
    }

    public void setRetrievable(boolean value) {
        this.retrievable = value;
    }

    public void setMultivalued(boolean value) {
        this.multivalued = value;
    }

    public boolean isRamBased() {
        return ramBased;
    }

    public void setRamBased(boolean value) {
        this.ramBased = value;
    }

    public FieldConfig withFieldName(String value) {
        this.fieldName = value;
        return this;
    }

    public FieldConfig withVersion(int value) {
        this.version = value;
        return this;
    }

    public FieldConfig withSearchable(boolean value) {
        this.searchable = value;
        return this;
    }

    public FieldConfig withRetrievable(boolean value) {
        this.retrievable = value;
        return this;
    }

    public FieldConfig withMultivalued(boolean value) {
        this.multivalued = value;
        return this;
    }

    public FieldConfig withRamBased(boolean value) {
        this.ramBased = value;
        return this;
    }
}
