/*
 * Serializable holder pairing a ticket string with a list of business object proxies; the list is
 * stored and returned as given.
 */
package com.calnera.search.index.impl;

import java.io.Serializable;
import java.util.List;

import matrix.db.BusinessObjectProxy;

public final class FSFWrapper implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String tw;
	private final List<BusinessObjectProxy> bops;

	public FSFWrapper(final String tw, final List<BusinessObjectProxy> bops) {
		this.tw = tw;
		this.bops = bops;
	}

	public String getTicketString() {
		return tw;
	}

	public List<BusinessObjectProxy> getBops() {
		return bops;
	}
}
