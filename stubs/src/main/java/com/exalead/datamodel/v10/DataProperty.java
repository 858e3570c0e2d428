/* Stand-in for the CloudView management API (com.exalead.datamodel.v10): configuration bean, kept as XML by the engine stand-in. */
package com.exalead.datamodel.v10;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DataProperty")
@XmlSeeAlso({AlphanumProperty.class, NumericalProperty.class})
public class DataProperty extends Property {
    protected boolean facet;
    protected boolean retrievable;
    protected boolean ramBased;
    protected boolean searchable;
    protected boolean dedicatedField;
    protected boolean disjunctiveRefines;
    protected String arity;
    protected boolean overrideClassExpansionParams;
    protected String dynamicProperty;
    protected AdvancedParams advancedParams = new AdvancedParams();

    public boolean isFacet() {
        return facet;
    }

    public boolean isRetrievable() {
        return retrievable;
    }

    public void setRetrievable(boolean value) {
        this.retrievable = value;
    }

    public boolean isRamBased() {
        return ramBased;
    }

    public void setRamBased(boolean value) {
        this.ramBased = value;
    }

    public boolean isSearchable() {
        return searchable;
    }

    public void setSearchable(boolean value) {
        this.searchable = value;
    }

    public void setArity(String value) {
        this.arity = value;
    }

    public String getDynamicProperty() {
        return dynamicProperty;
    }

    public void setDynamicProperty(String value) {
        this.dynamicProperty = value;
    }

    public AdvancedParams getAdvancedParams() {
        return advancedParams;
    }

    public void setAdvancedParams(AdvancedParams value) {
        this.advancedParams = value;
    }

    public DataProperty withFacet(boolean value) {
        this.facet = value;
        return this;
    }

    public DataProperty withRetrievable(boolean value) {
        this.retrievable = value;
        return this;
    }

    public DataProperty withRamBased(boolean value) {
        this.ramBased = value;
        return this;
    }

    public DataProperty withSearchable(boolean value) {
        this.searchable = value;
        return this;
    }

    public DataProperty withDedicatedField(boolean value) {
        this.dedicatedField = value;
        return this;
    }

    public DataProperty withDisjunctiveRefines(boolean value) {
        this.disjunctiveRefines = value;
        return this;
    }

    public DataProperty withArity(String value) {
        this.arity = value;
        return this;
    }

    public DataProperty withOverrideClassExpansionParams(boolean value) {
        this.overrideClassExpansionParams = value;
        return this;
    }

    public DataProperty withDynamicProperty(String value) {
        this.dynamicProperty = value;
        return this;
    }

    public DataProperty withAdvancedParams(AdvancedParams value) {
        this.advancedParams = value;
        return this;
    }

    @Override
    public DataProperty withName(String value) {
        super.withName(value);
        return this;
    }

    @Override
    public DataProperty withComment(String value) {
        super.withComment(value);
        return this;
    }

    public void setArity(Arity value) {
        this.arity = value == null ? null : value.toString();
    }
}
