/* Stand-in for the CloudView analysis configuration beans (com.exalead.indexing.analysis.v10): bean kept as XML by the engine stand-in. */
package com.exalead.indexing.analysis.v10;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class CustomDocumentProcessor extends DocumentProcessor {
    private static final long serialVersionUID = 1L;

    protected String classId;

    public void setClassId(String value) {
        this.classId = value;
    }
}
