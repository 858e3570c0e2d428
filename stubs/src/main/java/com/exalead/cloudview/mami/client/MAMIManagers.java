/* Stand-in for the CloudView management API client (com.exalead.cloudview.mami.client): the managers of one engine. */
package com.exalead.cloudview.mami.client;

import com.exalead.datamodel.mami.service.DataModelManager;
import com.exalead.mercury.mami.connect.service.ConnectManager;
import com.exalead.mercury.mami.consolidation.service.ConsolidationManager;
import com.exalead.mercury.mami.convert.service.ConvertManager;
import com.exalead.mercury.mami.deploy.service.MercuryDeploymentManager;
import com.exalead.mercury.mami.indexing.service.IndexingManager;
import com.exalead.mercury.mami.linguistic.service.LinguisticManager;
import com.exalead.mercury.mami.master.service.MasterManager;
import com.exalead.mercury.mami.resources.service.ResourceManager;
import com.exalead.mercury.mami.search.service.SearchManager;

public class MAMIManagers {
    private final ConfigStore store;

    MAMIManagers(ConfigStore store) {
        this.store = store;
    }

    public SearchManager getSearchManager() {
        return new SearchManager(store);
    }

    public IndexingManager getIndexingManager() {
        return new IndexingManager(store);
    }

    public MasterManager getMasterManager() {
        return new MasterManager(store);
    }

    public DataModelManager getDataModelManager() {
        return new DataModelManager(store);
    }

    public MercuryDeploymentManager getMercuryDeploymentManager() {
        return new MercuryDeploymentManager(store);
    }

    public MercuryDeploymentManager getDeploymentManager() {
        return new MercuryDeploymentManager(store);
    }

    public ConsolidationManager getConsolidationManager() {
        return new ConsolidationManager(store);
    }

    public ConnectManager getConnectManager() {
        return new ConnectManager(store);
    }

    public LinguisticManager getLinguisticManager() {
        return new LinguisticManager(store);
    }

    public ConvertManager getConvertManager() {
        return new ConvertManager(store);
    }

    public ResourceManager getResourceManager() {
        return new ResourceManager(store);
    }
}
