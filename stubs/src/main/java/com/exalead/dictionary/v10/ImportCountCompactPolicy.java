/* Stand-in for the CloudView dictionary configuration beans (com.exalead.dictionary.v10): bean kept as XML by the engine stand-in. */
package com.exalead.dictionary.v10;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class ImportCountCompactPolicy extends CompactPolicy {
    private static final long serialVersionUID = 1L;

    protected int countThreshold;

    public void setCountThreshold(int value) {
        this.countThreshold = value;
    }
}
