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
@XmlType(name = "IndexSchemaList")
public class IndexSchemaList implements Serializable {
    private static final long serialVersionUID = 1L;

    protected String version;
    protected List<IndexSchema> indexSchema = new ArrayList<>();

    public String getVersion() {
        return version;
    }

    public void setVersion(String value) {
        this.version = value;
    }

    public List<IndexSchema> getIndexSchema() {
        return indexSchema;
    }

    public IndexSchema getIndexSchemaByName(String value) {
        for (IndexSchema item : getIndexSchema()) {
            if (item != null && Objects.equals(item.getName(), value)) {
                return item;
            }
        }
        return null;
    }

    public boolean removeIndexSchemaByName(String value) {
        return getIndexSchema().removeIf(item -> item != null && Objects.equals(item.getName(), value));
    }
}
