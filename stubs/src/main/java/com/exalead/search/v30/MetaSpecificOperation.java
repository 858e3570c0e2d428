/* Stand-in for the CloudView search configuration beans (com.exalead.search.v30): an operation applied to a hit meta (base of the operation kinds). */
package com.exalead.search.v30;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MetaSpecificOperation")
@XmlSeeAlso({ HighlightOperation.class, TruncateOperation.class, TimeFormatOperation.class })
public abstract class MetaSpecificOperation implements java.io.Serializable {

    private String name;

    public MetaSpecificOperation withName(String value) {
        this.name = value;
        return this;
    }
}
