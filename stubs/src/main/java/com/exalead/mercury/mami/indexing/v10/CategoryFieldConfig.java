/* Stand-in for the CloudView management API (com.exalead.mercury.mami.indexing.v10): configuration bean, kept as XML by the engine stand-in. */
package com.exalead.mercury.mami.indexing.v10;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CategoryFieldConfig")
public class CategoryFieldConfig extends FieldConfig {
    protected String implementation;

    public void setImplementation(String value) {
        this.implementation = value;
    }

    public CategoryFieldConfig withImplementation(String value) {
        this.implementation = value;
        return this;
    }

    @Override
    public CategoryFieldConfig withFieldName(String value) {
        super.withFieldName(value);
        return this;
    }

    @Override
    public CategoryFieldConfig withVersion(int value) {
        super.withVersion(value);
        return this;
    }

    @Override
    public CategoryFieldConfig withSearchable(boolean value) {
        super.withSearchable(value);
        return this;
    }

    @Override
    public CategoryFieldConfig withRetrievable(boolean value) {
        super.withRetrievable(value);
        return this;
    }

    @Override
    public CategoryFieldConfig withMultivalued(boolean value) {
        super.withMultivalued(value);
        return this;
    }

    @Override
    public CategoryFieldConfig withRamBased(boolean value) {
        super.withRamBased(value);
        return this;
    }
}
