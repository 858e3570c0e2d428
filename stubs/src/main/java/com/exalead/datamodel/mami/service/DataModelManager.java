/* Stand-in for the CloudView management API (MAMI), DataModelManager: data models, kept as XML by ConfigStore. */
package com.exalead.datamodel.mami.service;

import com.exalead.cloudview.mami.client.ConfigStore;
import com.exalead.datamodel.v10.DataModelList;
import com.exalead.datamodel.v10.SetDataModelList;

public class DataModelManager {
    private final ConfigStore store;

    public DataModelManager(ConfigStore store) {
        this.store = store;
    }

    public DataModelList getDataModelList() {
        return store.load(DataModelList.class);
    }

    public void setDataModelList(SetDataModelList request) {
        store.save(DataModelList.class, request.getDataModelList());
    }
}
