/*
 * Holds the vault, data set id and partition type for MQL processing over a crawl data set; only
 * the vault getter belongs to IMQLProcessHelper.
 */
package com.calnera.search.index.impl;

import com.ds.apollo.er.crawler.dataset.CrawlDataSet;
import com.calnera.search.index.multimql.IMQLProcessHelper;

public class DataSetMQLProcessHelper implements IMQLProcessHelper {
	private String vault;
	private String dataSetId;
	private CrawlDataSet.PartitionType partitionType;

	public DataSetMQLProcessHelper(String vault, String dataSetId, CrawlDataSet.PartitionType partitionType) {
		this.vault = vault;
		this.dataSetId = dataSetId;
		this.partitionType = partitionType;
	}

	@Override
	public String getVault() {
		return vault;
	}

	public String getDataSetId() {
		return dataSetId;
	}

	public CrawlDataSet.PartitionType getPartitionType() {
		return partitionType;
	}
}
