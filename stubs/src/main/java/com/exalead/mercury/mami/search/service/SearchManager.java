/* Stand-in for the CloudView management API (MAMI), SearchManager: search targets, search logics, search API configs and suggests, kept as XML by ConfigStore. */
package com.exalead.mercury.mami.search.service;

import com.exalead.cloudview.mami.client.ConfigStore;
import com.exalead.cloudview.mami.client.ManagerException;
import com.exalead.mercury.mami.search.v20.BuildSuggest;
import com.exalead.mercury.mami.search.v20.SearchAPIConfigList;
import com.exalead.mercury.mami.search.v20.SearchLogicList;
import com.exalead.mercury.mami.search.v20.SearchTargetList;
import com.exalead.mercury.mami.search.v20.SetSearchAPIConfigList;
import com.exalead.mercury.mami.search.v20.SetSearchLogicList;
import com.exalead.mercury.mami.search.v20.SetSearchTargetList;
import com.exalead.mercury.mami.search.v20.SetSuggestConfig;
import com.exalead.mercury.mami.search.v20.SuggestConfig;

public class SearchManager {
    private final ConfigStore store;

    public SearchManager(ConfigStore store) {
        this.store = store;
    }

    public SearchTargetList getSearchTargetList() {
        return store.load(SearchTargetList.class);
    }

    public void setSearchTargetList(SetSearchTargetList request) {
        store.save(SearchTargetList.class, request.getSearchTargetList());
    }

    public SearchLogicList getSearchLogicList() {
        return store.load(SearchLogicList.class);
    }

    public void setSearchLogicList(SetSearchLogicList request) {
        store.save(SearchLogicList.class, request.getSearchLogicList());
    }

    public SearchAPIConfigList getSearchAPIConfigList() {
        return store.load(SearchAPIConfigList.class);
    }

    public void setSearchAPIConfigList(SetSearchAPIConfigList request) {
        store.save(SearchAPIConfigList.class, request.getSearchAPIConfigList());
    }

    public SuggestConfig getSuggestConfig() {
        return store.load(SuggestConfig.class);
    }

    public void setSuggestConfig(SetSuggestConfig request) {
        store.save(SuggestConfig.class, request.getSuggestConfig());
    }

    /** Records the build of a configured suggest in the engine's event log. */
    public void buildSuggest(BuildSuggest request) {
        String name = request.getSuggestName();
        if (getSuggestConfig().getSuggestBySuggestName(name) == null) {
            throw new ManagerException("CloudView management stand-in: no suggest named " + name);
        }
        store.record("buildSuggest " + name);
    }
}
