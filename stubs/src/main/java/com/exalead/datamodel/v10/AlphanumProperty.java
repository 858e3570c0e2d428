/* Stand-in for the CloudView management API (com.exalead.datamodel.v10): configuration bean, kept as XML by the engine stand-in. */
package com.exalead.datamodel.v10;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AlphanumProperty")
public class AlphanumProperty extends DataProperty {
    protected boolean enumerated;
    protected boolean indexInTextField;
    protected String semanticType;

    public AlphanumProperty() {
    }

    public AlphanumProperty(String name) {
        this.name = name;
    }

    public boolean isIndexInTextField() {
        return indexInTextField;
    }

    public String getSemanticType() {
        return semanticType;
    }

    public void setSemanticType(String value) {
        this.semanticType = value;
    }

    public AlphanumProperty withEnumerated(boolean value) {
        this.enumerated = value;
        return this;
    }

    public AlphanumProperty withIndexInTextField(boolean value) {
        this.indexInTextField = value;
        return this;
    }

    public AlphanumProperty withSemanticType(String value) {
        this.semanticType = value;
        return this;
    }

    @Override
    public AlphanumProperty withName(String value) {
        super.withName(value);
        return this;
    }

    @Override
    public AlphanumProperty withComment(String value) {
        super.withComment(value);
        return this;
    }

    @Override
    public AlphanumProperty withFacet(boolean value) {
        super.withFacet(value);
        return this;
    }

    @Override
    public AlphanumProperty withRetrievable(boolean value) {
        super.withRetrievable(value);
        return this;
    }

    @Override
    public AlphanumProperty withRamBased(boolean value) {
        super.withRamBased(value);
        return this;
    }

    @Override
    public AlphanumProperty withSearchable(boolean value) {
        super.withSearchable(value);
        return this;
    }

    @Override
    public AlphanumProperty withDedicatedField(boolean value) {
        super.withDedicatedField(value);
        return this;
    }

    @Override
    public AlphanumProperty withDisjunctiveRefines(boolean value) {
        super.withDisjunctiveRefines(value);
        return this;
    }

    @Override
    public AlphanumProperty withArity(String value) {
        super.withArity(value);
        return this;
    }

    @Override
    public AlphanumProperty withOverrideClassExpansionParams(boolean value) {
        super.withOverrideClassExpansionParams(value);
        return this;
    }

    @Override
    public AlphanumProperty withDynamicProperty(String value) {
        super.withDynamicProperty(value);
        return this;
    }

    @Override
    public AlphanumProperty withAdvancedParams(AdvancedParams value) {
        super.withAdvancedParams(value);
        return this;
    }
}
