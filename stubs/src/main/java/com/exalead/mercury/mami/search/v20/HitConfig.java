/* Stand-in for the CloudView management API (com.exalead.mercury.mami.search.v20): configuration bean, kept as XML by the engine stand-in. */
package com.exalead.mercury.mami.search.v20;

import com.exalead.search.v30.Meta;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "HitConfig")
public class HitConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    protected List<Meta> meta = new ArrayList<>();
    protected List<String> retrievedField = new ArrayList<>();

    public List<Meta> getMeta() {
        return meta;
    }

    public List<String> getRetrievedField() {
        return retrievedField;
    }

    public HitConfig withMeta(Meta... values) {
        for (Meta value : values) {
            getMeta().add(value);
        }
        return this;
    }

    public HitConfig withMeta(java.util.Collection<Meta> values) {
        getMeta().addAll(values);
        return this;
    }
}
