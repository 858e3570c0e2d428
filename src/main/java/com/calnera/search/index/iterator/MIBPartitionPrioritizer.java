/*
 * Prioritizer fixed to MIB mode, sharing the MIB queue map with other MIB instances.
 */
package com.calnera.search.index.iterator;

import matrix.db.Context;
import matrix.util.MatrixException;

public class MIBPartitionPrioritizer extends PartitionPrioritizer{

	public MIBPartitionPrioritizer(Context context) throws MatrixException {
		super(context, true);
	}

}
