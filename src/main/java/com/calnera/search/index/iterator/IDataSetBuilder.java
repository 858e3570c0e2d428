/*
 * Contract for a closeable component that builds a data set on request.
 */
package com.calnera.search.index.iterator;

public interface IDataSetBuilder extends AutoCloseable {
	
	public void buildDataSet() throws Exception;
	
}
