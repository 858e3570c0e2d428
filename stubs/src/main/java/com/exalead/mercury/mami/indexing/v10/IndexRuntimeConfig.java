/* Stand-in for the CloudView management API (com.exalead.mercury.mami.indexing.v10): configuration bean, kept as XML by the engine stand-in. */
package com.exalead.mercury.mami.indexing.v10;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "IndexRuntimeConfig")
public class IndexRuntimeConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    protected String name;
    protected List<FieldRuntimeConfig> fieldRuntimeConfig = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public List<FieldRuntimeConfig> getFieldRuntimeConfig() {
        return fieldRuntimeConfig;
    }
}
