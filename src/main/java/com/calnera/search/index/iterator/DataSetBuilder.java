/*
 * Picks a data-set producer that matches the indexing context's lattice type and stores it in the
 * inherited producer field, so the base class's build and close calls act on it.
 */
package com.calnera.search.index.iterator;

import com.exalead.papi.helper.PushAPI;
import com.calnera.search.index.config.CrawlerConfig;
import com.calnera.search.index.impl.IndexingContext;
import com.calnera.search.index.iterator.producer.BusinessObjectDataSetProducer;
import com.calnera.search.index.iterator.producer.RelationshipDataSetProducer;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import matrix.util.MatrixException;

public class DataSetBuilder extends AbstractDataSetBuilder{

	public DataSetBuilder(PushAPI pushApi, CrawlerConfig crawlerCfg, IndexingContext indexingCtx, int consumerNumbers, String tenant, List<String> dataLoaderClasses, List<String> concurrencyStrategies) throws MatrixException {

		String dataSetRootPath = crawlerCfg.getDataSetRootPath();
		// Copying the lists into sets drops duplicate loader class names and duplicate strategy
		// names before they reach the producer; list order is not kept.
		Set<String> dataLoaderClassesSet = new HashSet<>();
		dataLoaderClassesSet.addAll(dataLoaderClasses);
		Set<String> concurrencyStrategiesSet = new HashSet<>();
		concurrencyStrategiesSet.addAll(concurrencyStrategies);
		
		switch (indexingCtx.getLatticeType()) {
		case BUSINESSOBJECT:
			producer = new BusinessObjectDataSetProducer(pushApi, crawlerCfg, indexingCtx, consumerNumbers, tenant, dataLoaderClassesSet, concurrencyStrategiesSet, dataSetRootPath);
			break;
		case RELATIONSHIP:
			producer = new RelationshipDataSetProducer(pushApi, crawlerCfg, indexingCtx, consumerNumbers, tenant, dataLoaderClassesSet, concurrencyStrategiesSet, dataSetRootPath);		
			break;
		// Any lattice type other than business object or relationship makes construction fail, so
		// this constructor never yields a builder whose producer was left unset.
		default:
			throw new UnsupportedOperationException("Unsupported lattice type '" + indexingCtx.getLatticeType() + "'");
		}
		
	}

}
