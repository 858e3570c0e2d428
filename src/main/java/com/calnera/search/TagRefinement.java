/*
 * Refinement on a tag, identified by sixw, data type and an optional field name, with the tag
 * value held in the base class. The include flag defaults to true; only the five-argument
 * constructor can make the refinement an exclusion. toString reports include or exclude along with
 * every field.
 */
package com.calnera.search;

public class TagRefinement extends SearchRefinement
{

    private String _sixw = null;
    private String _dataType = null;
    private String _fieldName = null;
    private boolean _include = true;

    public TagRefinement(String sixw, String datatype, String value)
    {
        super(value);
        _sixw = sixw;
        _dataType = datatype;
        _include = true;
    }
    
    public TagRefinement(String sixw, String datatype, String tagFieldName, String value)
    {
        super(value);
        _sixw = sixw;
        _dataType = datatype;
        _fieldName = tagFieldName;
        _include = true;
    }

    public TagRefinement(String sixw, String datatype, String tagFieldName, String value, boolean include)
    {
        super(value);
        _sixw = sixw;
        _dataType = datatype;
        _fieldName = tagFieldName;
        _include = include;
    }    

    public String getSixw()
    {
        return _sixw;
    }

    public String getDataType()
    {
        return _dataType;
    }
    
    public String getFieldName()
    {
        return _fieldName;
    }

    public boolean isIncluded()
    {
        return _include;
    }	

    public String toString()
    {
        return new StringBuffer("TagRefinement ").append(_include ? "include" : "exclude")
               .append(">> sixw<<").append(_sixw).append(">> dataType<<").append(_dataType).
               append(">> tagtype<<").append(getFieldName()).append(">> value<<").append(getValue())
               .append(">>").toString();
    }
}
