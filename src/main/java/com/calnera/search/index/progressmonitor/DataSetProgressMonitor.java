/*
 * Records and reads per-vault dataset progress as small XML documents kept as PushAPI checkpoints.
 * startProgress and endProgress both go through updateProgress, writing the status "Running" with
 * count 0 or "Complete" with the final count. Checkpoints are named by the tenant-based prefix
 * from getDataSetCheckPointPrefix followed by the vault. getDataSetCheckPoints collects the
 * checkpoints matching a tenant and vault, and parseDataSetStat reads one such XML value back into
 * a DataSetStat. The isMIB flag switches the partitions element name and the vault part matched in
 * checkpoint names.
 */
package com.calnera.search.index.progressmonitor;

import com.exalead.papi.helper.CheckpointInfo;
import com.exalead.papi.helper.PushAPI;
import com.exalead.papi.helper.PushAPIException;
import com.calnera.search.Log;
import com.calnera.search.index.config.LatticeType;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Default implementation of IDataSetProgressMonitor
 * 
 */
public class DataSetProgressMonitor implements IDataSetProgressMonitor {

	private static final String CONST_PARTITIONS = "PARTITIONS";
	private static final String CONST_CONTENTID_PARTITIONS = "CONTENTID_PARTITIONS";
	private PushAPI papi;
	/**
	 * When true, counts go into a CONTENTID_PARTITIONS element and checkpoint names are matched
	 * against MIB_ALL_VAULTS instead of the vault.
	 */
	private boolean isMIB = false;

	/**
	 * Constructor
	 * 
	 * @param papi
	 */
	public DataSetProgressMonitor(PushAPI papi) {
		this.papi = papi;
		this.isMIB = false;
	}

	/**
	 * constructor
	 * 
	 * @param papi
	 * @param isMIB
	 */
	public DataSetProgressMonitor(PushAPI papi, boolean isMIB) {
		this.papi = papi;
		this.isMIB = isMIB;
	}

	@Override
	public void startProgress(String tenant, String vault, String lastModifiedDate) throws MatrixException {
		updateProgress(tenant, vault, 0, "Running", lastModifiedDate);
	}

	@Override
	public void updateProgress(String tenant, String vault, int count, String status, String lastModifiedDate)
			throws MatrixException {
		try {
			// Count 5, status "Running" and no date give <STATISTICS><PARTITIONS
			// borelcount="5"/><STATUS lastmodifieddate="">Running</STATUS></STATISTICS>. The
			// date's UTF-8 bytes are reread as ISO-8859-1, so each byte becomes one char and a
			// non-ASCII character turns into several. Neither the date nor the status is
			// XML-escaped.
			String statistics = "<STATISTICS><" + ((this.isMIB) ? CONST_CONTENTID_PARTITIONS : CONST_PARTITIONS)
					+ " borelcount=\"" + Integer.toString(count)
					+ "\"/><STATUS lastmodifieddate=\""
					+ (lastModifiedDate != null ? new String(lastModifiedDate.getBytes("UTF8"),"ISO-8859-1") : "") + "\">" + status
					+ "</STATUS></STATISTICS>";
			// The checkpoint name uses the non-MIB prefix even when isMIB is set; tenant "t1" and
			// vault "v" give "t1__DATASETS_v".
			papi.setCheckpoint(statistics, getDataSetCheckPointPrefix(tenant) + vault, false);
		} catch (UnsupportedEncodingException ue) {
			Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error while updating partitioning status " + "checkPoint \"{}\"!", vault,
					ue);
			throw new MatrixException(ue);
		} catch (PushAPIException e) {
			Log.OLOGGER.error(Log.getTenantMarker(tenant), "Error while updating partitioning status " + "checkPoint \"{}\"!", vault,
					e);
			throw new MatrixException(e);
		}
	}

	@Override
	public void endProgress(String tenant, String vault, int count, String lastModifiedDate) throws MatrixException {
		updateProgress(tenant, vault, count, "Complete", lastModifiedDate);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public Map<String, String> getDataSetCheckPoints(String tenant, String vault) {
		Map<String, String> checkPointMap = new HashMap();
		String dataSetCheckPointPrefix = getDataSetCheckPointPrefix(tenant);
		try {
			for (CheckpointInfo checkPointInfo : (Iterable<CheckpointInfo>) (Iterable) papi.enumerateCheckpointInfo(false)) {
				// A checkpoint is kept only if its name starts with the tenant's prefix and ends
				// with tenant_vault_ plus the text of LatticeType.BUSINESSOBJECT or
				// LatticeType.RELATIONSHIP, where vault is replaced by MIB_ALL_VAULTS in MIB mode.
				if (!(checkPointInfo.getName().startsWith(dataSetCheckPointPrefix) && (checkPointInfo.getName()
						.endsWith(tenant + "_" + ((this.isMIB) ? "MIB_ALL_VAULTS" : vault) + "_"
								+ LatticeType.BUSINESSOBJECT.toString())
						|| checkPointInfo.getName().endsWith(tenant + "_" + ((this.isMIB) ? "MIB_ALL_VAULTS" : vault)
								+ "_" + LatticeType.RELATIONSHIP.toString()))))
					continue;
				String checkPointInfoValue = checkPointInfo.getValue();
				// Null or whitespace-only values are left out of the map.
				if (checkPointInfoValue == null || checkPointInfoValue.trim().isEmpty())
					continue;
				checkPointMap.put(checkPointInfo.getName(), checkPointInfoValue);
			}
		} catch (Exception e) {
			// An enumeration failure is only logged, and whatever was collected so far is
			// returned.
			Log.OLOGGER.error(Log.getTenantMarker(tenant), "Unable to enumerate all checkpoints with CheckPointPrefix: {}.",
					dataSetCheckPointPrefix, e);
		}
		return checkPointMap;
	}

	/**
	 * Parse the dataset statistics.
	 * 
	 * @param context
	 * @param checkpointValue
	 *            checkpoint value
	 * @param isMIB
	 *            True if looking at MIB mode, False otherwise.
	 * @return DataSetStat
	 * @throws MatrixException
	 *             in case of errors.
	 */
	public static DataSetStat parseDataSetStat(Context context, String checkpointValue, boolean isMIB)
			throws MatrixException {
		// The literal value "0" stands for a dataset with no statistics and returns a stat whose
		// strings are all empty, without parsing.
		if ("0".equalsIgnoreCase(checkpointValue))
			return new DataSetStat("", "", "", isMIB);

		try {
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			// checkpoint values never need a DOCTYPE; refuse it to keep external entities out
			builderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder documentBuilder = builderFactory.newDocumentBuilder();
			Document document = documentBuilder.parse(new InputSource(new StringReader(checkpointValue)));
			Element rootElement = document.getDocumentElement();
			Element partitionsElem = DataSetProgressMonitor.getFirstElementByTagName(rootElement,
					(isMIB) ? CONST_CONTENTID_PARTITIONS : CONST_PARTITIONS);
			// A missing element gives empty strings rather than an error, so a value missing
			// PARTITIONS or STATUS still parses.
			String borelcount = (partitionsElem == null) ? "" : partitionsElem.getAttribute("borelcount");
			Element statusElem = DataSetProgressMonitor.getFirstElementByTagName(rootElement, "STATUS");
			String lastModifiedDate = (statusElem == null) ? "" : statusElem.getAttribute("lastmodifieddate");
			String dataSetStatus = (statusElem == null) ? "" : statusElem.getTextContent();
			return new DataSetStat(borelcount, dataSetStatus, lastModifiedDate, isMIB);
		} catch (Throwable e) {
			Log.OLOGGER.error(Log.getTenantMarker(context), "Error while parsing checkpoint value: \"{}\"", checkpointValue,
					e);
			throw new MatrixException(e);
		}
	}

	private static Element getFirstElementByTagName(Element rootElement, String tagName) {
		// getElementsByTagName searches all descendants in document order, so the first match at
		// any depth is returned.
		NodeList rootElementNodeList = rootElement.getElementsByTagName(tagName);

		if (rootElementNodeList == null || rootElementNodeList.getLength() < 1)
			return null;
		Node childNodeAtOffset0 = rootElementNodeList.item(0);
		return (childNodeAtOffset0 != null && childNodeAtOffset0.getNodeType() == Node.ELEMENT_NODE)
				? (Element) childNodeAtOffset0 : null;
	}

	/**
	 * Statistics of datasets.
	 * 
	 */
	public static class DataSetStat {

		/**
		 * Kept as the raw attribute text and not parsed as a number; it is empty when the
		 * attribute or element is missing.
		 */
		private final String boRelCount;
		private final String dataSetStatus;
		private final String lastModifiedDate;
		private final boolean isMIB;

		/**
		 * Constructor
		 * 
		 * @param boRelCount
		 * @param dataSetStatus
		 * @param lastModifiedDate
		 */
		public DataSetStat(String boRelCount, String dataSetStatus, String lastModifiedDate, boolean isMIB) {
			super();
			this.boRelCount = boRelCount;
			this.dataSetStatus = dataSetStatus;
			this.lastModifiedDate = lastModifiedDate;
			this.isMIB = isMIB;
		}

		/**
		 * Number of partitions created.
		 * 
		 * @return boRelCount
		 */
		public String getBoRelCount() {
			return boRelCount;
		}

		/**
		 * Status of partitioning
		 * 
		 * @return dataSetStatus
		 */
		public String getDataSetStatus() {
			return dataSetStatus;
		}
		
		/**
		 * lastModifiedDate of the ds dataset.
		 * 
		 * @return lastModifiedDate
		 */
		public String getLastModifiedDate() {
			return lastModifiedDate;
		}
		
		/**
		 * Get is MIB or not.
		 * 
		 * @return true, if MIB mode is enabled
		 */
		public boolean isMIB() {
			return isMIB;
		}

		@Override
		public String toString() {
			return "DataSetStat [boRelCount=" + boRelCount + ", dataSetStatus=" + dataSetStatus + ", lastModifiedDate="
					+ lastModifiedDate + ", isMIB=" + isMIB + "]";
		}

	}

	/**
	 * @param prefix
	 *            The string to prefix to the Dataset Checkpoint value.
	 *
	 * @return CheckPointPrefix
	 */
	public static String getDataSetCheckPointPrefix(String prefix) {
		// Always builds the non-MIB prefix.
		return getDataSetCheckPointPrefix(prefix, false);
	}

	/**
	 * @param prefix The string to prefix to the Dataset Checkpoint value.
	 * @param isMIB Check for MIB Mode.
	 *
	 * @return CheckPointPrefix
	 */
	public static String getDataSetCheckPointPrefix(String prefix, boolean isMIB) {
		String CONST_DATASETS_CHECKPOINT_SUFFIX = "DATASETS_";
		String CONST_MIB_DATASETS_CHECKPOINT_SUFFIX = "MIB_DATASETS_";
		String CONST_DATASETS_CHECKPOINT_INFIX = "__";
		String checkPointPrefix = null;
		// Prefix "t1" gives "t1__DATASETS_", or "t1__MIB_DATASETS_" when isMIB is true.
		checkPointPrefix = prefix + CONST_DATASETS_CHECKPOINT_INFIX;
		if (isMIB)
			checkPointPrefix += CONST_MIB_DATASETS_CHECKPOINT_SUFFIX;
		else
			checkPointPrefix += CONST_DATASETS_CHECKPOINT_SUFFIX;
		return checkPointPrefix;
	}

}
