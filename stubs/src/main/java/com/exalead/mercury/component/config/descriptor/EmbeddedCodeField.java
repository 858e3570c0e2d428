/* Stand-in for the CloudView component configuration descriptors (com.exalead.mercury.component.config.descriptor): a property holding code, with its language and MIME type. */
package com.exalead.mercury.component.config.descriptor;

public class EmbeddedCodeField extends Field {
    protected String language;
    protected String mime;

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String value) {
        this.language = value;
    }

    public EmbeddedCodeField withLanguage(String value) {
        this.language = value;
        return this;
    }

    public String getMime() {
        return mime;
    }

    public void setMime(String value) {
        this.mime = value;
    }

    public EmbeddedCodeField withMime(String value) {
        this.mime = value;
        return this;
    }
}
