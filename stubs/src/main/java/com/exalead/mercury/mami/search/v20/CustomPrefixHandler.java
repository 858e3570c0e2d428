/* Stand-in for the CloudView management API (com.exalead.mercury.mami.search.v20): configuration bean, kept as XML by the engine stand-in. */
package com.exalead.mercury.mami.search.v20;

import exa.bee.KeyValue;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CustomPrefixHandler")
public class CustomPrefixHandler extends QueryPrefixHandler {
    protected String classId;
    protected List<KeyValue> keyValue = new ArrayList<>();

    public void setClassId(String value) {
        this.classId = value;
    }

    public List<KeyValue> getKeyValue() {
        return keyValue;
    }

    @Override
    public CustomPrefixHandler withName(String value) {
        super.withName(value);
        return this;
    }

    @Override
    public CustomPrefixHandler withAliases(String value) {
        super.withAliases(value);
        return this;
    }

    @Override
    public CustomPrefixHandler withDataModelState(String value) {
        super.withDataModelState(value);
        return this;
    }

    @Override
    public CustomPrefixHandler withTokenizationConfig(String value) {
        super.withTokenizationConfig(value);
        return this;
    }
}
