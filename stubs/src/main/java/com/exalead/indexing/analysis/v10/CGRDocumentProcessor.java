/* Stand-in for the CloudView analysis configuration beans (com.exalead.indexing.analysis.v10): bean kept as XML by the engine stand-in. */
package com.exalead.indexing.analysis.v10;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class CGRDocumentProcessor extends DocumentProcessor {
    private static final long serialVersionUID = 1L;

    protected String partCGR;
    protected String partOctree;
    protected String docIdentifyer;

    public CGRDocumentProcessor withName(String value) {
        this.name = value;
        return this;
    }

    public CGRDocumentProcessor withPartCGR(String value) {
        this.partCGR = value;
        return this;
    }

    public CGRDocumentProcessor withPartOctree(String value) {
        this.partOctree = value;
        return this;
    }

    public CGRDocumentProcessor withDocIdentifyer(String value) {
        this.docIdentifyer = value;
        return this;
    }
}
