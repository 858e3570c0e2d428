/* Stand-in for the PLM kernel's JDL library (com.calnera.jdl): the loaded selects of one object. */
package com.calnera.jdl;

public class bosSelectArraySt {

    public String id;
    public bosSelectDataSt[] array;

    public bosSelectArraySt(String id, bosSelectDataSt[] array) {
        this.id = id;
        this.array = array;
    }
}
