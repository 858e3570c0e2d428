/* Stand-in for the CloudView management API (com.exalead.mercury.mami.indexing.v10): configuration bean, kept as XML by the engine stand-in. */
package com.exalead.mercury.mami.indexing.v10;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "IndexRuntimeConfigList")
public class IndexRuntimeConfigList implements Serializable {
    private static final long serialVersionUID = 1L;

    protected List<IndexRuntimeConfig> indexRuntimeConfig = new ArrayList<>();

    public List<IndexRuntimeConfig> getIndexRuntimeConfig() {
        return indexRuntimeConfig;
    }

    public IndexRuntimeConfig getIndexRuntimeConfigByName(String value) {
        for (IndexRuntimeConfig item : getIndexRuntimeConfig()) {
            if (item != null && Objects.equals(item.getName(), value)) {
                return item;
            }
        }
        return null;
    }
}
