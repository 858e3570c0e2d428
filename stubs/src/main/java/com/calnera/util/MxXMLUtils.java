/* Stand-in for the PLM kernel's XML helpers (com.calnera.util.MxXMLUtils). */
package com.calnera.util;

import com.calnera.jdom.input.SAXBuilder;

public final class MxXMLUtils {

    private MxXMLUtils() {
    }

    public static SAXBuilder getSAXBuilder() {
        return new SAXBuilder();
    }
}
