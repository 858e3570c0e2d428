package com.calnera.search.index.impl;

import com.calnera.search.Log;
import com.calnera.search.index.config.Config;
import com.calnera.search.index.config.CrawlerConfig;
import com.calnera.search.index.config.DataModelConfig;
import com.calnera.search.index.config.IndexedVault;
import com.calnera.search.index.config.LatticeObjectIndexedType;
import com.calnera.search.index.config.LatticeType;
import com.calnera.search.index.helper.MQLSelectable;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Factory for constructing
 * {@link com.calnera.search.index.impl.IndexingContextXL} instances.
 */
public final class IndexingContextXLFactory {

	/**
     * All basic select we need on business objects.
     */
    private static final Set<String> SELECT_BASICS;
    static {
        // Kept in a HashSet, so iteration order is unspecified and a repeated select is stored
        // only once.
        Set<String> basics = new HashSet<>();
        // Basic object fields
        basics.add("type");
        basics.add("name");
        basics.add("revision");
        basics.add("originated");
        basics.add("modified");
        basics.add("lattice");
        basics.add("vault");
        basics.add("project");
        basics.add("owner");
        basics.add("current");
        basics.add("altowner1");
        basics.add("altowner2");
        basics.add("policy");
        basics.add("attribute[].value");
        basics.add("attribute[].inputvalue");
        basics.add("attribute[].inputunit");
        basics.add("state[].actual");
        // Identifiers
        basics.add("physicalid");
        basics.add("id");
        // Interfaces
        basics.add("interface");
        // Links
        basics.add("links.link");
        basics.add("links.link.id");
        basics.add("links.link.owner");
        basics.add("links.link.owner.physicalid");
        basics.add("links.link.uri");
        basics.add("links.link.service");
        // Branch field
        basics.add("branch");
        //Module fields
        basics.add("module");
        basics.add("isinmodule");

        // Read-only and shared by every build. The private make() copies the entries into a fresh
        // set, so each context gets its own set.
        SELECT_BASICS = Collections.unmodifiableSet(basics);
    }

    /**
     * All basic select we need on relationships.
     */
    private static final Set<String> SELECT_REL_BASICS;
    static {
        Set<String> relBasics = new HashSet<>();
        // Basic relationship fields
        relBasics.add("type");
        relBasics.add("vault");
        relBasics.add("project");
        relBasics.add("originated");
        relBasics.add("modified");
        relBasics.add("owner");
        relBasics.add("altowner1");
        relBasics.add("altowner2");
        relBasics.add("attribute[].value");
        // Identifiers
        relBasics.add("physicalid");
        relBasics.add("oid");
        // From and To
        relBasics.add("from.physicalid");
        relBasics.add("to.physicalid");
        // From and to relationships
        relBasics.add("fromrel.physicalid");
        relBasics.add("torel.physicalid");
        // Interface
        relBasics.add("interface");
        // Links
        relBasics.add("links.link");
        relBasics.add("links.link.id");
        relBasics.add("links.link.owner");
        relBasics.add("links.link.owner.physicalid");
        relBasics.add("links.link.uri");
        relBasics.add("links.link.service");
        relBasics.add("links.link.appdata");
        relBasics.add("links.link.attribute[].value");
        // Module fields
        relBasics.add("module");
        relBasics.add("isinmodule");

        // Unlike the business object set, relationships get no lattice, name, revision, policy or
        // file selects.
        SELECT_REL_BASICS = Collections.unmodifiableSet(relBasics);
    }

    /**
     * All basic select we need on files.
     */
    private static Set<String> SELECT_FILES;
    static {
        // Copied from MQLSelectable.FILE_SELECTS once, at class load. Later changes to that array
        // are not seen here, and duplicate entries collapse.
        Set<String> files = new HashSet<>();
        files.addAll(Arrays.asList(MQLSelectable.FILE_SELECTS));
        SELECT_FILES = Collections.unmodifiableSet(files);
    }

    /**
     * Select for index security context.
     */
    private static final Set<String> SELECT_INDEX_ACCESS;
    static {
        Set<String> indexAccess = new HashSet<>();
        // Config.useNewIndexedSecurity() is read only once, when the class loads, so the choice
        // between name and oid selects holds for the life of the class. A failure is rethrown
        // unchecked, which fails class initialization and makes every later use of this factory
        // throw.
        try {
            if (Config.useNewIndexedSecurity()) {
                indexAccess.add("dov.name");
                indexAccess.add("iov.name");
            } else {
                indexAccess.add("dov.oid");
                indexAccess.add("iov.oid");
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        SELECT_INDEX_ACCESS = Collections.unmodifiableSet(indexAccess);
    }

    /**
     * Entry point to build {@link com.calnera.search.index.impl.IndexingContextXL}
     * instances from the {@link com.calnera.search.index.config.CrawlerConfig}
     * of the given configuration, as a full index.
     *
     * @param context user context
     * @throws MatrixException
     */
    public static final IndexingContextXL make(
            Context context,
            Config config,
            String vaultName,
            LatticeType type) throws MatrixException {

        // Defaults are a full index, neither update nor non-partial, skipFirst of 1 and batch job
        // mode.
        return make(context, config, vaultName, type, true, false, false, 1, true);
    }

    /**
     * Entry point to build {@link com.calnera.search.index.impl.IndexingContextXL}
     * instances from the {@link com.calnera.search.index.config.CrawlerConfig}
     * of the given configuration, deriving the index mode from the index type name.
     *
     * @throws MatrixException
     */
    public static final IndexingContextXL make(Context context, Config config, String vaultName,
            LatticeType type, String indexType, int skipFirst, boolean isBatchJobMode) throws MatrixException {
        // A null or empty indexType leaves all three flags false, and so does a name starting with
        // PARTIAL. The prefixes are tested in the order FULL, UPDATE, PARTIAL, so a name matching
        // more than one takes the first. Any other name sets only isNonPartialIndex.
        boolean isFullIndex = false;
        boolean isUpdateIndex = false;
        boolean isNonPartialIndex = false;
        if (indexType != null && !indexType.isEmpty()) {
            if (indexType.startsWith(IndexingContext.IndexType.FULL.toString())) {
                isFullIndex = true;
            } else if (indexType.startsWith(IndexingContext.IndexType.UPDATE.toString())) {
                isUpdateIndex = true;
            } else if (!indexType.startsWith(IndexingContext.IndexType.PARTIAL.toString())) {
                isNonPartialIndex = true;
            }
        }
        return make(context, config, vaultName, type, isFullIndex, isUpdateIndex, isNonPartialIndex, skipFirst, isBatchJobMode);
    }

    /**
     * Entry point to build {@link com.calnera.search.index.impl.IndexingContextXL}
     * instances from the {@link com.calnera.search.index.config.CrawlerConfig}
     * of the given configuration, using the indexed types of the vault.
     *
     * @throws MatrixException
     */
    public static final IndexingContextXL make(Context context, Config config, String vaultName,
            LatticeType type, boolean isFullIndex, boolean isUpdateIndex, boolean isNonPartialIndex, int skipFirst,
            boolean isBatchJobMode) throws MatrixException {
        // An unknown vault name falls back to the first configured vault rather than failing; see
        // getIndexedVault.
        IndexedVault indexedVault = getIndexedVault(context, config.getDataModelConfig(), vaultName);

        LatticeObjectIndexedType[] indexedTypes;
        // Any lattice type other than BUSINESSOBJECT uses the relationship types.
        if (type.equals(LatticeType.BUSINESSOBJECT)) {
            indexedTypes = indexedVault.indexedBusinessObjectTypes();
        } else {
            indexedTypes = indexedVault.indexedRelationshipTypes();
        }
        return make(context, config.getCrawlerConfig(), vaultName, indexedVault, type, indexedTypes, isFullIndex, isUpdateIndex, isNonPartialIndex, skipFirst, isBatchJobMode);
    }

    /**
     * Entry point to build {@link com.calnera.search.index.impl.IndexingContextXL}
     * instances from the {@link com.calnera.search.index.config.CrawlerConfig}
     * of the given configuration, for the given indexed types.
     *
     * @throws MatrixException
     */
    public static final IndexingContextXL make(Context context, Config config, String vaultName,
            LatticeType type, LatticeObjectIndexedType[] indexedTypes, boolean isFullIndex, boolean isUpdateIndex,
            boolean isNonPartialIndex, int skipFirst, boolean isBatchJobMode) throws MatrixException {

        // The vault is resolved only to be passed along. The caller's indexedTypes are used as
        // given, even if they are not the vault's own types.
        return make(context, config.getCrawlerConfig(), vaultName, getIndexedVault(context, config.getDataModelConfig(), vaultName), type, indexedTypes,
                isFullIndex, isUpdateIndex, isNonPartialIndex, skipFirst, isBatchJobMode);
    }

    /**
     * Entry point to build {@link com.calnera.search.index.impl.IndexingContextXL}
     * instances with the given selectables instead of the default ones.
     *
     * @throws MatrixException
     */
    public static final IndexingContextXL make(Context context, Config config, String vaultName, LatticeType type,
            Set<String> additionalSelect, boolean isFullIndex, boolean isUpdateIndex, boolean isNonPartialIndex,
            int skipFirst, boolean isBatchJobMode) throws MatrixException {
        // Get information about indexed types
        IndexedVault indexedVault = getIndexedVault(context, config.getDataModelConfig(), vaultName);

        LatticeObjectIndexedType[] indexedTypes;
        if (type.equals(LatticeType.BUSINESSOBJECT)) {
            indexedTypes = indexedVault.indexedBusinessObjectTypes();
        } else {
            indexedTypes = indexedVault.indexedRelationshipTypes();
        }

        // additionalSelect becomes the whole select set as it is. No basic, file or index-access
        // selects are added, and this method does not copy it.
        Map<LatticeObjectIndexedType, Set<String>> mapTypes = DataModelConfig.computeMapOfIndexedTypes(context, indexedTypes);
        return new IndexingContextXL(context, vaultName, indexedVault, type, indexedTypes, additionalSelect, mapTypes,
                isFullIndex, isUpdateIndex, isNonPartialIndex, skipFirst, isBatchJobMode);
    }

    /**
     * Utiliy method to construct the various IndexingContext in a single place.
     *
     * @param context user context
     * @param config crawler configuration, used to know if indexed security
     * selects must be added.
     * @param vault indexed vault
     * @throws MatrixException
     */
    private static final IndexingContextXL make(Context context, CrawlerConfig config, String vaultName,
            IndexedVault vault, LatticeType latticeType, LatticeObjectIndexedType[] types,
            boolean isFullIndex, boolean isUpdateIndex, boolean isNonPartialIndex,
            int skipFirst, boolean isBatchJobMode) throws MatrixException {

        Map<LatticeObjectIndexedType, Set<String>> mapTypes = DataModelConfig.computeMapOfIndexedTypes(context, types);
        // A fresh set per call, so the shared read-only constants are never handed to the context
        // directly.
        Set<String> select = new HashSet<>();
        try {
            // Index-access selects go on business objects whenever indexed security is on.
            // Relationships get them only when relationship indexing is also enabled, and other
            // lattice types never get them.
            if (config.isUseIndexedSecurity()) {
                if (latticeType.equals(LatticeType.BUSINESSOBJECT)) {
                    for (String s : SELECT_INDEX_ACCESS) {
                        select.add(s);
                    }
                } else if (latticeType.equals(LatticeType.RELATIONSHIP) && config.isIndexRelationships()) {
                    for (String s : SELECT_INDEX_ACCESS) {
                        select.add(s);
                    }
                }
            }
            // File selects are added for business objects only. Every other lattice type takes the
            // relationship basics.
            if (latticeType.equals(LatticeType.BUSINESSOBJECT)) {
                for (String s : SELECT_BASICS) {
                    select.add(s);
                }
                for (String s : SELECT_FILES) {
                    select.add(s);
                }
            } else {
                for (String s : SELECT_REL_BASICS) {
                    select.add(s);
                }
            }
        } catch (Exception e) {
            // Any failure, including one from the config getters, is logged and rethrown as
            // MatrixException, so no context is built from a partial select set.
            Log.OLOGGER.error(Log.getTenantMarker(context), "Error while building IndexingContext: {}", e.getMessage(), e);
            throw new MatrixException(e);
        }
        return new IndexingContextXL(context, vaultName, vault, latticeType, types, select, mapTypes, isFullIndex, isUpdateIndex, isNonPartialIndex, skipFirst, isBatchJobMode);
    }

    /**
     * Utility method to retrieve an IndexedVault with a name, from the general
     * Indexed Configuration. Falls back to the first configured vault.
     *
     * @param context user context.
     * @param config data model config.
     * @param vault vault name
     * @return indexed vault object
     * @throws MatrixException if no indexed vault is available
     */
    private static final IndexedVault getIndexedVault(Context context, DataModelConfig config, String vault) throws MatrixException {
        // Lookup order is the named vault, then the first entry of indexedVaults(). The warning is
        // logged even when the fallback succeeds. Only a null or empty vault list ends in an
        // exception.
        IndexedVault indexedVault = IndexingUtils.findVault(context, config, vault);
        if (indexedVault == null) {
            Log.BLOGGER.warn(Log.getTenantMarker(context), "Warning: vault '{}' not found in searchindex XML configuration", vault);
            IndexedVault[] list = config.indexedVaults();
            if (list != null && list.length > 0) {
                indexedVault = config.indexedVaults()[0];
            }
        }
        if (indexedVault == null) {
            throw new MatrixException("No indexed vault available");
        }
        return indexedVault;
    }

    /**
     * Private constructor, use the dedicated factory methods available above
     * instead.
     */
    private IndexingContextXLFactory() {
    }

}
