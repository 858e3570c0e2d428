/* Stand-in for the PLM kernel's XML library (com.calnera.jdom): an XML document. */
package com.calnera.jdom;

public class Document {

    private final Element rootElement;

    public Document(Element rootElement) {
        this.rootElement = rootElement;
    }

    public Element getRootElement() {
        return rootElement;
    }
}
