/*
 * Tracks baseline and update indexing runs by reading and writing checkpoint statistics through an
 * indexing service built from the crawler configuration. The update method first asks
 * checkForInterruption whether the stored crawler status marks the run as interrupted. Only if it
 * does not, update writes an XML statistics block and the earliest checkpoint date. The lattice
 * type processor decides whether counts and checkpoint names refer to business objects or
 * relationships. The Matrix context given at construction is used for every call.
 */
package com.calnera.search.index.helper;

import com.exalead.papi.helper.PushAPI;
import com.calnera.search.index.config.Config;
import com.calnera.search.index.config.CrawlerConfig;
import com.calnera.search.index.impl.IndexingServiceXL;
import com.calnera.search.index.impl.IndexingUtils;
import com.calnera.search.index.impl.LatticeTypeProcessor;
import com.calnera.search.index.impl.IndexStats;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Progress Monitor implementation relative to Baseline/Update Indexing
 *
 */
public final class BaselineProgressMonitor implements ProgressMonitor {

	/**
	 * Context used for every config lookup, every stats read and write, and the transaction
	 * handling in updateStatus.
	 */
	private Context ctx;
	private IndexingServiceXL indexingService;
	private final static Logger logger = LoggerFactory.getLogger(BaselineProgressMonitor.class);
	
	/**
	 * Chooses between object and relationship statistics and maps a vault to its checkpoint name.
	 */
	private LatticeTypeProcessor ltProcessor;

	public BaselineProgressMonitor(Context ctx) throws MatrixException {
		this(ctx, new LatticeTypeProcessor(true));
	}
	
	/**
	 * Same as the two-argument form, except that the indexing service is built with the given
	 * PushAPI.
	 */
	public BaselineProgressMonitor(Context ctx,PushAPI pushAPI, LatticeTypeProcessor ltProcessor) throws MatrixException {
		this.ctx = ctx;
		CrawlerConfig crawlerCfg = (CrawlerConfig) Config.getInstance(ctx, Config.ConfigType.CrawlerConfig);
		this.indexingService = IndexingServiceXL.makeIndexingService(crawlerCfg, pushAPI);
		this.ltProcessor = ltProcessor;
	}

	public BaselineProgressMonitor(Context ctx, LatticeTypeProcessor ltProcessor) throws MatrixException {
		this.ctx = ctx;
		CrawlerConfig crawlerCfg = (CrawlerConfig) Config.getInstance(ctx, Config.ConfigType.CrawlerConfig);
		this.indexingService = IndexingServiceXL.makeIndexingService(crawlerCfg);
		this.ltProcessor = ltProcessor;
	}

	@Override
	public boolean update(IndexingOperation indexingOperation, String startTime, String endTime, int fed,
			String ringLatestIdx) throws MatrixException {

		// Checking first means an interrupted run leaves the stored statistics and checkpoint
		// untouched.
		boolean isInterrupted = checkForInterruption(indexingOperation.getVault(), indexingOperation.getIdxCustomCheckpointSuffix(), false);

		if (!isInterrupted)
		{
			// - update the vault stats with the fed count
			// - move the vault checkpoint to the earliest of the given date and the operation start time

			updateStatus(indexingOperation.isFullIndexP(),
					indexingOperation.getVault(),
					indexingOperation.getIdxCustomCheckpointSuffix(),
					indexingOperation.getNow(),
					IndexingUtils.earliestDate(
							ctx,
							IndexingUtils.convertLongtoStatsDate(ctx, endTime ),  indexingOperation.getNow()),
							fed,
							ringLatestIdx);
		}
		
		// True tells the caller either that the run was interrupted or that its status could not
		// be read.
		return isInterrupted;
	}

	@Override
	public boolean checkForInterruption(String vault, String checkPointSuffix, boolean isRelationShipCrawlInProgress) throws MatrixException {
		try
		{
			// Check whether the crawler status == 6 (interrupted).
			String statsStarted = getIndexingStats(vault, checkPointSuffix, isRelationShipCrawlInProgress);
			boolean indexingInterrupted = false;
			// A missing or empty stats string counts as not interrupted.
			if(statsStarted != null)
			{
				if(!statsStarted.isEmpty())
				{
					IndexStats is = IndexStats.parseIndexStats(ctx, statsStarted, "");
					indexingInterrupted = (6 == is.crawlerStatus);
				}
			}
			return indexingInterrupted;
		}catch(Exception e)
		{
			// Any failure while reading or parsing the stats is treated as an interruption, so
			// update then skips writing status.
			return true;
		}
	}

	public void updateStatus(
			boolean fullIndexP,
			String vault,
			String idxCustomCheckpointSuffix,
			String now,
			String earliest,
			int fed,
			String latest_idx
			) throws MatrixException
	{
		// The end attribute always holds the current time in GMT, not the endTime passed to
		// update.
		String now_gmt      = IndexingUtils.mxNormalToGMT(ctx, IndexingUtils.now(ctx));
		String buildOptions = "";
		String startDateAttr = "";
		// The start attribute is omitted when now is null; for now = X it yields start="X"
		// followed by a space before end.
		if(now != null)
			startDateAttr = "start=\"" + now + "\" ";
		else
			startDateAttr = "";
		String stats;
		// Only the count element differs between the two branches: NUMBER_OF_OBJECTS for business
		// objects, NUMBER_OF_RELATIONSHIPS otherwise. Both branches report status 4 in STATUS and
		// in INDEXSTATUS.
		if(ltProcessor.isBO() )
		{
			stats = "<STATISTICS><NUMBER_OF_OBJECTS number=\"" + Integer.valueOf(fed).toString() +
					"\" />" +
					"<MODE type=\"" + IndexStats.printMode(fullIndexP)  + "\" />" +
					"<STATUS " + startDateAttr + "end=\""  + now_gmt + "\" " +
					"lastindex=\"" + latest_idx + "\" >"   + IndexStats.printStatus(4) + "</STATUS>" +
					"<INDEXSTATUS>"     + IndexStats.printStatus(4) +
					"</INDEXSTATUS>"   + buildOptions    + "</STATISTICS>";
		} else
		{
			stats = "<STATISTICS><NUMBER_OF_RELATIONSHIPS number=\"" + Integer.valueOf(fed).toString() +
					"\" />" +
					"<MODE type=\""          + IndexStats.printMode(fullIndexP) + "\" />" +
					"<STATUS " + startDateAttr + "end=\""  + now_gmt                          + "\" " +
					"lastindex=\""     + latest_idx                        + "\" >" +
					IndexStats.printStatus(4) + "</STATUS>" +
					"<INDEXSTATUS>"      + IndexStats.printStatus(4) +
					"</INDEXSTATUS>"    + buildOptions    + "</STATISTICS>";
		}

		indexingService.setIndexingStats(ctx, ltProcessor.getVaultCheckPointName(vault), idxCustomCheckpointSuffix, stats);
		// The earliest date goes to a second key, vaultchk_<vault> for objects or
		// rel_vaultchk_<vault> for relationships; for example, vault V1 with relationships gives
		// rel_vaultchk_V1.
		indexingService.setIndexingStats(ctx, (ltProcessor.isBO() ? "" : "rel_") + "vaultchk_" + vault, idxCustomCheckpointSuffix, earliest);

		try {

			CrawlerConfig cCfg = (CrawlerConfig) com.calnera.search.index.config.Config.getInstance(ctx, Config.ConfigType.CrawlerConfig);
			// Unless the pool size is exactly 1, an active transaction is committed and a new one
			// started. With a pool size of 1 the transaction is left as it is.
			if (cCfg.getThreadpoolSize() != 1) {
				if (ctx.isTransactionActive())
					ctx.commit();
				ctx.start(false);
			}
		} catch (Exception exx) {
			// Commit failures are only logged: the stats writes above are not undone here, and the
			// method returns normally.
			logger.error("updateStatus: unable to commit trans!!!", exx);
		}
	}

	/**
	 * Writes a caller-built statistics block under an explicit checkpoint name, whereas
	 * updateStatus derives the name from the lattice processor. lastIndex must be non-null, while
	 * null start and end times become empty attributes.
	 */
	public void updateIndexStats(int numberOfObjectsOrRelationships,
			String checkPointName,String checkPointSuffix,
			String mode,
			String startTime,
			String endTime,
			String lastIndex,
			String prcStatus,
			String indexStatus,
			boolean isBO) throws MatrixException
	{
		try{

			String stats;
			if(startTime == null ) startTime = "";
			if(endTime == null ) endTime = "";

			if(isBO)
			{
				// Each time value is re-read from its UTF-8 bytes as ISO-8859-1. ASCII text is
				// unchanged, but a non-ASCII character becomes one character per byte; for
				// example, é (two bytes) becomes two characters.
				stats =
						"<STATISTICS>" +
								"<NUMBER_OF_OBJECTS number=\"" +  Integer.valueOf(numberOfObjectsOrRelationships).toString() +
								"\" />" +
								"<MODE type=\""+mode+"\" />" +
								"<STATUS start=\"" + (startTime!=null?new String(startTime.getBytes("UTF8"), "ISO-8859-1"):"")+
								"\" end=\""        + (endTime!=null?new String(endTime.getBytes("UTF8"), "ISO-8859-1"):"")+
								"\" lastindex=\""  + new String(lastIndex.getBytes("UTF8"), "ISO-8859-1")+
								"\">"              + prcStatus +
								"</STATUS>" +
								"<INDEXSTATUS>"      + indexStatus+
								"</INDEXSTATUS>" +
								"</STATISTICS>";
			}else {
				stats =
						"<STATISTICS><NUMBER_OF_RELATIONSHIPS number=\""  + Integer.valueOf(numberOfObjectsOrRelationships).toString() +
								"\" />" +
								"<MODE type=\""        + mode+ "\" />" +
								"<STATUS start=\"" + (startTime!=null?new String(startTime.getBytes("UTF8"), "ISO-8859-1"):"")+
								"\" end=\""       + (endTime!=null?new String(endTime.getBytes("UTF8"), "ISO-8859-1"):"")+
								"\" lastindex=\"" + new String(lastIndex.getBytes("UTF8"), "ISO-8859-1")+
								"\">"             + prcStatus +
								"</STATUS>" +
								"<INDEXSTATUS>"      + indexStatus +
								"</INDEXSTATUS>" +
								"</STATISTICS>";
			}
			indexingService.setIndexingStats(ctx, checkPointName, checkPointSuffix, stats);
		}
		catch (UnsupportedEncodingException Ex)
		{
			// The encoding error is logged, then rethrown as MatrixException to fit the declared
			// signature.
			logger.error("Error while modifying vault \"{}\"; isBO: {}!", checkPointName, Boolean.toString(isBO), Ex);
			throw new MatrixException(Ex);
		}
	}

	@Override
	public void setIndexingStats(String vault, String idxCustomCheckpointSuffix, String value) {
		// Stores a raw value under the vault's checkpoint name, without the XML building done in
		// updateStatus.
		indexingService.setIndexingStats(ctx, ltProcessor.getVaultCheckPointName(vault), idxCustomCheckpointSuffix, value);
	}

	@Override
	public String getIndexingStats(String vault, String idxCustomCheckpointSuffix, boolean isRelationShipCrawlInProgress) throws Exception {
		// Reads through getConsoBoxStats and passes the relationship flag along;
		// checkForInterruption relies on this read.
		return indexingService
				.getConsoBoxStats(ctx,
						ltProcessor.getVaultCheckPointName(
								vault),
								idxCustomCheckpointSuffix,
								isRelationShipCrawlInProgress);
	}

	@Override
	public Map<String, String> enumerateIndexingStats(boolean includeRelationshipsStats) throws Exception {
		return indexingService
		.enumerateIndexingStats(ctx, includeRelationshipsStats);
	}
}
