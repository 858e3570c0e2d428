/* Stand-in for the CloudView management API (com.exalead.mercury.mami.search.v20): configuration bean, kept as XML by the engine stand-in. */
package com.exalead.mercury.mami.search.v20;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EnoviaSecureDynamicFieldSuggest")
public class EnoviaSecureDynamicFieldSuggest extends IndexFieldSuggest {
    protected String mode;
    protected String pattern;
    protected boolean keepContext;
    protected String mxentryQuery;
    protected String securityTokensMeta;

    public String getMode() {
        return mode;
    }

    public void setMode(String value) {
        this.mode = value;
    }

    public void setPattern(String value) {
        this.pattern = value;
    }

    public void setKeepContext(boolean value) {
        this.keepContext = value;
    }

    public void setMxentryQuery(String value) {
        this.mxentryQuery = value;
    }

    public void setSecurityTokensMeta(String value) {
        this.securityTokensMeta = value;
    }
}
