/*
 * Mutable pair of a string value and an integer count, used by SearchDimension subclasses such as
 * AttributeDimension.
 */
package com.calnera.search;

public class RecordCount {

    private String _value = null;
    private int _count = 0;

    /**
     * Leaves value null and count 0 until the setters are called.
     */
    public RecordCount(){}

    public RecordCount(String value, int count) {
        setValue(value);
        setCount(count);
    }

    public void setValue(String value){
        _value = value;
        }

    public String getValue() {
        return _value;
    }

    public void setCount(int count) {
        _count = count;
    }

    public int getCount() {
        return _count;
    }

    public String toString() {
        StringBuffer buf = new StringBuffer(256);

        buf.append("value <<").append(_value).append(">> ");
        buf.append("count <<").append(_count).append(">>\n");

        return buf.toString();
    }
}
