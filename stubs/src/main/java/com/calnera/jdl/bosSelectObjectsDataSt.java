/* Stand-in for the PLM kernel's JDL library (com.calnera.jdl): the answer of a load (the objects, or an error message). */
package com.calnera.jdl;

public class bosSelectObjectsDataSt {

    public bosSelectObjectsSt objects;
    public String errmsg;

    public bosSelectObjectsDataSt(bosSelectObjectsSt objects, String errmsg) {
        this.objects = objects;
        this.errmsg = errmsg;
    }
}
