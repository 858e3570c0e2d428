/*
 * Selects a content-ID producer for the MIB context's lattice type and stores it in the inherited
 * producer field, which the base class starts on build and stops on close.
 */
package com.calnera.search.index.iterator;

import com.exalead.papi.helper.PushAPI;
import com.calnera.search.index.config.CrawlerConfig;
import com.calnera.search.index.impl.MIBIndexingContext;
import com.calnera.search.index.iterator.producer.BusinessObjectContentIDProducer;
import com.calnera.search.index.iterator.producer.RelationshipContentIDProducer;

import matrix.util.MatrixException;

public class MIBDataSetBuilder extends AbstractDataSetBuilder{

	/**
	 * Unlike DataSetBuilder, this passes no tenant, loader classes or concurrency strategies; only
	 * the data-set root path and consumer count reach the producer.
	 */
	public MIBDataSetBuilder(PushAPI pushApi, CrawlerConfig crawlerCfg, MIBIndexingContext indexingCtx, int consumerNumbers) throws MatrixException {

		String dataSetRootPath = crawlerCfg.getDataSetRootPath();
		
		switch (indexingCtx.getLatticeType()) {
		case BUSINESSOBJECT:
			producer = new BusinessObjectContentIDProducer(pushApi, crawlerCfg, indexingCtx, consumerNumbers, dataSetRootPath);
			break;
		case RELATIONSHIP:
			producer = new RelationshipContentIDProducer(pushApi, crawlerCfg, indexingCtx, consumerNumbers, dataSetRootPath);
			break;
		default:
			throw new UnsupportedOperationException("Unsupported lattice type '" + indexingCtx.getLatticeType() + "'");
		}
		
	}

}
