/* Stand-in for the PLM kernel's JDL library (com.calnera.jdl): the selects to load on objects of some types. */
package com.calnera.jdl;

public class bosSelectableMapSt {

    public String[] types;
    public String[] selectables;

    public bosSelectableMapSt(String[] types, String[] selectables) {
        this.types = types;
        this.selectables = selectables;
    }
}
