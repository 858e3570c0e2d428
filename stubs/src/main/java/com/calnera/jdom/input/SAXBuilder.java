/* Stand-in for the PLM kernel's XML library (com.calnera.jdom.input): builds a Document from XML text. */
package com.calnera.jdom.input;

import java.io.IOException;
import java.io.Reader;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import com.calnera.jdom.Document;
import com.calnera.jdom.Element;

public class SAXBuilder {

    public Document build(Reader reader) throws IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            org.w3c.dom.Document dom = factory.newDocumentBuilder().parse(new InputSource(reader));
            return new Document(toElement(dom.getDocumentElement()));
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    private static Element toElement(org.w3c.dom.Element dom) {
        Element element = new Element(dom.getTagName());
        NamedNodeMap attributes = dom.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Node attribute = attributes.item(i);
            element.setAttribute(attribute.getNodeName(), attribute.getNodeValue());
        }
        NodeList children = dom.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i) instanceof org.w3c.dom.Element) {
                element.addContent(toElement((org.w3c.dom.Element) children.item(i)));
            }
        }
        return element;
    }
}
