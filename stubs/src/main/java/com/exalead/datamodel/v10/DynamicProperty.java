/* Stand-in for the CloudView management API (com.exalead.datamodel.v10): configuration bean, kept as XML by the engine stand-in. */
package com.exalead.datamodel.v10;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DynamicProperty")
public class DynamicProperty implements Serializable {
    private static final long serialVersionUID = 1L;

    protected Property property;
    protected List<MatchingRule> matchingRule = new ArrayList<>();
    protected boolean storeMetaNames;

    public Property getProperty() {
        return property;
    }

    public void setProperty(Property value) {
        this.property = value;
    }

    public List<MatchingRule> getMatchingRule() {
        return matchingRule;
    }

    public DynamicProperty withProperty(Property value) {
        this.property = value;
        return this;
    }

    public DynamicProperty withMatchingRule(MatchingRule... values) {
        for (MatchingRule value : values) {
            getMatchingRule().add(value);
        }
        return this;
    }

    public DynamicProperty withStoreMetaNames(boolean value) {
        this.storeMetaNames = value;
        return this;
    }
}
