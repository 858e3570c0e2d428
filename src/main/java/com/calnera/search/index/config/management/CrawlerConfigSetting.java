/*
 * Holds the crawler and search settings in one object, filled once through a single constructor
 * and then read through getters or the public fields directly. Most values are plain fields copied
 * from the constructor arguments. A few getters instead read from the nested FCS-side config and
 * derived-objects config, so both of those objects must be present before those getters are
 * called. Apart from the post thread pool size, every instance field is final, so the settings
 * cannot change after construction. The three static fields at class level are shared by all
 * instances and are never set by the constructor.
 */
package com.calnera.search.index.config.management;

import com.lanvebex.derived_object.FCSParams;
import com.calnera.search.index.config.Connection;
import com.calnera.search.index.config.CrawlerConfig;
import com.calnera.search.index.config.LatticeType;

import java.util.List;
import java.util.Map;

public class CrawlerConfigSetting {

	public final int threadpoolSize;
	
	/**
	 * Unlike its neighbours this field is not final, so code holding the instance can reassign it
	 * after construction; getPostThreadPoolSize returns whatever value is current.
	 */
	public int postThreadPoolSize;
	public final int mibThreadPoolSize;
	
	/**
	 * Kept as a long, unlike the other sizes, so limits above the int range are possible.
	 */
	public final long maxFileSize;
	public final int maxFileChunk;
	
	public final int indexDurationWarning ;
	public final int cvChunkSize;
	public final int emChunkSize;
	
	public final boolean doFileIndexing;
	
	public final int idsQueueSize;
	public final int resultsQueueSize;
	
    public final String dataSetRootPath;
	public final String boTypePriority;
	public final String relTypePriority;
	
	public final int concurrentCrawlers;
	public final int initialPartitionLimit;
	public final int incrementPartitionLimit;
	public final String mibActiveTenants;
	
	public final String jsonPath;
	public final boolean prettyPrinting;
	
	public final boolean useIPClassificationSecurity;
	
	public final boolean blockSingleCharQueries;
	
	public final int fillPages;
	public final boolean evaluateConfigExcludes;
	public final boolean computeIPLMIcons;
	
	public final String rcsIncludedVaults;
	public final boolean autoCVTuning;
	public final boolean implicitWildcardSupport;
	public final boolean nameWeightedSearch;
	
	/**
	 * These two nested objects are read by getFcsThreadpoolSize, getDepth, getPrecision and
	 * isDoOctree; if either is null, those getters throw NullPointerException.
	 */
	public final FCSParams.GlobalConfigForFCSSide fcsSideConfig;
	public final CrawlerConfig.SXIDerivedObjectsConfig derObjConfig;
	
	public final boolean indexRelationships;
	public final boolean doXCV;
	public final String extFilter;
	public final boolean doPost;
	
	public final boolean excludeHiddenType;
	public final short pageSize;
	public final boolean eventMonitor;
	
	public final boolean checkReadAccess;
	public final boolean checkAccess;
	public final boolean useIndexedSecurity;
	public final boolean useLegacySecurity;
	public final boolean includeRevokeAccess;
	
	/**
	 * The only private instance field; it is reached through getAllBuildGroupsBORelTypes, which
	 * hands out the same map reference.
	 */
	private final Map<LatticeType, List<String>> allBuildGroupsBORelTypes;
	public final Map<String, List<List<Connection>>> connections;
	
	/**
	 * Static and non-final, so one value is shared across every CrawlerConfigSetting and any later
	 * assignment affects all of them; the constructor leaves these untouched.
	 */
	public static boolean   https  ;
	public static String    login  ;
	public static String    password ;
	

	/**
	 * The parameter order differs from the field order, with emChunkSize first, and many
	 * neighbouring parameters share a type. Swapping two int or boolean arguments therefore still
	 * compiles but stores the values in the wrong settings.
	 */
	public CrawlerConfigSetting(final int emChunkSize, final int threadpoolSize, final int postThreadPoolSize,
			final int mibThreadPoolSize, final long maxFileSize, final int maxFileChunk, final int indexDurationWarning,
			final int cvChunkSize, final boolean indexRelationships, final boolean doXCV, final String extFilter,
			final boolean doPost, final boolean doFileIndexing, final int idsQueueSize, final int resultsQueueSize,
			final String dataSetRootPath, final String boTypePriority, final String relTypePriority,
			final int concurrentCrawlers, final int initialPartitionLimit, final int incrementPartitionLimit,
			final String mibActiveTenants, final FCSParams.GlobalConfigForFCSSide fcsSideConfig,
			final CrawlerConfig.SXIDerivedObjectsConfig derObjConfig, final Map<LatticeType, List<String>> allBuildGroupsBORelTypes,
			final Map<String, List<List<Connection>>> connections, final short pageSize, final String rcsIncludedVaults,
			final boolean excludeHiddenType, final boolean checkReadAccess, final boolean checkAccess,
			final boolean useIndexedSecurity, final boolean useLegacySecurity, final boolean includeRevokeAccess,
			final boolean eventMonitor, final boolean evaluateConfigExcludes, final boolean computeIPLMIcons,
			final int fillPages, final boolean blockSingleCharQueries, final String jsonPath,
			final boolean prettyPrinting, final boolean useIPClassificationSecurity, final boolean autoCVTuning,
			final boolean implicitWildcardSupport, final boolean nameWeightedSearch) {

		this.threadpoolSize = threadpoolSize;
		this.postThreadPoolSize = postThreadPoolSize;
		this.mibThreadPoolSize = mibThreadPoolSize;
		this.maxFileSize = maxFileSize;
		this.maxFileChunk = maxFileChunk;
		this.indexDurationWarning = indexDurationWarning;
		this.cvChunkSize = cvChunkSize;
		this.emChunkSize = emChunkSize;
		this.indexRelationships = indexRelationships;
		this.doXCV = doXCV;
		this.extFilter = extFilter;
		this.doPost = doPost;
		this.doFileIndexing = doFileIndexing;
		
		this.fcsSideConfig = fcsSideConfig;
		this.derObjConfig = derObjConfig;
		
		this.idsQueueSize = idsQueueSize;
		this.resultsQueueSize = resultsQueueSize;
		this.dataSetRootPath = dataSetRootPath;
		this.boTypePriority = boTypePriority;
		this.relTypePriority = relTypePriority;
		this.concurrentCrawlers = concurrentCrawlers;
		this.initialPartitionLimit = initialPartitionLimit;
		this.incrementPartitionLimit = incrementPartitionLimit;
		this.mibActiveTenants = mibActiveTenants;
		
		// Both maps are stored by reference, not copied, so later changes the caller makes to them
		// are visible through this object.
		this.allBuildGroupsBORelTypes = allBuildGroupsBORelTypes;
		this.connections = connections;
		
		this.excludeHiddenType = excludeHiddenType;
		this.eventMonitor = eventMonitor;
		this.pageSize = pageSize;
		this.checkReadAccess = checkReadAccess;
		this.checkAccess = checkAccess;
		this.useIndexedSecurity = useIndexedSecurity;
		this.useLegacySecurity = useLegacySecurity;
		this.includeRevokeAccess = includeRevokeAccess;
		
		this.evaluateConfigExcludes = evaluateConfigExcludes;
		this.computeIPLMIcons = computeIPLMIcons;
		this.fillPages = fillPages;
		this.blockSingleCharQueries = blockSingleCharQueries;
		this.rcsIncludedVaults = rcsIncludedVaults;
		this.jsonPath = jsonPath;
		this.prettyPrinting = prettyPrinting;
		this.useIPClassificationSecurity = useIPClassificationSecurity;
		this.autoCVTuning = autoCVTuning;
		this.implicitWildcardSupport = implicitWildcardSupport;
		this.nameWeightedSearch = nameWeightedSearch;
	}
	
	
	
	public int getThreadpoolSize() {
		return threadpoolSize;
	}

	public int getMibThreadPoolSize() {
		return mibThreadPoolSize;
	}
	/**
	 * Reads the builder count from the FCS-side config instead of a field of this class; it is not
	 * tied to threadpoolSize.
	 */
	public int getFcsThreadpoolSize()
    {
        return fcsSideConfig.nBuilders;
    }

	public long getMaxFileSize() {
		return maxFileSize;
	}

	public int getMaxFileChunk() {
		return maxFileChunk;
	}

	public int getIndexDurationWarning() {
		return indexDurationWarning;
	}

	public int getCvChunkSize() {
		return cvChunkSize;
	}
	
	public int getEMChunkSize() {
		return emChunkSize;
	}

	/**
	 * Comes from the derived-objects config, not from any flag passed directly to the constructor.
	 */
	public boolean isDoOctree() {
		return derObjConfig.doOctrees;
	}
	
	public boolean isIndexRelationships() {
		return indexRelationships;
	}

	/**
	 * The octree depth, like the precision below, is read live from fcsSideConfig on each call.
	 */
	public int getDepth() {
		return fcsSideConfig.octreeDepth;
	}

	public double getPrecision() {
		return fcsSideConfig.octreePrecision;
	}

	public boolean isDoXCV() {
		return doXCV;
	}

	public String getExtFilter() {
		return extFilter;
	}

	public int getPostThreadPoolSize() {
		return postThreadPoolSize;
	}

	/**
	 * Named without the usual "is" prefix, like doFileIndexing below, because the method name
	 * matches the field name.
	 */
	public boolean doPost() {
		return doPost;
	}
	
	public boolean doFileIndexing() {
		return doFileIndexing;
	}
	
	public int getIdsQueueSize() {
		return idsQueueSize;
	}

	public int getResultsQueueSize() {
		return resultsQueueSize;
	}
	
	public String getDataSetRootPath() {
        return dataSetRootPath;
    }
	
	public String getBOTypePriority() {
        return boTypePriority;
    }
	
	public String getRelTypePriority() {
        return relTypePriority;
    }

	public int getConcurrentCrawlersCount() {
		return concurrentCrawlers;
	}
	
	public int getInitialPartitionLimit() {
		return initialPartitionLimit;
	}
	
	public int getIncrementPartitionLimit() {
		return incrementPartitionLimit;
	}
	
	public String getMIBActiveTenants() {
		return mibActiveTenants;
	}

	public boolean isBlockSingleCharQueries() {
		return blockSingleCharQueries;
	}

	public int getFillPages() {
		return fillPages;
	}

	public boolean isEvaluateConfigExcludes() {
		return evaluateConfigExcludes;
	}

	public boolean isComputeIPLMIcons() {
		return computeIPLMIcons;
	}

	public String getJsonPath() {
		return jsonPath;
	}

	public boolean isPrettyPrintingEnabled() {
		return prettyPrinting;
	}

	public boolean isNameWeightedSearch() {
		return nameWeightedSearch;
	}
	
	public boolean isIPClassificationSecurity() {
		return useIPClassificationSecurity;
	}

	/**
	 * Returns the stored map itself, so callers that modify it change this object's state.
	 */
	public Map<LatticeType, List<String>> getAllBuildGroupsBORelTypes() {
		return allBuildGroupsBORelTypes;
	}
	

	
	
}
