/* Stand-in for the CloudView search configuration beans (com.exalead.search.v30): a hit meta of a search logic. */
package com.exalead.search.v30;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;
import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Meta")
public class Meta implements java.io.Serializable {

    private String name;
    private String dataModelClass;
    private String dataModelState;
    private MetaSpecificOperation metaSpecificOperation;
    private List<FieldSource> metaSource = new ArrayList<>();

    public String getName() {
        return name;
    }

    public List<FieldSource> getMetaSource() {
        return metaSource;
    }

    public Meta withName(String value) {
        this.name = value;
        return this;
    }

    public Meta withDataModelClass(String value) {
        this.dataModelClass = value;
        return this;
    }

    public Meta withDataModelState(String value) {
        this.dataModelState = value;
        return this;
    }

    public Meta withMetaSpecificOperation(MetaSpecificOperation value) {
        this.metaSpecificOperation = value;
        return this;
    }

    public Meta withMetaSource(FieldSource metaSource) {
        this.metaSource.add(metaSource);
        return this;
    }
}
