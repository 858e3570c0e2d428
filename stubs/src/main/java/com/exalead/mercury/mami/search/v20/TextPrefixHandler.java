/* Stand-in for the CloudView management API (com.exalead.mercury.mami.search.v20): configuration bean, kept as XML by the engine stand-in. */
package com.exalead.mercury.mami.search.v20;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TextPrefixHandler")
@XmlSeeAlso({FullTextPrefixHandler.class})
public class TextPrefixHandler extends QueryPrefixHandler {
    protected String indexFields;
    protected String indexFieldWeights;
    protected String dictionaryName;

    public String getIndexFields() {
        return indexFields;
    }

    public void setIndexFieldWeights(String value) {
        this.indexFieldWeights = value;
    }

    public String getDictionaryName() {
        return dictionaryName;
    }

    public void setDictionaryName(String value) {
        this.dictionaryName = value;
    }

    public TextPrefixHandler withIndexFields(String value) {
        this.indexFields = value;
        return this;
    }

    public TextPrefixHandler withIndexFieldWeights(String value) {
        this.indexFieldWeights = value;
        return this;
    }

    public TextPrefixHandler withDictionaryName(String value) {
        this.dictionaryName = value;
        return this;
    }

    @Override
    public TextPrefixHandler withName(String value) {
        super.withName(value);
        return this;
    }

    @Override
    public TextPrefixHandler withAliases(String value) {
        super.withAliases(value);
        return this;
    }

    @Override
    public TextPrefixHandler withDataModelState(String value) {
        super.withDataModelState(value);
        return this;
    }

    @Override
    public TextPrefixHandler withTokenizationConfig(String value) {
        super.withTokenizationConfig(value);
        return this;
    }
}
