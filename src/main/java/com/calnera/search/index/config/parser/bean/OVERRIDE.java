/*
 * Binds the OVERRIDE element's text and its tokens attribute; getTokens substitutes a
 * four-character string of punctuation when the attribute is absent.
 */
package com.calnera.search.index.config.parser.bean;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.XmlValue;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "value"
})
@XmlRootElement(name = "OVERRIDE")
public class OVERRIDE {

    @XmlValue
    protected String value;
    @XmlAttribute(name = "tokens")
    protected String tokens;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    // Only null triggers the default; an attribute written as tokens="" yields an empty string,
    // not the default characters.
    public String getTokens() {
    	if(tokens == null) {
    		return "_.-:";
    	}
        return tokens;
    }

    public void setTokens(String value) {
        this.tokens = value;
    }

}
