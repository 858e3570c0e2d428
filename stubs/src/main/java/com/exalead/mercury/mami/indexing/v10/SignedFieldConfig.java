/* Stand-in for the CloudView management API (com.exalead.mercury.mami.indexing.v10): configuration bean, kept as XML by the engine stand-in. */
package com.exalead.mercury.mami.indexing.v10;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SignedFieldConfig")
public class SignedFieldConfig extends FieldConfig {
    @Override
    public SignedFieldConfig withFieldName(String value) {
        super.withFieldName(value);
        return this;
    }

    @Override
    public SignedFieldConfig withVersion(int value) {
        super.withVersion(value);
        return this;
    }

    @Override
    public SignedFieldConfig withSearchable(boolean value) {
        super.withSearchable(value);
        return this;
    }

    @Override
    public SignedFieldConfig withRetrievable(boolean value) {
        super.withRetrievable(value);
        return this;
    }

    @Override
    public SignedFieldConfig withMultivalued(boolean value) {
        super.withMultivalued(value);
        return this;
    }

    @Override
    public SignedFieldConfig withRamBased(boolean value) {
        super.withRamBased(value);
        return this;
    }
}
