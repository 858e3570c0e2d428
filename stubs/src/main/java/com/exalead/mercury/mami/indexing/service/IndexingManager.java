/* Stand-in for the CloudView management API (MAMI), IndexingManager: analysis, indexing, index schema and index runtime configurations, kept as XML by ConfigStore. */
package com.exalead.mercury.mami.indexing.service;

import com.exalead.cloudview.mami.client.ConfigStore;
import com.exalead.indexing.analysis.v10.AnalysisConfigList;
import com.exalead.indexing.analysis.v10.SetAnalysisConfigList;
import com.exalead.mercury.mami.indexing.v10.ClearBuildGroup;
import com.exalead.mercury.mami.indexing.v10.IndexRuntimeConfigList;
import com.exalead.mercury.mami.indexing.v10.IndexSchemaList;
import com.exalead.mercury.mami.indexing.v10.IndexingConfigList;
import com.exalead.mercury.mami.indexing.v10.SetIndexRuntimeConfigList;
import com.exalead.mercury.mami.indexing.v10.SetIndexSchemaList;
import com.exalead.mercury.mami.indexing.v10.SetIndexingConfigList;

public class IndexingManager {
    private final ConfigStore store;

    public IndexingManager(ConfigStore store) {
        this.store = store;
    }

    public AnalysisConfigList getAnalysisConfigList() {
        return store.load(AnalysisConfigList.class);
    }

    public void setAnalysisConfigList(SetAnalysisConfigList request) {
        store.save(AnalysisConfigList.class, request.getAnalysisConfigList());
    }

    public IndexingConfigList getIndexingConfigList() {
        return store.load(IndexingConfigList.class);
    }

    public void setIndexingConfigList(SetIndexingConfigList request) {
        store.save(IndexingConfigList.class, request.getIndexingConfigList());
    }

    public IndexSchemaList getIndexSchemaList() {
        return store.load(IndexSchemaList.class);
    }

    public void setIndexSchemaList(SetIndexSchemaList request) {
        store.save(IndexSchemaList.class, request.getIndexSchemaList());
    }

    public IndexRuntimeConfigList getIndexRuntimeConfigList() {
        return store.load(IndexRuntimeConfigList.class);
    }

    public void setIndexRuntimeConfigList(SetIndexRuntimeConfigList request) {
        store.save(IndexRuntimeConfigList.class, request.getIndexRuntimeConfigList());
    }

    /**
     * Clears the index of the build group: the engine's pushed documents and the push connectors' checkpoints
     * (documents/ and checkpoints/ of the engine folder, see the push API stand-in; all build groups of a host
     * are one engine).
     */
    public void clearBuildGroup(ClearBuildGroup request) {
        for (String sub : new String[] { "documents", "checkpoints" }) {
            java.io.File[] files = new java.io.File(store.getDir(), sub).listFiles();
            for (java.io.File file : files == null ? new java.io.File[0] : files) {
                if (!file.delete()) {
                    throw new com.exalead.cloudview.mami.client.ManagerException(
                            "CloudView management stand-in: cannot delete " + file, null);
                }
            }
        }
        store.record("clearBuildGroup " + request.getBuildGroup());
    }
}
