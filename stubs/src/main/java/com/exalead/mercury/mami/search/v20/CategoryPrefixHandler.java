/* Stand-in for the CloudView management API (com.exalead.mercury.mami.search.v20): configuration bean, kept as XML by the engine stand-in. */
package com.exalead.mercury.mami.search.v20;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CategoryPrefixHandler")
public class CategoryPrefixHandler extends QueryPrefixHandler {
    protected String dataModelClass;
    protected String indexField;
    protected String root;

    public String getDataModelClass() {
        return dataModelClass;
    }

    public void setDataModelClass(String value) {
        this.dataModelClass = value;
    }

    public String getIndexField() {
        return indexField;
    }

    public void setIndexField(String value) {
        this.indexField = value;
    }

    public String getRoot() {
        return root;
    }

    public void setRoot(String value) {
        this.root = value;
    }

    public CategoryPrefixHandler withDataModelClass(String value) {
        this.dataModelClass = value;
        return this;
    }

    public CategoryPrefixHandler withIndexField(String value) {
        this.indexField = value;
        return this;
    }

    public CategoryPrefixHandler withRoot(String value) {
        this.root = value;
        return this;
    }

    @Override
    public CategoryPrefixHandler withName(String value) {
        super.withName(value);
        return this;
    }

    @Override
    public CategoryPrefixHandler withAliases(String value) {
        super.withAliases(value);
        return this;
    }

    @Override
    public CategoryPrefixHandler withDataModelState(String value) {
        super.withDataModelState(value);
        return this;
    }

    @Override
    public CategoryPrefixHandler withTokenizationConfig(String value) {
        super.withTokenizationConfig(value);
        return this;
    }
}
