/*
 * Binds a named complex type whose element carries text content plus attributes kept mostly as
 * strings, including flag-like ones such as active and searchable. The getters fill gaps
 * differently: some return a fixed default when the attribute is absent, others return null, so
 * callers must know which kind they call. Only replace is a real Boolean, which isReplace turns
 * into a primitive.
 */
package com.calnera.search.index.config.parser.bean;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.XmlValue;

/**
 * Without XmlRootElement, this type is bound only where another bean refers to it or a caller
 * names it as the declared type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Latticetype", propOrder = { "value" })
public class Latticetype {

	@XmlValue
	protected String value;
	@XmlAttribute(name = "name")
	protected String name;
	@XmlAttribute(name = "active")
	protected String active;
	@XmlAttribute(name = "isIndexed")
	protected String isIndexed;
	@XmlAttribute(name = "excludefields")
	protected String excludefields;
	@XmlAttribute(name = "excludestates")
	protected String excludestates;
	@XmlAttribute(name = "excludetypes")
	protected String excludetypes;
	@XmlAttribute(name = "excludepolicies")
	protected String excludepolicies;
	@XmlAttribute(name = "staledata")
	protected String staledata;
	@XmlAttribute(name = "searchable")
	protected String searchable;
	@XmlAttribute(name = "inheritfields")
	protected String inheritfields;
	@XmlAttribute(name = "includes")
	protected String includes;
	@XmlAttribute(name = "indexfile")
	protected String indexfile;
	@XmlAttribute(name = "extension")
	protected String extension;
	@XmlAttribute(name = "replace")
	protected Boolean replace;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

	// An absent active yields the string "true", not a Boolean. Values such as "TRUE" or "yes"
	// pass through exactly as written.
	public String getActive() {
		if (active == null) {
			return "true";
		} else {
			return active;
		}
	}

	public void setActive(String value) {
		this.active = value;
	}

	public String getIsIndexed() {
		if (isIndexed == null) {
			return "true";
		} else {
			return isIndexed;
		}
	}

	public void setIsIndexed(String value) {
		this.isIndexed = value;
	}

	// Returns null when the attribute is missing, unlike excludestates, excludetypes and
	// excludepolicies, which fall back to an empty string.
	public String getExcludefields() {
		return excludefields;
	}

	public void setExcludefields(String value) {
		this.excludefields = value;
	}

	// Returns an empty string for an absent attribute, so callers can split or test the value
	// without a null check.
	public String getExcludestates() {
		if (excludestates == null) {
			return "";
		} else {
			return excludestates;
		}
	}

	public void setExcludestates(String value) {
		this.excludestates = value;
	}

	public String getExcludetypes() {
		if (excludetypes == null) {
			return "";
		} else {
			return excludetypes;
		}
	}

	public void setExcludetypes(String value) {
		this.excludetypes = value;
	}

	public String getExcludepolicies() {
		if (excludepolicies == null) {
			return "";
		} else {
			return excludepolicies;
		}
	}

	public void setExcludepolicies(String value) {
		this.excludepolicies = value;
	}

	// Returns null when the attribute is absent, as getName, getSearchable and getExtension also
	// do.
	public String getStaledata() {
		return staledata;
	}

	public void setStaledata(String value) {
		this.staledata = value;
	}

	public String getSearchable() {
		return searchable;
	}

	public void setSearchable(String value) {
		this.searchable = value;
	}

	public String getInheritfields() {
		if (inheritfields == null) {
			return "true";
		} else {
			return inheritfields;
		}
	}

	public void setInheritfields(String value) {
		this.inheritfields = value;
	}

	public String getIncludes() {
		if (includes == null) {
			return "";
		} else {
			return includes;
		}
	}

	public void setIncludes(String value) {
		this.includes = value;
	}

	// Returns "notset" when the attribute is absent, so a missing indexfile can be told apart from
	// an empty one, which returns "".
	public String getIndexfile() {
		if (indexfile == null) {
			return "notset";
		} else {
			return indexfile;
		}
	}

	public void setIndexfile(String value) {
		this.indexfile = value;
	}

	public String getExtension() {
		return extension;
	}

	public void setExtension(String value) {
		this.extension = value;
	}

	// Unboxes replace, mapping null to false; an attribute written as "true" or "1" gives true.
	public boolean isReplace() {
		if (replace == null) {
			return false;
		} else {
			return replace;
		}
	}

	public void setReplace(Boolean value) {
		this.replace = value;
	}

}
