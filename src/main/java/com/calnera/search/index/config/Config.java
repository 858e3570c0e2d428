package com.calnera.search.index.config;

import com.calnera.search.Log;
import com.calnera.search.Search;
import com.calnera.search.index.CrawlerCache;
import com.calnera.search.index.config.management.CustomConfig;
import com.calnera.search.index.config.management.CustomConfigParser;
import com.calnera.search.index.config.management.MainConfig;
import com.calnera.search.index.config.management.MainConfigParser;
import com.calnera.search.index.config.parser.ConfigParserUtil;
import com.calnera.search.index.impl.IndexingUtils;
import com.calnera.search.index.impl.RelationshipLineage;
import com.calnera.search.index.impl.TypeLineage;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * The search index configuration of a tenant: the main configuration (data model and crawler
 * settings) read from the <code>SearchIndexDefault</code> system property with the local
 * customization of <code>SearchIndexCustom</code> applied, and the custom configuration itself.
 * <p>
 * Instances are kept per tenant; {@link #getInstance(Context)} checks at most every two minutes
 * that the configuration stored in the database has not changed, {@link #reload(Context)} reads
 * it again and {@link #flush(Context)} drops the kept instance.
 */
public final class Config {

    /** The part of the configuration asked to {@link Config#getInstance(Context, ConfigType)}. */
    public enum ConfigType {
        /**
         * toString returns the short code, not the constant name: CrawlerConfig prints as CC and
         * DataModelConfig as DMC.
         */
        CrawlerConfig("CC"), DataModelConfig("DMC");

        private final String configType;

        ConfigType(String configType) {
            this.configType = configType;
        }

        @Override
        public String toString() {
            return configType;
        }
    }

    /** Fields every indexed document carries besides the fields of the configuration. */
    public enum InternalFieldDefinition {
        MXID("mxid", "id", ConfigParserUtil.parseType("IDENTIFIER"), false, false),
        MXPHID("mxphid", "physicalid", ConfigParserUtil.parseType("IDENTIFIER"), false, false),
        MXOBJECTTYPE("mxobjecttype", "CONST:", ConfigParserUtil.parseType("STRING"), true, false),
        TENANT("tenant", "CONST:", ConfigParserUtil.parseType("STRING"), true, false),
        MXINDEXINGDATE("mxindexingdate", "CONST:", ConfigParserUtil.parseType("DATETIME"), false, false);

        private final String fieldName;
        private final String selectable;
        private final int type;
        private final boolean ramBased;
        private final boolean ftsEnabled;

        InternalFieldDefinition(String fieldName, String selectable, int type, boolean ramBased, boolean ftsEnabled) {
            this.fieldName = fieldName;
            this.selectable = selectable;
            this.type = type;
            this.ramBased = ramBased;
            this.ftsEnabled = ftsEnabled;
        }

        /**
         * Each call builds a new Field with a new empty map.
         */
        public Field toField() {
            return new Field(fieldName, "", selectable, type, false, new HashMap<>(), false, "false", true, ramBased,
                    false, true, false, false, ftsEnabled, false, "", true, "", "");
        }

        public boolean hasFTSEnabled() {
            return ftsEnabled;
        }
    }

    /** Field names reserved for the indexer: a configuration may not declare them. */
    public static final Set<String> INTERNAL_FIELD_NAMES;

    static {
        Set<String> names = new HashSet<>();
        // The enum field names come first. The extra names are reserved too, although no
        // InternalFieldDefinition declares them. The set is unmodifiable, so callers can only read
        // it.
        for (InternalFieldDefinition internal : InternalFieldDefinition.values()) {
            names.add(internal.fieldName);
        }
        names.addAll(Arrays.asList("listoffields", "listofcfgfields", "mxov", "mxpass", "mxentry", "mxreadentry",
                "mxrevokelogin", "mxrevokeassign", "mxrevokeowner"));
        INTERNAL_FIELD_NAMES = Collections.unmodifiableSet(names);
    }

    /** Vaults of the system data indexed with the multi-index build besides the configured vaults. */
    public static final String[] HARDCODED_VAULTS = { "__system__" };

    /** Aliases of the query prefix handlers kept in the <code>validate</code> search logic. */
    public static final String[] KEEP_VALIDATE_PREFIXES = { "type", "bovault", "relvault", "project" };

    /** Whether the search server is reached through https (PROVIDER https attribute). */
    public static boolean https = false;
    public static String login;
    public static String password;

    private static final String GLOBAL_TENANT = "__global__";
    private static final String EVENT_MONITOR_NAME = "AdvancedSearch";
    /**
     * Two minutes in milliseconds: the interval between database checks of a kept instance.
     */
    private static final long CONFIG_INSTANCE_CACHE_TIMEOUT = 120000L;

    /**
     * These flags are read once, when the class is loaded. Only the value true, in any case,
     * enables one.
     */
    private static final boolean NEW_CATEGORIES = isEnvEnabled("NEW_CATEGORIES");
    private static final boolean EVAL_READ_ACCESS = isEnvEnabled("MX_ENABLE_SECURITY_INDEX_READ");
    private static final boolean NEW_INDEXED_SECURITY = isEnvEnabled("USE_NEW_INDEXED_SECURITY");
    private static final boolean EVENT_BASED_ACL_CRAWLING = isEnvEnabled("USE_EVENT_BASED_ACL_CRAWLING");
    private static final boolean NEW_VALIDATE_INDEX = isEnvEnabled("USE_NEW_VALIDATE_INDEX");

    private static final Map<String, Config> INSTANCES = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> MIB_ACTIVE = new ConcurrentHashMap<>();

    private final MainConfig mainConfig;
    private final CustomConfig customConfig;
    private final String effectiveXmlHash;
    private volatile long lastHealthCheck;

    private Config(MainConfig mainConfig, CustomConfig customConfig, String effectiveXmlHash) {
        this.mainConfig = mainConfig;
        this.customConfig = customConfig;
        this.effectiveXmlHash = effectiveXmlHash;
        this.lastHealthCheck = System.currentTimeMillis();
    }

    // ------------------------------------------------------------------------------------
    // instances

    /**
     * Returns the configuration of the tenant of the context, reading it from the database the
     * first time and again when the stored configuration has changed.
     */
    public static Config getInstance(Context context) throws MatrixException {
        String tenant = getTenant(context);
        Config config = INSTANCES.get(tenant);
        // Fast path without the lock: an instance checked less than two minutes ago is returned
        // without reading the database. lastHealthCheck is volatile, so a time written under the
        // lock is seen here.
        if (config != null && System.currentTimeMillis() - config.lastHealthCheck < CONFIG_INSTANCE_CACHE_TIMEOUT) {
            return config;
        }
        synchronized (Config.class) {
            // Read again under the lock, because another thread may have reloaded or flushed the
            // tenant while this one waited.
            config = INSTANCES.get(tenant);
            if (config != null) {
                // The hash of the XML now stored is compared with the hash taken at reload time.
                // Equal hashes only restart the two-minute window.
                String storedHash = IndexingUtils.getHash(ConfigParserUtil.readFullCustomizedConfigInXML(context));
                if (storedHash.equals(config.effectiveXmlHash)) {
                    config.lastHealthCheck = System.currentTimeMillis();
                    return config;
                }
                Log.BLOGGER.info(Log.getTenantMarker(context), "The search index configuration of tenant {} changed in the database", tenant);
            }
            // Reached when no instance is kept for the tenant or the stored XML changed. reload
            // takes the same lock again, which is allowed because the lock is reentrant.
            return reload(context);
        }
    }

    /**
     * Returns a part of the configuration: the {@link CrawlerConfig} (up to date with the crawler
     * properties page) or the {@link DataModelConfig}.
     */
    public static Object getInstance(Context context, ConfigType configType) throws MatrixException {
        switch (configType) {
        case CrawlerConfig:
            return getCrawlerConfigInstance(context).getCrawlerConfig();
        case DataModelConfig:
            return getInstance(context).getDataModelConfig();
        default:
            // No current constant reaches this; a null configType throws NullPointerException at
            // the switch instead.
            throw new MatrixException("Unknown configuration type: " + configType);
        }
    }

    /**
     * Returns the configuration of the tenant with the crawler settings refreshed from the crawler
     * properties page when that page changed.
     */
    public static Config getCrawlerConfigInstance(Context context) throws MatrixException {
        Config config = getInstance(context);
        CrawlerConfig crawlerConfig = config.getCrawlerConfig();
        // The octree settings of the kept instance are refreshed in place. The same Config object
        // is returned either way.
        if (!crawlerConfig.isUpToDateWithCrawlerPageManager(context)) {
            crawlerConfig.loadFromCrawlerPageManager(context);
        }
        return config;
    }

    /**
     * Reads the configuration of the tenant from the database again.
     */
    public static Config reload(Context context) throws MatrixException {
        String tenant = getTenant(context);
        Log.BLOGGER.info(Log.getTenantMarker(context), "Loading the search index configuration of tenant: {}", tenant);
        synchronized (Config.class) {
            // The lineage caches are cleared before the new XML is read and parsed, so nothing
            // computed for the previous configuration outlives the reload.
            CrawlerCache.resetTypeLineage(context);
            TypeLineage.resetLineage(context);
            RelationshipLineage.resetLineage(context);

            String mainXml = ConfigParserUtil.readConfigInXML(context);
            String customXml = ConfigParserUtil.readConfigCustomInXML(context);
            String effectiveXml = ConfigParserUtil.readFullCustomizedConfigInXML(context);

            MainConfig effective = new MainConfigParser().parse(context, effectiveXml, false);
            // the main checkpoint (config_mc) stands for the main config XML, not for what a custom patch made of it
            MainConfig mainConfig = new MainConfig(effective.getDataModelConfig(), effective.getCrawlerConfig(), IndexingUtils.getHash(mainXml));
            CustomConfig customConfig;
            try {
                customConfig = new CustomConfigParser(tenant).parse(context, customXml, mainXml);
            } catch (MatrixException e) {
                throw e;
            } catch (Exception e) {
                Log.OLOGGER.error(Log.getTenantMarker(context), "Error while parsing the custom search index configuration!", e);
                throw new MatrixException(e);
            }

            // getInstance compares the database against this effective XML hash; the main XML hash
            // is kept in the main configuration instead.
            Config config = new Config(mainConfig, customConfig, IndexingUtils.getHash(effectiveXml));
            INSTANCES.put(tenant, config);
            // The cached multi-index build flag was derived from the crawler settings of the
            // replaced instance, so it must be computed again from the new one.
            MIB_ACTIVE.remove(tenant);
            Search.resetCache();
            return config;
        }
    }

    /** Drops the configuration kept for the tenant of the context. */
    public static void flush(Context context) {
        String tenant = getTenant(context);
        // Same lock as reload: a flush waits for a reload in progress and then removes its result.
        // The next getInstance reads the configuration from the database again.
        synchronized (Config.class) {
            INSTANCES.remove(tenant);
            MIB_ACTIVE.remove(tenant);
        }
    }

    /**
     * Key of every per-tenant map. A context without a tenant, and one whose tenant cannot be
     * read, both map to __global__.
     */
    public static String getTenant(Context context) {
        try {
            return context.isTenant() ? context.getTenant() : GLOBAL_TENANT;
        } catch (MatrixException e) {
            Log.OLOGGER.error(Log.getTenantMarker(), "Unable to read the tenant of the context!", e);
            return GLOBAL_TENANT;
        }
    }

    // ------------------------------------------------------------------------------------
    // settings of the installation

    public static void resetMIBActive(Context context) {
        MIB_ACTIVE.remove(getTenant(context));
    }

    public static String getEventMonitorName(Context context) {
        return EVENT_MONITOR_NAME;
    }

    public static boolean useNewIndexedSecurity() {
        return NEW_INDEXED_SECURITY;
    }

    public static boolean useEventBasedAclCrawling() {
        return EVENT_BASED_ACL_CRAWLING;
    }

    public static boolean useNewValidateIndex() {
        return NEW_VALIDATE_INDEX;
    }

    public static boolean getNewCategory() {
        return NEW_CATEGORIES;
    }

    public static boolean getEvalReadAccess() {
        return EVAL_READ_ACCESS;
    }

    public static boolean isBevalreadaccess() {
        return EVAL_READ_ACCESS;
    }

    // ------------------------------------------------------------------------------------
    // configuration

    public MainConfig getMainConfig() {
        return mainConfig;
    }

    public CustomConfig getCustomConfig() {
        return customConfig;
    }

    public CrawlerConfig getCrawlerConfig() {
        return mainConfig.getCrawlerConfig();
    }

    public DataModelConfig getDataModelConfig() {
        return mainConfig.getDataModelConfig();
    }

    /** Hash of the main configuration XML. */
    public String getConfigXmlHash() {
        return mainConfig.getXmlHash();
    }

    public IndexedVault[] indexedVaults() {
        return mainConfig.indexedVaults();
    }

    public Field indexedBOField(String name) {
        return mainConfig.indexedBOField(name);
    }

    public Field indexedRelField(String name) {
        return mainConfig.indexedRelField(name);
    }

    public Field indexedAllBOField(String name) {
        return mainConfig.indexedAllBOField(name);
    }

    public Field indexedTaxonomyField(boolean isBO, String name) {
        return mainConfig.indexedTaxonomyField(isBO, name);
    }

    public String taxonomyFieldName(String name) throws MatrixException {
        return mainConfig.taxonomyFieldName(name);
    }

    public String field(String name) throws MatrixException {
        return getDataModelConfig().field(name);
    }

    /**
     * Whether the multi-index build is active for the tenant of the context (tenant listed in
     * the <code>mibtenants</code> of <code>&lt;DATASETS/&gt;</code>, or <code>*</code>).
     */
    public boolean isMIBActive(Context context) {
        String tenant = getTenant(context);
        // Computed once per tenant and kept until reload, flush or resetMIBActive. The list is
        // split on commas, entries are trimmed and compared ignoring case. With " t1 , T2",
        // tenants T1 and t2 are active; "*" activates every tenant; a null or blank list activates
        // none.
        return MIB_ACTIVE.computeIfAbsent(tenant, key -> {
            String mibTenants = getCrawlerConfig().getMibActiveTenants();
            if (mibTenants == null || mibTenants.trim().isEmpty()) {
                return Boolean.FALSE;
            }
            for (String mibTenant : mibTenants.split(",")) {
                String name = mibTenant.trim();
                if ("*".equals(name) || name.equalsIgnoreCase(key)) {
                    return Boolean.TRUE;
                }
            }
            return Boolean.FALSE;
        });
    }

    public short getPageSize() {
        return mainConfig.getPageSize();
    }

    public int getMaxParValues() {
        return mainConfig.getMaxParValues();
    }

    public boolean isExcludeHiddenType() {
        return mainConfig.isExcludeHiddenType();
    }

    public boolean isUseIndexedSecurity() {
        return mainConfig.isUseIndexedSecurity();
    }

    public boolean isCheckReadAccess() {
        return mainConfig.isCheckReadAccess();
    }

    public String getRcsIncludedVaults() {
        return mainConfig.getRcsIncludedVaults();
    }

    public boolean isImplicitWildcardSupport() {
        return getCrawlerConfig().isImplicitWildcardSupport();
    }

    public boolean isBlockSingleCharQueries() {
        return getCrawlerConfig().isBlockSingleCharQueries();
    }

    public boolean isAutoCVTuning() {
        return getCrawlerConfig().autoCVTuning;
    }

    public Map<String, List<List<Connection>>> getConnections() {
        return getCrawlerConfig().getConnections();
    }

    public String getAcihost() {
        return getCrawlerConfig().getAcihost();
    }

    public int getAciport() {
        return getCrawlerConfig().getAciport();
    }

    /**
     * An unset variable gives null, which equalsIgnoreCase treats as not equal, so the flag is
     * false.
     */
    private static boolean isEnvEnabled(String name) {
        return "true".equalsIgnoreCase(System.getenv(name));
    }
}
