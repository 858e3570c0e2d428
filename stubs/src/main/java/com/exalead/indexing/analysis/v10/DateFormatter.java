/* Stand-in for the CloudView analysis configuration beans (com.exalead.indexing.analysis.v10): bean kept as XML by the engine stand-in. */
package com.exalead.indexing.analysis.v10;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class DateFormatter extends DocumentProcessor {
    private static final long serialVersionUID = 1L;

    protected String inputContext;
    protected String inputFormat;
    protected String dateOutputContext;
    protected boolean removeOriginalChunk;

    public DateFormatter withName(String value) {
        this.name = value;
        return this;
    }

    public DateFormatter withInputContext(String value) {
        this.inputContext = value;
        return this;
    }

    public DateFormatter withInputFormat(String value) {
        this.inputFormat = value;
        return this;
    }

    public DateFormatter withDateOutputContext(String value) {
        this.dateOutputContext = value;
        return this;
    }

    public DateFormatter withRemoveOriginalChunk(boolean value) {
        this.removeOriginalChunk = value;
        return this;
    }
}
