/* Stand-in for the CloudView dictionary configuration beans (com.exalead.dictionary.v10): request of LinguisticManager.setDictionaryConfigList. */
package com.exalead.dictionary.v10;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

import java.io.Serializable;

@XmlAccessorType(XmlAccessType.FIELD)
public class SetDictionaryConfigList implements Serializable {
    private static final long serialVersionUID = 1L;

    protected DictionaryConfigList dictionaryConfigList;

    public DictionaryConfigList getDictionaryConfigList() {
        return dictionaryConfigList;
    }

    public void setDictionaryConfigList(DictionaryConfigList value) {
        this.dictionaryConfigList = value;
    }

    public SetDictionaryConfigList withDictionaryConfigList(DictionaryConfigList value) {
        this.dictionaryConfigList = value;
        return this;
    }
}
