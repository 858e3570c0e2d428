/* Stand-in for the CloudView management API (com.exalead.mercury.mami.indexing.v10): configuration bean, kept as XML by the engine stand-in. */
package com.exalead.mercury.mami.indexing.v10;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "StandardIndexManagementPolicy")
public class StandardIndexManagementPolicy implements Serializable {
    private static final long serialVersionUID = 1L;

    protected CompactPolicies compactPolicies = new CompactPolicies();

    public CompactPolicies getCompactPolicies() {
        return compactPolicies;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "StandardIndexManagementPolicy.CompactPolicies")
    public static class CompactPolicies implements Serializable {
        private static final long serialVersionUID = 1L;

        protected List<AutoCompactPolicy> autoCompactPolicy = new ArrayList<>();

        public List<AutoCompactPolicy> getAutoCompactPolicy() {
            return autoCompactPolicy;
        }
    }
}
