/* Stand-in for the CloudView search configuration beans (com.exalead.search.v30): formats a date meta. */
package com.exalead.search.v30;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TimeFormatOperation")
public class TimeFormatOperation extends MetaSpecificOperation {

    private String outputFormat;

    @Override
    public TimeFormatOperation withName(String value) {
        super.withName(value);
        return this;
    }

    public TimeFormatOperation withOutputFormat(String value) {
        this.outputFormat = value;
        return this;
    }
}
