/* Stand-in for the CloudView management API (com.exalead.mercury.mami.search.v20): configuration bean, kept as XML by the engine stand-in. */
package com.exalead.mercury.mami.search.v20;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SimpleSuggestBuildTrigger")
public class SimpleSuggestBuildTrigger implements Serializable {
    private static final long serialVersionUID = 1L;

    protected long startTimestamp;
    protected long repeatInterval;

    public void setStartTimestamp(long value) {
        this.startTimestamp = value;
    }

    public SimpleSuggestBuildTrigger withStartTimestamp(long value) {
        this.startTimestamp = value;
        return this;
    }

    public SimpleSuggestBuildTrigger withRepeatInterval(long value) {
        this.repeatInterval = value;
        return this;
    }
}
