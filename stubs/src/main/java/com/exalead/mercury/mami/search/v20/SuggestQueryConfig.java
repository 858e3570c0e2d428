/* Stand-in for the CloudView management API (com.exalead.mercury.mami.search.v20): configuration bean, kept as XML by the engine stand-in. */
package com.exalead.mercury.mami.search.v20;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SuggestQueryConfig")
public class SuggestQueryConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    protected int distance;
    protected int minLengthForDistance1;
    protected int minLengthForDistance2;
    protected boolean autocomplete;
    protected boolean recursive;
    protected int secureSuggestTimeoutMS;

    public void setDistance(int value) {
        this.distance = value;
    }

    public void setMinLengthForDistance1(int value) {
        this.minLengthForDistance1 = value;
    }

    public void setMinLengthForDistance2(int value) {
        this.minLengthForDistance2 = value;
    }

    public void setAutocomplete(boolean value) {
        this.autocomplete = value;
    }

    public void setRecursive(boolean value) {
        this.recursive = value;
    }

    public void setSecureSuggestTimeoutMS(int value) {
        this.secureSuggestTimeoutMS = value;
    }
}
