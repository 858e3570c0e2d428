/*
 * Binds an element grouping FIELD, TAXONOMY and TAGTAXONOMY children, each kept as a list, plus
 * name, application, usage and global attributes. propOrder makes marshalling write every FIELD
 * child before any TAXONOMY, and those before any TAGTAXONOMY, whatever order they were added in.
 */
package com.calnera.search.index.config.parser.bean;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Latticetypefield", propOrder = { "field", "taxonomy", "tagtaxonomy" })
public class Latticetypefield {

	@XmlElement(name = "FIELD")
	protected List<Field> field;
	@XmlElement(name = "TAXONOMY")
	protected List<Taxonomy> taxonomy;
	@XmlElement(name = "TAGTAXONOMY")
	protected List<Tagtaxonomy> tagtaxonomy;
	@XmlAttribute(name = "name")
	protected String name;
	@XmlAttribute(name = "application")
	protected String application;
	@XmlAttribute(name = "usage")
	protected String usage;
	@XmlAttribute(name = "global")
	protected String global;

	// Lazily creates the list and returns it live. There is no setter, so callers add children
	// through the returned list.
	public List<Field> getFIELD() {
		if (field == null) {
			field = new ArrayList<Field>();
		}
		return this.field;
	}

	public List<Taxonomy> getTAXONOMY() {
		if (taxonomy == null) {
			taxonomy = new ArrayList<Taxonomy>();
		}
		return this.taxonomy;
	}

	public List<Tagtaxonomy> getTAGTAXONOMY() {
		if (tagtaxonomy == null) {
			tagtaxonomy = new ArrayList<Tagtaxonomy>();
		}
		return this.tagtaxonomy;
	}

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

	public String getApplication() {
		return application;
	}

	public void setApplication(String value) {
		this.application = value;
	}

	public String getUsage() {
		return usage;
	}

	public void setUsage(String value) {
		this.usage = value;
	}

	// Returns "false" when global is absent, while name, application and usage return null
	// instead.
	public String getGlobal() {
		if (global == null) {
			return "false";
		} else {
			return global;
		}
	}

	public void setGlobal(String value) {
		this.global = value;
	}

}
