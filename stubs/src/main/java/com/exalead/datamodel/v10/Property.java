/* Stand-in for the CloudView management API (com.exalead.datamodel.v10): configuration bean, kept as XML by the engine stand-in. */
package com.exalead.datamodel.v10;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Property")
@XmlSeeAlso({DataProperty.class})
public class Property implements Serializable {
    private static final long serialVersionUID = 1L;

    public String name;
    public String comment;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String value) {
        this.comment = value;
    }

    public Property withName(String value) {
        this.name = value;
        return this;
    }

    public Property withComment(String value) {
        this.comment = value;
        return this;
    }

    public enum Arity {
        ZERO_OR_ONE, ONE, MANY
    }
}
