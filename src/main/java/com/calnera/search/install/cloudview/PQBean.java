/*
 * Holds one prefix query definition: its id, pqid and template value are set at construction, and
 * its abbreviations are added afterwards one at a time.
 */
package com.calnera.search.install.cloudview;

import java.util.HashSet;
import java.util.Set;

/**
 * Class used to handle Prefix Query object.
 * 
 */
public class PQBean {

	private long id;
	private String pqId;
	/**
	 * Being a HashSet, a repeated abbreviation is stored once and iteration order is unspecified;
	 * getAbbreviations returns this same live set, not a copy.
	 */
	private Set<String> abbreviations = new HashSet<String>();
	private String value;

	public PQBean(long id, String pqId, String value) {
		this.id = id;
		this.pqId = pqId;
		this.value = value;
	}

	public long getId() {
		return this.id;
	}

	public String getPqId() {
		return this.pqId;
	}

	public Set<String> getAbbreviations() {
		return abbreviations;
	}

	public void addAbbreviation(String abbr) {
		abbreviations.add(abbr);
	}

	public String getValue() {
		return this.value;
	}
}
