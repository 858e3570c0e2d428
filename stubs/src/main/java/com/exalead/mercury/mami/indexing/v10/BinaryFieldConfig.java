/* Stand-in for the CloudView management API (com.exalead.mercury.mami.indexing.v10): configuration bean, kept as XML by the engine stand-in. */
package com.exalead.mercury.mami.indexing.v10;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BinaryFieldConfig")
public class BinaryFieldConfig extends FieldConfig {
    @Override
    public BinaryFieldConfig withFieldName(String value) {
        super.withFieldName(value);
        return this;
    }

    @Override
    public BinaryFieldConfig withVersion(int value) {
        super.withVersion(value);
        return this;
    }

    @Override
    public BinaryFieldConfig withSearchable(boolean value) {
        super.withSearchable(value);
        return this;
    }

    @Override
    public BinaryFieldConfig withRetrievable(boolean value) {
        super.withRetrievable(value);
        return this;
    }

    @Override
    public BinaryFieldConfig withMultivalued(boolean value) {
        super.withMultivalued(value);
        return this;
    }

    @Override
    public BinaryFieldConfig withRamBased(boolean value) {
        super.withRamBased(value);
        return this;
    }
}
