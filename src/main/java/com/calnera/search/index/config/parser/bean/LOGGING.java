/*
 * Binds a LOGGING element's text and its indexdurationwarning attribute, both kept as strings.
 */
package com.calnera.search.index.config.parser.bean;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.XmlValue;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "value" })
@XmlRootElement(name = "LOGGING")
public class LOGGING {

	@XmlValue
	protected String value;
	@XmlAttribute(name = "indexdurationwarning")
	protected String indexdurationwarning;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	// Returns "60" when the attribute is absent or was set to null. The value stays a string, so
	// callers parse it themselves, and a non-numeric attribute reaches them unchanged.
	public String getIndexdurationwarning() {
		if (indexdurationwarning == null) {
			return "60";
		} else {
			return indexdurationwarning;
		}
	}

	public void setIndexdurationwarning(String value) {
		this.indexdurationwarning = value;
	}

}
