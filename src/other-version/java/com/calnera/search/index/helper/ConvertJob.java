/*
 * Immutable, serializable record of one conversion job: location groups jobs for submission, key
 * indexes fcsParams in the remote parameter map, and bop names the business object whose files are
 * checked out.
 */
package com.calnera.search.index.helper;

import com.lanvebex.derived_object.FCSParams;

import java.io.Serializable;

import matrix.db.BusinessObjectProxy;

public class ConvertJob implements Serializable
{
	private static final long serialVersionUID = 758117106369682601L;
	public final String location;
	public final FCSParams fcsParams;
	public final BusinessObjectProxy bop;
	public final String key;
	public final String id;
	public ConvertJob(String location, FCSParams fcsParams, BusinessObjectProxy bop, String key, String id)
	{
		this.location = location;
		this.fcsParams = fcsParams;
		this.bop = bop;
		this.key = key;
		this.id = id;
	}
}
