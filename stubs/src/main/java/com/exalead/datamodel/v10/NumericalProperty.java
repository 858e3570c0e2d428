/* Stand-in for the CloudView management API (com.exalead.datamodel.v10): configuration bean, kept as XML by the engine stand-in. */
package com.exalead.datamodel.v10;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NumericalProperty")
public class NumericalProperty extends DataProperty {
    protected String type;

    public String getType() {
        return type;
    }

    public void setType(String value) {
        this.type = value;
    }

    public NumericalProperty withType(String value) {
        this.type = value;
        return this;
    }

    @Override
    public NumericalProperty withName(String value) {
        super.withName(value);
        return this;
    }

    @Override
    public NumericalProperty withComment(String value) {
        super.withComment(value);
        return this;
    }

    @Override
    public NumericalProperty withFacet(boolean value) {
        super.withFacet(value);
        return this;
    }

    @Override
    public NumericalProperty withRetrievable(boolean value) {
        super.withRetrievable(value);
        return this;
    }

    @Override
    public NumericalProperty withRamBased(boolean value) {
        super.withRamBased(value);
        return this;
    }

    @Override
    public NumericalProperty withSearchable(boolean value) {
        super.withSearchable(value);
        return this;
    }

    @Override
    public NumericalProperty withDedicatedField(boolean value) {
        super.withDedicatedField(value);
        return this;
    }

    @Override
    public NumericalProperty withDisjunctiveRefines(boolean value) {
        super.withDisjunctiveRefines(value);
        return this;
    }

    @Override
    public NumericalProperty withArity(String value) {
        super.withArity(value);
        return this;
    }

    @Override
    public NumericalProperty withOverrideClassExpansionParams(boolean value) {
        super.withOverrideClassExpansionParams(value);
        return this;
    }

    @Override
    public NumericalProperty withDynamicProperty(String value) {
        super.withDynamicProperty(value);
        return this;
    }

    @Override
    public NumericalProperty withAdvancedParams(AdvancedParams value) {
        super.withAdvancedParams(value);
        return this;
    }

    /** The type as an enum constant, or null when the type is not one of them. */
    public Type getTypeAsEnum() {
        for (Type t : Type.values()) {
            if (t.value().equals(type)) {
                return t;
            }
        }
        return null;
    }

    public enum Type {
        UNSIGNED("unsigned"), INTEGER("integer"), DOUBLE("double"), DATE("date"), DATE_TIME("date_time");

    private final String value;

    Type(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }
    }
}
