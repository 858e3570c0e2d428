/* Stand-in for the PLM kernel's JDL library (com.calnera.jdl): one loaded select (indexes of its name and value in the strings). */
package com.calnera.jdl;

public class bosSelectDataSt {

    public int nameIndex;
    public int valueIndex;
    /** The value as seconds since 1970 when it is a date, else 0. */
    public int timeValue;

    public bosSelectDataSt(int nameIndex, int valueIndex, int timeValue) {
        this.nameIndex = nameIndex;
        this.valueIndex = valueIndex;
        this.timeValue = timeValue;
    }
}
