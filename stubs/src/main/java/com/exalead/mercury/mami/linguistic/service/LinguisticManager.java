/* Stand-in for the CloudView management API (MAMI), LinguisticManager: linguistic and dictionary configurations, kept as XML by ConfigStore. */
package com.exalead.mercury.mami.linguistic.service;

import com.exalead.cloudview.mami.client.ConfigStore;
import com.exalead.dictionary.v10.BuildDictionary;
import com.exalead.dictionary.v10.DictionaryConfigList;
import com.exalead.dictionary.v10.SetDictionaryConfigList;
import com.exalead.linguistic.v10.LinguisticConfig;
import com.exalead.linguistic.v10.SetLinguisticConfig;

public class LinguisticManager {
    private final ConfigStore store;

    public LinguisticManager(ConfigStore store) {
        this.store = store;
    }

    public LinguisticConfig getLinguisticConfig() {
        return store.load(LinguisticConfig.class);
    }

    public void setLinguisticConfig(SetLinguisticConfig request) {
        store.save(LinguisticConfig.class, request.getLinguisticConfig());
    }

    public DictionaryConfigList getDictionaryConfigList() {
        return store.load(DictionaryConfigList.class);
    }

    public void setDictionaryConfigList(SetDictionaryConfigList request) {
        store.save(DictionaryConfigList.class, request.getDictionaryConfigList());
    }

    /** Records the build of a dictionary in the engine's event log. */
    public void buildDictionary(BuildDictionary request) {
        store.record("buildDictionary " + request.getDictionaryName());
    }
}
