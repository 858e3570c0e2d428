/* Stand-in for the CloudView search configuration beans (com.exalead.search.v30): truncates a meta. */
package com.exalead.search.v30;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TruncateOperation")
public class TruncateOperation extends MetaSpecificOperation {

    private Integer maxLength;
    private Boolean strict;

    @Override
    public TruncateOperation withName(String value) {
        super.withName(value);
        return this;
    }

    public TruncateOperation withMaxLength(int value) {
        this.maxLength = value;
        return this;
    }

    public TruncateOperation withStrict(boolean value) {
        this.strict = value;
        return this;
    }
}
