/*
 * Carries one conversion request as a serializable value: a location, FCS parameters, the business
 * object, a key, an id, and a processing spec that stays null until it is set. NewStackOnly builds
 * such a job from only an object id, with the spec already resolved.
 */
package com.calnera.search.index.helper;

import com.lanvebex.derived_object.FCSParams;
import com.lanvebex.derived_object.ProcessingSpec;

import java.io.Serializable;

import matrix.db.BusinessObjectProxy;

/**
 *
 * One unit of conversion work.
 * 
 * spec may be filled in later, for the stacks operations. 
 *
 */
public class ConvertJob implements Serializable {

	private static final long serialVersionUID = 758117106369682601L;

	public final String location;
	public final FCSParams fcsParams;
	public final BusinessObjectProxy bop;
	public ProcessingSpec.Resolved spec = null;
	public final String key;
	public final String id;
	
	public ConvertJob(String location, FCSParams fcsParams, BusinessObjectProxy bop, String key, String id) {
		this.location = location;
		this.fcsParams = fcsParams;
		this.bop = bop;
		this.key = key;
		this.id = id;
	}
	
	public static class NewStackOnly extends ConvertJob {
		private static final long serialVersionUID = 904156261754804314L;
		
		public NewStackOnly(ProcessingSpec.Resolved preResolved, String bopId) {
			// The id is the only known value, so it also serves as key and id, and fcsParams is
			// null.
			super(";", null, new BusinessObjectProxy(bopId, "", "") /*representing only the object id*/, bopId, bopId);
			this.spec = preResolved;
		}

	}

}
