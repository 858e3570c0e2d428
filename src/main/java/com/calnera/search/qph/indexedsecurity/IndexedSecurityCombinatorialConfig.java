/*
 * Holds the four settings read by the combinatorial handler. any defaults to "any" and separator
 * to "|", and all four setters are marked mandatory.
 */
package com.calnera.search.qph.indexedsecurity;

import com.exalead.config.bean.IsMandatory;
import com.exalead.mercury.component.config.CVComponentConfig;

public class IndexedSecurityCombinatorialConfig implements CVComponentConfig {

	private String any = "any";;
	private String separator = "|";
	private String dynamicProperty;
	private String property;

	public String getSeparator() {
		return separator;
	}

	@IsMandatory(true)
	public void setSeparator(String separator) {
		this.separator = separator;
	}

	public String getAny() {
		// Returns any lowercased, while ids from the query are compared exactly as written, so a
		// configured "ANY" only matches the id "any".
		return any.toLowerCase();
	}

	@IsMandatory(true)
	public void setAny(String any) {
		this.any = any;
	}

	public String getDynamicProperty() {
		return dynamicProperty;
	}

	@IsMandatory(true)
	public void setDynamicProperty(String dynamicProperty) {
		this.dynamicProperty = dynamicProperty;
	}

	public String getProperty() {
		return this.property;
	}

	@IsMandatory(true)
	public void setProperty(String property) {
		this.property = property;
	}

}
