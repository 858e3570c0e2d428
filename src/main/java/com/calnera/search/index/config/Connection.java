package com.calnera.search.index.config;

import java.io.Serializable;

/**
 * Connection stores the details to connect to a Matrix Server. It also
 * stores the search server details required for the indexes
 */
public final class Connection implements Serializable {
    /**
     * The serial version UID.
     */
    private static final long serialVersionUID = 1;
    /**
     * The host name for the Search Index.
     */
    private final String host;
    /**
     * The build group name for the Search Index.
     */
    private final String buildGroup;
    /**
     * The search target name for the Search Index.
     */
    private final String searchTarget;
    /**
     * The search port for the Search Index.
     */
    private final int searchPort;
    /**
     * The build index port for the Search Index.
     */
    private final int idxPort;
    /**
     * The configuration port for the Search Index.
     */
    private final int cfgPort;
    /**
     * The consolidation port for the Search Index.
     */
    private final int consolidationPort;
    /**
     * The number of slices for each type id
     */
    private int nbSlices;
       /**
     * use https
     */
    private boolean https;
    /**
     * timeout of the connection
     */
    private int timeout;
    /**
     * name of the collab space server group used by the indexer
     */
    private String collabSpaceServerGroup;
    
    /**
     * name of the server group used by the indexer
     */
    private String defaultServerGroup;
    
    /** 
     * @param host
     * @param buildGroup
     * @param searchTarget
     * @param searchPort
     * @param idxPort
     * @param cfgPort
     * @param consolidationPort
     * @param nbSlices
     * @param https
     * @param timeout timeout of the connection
     */
    public Connection(String host, String buildGroup, String searchTarget,
    		int searchPort, int idxPort, int cfgPort, int consolidationPort, int nbSlices, boolean https, int timeout) {
    	// This constructor passes "" as the default server group and "defaultcollabspacegroup" as
    	// the collab space group.
    	this(host, buildGroup, searchTarget, searchPort,idxPort, cfgPort, consolidationPort, nbSlices, https, timeout, "", "defaultcollabspacegroup");
    }

    /**
     * Fully qualified constructor with configuration parameters
     * @param host
     * @param buildGroup
     * @param searchTarget
     * @param searchPort
     * @param idxPort
     * @param cfgPort
     * @param consolidationPort
     * @param nbSlices
     * @param https
     * @param timeout timeout of the connection
     * @param defaultServerGroup server group used by the indexer
     * @param collabSpaceServerGroup collab space server group used by the indexer
     */
    public Connection(final String host, final String buildGroup, final String searchTarget,
    		final int searchPort, final int idxPort, final int cfgPort, int consolidationPort,
            int nbSlices, boolean https, int timeout, String defaultServerGroup, String collabSpaceServerGroup) {
        this.host = host;
        this.buildGroup = buildGroup;
        this.searchTarget = searchTarget;
        this.searchPort = searchPort;
        this.idxPort = idxPort;
        this.cfgPort = cfgPort;
        this.consolidationPort = consolidationPort;
        this.nbSlices = nbSlices;
        this.https = https;
        this.timeout = timeout;

        this.defaultServerGroup = defaultServerGroup;
        this.collabSpaceServerGroup = collabSpaceServerGroup;

    }

    @Override
    public String toString() {
        // Only the host is shown here, so two connections that differ only in ports print the
        // same.
        return this.host;
    }

    /**
     * Returns the base url.
     *
     * @return the base url
     */
    public String getBaseUrl() {
        // The url is built as host plus ":" plus port, with no scheme, and the https flag is not
        // applied. For example, host "h" with searchPort 8080 gives "h:8080". The other url
        // getters follow the same rule.
        return this.host + ":" + this.searchPort;
    }
    /**
     * Returns the base url of the indexServer, built from the host and the index port
     * @return the base url
     */
    public String getBaseIndexUrl() {
        return this.host + ":" + this.idxPort;
    }
    /**
     * Returns the configuration url of the indexServer, built from the host and the configuration port
     * @return the base url
     */
    public String getCfgIndexUrl() {
        return this.host + ":" + this.cfgPort;
    }
    
    /**
     * Returns the base url of the consolidation server, built from the host and the consolidation port
     * @return the base url
     */
    public String getConsolidationUrl() {
        return this.host + ":" + this.consolidationPort;
    }

    /**
     * Returns the consolidation server port.
     *
     * @return the consolidation server port
     */
    public String getConsolidationServerPort() {
        return Integer.toString(this.consolidationPort);
    }

    /**
     * Returns the number of slices for each type's id 
     *
     * @return the number of slices
     */
    public int getNBSlices() {
        return this.nbSlices;
    }
    
    /**
     * Sets the number of slices for this connection
     *
     * @param nbSlices the number of slices
     */
    public void setNBSlices(int nbSlices) {
        // nbSlices takes part in hashCode and equals. Changing it on a connection already used as
        // a hash key makes that key unreachable.
        this.nbSlices = nbSlices;
    }
    /**
     * get the timeout of the connection
     * @return the timeout
     */
    public int getTimeout() {
        return this.timeout;
    }
    
    
    public String getHost() {
		return host;
	}

	public String getBuildGroup() {
		return buildGroup;
	}

	public String getSearchTarget() {
		return searchTarget;
	}

	public int getSearchPort() {
		return searchPort;
	}

	public int getIdxPort() {
		return idxPort;
	}

	public int getCfgPort() {
		return cfgPort;
	}

	public int getConsolidationPort() {
		return consolidationPort;
	}
    /**
     * @return the https
     */
    public boolean isHttps() {
        return https;
    }

    /**
     * Name of the collab spaces server group used by the indexer
     * @return the collab space server group
     */
    public String getCollabSpaceServerGroup() {
        return collabSpaceServerGroup;
    }

    /**
     * get the name of the vault server group, always the fixed default value
     * @return the vault server group
     */
    @Deprecated
    public String getVaultServerGroup() {
        // This is a constant that is not stored in the object, so it plays no part in equality.
        return "defaultvaultgroup";
    }
    /**
     * Get the name of the server group used by the indexer
     * @return the default server group
     */
    public String getDefaultServerGroup() {
        return defaultServerGroup;
    }
    
    

	/**
	 * The fields hashed here must stay the same as the fields compared in equals. searchPort,
	 * idxPort, cfgPort and timeout are in neither, so connections that differ only in those fields
	 * are equal.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((buildGroup == null) ? 0 : buildGroup.hashCode());
		result = prime
				* result
				+ ((collabSpaceServerGroup == null) ? 0 : collabSpaceServerGroup
						.hashCode());
		result = prime * result + consolidationPort;
		result = prime
				* result
				+ ((defaultServerGroup == null) ? 0 : defaultServerGroup
						.hashCode());
		result = prime * result + ((host == null) ? 0 : host.hashCode());
		// 1231 and 1237 are the values Boolean.hashCode gives for true and false.
		result = prime * result + (https ? 1231 : 1237);
		result = prime * result + nbSlices;
		result = prime * result
				+ ((searchTarget == null) ? 0 : searchTarget.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// getClass is compared rather than instanceof. Connection is final, so the two give the
		// same result here.
		if (getClass() != obj.getClass())
			return false;
		Connection other = (Connection) obj;
		if (buildGroup == null) {
			if (other.buildGroup != null)
				return false;
		} else if (!buildGroup.equals(other.buildGroup))
			return false;
		if (collabSpaceServerGroup == null) {
			if (other.collabSpaceServerGroup != null)
				return false;
		} else if (!collabSpaceServerGroup.equals(other.collabSpaceServerGroup))
			return false;
		if (consolidationPort != other.consolidationPort)
			return false;
		if (defaultServerGroup == null) {
			if (other.defaultServerGroup != null)
				return false;
		} else if (!defaultServerGroup.equals(other.defaultServerGroup))
			return false;
		if (host == null) {
			if (other.host != null)
				return false;
		} else if (!host.equals(other.host))
			return false;
		if (https != other.https)
			return false;
		if (nbSlices != other.nbSlices)
			return false;
		if (searchTarget == null) {
			if (other.searchTarget != null)
				return false;
		} else if (!searchTarget.equals(other.searchTarget))
			return false;
		return true;
	}


  
}
