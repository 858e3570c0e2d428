/* Stand-in for the CloudView management API (com.exalead.mercury.mami.search.v20): configuration bean, kept as XML by the engine stand-in. */
package com.exalead.mercury.mami.search.v20;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SimpleSearchTarget")
public class SimpleSearchTarget extends SearchTarget {
    protected List<TargetSlices> targetSlices = new ArrayList<>();

    public List<TargetSlices> getTargetSlices() {
        return targetSlices;
    }
}
