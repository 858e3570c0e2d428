/* Stand-in for the CloudView management API (com.exalead.mercury.mami.indexing.v10): configuration bean, kept as XML by the engine stand-in. */
package com.exalead.mercury.mami.indexing.v10;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AlphanumFieldConfig")
public class AlphanumFieldConfig extends FieldConfig {
    protected boolean storeTf;
    protected int maxLength;

    public void setStoreTf(boolean value) {
        this.storeTf = value;
    }

    public void setMaxLength(int value) {
        this.maxLength = value;
    }

    @Override
    public AlphanumFieldConfig withFieldName(String value) {
        super.withFieldName(value);
        return this;
    }

    @Override
    public AlphanumFieldConfig withVersion(int value) {
        super.withVersion(value);
        return this;
    }

    @Override
    public AlphanumFieldConfig withSearchable(boolean value) {
        super.withSearchable(value);
        return this;
    }

    @Override
    public AlphanumFieldConfig withRetrievable(boolean value) {
        super.withRetrievable(value);
        return this;
    }

    @Override
    public AlphanumFieldConfig withMultivalued(boolean value) {
        super.withMultivalued(value);
        return this;
    }

    @Override
    public AlphanumFieldConfig withRamBased(boolean value) {
        super.withRamBased(value);
        return this;
    }
}
