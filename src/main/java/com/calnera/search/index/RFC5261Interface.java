package com.calnera.search.index;

import matrix.util.MatrixException;

import org.w3c.dom.Element;

/**
 * XML patch operations of RFC 5261 ("An Extensible Markup Language (XML) Patch
 * Operations Framework Utilizing XML Path Language (XPath) Selectors"), as used
 * by the custom search index configuration (<code>searchindexcustom</code>).
 * <p>
 * A patch element is named after its operation (<code>&lt;add&gt;</code>,
 * <code>&lt;replace&gt;</code>, <code>&lt;remove&gt;</code>), selects its target
 * with the <code>sel</code> attribute and, for an attribute addition, names the
 * attribute with <code>type="@name"</code>. Each method applies the given patch
 * element and returns the element of the configuration it affected, or
 * <code>null</code> when the selector matched nothing.
 */
public interface RFC5261Interface {

    /** Patch operations; {@link #toString()} gives the XML element name. */
    enum OPER {
        /**
         * These tags must equal the operation element names of the patch documents.
         */
        ADD("add"), REPLACE("replace"), REMOVE("remove");

        private final String tag;

        OPER(String tag) {
            this.tag = tag;
        }

        @Override
        public String toString() {
            return tag;
        }
    }

    /** Patch attributes; {@link #toString()} gives the XML attribute name. */
    enum ATTR {
        SELECT("sel"), TYPE("type"), NAME("name");

        private final String attribute;

        ATTR(String attribute) {
            this.attribute = attribute;
        }

        @Override
        public String toString() {
            return attribute;
        }
    }

    Element addElement(Element patchElement) throws MatrixException;

    Element addAttribute(Element patchElement) throws MatrixException;

    Element replaceElement(Element patchElement) throws MatrixException;

    Element replaceAttribute(Element patchElement) throws MatrixException;

    Element removeElement(Element patchElement) throws MatrixException;

    Element removeAttribute(Element patchElement) throws MatrixException;
}
