/* Stand-in for the CloudView management API (com.exalead.mercury.mami.search.v20): configuration bean, kept as XML by the engine stand-in. */
package com.exalead.mercury.mami.search.v20;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BaseNumericalPrefixHandler")
public class BaseNumericalPrefixHandler extends QueryPrefixHandler {
    protected String indexField;
    protected DefaultOperator defaultOperator;

    public String getIndexField() {
        return indexField;
    }

    public void setIndexField(String value) {
        this.indexField = value;
    }

    public BaseNumericalPrefixHandler withIndexField(String value) {
        this.indexField = value;
        return this;
    }

    public BaseNumericalPrefixHandler withDefaultOperator(DefaultOperator value) {
        this.defaultOperator = value;
        return this;
    }

    @Override
    public BaseNumericalPrefixHandler withName(String value) {
        super.withName(value);
        return this;
    }

    @Override
    public BaseNumericalPrefixHandler withAliases(String value) {
        super.withAliases(value);
        return this;
    }

    @Override
    public BaseNumericalPrefixHandler withDataModelState(String value) {
        super.withDataModelState(value);
        return this;
    }

    @Override
    public BaseNumericalPrefixHandler withTokenizationConfig(String value) {
        super.withTokenizationConfig(value);
        return this;
    }

    public enum DefaultOperator {
        EQ, LT, LE, GT, GE
    }
}
