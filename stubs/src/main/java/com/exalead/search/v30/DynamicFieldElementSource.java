/* Stand-in for the CloudView search configuration beans (com.exalead.search.v30): a meta filled from the matching elements of a dynamic field. */
package com.exalead.search.v30;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DynamicFieldElementSource")
public class DynamicFieldElementSource extends FieldSource {

    private MatchRule matchRule;
    private Boolean keepMetaName;
    private String name;

    @Override
    public DynamicFieldElementSource withIndexField(String value) {
        super.withIndexField(value);
        return this;
    }

    public DynamicFieldElementSource withMatchRule(MatchRule value) {
        this.matchRule = value;
        return this;
    }

    public DynamicFieldElementSource withKeepMetaName(boolean value) {
        this.keepMetaName = value;
        return this;
    }

    public DynamicFieldElementSource withName(String value) {
        this.name = value;
        return this;
    }
}
