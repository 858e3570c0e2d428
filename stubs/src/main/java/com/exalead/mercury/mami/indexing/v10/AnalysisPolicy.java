/* Stand-in for the CloudView management API (com.exalead.mercury.mami.indexing.v10): configuration bean, kept as XML by the engine stand-in. */
package com.exalead.mercury.mami.indexing.v10;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AnalysisPolicy")
@XmlSeeAlso({AutomaticAnalysisPolicy.class, FixedThreadsAnalysisPolicy.class, PerSliceAnalysisPolicy.class})
public class AnalysisPolicy implements Serializable {
    private static final long serialVersionUID = 1L;

    protected int maxRAMConsumptionMB;

    public void setMaxRAMConsumptionMB(int value) {
        this.maxRAMConsumptionMB = value;
    }
}
