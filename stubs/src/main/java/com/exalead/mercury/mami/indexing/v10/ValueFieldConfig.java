/* Stand-in for the CloudView management API (com.exalead.mercury.mami.indexing.v10): configuration bean, kept as XML by the engine stand-in. */
package com.exalead.mercury.mami.indexing.v10;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ValueFieldConfig")
public class ValueFieldConfig extends FieldConfig {
    protected boolean sortMultivaluedValues;
    protected boolean deltaRefEncodeMultivaluedValues;

    public void setSortMultivaluedValues(boolean value) {
        this.sortMultivaluedValues = value;
    }

    public void setDeltaRefEncodeMultivaluedValues(boolean value) {
        this.deltaRefEncodeMultivaluedValues = value;
    }

    @Override
    public ValueFieldConfig withFieldName(String value) {
        super.withFieldName(value);
        return this;
    }

    @Override
    public ValueFieldConfig withVersion(int value) {
        super.withVersion(value);
        return this;
    }

    @Override
    public ValueFieldConfig withSearchable(boolean value) {
        super.withSearchable(value);
        return this;
    }

    @Override
    public ValueFieldConfig withRetrievable(boolean value) {
        super.withRetrievable(value);
        return this;
    }

    @Override
    public ValueFieldConfig withMultivalued(boolean value) {
        super.withMultivalued(value);
        return this;
    }

    @Override
    public ValueFieldConfig withRamBased(boolean value) {
        super.withRamBased(value);
        return this;
    }
}
