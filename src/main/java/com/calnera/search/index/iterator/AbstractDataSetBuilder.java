/*
 * Holds a producer that subclass constructors assign; building a data set starts that producer,
 * and closing the builder shuts it down.
 */
package com.calnera.search.index.iterator;

import com.calnera.search.index.iterator.interfaces.IProducer;

public class AbstractDataSetBuilder implements IDataSetBuilder {

	protected IProducer producer;

	/**
	 * Path to Index Partition Data Sets
	 */
	public static final String DATASET_DIR = "DataSets";

	public void buildDataSet() throws Exception {
		producer.startUpProducer();
	}

	@Override
	public void close() throws Exception {
		producer.shutDownProducer();
	}

}
