/*
 * Declares the search index operations an engine must provide. Most methods take the context and
 * the raw command arguments and return a String, while the others take typed inputs such as
 * vaults, relationships, a field value or a whole configuration text. Every method can throw, with
 * MatrixException on most and the broader Exception on the checkpoint pair.
 */
package com.calnera.search.index;

import com.calnera.search.index.config.Config;
import com.calnera.search.index.impl.IndexStats;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * The search index operations of the kernel (<code>start|status|resume|modify|clear|validate|update|set ...
 * searchindex</code>), as dispatched by {@link com.calnera.search.index.impl.IndexerImpl} to the
 * search engine implementation.
 */
public interface Indexer {

    String startIndexing(Context context, String[] args) throws MatrixException;

    String stopIndexing(Context context, String[] args) throws MatrixException;

    String status(Context context, String[] args) throws MatrixException;

    /**
     * Overload of status keyed by one vault, giving the statistics as an IndexStats object instead
     * of a String.
     */
    IndexStats status(Context context, String vault) throws MatrixException;

    String resume(Context context, String[] args) throws MatrixException;

    String modify(Context context, String[] args) throws MatrixException;

    String clearIndex(Context context, String[] args) throws MatrixException;

    String clearIndexStats(Context context, String[] args) throws MatrixException;

    /**
     * Returns nothing, so a caller learns of a failure only through the exception.
     */
    void index(Context context, String[] vaults, String[] relationships, boolean update) throws MatrixException;

    /**
     * A single field and value are given for all the listed business objects and relationships
     * together.
     */
    void updateFieldValues(Context context, String[] businessObjects, String[] relationships, String field,
            String value) throws MatrixException;

    String updateIndexing(Context context, String[] args) throws MatrixException;

    String updateIndexingSets(Context context, String[] args) throws MatrixException;

    String updateIndexingRels(Context context, String[] args) throws MatrixException;

    String validateIndexing(Context context, String[] args) throws MatrixException;

    String validateIndexingLegacy(Context context, String[] args) throws MatrixException;

    String checkIndexing(Context context, String[] args) throws MatrixException;

    boolean checkIndexSchema(Context context, Config config, boolean isCheckingAnyCtx) throws MatrixException;

    boolean updateIndexSchemaCheckPoint(Context context) throws MatrixException;

    /**
     * Takes the whole main configuration text instead of command arguments, with force as a
     * separate flag.
     */
    String setIndexProperty(Context context, String mainConfig, boolean force) throws MatrixException;

    String setCustomIndexProperty(Context context, String customConfig, boolean force) throws MatrixException;

    /**
     * Stores a String value under a String key, which getCheckpoint reads back with the same key.
     */
    void setCheckpoint(Context context, String key, String value) throws Exception;

    String getCheckpoint(Context context, String key) throws Exception;

    String runIndexingCount(Context context, boolean fullIndexing, String vault) throws MatrixException;

    void reset(Context context) throws MatrixException;
}
