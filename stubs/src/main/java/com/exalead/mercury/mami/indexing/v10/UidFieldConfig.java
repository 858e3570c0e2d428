/* Stand-in for the CloudView management API (com.exalead.mercury.mami.indexing.v10): configuration bean, kept as XML by the engine stand-in. */
package com.exalead.mercury.mami.indexing.v10;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UidFieldConfig")
public class UidFieldConfig extends FieldConfig {
    protected String implementation;
    protected int cacheSize;

    public void setImplementation(String value) {
        this.implementation = value;
    }

    public void setCacheSize(int value) {
        this.cacheSize = value;
    }

    @Override
    public UidFieldConfig withFieldName(String value) {
        super.withFieldName(value);
        return this;
    }

    @Override
    public UidFieldConfig withVersion(int value) {
        super.withVersion(value);
        return this;
    }

    @Override
    public UidFieldConfig withSearchable(boolean value) {
        super.withSearchable(value);
        return this;
    }

    @Override
    public UidFieldConfig withRetrievable(boolean value) {
        super.withRetrievable(value);
        return this;
    }

    @Override
    public UidFieldConfig withMultivalued(boolean value) {
        super.withMultivalued(value);
        return this;
    }

    @Override
    public UidFieldConfig withRamBased(boolean value) {
        super.withRamBased(value);
        return this;
    }
}
