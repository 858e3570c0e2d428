/* Stand-in for the CloudView search configuration beans (com.exalead.search.v30): a meta filled from an index field. */
package com.exalead.search.v30;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FieldSource")
@XmlSeeAlso({ DynamicFieldElementSource.class })
public class FieldSource implements java.io.Serializable {

    private String indexField;

    public FieldSource() {
    }

    public FieldSource(String indexField) {
        this.indexField = indexField;
    }

    public FieldSource withIndexField(String value) {
        this.indexField = value;
        return this;
    }
}
