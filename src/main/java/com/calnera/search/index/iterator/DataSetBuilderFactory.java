/*
 * Holder of static methods that create data-set builders for ordinary or MIB indexing; the private
 * constructor prevents instances.
 */
package com.calnera.search.index.iterator;

import com.exalead.papi.helper.PushAPI;
import com.calnera.search.index.config.CrawlerConfig;
import com.calnera.search.index.impl.IndexingContext;
import com.calnera.search.index.impl.MIBIndexingContext;

import java.util.List;

import matrix.util.MatrixException;

public final class DataSetBuilderFactory {
	
	private DataSetBuilderFactory() {
		
	}

	/**
	 * Passes every argument straight to DataSetBuilder, whose constructor throws
	 * UnsupportedOperationException for an unhandled lattice type.
	 */
	public static final IDataSetBuilder makeDataSetBuilder(PushAPI pushApi, CrawlerConfig crawlerCfg, IndexingContext indexingCtx, int consumerNumbers, String tenant, List<String> dataLoaderClasses, List<String> concurrencyStrategies ) throws MatrixException {
		return new DataSetBuilder(pushApi, crawlerCfg, indexingCtx, consumerNumbers, tenant, dataLoaderClasses, concurrencyStrategies) ;
	}

	/**
	 * Casts the context to MIBIndexingContext, so any other context type throws
	 * ClassCastException; tenant and loader lists are not taken on this path.
	 */
	public static final IDataSetBuilder makeMIBDataSetBuilder(PushAPI pushApi, CrawlerConfig crawlerCfg, IndexingContext indexingCtx, int consumerNumbers) throws MatrixException {
		return new MIBDataSetBuilder(pushApi, crawlerCfg, (MIBIndexingContext)indexingCtx, consumerNumbers) ;
	}
	
}
