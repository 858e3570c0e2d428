/* Stand-in for the CloudView analysis configuration beans (com.exalead.indexing.analysis.v10): bean kept as XML by the engine stand-in. */
package com.exalead.indexing.analysis.v10;

import exa.bee.StringValue;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
public class StandardPartsMerger extends DocumentProcessor {
    private static final long serialVersionUID = 1L;

    protected PartSpecificContexts partSpecificContexts = new PartSpecificContexts();

    public PartSpecificContexts getPartSpecificContexts() {
        return partSpecificContexts;
    }

    public void setPartSpecificContexts(PartSpecificContexts value) {
        this.partSpecificContexts = value;
    }

    /** The parts whose content keeps its own context. */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class PartSpecificContexts implements Serializable {
        private static final long serialVersionUID = 1L;

        protected List<StringValue> stringValue = new ArrayList<>();

        public List<StringValue> getStringValue() {
            return stringValue;
        }

        public void setStringValue(List<StringValue> value) {
            this.stringValue = value;
        }
    }
}
