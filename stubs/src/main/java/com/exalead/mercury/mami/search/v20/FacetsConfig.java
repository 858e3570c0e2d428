/* Stand-in for the CloudView management API (com.exalead.mercury.mami.search.v20): configuration bean, kept as XML by the engine stand-in. */
package com.exalead.mercury.mami.search.v20;

import com.exalead.search.v30.Facet;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FacetsConfig")
public class FacetsConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    protected List<Facet> facet = new ArrayList<>();

    public List<Facet> getFacet() {
        return facet;
    }

    public Facet getFacetById(String id) {
        for (Facet facet : getFacet()) {
            if (facet != null && Objects.equals(facet.getId(), id)) {
                return facet;
            }
        }
        return null;
    }

    public boolean removeFacetById(String id) {
        return getFacet().removeIf(facet -> facet != null && Objects.equals(facet.getId(), id));
    }
}
