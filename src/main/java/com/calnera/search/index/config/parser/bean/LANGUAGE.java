/*
 * Binds a LANGUAGE element's text content and its optional default attribute, and supplies
 * "englishUTF8" from getDefault when that attribute is missing.
 */
package com.calnera.search.index.config.parser.bean;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.XmlValue;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "value" })
@XmlRootElement(name = "LANGUAGE")
public class LANGUAGE {

	@XmlValue
	protected String value;
	// Named _default because default is a Java keyword; the schema type annotation affects only
	// generated schemas.
	@XmlAttribute(name = "default")
	@XmlSchemaType(name = "anySimpleType")
	protected String _default;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getDefault() {
		// The field itself stays null, so marshalling omits the attribute even though the getter
		// reports a value.
		if (_default == null) {
			return "englishUTF8";
		} else {
			return _default;
		}
	}

	public void setDefault(String value) {
		this._default = value;
	}

}
