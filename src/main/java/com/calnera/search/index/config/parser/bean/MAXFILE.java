/*
 * Binds a MAXFILE element's text and its size attribute, both as strings.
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
@XmlRootElement(name = "MAXFILE")
public class MAXFILE {

	@XmlValue
	protected String value;
	@XmlAttribute(name = "size")
	protected String size;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	// Returns "20000000" as text when size is absent. Conversion is left to callers, which also
	// receive any configured value unchanged, numeric or not.
	public String getSize() {
		if (size == null) {
			return "20000000";
		} else {
			return size;
		}
	}

	public void setSize(String value) {
		this.size = value;
	}

}
