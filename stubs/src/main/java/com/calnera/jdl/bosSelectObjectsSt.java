/* Stand-in for the PLM kernel's JDL library (com.calnera.jdl): the loaded objects; names and values are indexes into strings. */
package com.calnera.jdl;

public class bosSelectObjectsSt {

    public bosSelectArraySt[] list;
    public String[] strings;

    public bosSelectObjectsSt(bosSelectArraySt[] list, String[] strings) {
        this.list = list;
        this.strings = strings;
    }
}
