/* Stand-in for the CloudView management API (com.exalead.datamodel.v10): configuration bean, kept as XML by the engine stand-in. */
package com.exalead.datamodel.v10;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MatchingRule")
public class MatchingRule implements Serializable {
    private static final long serialVersionUID = 1L;

    protected Mode mode;
    protected boolean unprefix;
    protected String pattern;

    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode value) {
        this.mode = value;
    }

    public void setUnprefix(boolean value) {
        this.unprefix = value;
    }

    public void setPattern(String value) {
        this.pattern = value;
    }

    public enum Mode {
        EXACT, PREFIX, SUFFIX, REGEXP
    }
}
