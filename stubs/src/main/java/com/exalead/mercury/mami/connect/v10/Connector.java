/* Stand-in for the CloudView management API (com.exalead.mercury.mami.connect.v10): configuration bean, kept as XML by the engine stand-in. */
package com.exalead.mercury.mami.connect.v10;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Connector")
public class Connector implements Serializable {
    private static final long serialVersionUID = 1L;

    protected String name;
    protected String classId;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public void setClassId(String value) {
        this.classId = value;
    }
}
