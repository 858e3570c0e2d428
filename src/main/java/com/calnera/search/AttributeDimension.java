/*
 * Describes one attribute facet: its name, a numeric type code, a selectable and optional extra
 * data, on top of the record counts held by SearchDimension. Equality and hashing use only the
 * name, so two dimensions with the same name but different counts or types are equal and collide
 * as set members or map keys. Two static methods convert between the type codes and xsd type
 * names.
 */
package com.calnera.search;

import java.util.Map;


public class AttributeDimension extends SearchDimension {
    /**
     * Type codes used by getType and the getDataType converters; the constructor does not reject
     * values outside 0 to 3.
     */
    public static final int TYPE_NUMBER = 0;
    public static final int TYPE_DATE = 1;
    public static final int TYPE_BOOLEAN = 2;
    public static final int TYPE_STRING = 3;

    private String _name = null;
    private int _type = TYPE_STRING;
    private String _selectable = null;
    private Map<?, ?> _optionalAttributes = null;

    /**
     * counts goes straight to SearchDimension; the optional map is stored as the same reference,
     * not copied.
     */
    public AttributeDimension(String name, int type, String selectable, RecordCount[] counts, Map<?, ?> optional) {
        super(counts);
        _name = name;
        _type = type;
        _selectable = selectable;
        _optionalAttributes = optional;
    }

    public String getName() {
        return _name; 
    }

    public String getSelectable() {
        return _selectable;
    }

    public int getType() {
        return _type; 
    }

    public String toString() {
        StringBuffer buf = new StringBuffer(1024);

        buf.append("attribute name <<").append(_name).append(">> type <<").append(_type);
        buf.append(">> selectable <<").append(_selectable).append(">> ");
        buf.append(super.toString()).append("\n");

        return buf.toString();
    }

    /**
     * Hashes only _name to stay consistent with equals; a null name hashes to 31.
     */
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((_name == null) ? 0 : _name.hashCode());
        return result;
    }


    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;

    if (!(obj instanceof AttributeDimension))
    {
      return false;
    }
        AttributeDimension other = (AttributeDimension) obj;
        if (_name == null) {
            if (other._name != null)
                return false;
        } 

    else if (!_name.equals(other._name))
    {
            return false;
        }
        return true;
    }

    public Map<?, ?> getoptionalAttributes()
    {
        return _optionalAttributes;
    }

  public static int getDataType(String sType)
  {
   // Any string not listed, e.g. "xsd:float", falls back to TYPE_STRING; a null sType throws
   // NullPointerException at the first equals call.
   if ( sType.equals("xsd:string") ){
       return AttributeDimension.TYPE_STRING;
    } else if ( sType.equals("xsd:integer") ){
       return AttributeDimension.TYPE_NUMBER;
    } else if ( sType.equals("xsd:date") ){
       return AttributeDimension.TYPE_DATE;
    } else if ( sType.equals("xsd:boolean") ){
       return AttributeDimension.TYPE_BOOLEAN;
    }else{
       return AttributeDimension.TYPE_STRING;
    }
  }

  public static String getDataType(int iType)
  {
   // Inverse of the String overload; an unknown code such as 7 yields "xsd:string", so
   // getDataType(getDataType(7)) gives 3, not 7.
   if (iType==AttributeDimension.TYPE_STRING)
   {
       return "xsd:string";
    } else if ( iType==AttributeDimension.TYPE_NUMBER ) {
       return "xsd:integer";
    } else if ( iType==AttributeDimension.TYPE_DATE ) {
       return "xsd:date";
    } else if (iType==AttributeDimension.TYPE_BOOLEAN) {
       return "xsd:boolean";
    } else {
       return "xsd:string";
    }
  }
}
