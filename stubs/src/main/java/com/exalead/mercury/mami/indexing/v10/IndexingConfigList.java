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
@XmlType(name = "IndexingConfigList")
public class IndexingConfigList implements Serializable {
    private static final long serialVersionUID = 1L;

    public List<IndexingConfig> indexingConfig = new ArrayList<>();

    public List<IndexingConfig> getIndexingConfig() {
        return indexingConfig;
    }

    public IndexingConfig getIndexingConfigByName(String value) {
        for (IndexingConfig item : getIndexingConfig()) {
            if (item != null && Objects.equals(item.getName(), value)) {
                return item;
            }
        }
        return null;
    }

    public boolean removeIndexingConfigByName(String value) {
        return getIndexingConfig().removeIf(item -> item != null && Objects.equals(item.getName(), value));
    }
}
