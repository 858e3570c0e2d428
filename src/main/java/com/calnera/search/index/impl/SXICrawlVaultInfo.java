package com.calnera.search.index.impl;

import com.calnera.search.index.config.Config;
import com.calnera.search.index.config.LatticeType;
import com.calnera.search.index.impl.IndexerImplXL.VaultWithStats;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.db.Context;

/**
 * Crawl information of one vault for one synchronization run: the checkpoints read from the index servers
 * (keyed by checkpoint name, one per lattice type), the checkpoint query the crawl starts from, the event
 * monitor usage and the outcome of the data set creation.
 * The data set builder thread and the vault synchronization task share an instance, so the state is
 * kept in synchronized maps.
 */
public class SXICrawlVaultInfo {

    private final String vault;

    private final String tenant;

    private final int vaultId;

    private final int eventCount;

    private final String checkPointPrefix;

    private final String startDate;

    /**
     * Volatile because it is written and read by different threads without holding any of the
     * maps' locks.
     */
    private volatile boolean overrideStartDate;

    /**
     * The synchronized maps make each single get or put atomic. A read followed by a write, or an
     * iteration, is atomic only while holding the map's monitor.
     */
    private final Map<String, List<String>> currentCheckPoints = Collections.synchronizedMap(new HashMap<>());

    private final Map<String, String> minCheckPoints = Collections.synchronizedMap(new HashMap<>());

    private final Map<String, String> maxCheckPoints = Collections.synchronizedMap(new HashMap<>());

    private final Map<String, String> nextSerialCheckPoints = Collections.synchronizedMap(new HashMap<>());

    private final Map<String, String> checkPointQueries = Collections.synchronizedMap(new HashMap<>());

    private final Map<String, Boolean> eventMonitorAddsMods = Collections.synchronizedMap(new HashMap<>());

    private final Map<String, Boolean> eventMonitorDeletes = Collections.synchronizedMap(new HashMap<>());

    private final Map<LatticeType, Boolean> dataSetCreationStatus = Collections.synchronizedMap(new EnumMap<>(LatticeType.class));

    /**
     * @param ctx the context of the synchronization
     * @param vaultWithStats the vault and its number of pending events
     * @param startDate the start date given by the user, empty or null when the checkpoints are used
     * @param vaultId the index of the vault in the synchronization run
     */
    public SXICrawlVaultInfo(Context ctx, VaultWithStats vaultWithStats, String startDate, int vaultId) {
        this.vault = vaultWithStats.getVault();
        // Taken once here; the count does not follow events that arrive later.
        this.eventCount = vaultWithStats.getCount();
        this.tenant = Config.getTenant(ctx);
        // Tenant and checkpoint prefix are fixed from the context at construction.
        this.checkPointPrefix = IndexingUtils.computeCheckpointPrefix(ctx);
        this.startDate = startDate;
        this.vaultId = vaultId;
    }

    public String getVault() {
        return vault;
    }

    public String getTenant() {
        return tenant;
    }

    public int getVaultId() {
        return vaultId;
    }

    /**
     * @return the number of events pending for this vault in the event monitor, -1 when unknown
     */
    public int getEventCount() {
        return eventCount;
    }

    /**
     * @return the tenant prefix of the checkpoint names
     */
    public String getCheckPointPrefix() {
        return checkPointPrefix;
    }

    /**
     * @return the start date given by the user
     */
    public String getStartDate() {
        return startDate;
    }

    public boolean isOverrideStartDate() {
        return overrideStartDate;
    }

    public void setOverrideStartDate(boolean overrideStartDate) {
        this.overrideStartDate = overrideStartDate;
    }

    /**
     * Registers the list collecting the checkpoint values read on each index server.
     */
    public void setCurrentCheckPoint(String checkPointName, ArrayList<String> checkPoints) {
        // The list is stored as given, not copied, so values the caller adds to it later are
        // visible through getCurrentCheckPoints.
        currentCheckPoints.put(checkPointName, checkPoints);
    }

    public List<String> getCurrentCheckPoints(String checkPointName) {
        final List<String> checkPoints = currentCheckPoints.get(checkPointName);
        // An unregistered name yields the immutable empty list; adding to it throws
        // UnsupportedOperationException.
        return checkPoints == null ? Collections.emptyList() : checkPoints;
    }

    public void setMinCheckPoint(String checkPointName, String checkPoint) {
        minCheckPoints.put(checkPointName, checkPoint);
    }

    /**
     * @return the earliest checkpoint (GMT) found on the index servers
     */
    public String getMinCheckPoints(String checkPointName) {
        // null when no value was set for this name; the other checkpoint getters behave the same
        // way.
        return minCheckPoints.get(checkPointName);
    }

    public void setMaxCheckPoint(String checkPointName, String checkPoint) {
        maxCheckPoints.put(checkPointName, checkPoint);
    }

    /**
     * @return the upper bound (GMT) of the crawl
     */
    public String getMaxCheckPoints(String checkPointName) {
        return maxCheckPoints.get(checkPointName);
    }

    public void setNextSerialCheckPoint(String checkPointName, String checkPoint) {
        nextSerialCheckPoints.put(checkPointName, checkPoint);
    }

    public String getNextSerialCheckPoints(String checkPointName) {
        return nextSerialCheckPoints.get(checkPointName);
    }

    public void setCheckPointQuery(String checkPointName, String checkPointQuery) {
        checkPointQueries.put(checkPointName, checkPointQuery);
    }

    /**
     * @return the date (local) the crawl starts from
     */
    public String getCheckPointQuery(String checkPointName) {
        return checkPointQueries.get(checkPointName);
    }

    public void setEventMonitorAddsMods(String latticeType, boolean useEventMonitor) {
        eventMonitorAddsMods.put(latticeType, Boolean.valueOf(useEventMonitor));
    }

    /**
     * @return true if the adds and modifications of the lattice type are read from the event monitor
     */
    public boolean useEventMonitorAddsMods(String latticeType) {
        // A lattice type never set counts as false. The deletion and data set status getters below
        // follow the same rule.
        return Boolean.TRUE.equals(eventMonitorAddsMods.get(latticeType));
    }

    public void setEventMonitorDeletes(String latticeType, boolean useEventMonitor) {
        eventMonitorDeletes.put(latticeType, Boolean.valueOf(useEventMonitor));
    }

    /**
     * @return true if the deletions of the lattice type are read from the event monitor
     */
    public boolean getEventMonitorDeletes(String latticeType) {
        return Boolean.TRUE.equals(eventMonitorDeletes.get(latticeType));
    }

    public void setDataSetCreationStatus(LatticeType latticeType, boolean successful) {
        dataSetCreationStatus.put(latticeType, Boolean.valueOf(successful));
    }

    /**
     * @return true if the data sets of the lattice type were created without error
     */
    public boolean isDataSetCreationSuccessful(LatticeType latticeType) {
        return Boolean.TRUE.equals(dataSetCreationStatus.get(latticeType));
    }
}
