/* Stand-in for the CloudView dictionary configuration beans (com.exalead.dictionary.v10): request of LinguisticManager.buildDictionary. */
package com.exalead.dictionary.v10;

import java.io.Serializable;

public class BuildDictionary implements Serializable {
    private static final long serialVersionUID = 1L;

    protected final String dictionaryName;

    public BuildDictionary(String dictionaryName) {
        this.dictionaryName = dictionaryName;
    }

    public String getDictionaryName() {
        return dictionaryName;
    }
}
