package com.calnera.search.index.config;

import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.util.StreamReaderDelegate;

/**
 * This class is a Wrapper on the {@link XMLStreamReader} to return attribute names in lower case and the localName
 * in upper camel case to eliminate case sensitivity issues with the XML reader.
 *
 */
public class LowerCaseStreamReaderDelegate extends StreamReaderDelegate {

    public LowerCaseStreamReaderDelegate(XMLStreamReader reader) {
        super(reader);
    }

    /**
     * Lower-casing makes "Name" and "NAME" both read as "name".
     */
    @Override
    public String getAttributeLocalName(int index) {
        String name = super.getAttributeLocalName(index);
        return name.toLowerCase();
    }

    @Override
    public String getLocalName() {
        String name = super.getLocalName();
        return generateUpperCamelCase(name);
    }
    
    /**
     * Needs at least one character, since charAt(0) throws on an empty name; "bUSINESS" becomes
     * "Business", so element names match regardless of case.
     */
    private String generateUpperCamelCase(String name) {
        StringBuilder builder = new StringBuilder(name.length());
        builder.append(Character.toUpperCase(name.charAt(0)));
        builder.append(name.substring(1).toLowerCase());
        return builder.toString();
    }
}
