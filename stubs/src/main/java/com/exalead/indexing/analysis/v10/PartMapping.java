/* Stand-in for the CloudView analysis configuration beans (com.exalead.indexing.analysis.v10): bean kept as XML by the engine stand-in. */
package com.exalead.indexing.analysis.v10;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
public class PartMapping implements Serializable {
    private static final long serialVersionUID = 1L;

    protected String name;
    public List<PartTarget> partTarget = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }
}
