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
@XmlType(name = "IndexSchema")
public class IndexSchema implements Serializable {
    private static final long serialVersionUID = 1L;

    protected String name;
    public String attributeGroupStore;
    protected List<FieldConfig> fieldConfig = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getAttributeGroupStore() {
        return attributeGroupStore;
    }

    public List<FieldConfig> getFieldConfig() {
        return fieldConfig;
    }

    public FieldConfig getFieldConfigByFieldName(String value) {
        for (FieldConfig item : getFieldConfig()) {
            if (item != null && Objects.equals(item.getFieldName(), value)) {
                return item;
            }
        }
        return null;
    }

    public boolean removeFieldConfigByFieldName(String value) {
        return getFieldConfig().removeIf(item -> item != null && Objects.equals(item.getFieldName(), value));
    }
}
