package com.calnera.search.recentcontent;

/**
 * We add bean attributes useful for management of the physicalid and ownership of module
 */
public class MIBRecentObject extends RecentObject {

	/**
	 * Changing this value makes instances serialized with the current value fail to deserialize.
	 */
	private static final long serialVersionUID = -8951355153311405980L;
		/**
		 * All four fields stay null until set; the setters store values as given, without checks.
		 */
		private String module;
	private String branch;
	private String contentUrl;
	/**
	 * physical id of the indexed object inside mib
	 */
	private String mibLatticeObjectPhysicalId;

	public MIBRecentObject() {
		super();

	}

	/**
	 * @return the module
	 */
	public String getModule() {
		return module;
	}

	/**
	 * @return the branch
	 */
	public String getBranch() {
		return branch;
	}

	/**
	 * @return the contentUrl
	 */
	public String getContentUrl() {
		return contentUrl;
	}

	/**
	 * @param module
	 *            the module to set
	 */
	public void setModule(String module) {
		this.module = module;
	}

	/**
	 * @param branch
	 *            the branch to set
	 */
	public void setBranch(String branch) {
		this.branch = branch;
	}

	/**
	 * @param contentUrl
	 *            the contentUrl to set
	 */
	public void setContentUrl(String contentUrl) {
		this.contentUrl = contentUrl;
	}

	/**
	 * Kept apart from the inherited physicalId; toString prints both.
	 */
	public String getMibLatticeObjectPhysicalId() {
		return mibLatticeObjectPhysicalId;
	}

	public void setMibLatticeObjectPhysicalId(String mibLatticeObjectPhysicalId) {
		this.mibLatticeObjectPhysicalId = mibLatticeObjectPhysicalId;
	}

	@Override
	public String toString() {
		// Reads inherited fields directly, so they must stay accessible to subclasses; unset
		// fields print as "null".
		return "MIBRecentObject [module=" + module + ", branch=" + branch + ", contentUrl=" + contentUrl
				+ ", mibLatticeObjectPhysicalId=" + mibLatticeObjectPhysicalId + ", id=" + id + ", physicalId="
				+ physicalId + ", iplmIconName=" + iplmIconName + ", basicField=" + basicField + ", basicDs6wField="
				+ basicDs6wField + ", ds6wPredicateConfigType=" + ds6wPredicateConfigType + "]";
	}


}
