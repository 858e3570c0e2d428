/* Stand-in for the CloudView dictionary configuration beans (com.exalead.dictionary.v10): bean kept as XML by the engine stand-in. */
package com.exalead.dictionary.v10;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
public class DictionaryConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    protected String name;
    protected CompactPolicies compactPolicies = new CompactPolicies();

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public CompactPolicies getCompactPolicies() {
        return compactPolicies;
    }

    /** The policies deciding when the dictionary is compacted. */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class CompactPolicies implements Serializable {
        private static final long serialVersionUID = 1L;

        protected List<CompactPolicy> compactPolicy = new ArrayList<>();

        public List<CompactPolicy> getCompactPolicy() {
            return compactPolicy;
        }
    }
}
