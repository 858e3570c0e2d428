/* Stand-in for the PLM kernel's XML library (com.calnera.jdom): an XML element with its attributes and child elements. */
package com.calnera.jdom;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Element {

    private final String name;
    private final Map<String, String> attributes = new LinkedHashMap<>();
    private final List<Element> children = new ArrayList<>();

    public Element(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The value of the attribute, or null when the element has none. */
    public String getAttributeValue(String attribute) {
        return attributes.get(attribute);
    }

    public Element setAttribute(String attribute, String value) {
        attributes.put(attribute, value);
        return this;
    }

    /** The child elements of the given name, in document order. */
    public List<Element> getChildren(String childName) {
        List<Element> result = new ArrayList<>();
        for (Element child : children) {
            if (child.name.equals(childName)) {
                result.add(child);
            }
        }
        return result;
    }

    public Element addContent(Element child) {
        children.add(child);
        return this;
    }
}
