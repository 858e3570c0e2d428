/*
 * Attribute dimension for tags. It adds a display name, a sixw value with its display form, and
 * editable, deletable and nestable flags, passing null as the last superclass argument.
 * fromTagList groups a TagList's TAG entries into dimensions: entries sharing field name, data
 * type and sixw merge into one dimension, and each TAG adds one record count.
 */
package com.calnera.search;

import com.calnera.search.rss.TAG;
import com.calnera.search.rss.TagList;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class TagDimension extends AttributeDimension {

    protected boolean _editable;
    protected boolean _deletable;
    protected boolean _nestable;
    protected String _nameDisplay;
    protected String _sixw;
    protected String _sixwDisplay;

    
    public String get_nameDisplay() {
        return _nameDisplay;
    }

    public void set_nameDisplay(String _nameDisplay) {
        this._nameDisplay = _nameDisplay;
    }

    public String get_sixwDisplay() {
        return _sixwDisplay;
    }

    public void set_sixwDisplay(String _sixwDisplay) {
        this._sixwDisplay = _sixwDisplay;
    }
    
    public TagDimension(String name, String nameDisplay, int type, String filter, 
            RecordCount[] recordCount, String sixw, String sixwDisplay, 
            boolean editable, boolean deletable, boolean nestable){
        super(name, type, filter, recordCount, null);
        this._nameDisplay = nameDisplay;
        this._sixw = sixw;
        this._sixwDisplay = sixwDisplay;
        this._editable = editable;
        this._deletable = deletable;
        this._nestable = nestable;
    }

    public boolean is_editable() {
        return _editable;
    }

    public void set_editable(boolean _editable) {
        this._editable = _editable;
    }

    public boolean is_deletable() {
        return _deletable;
    }

    public void set_deletable(boolean _deletable) {
        this._deletable = _deletable;
    }

    public boolean is_nestable() {
        return _nestable;
    }

    public void set_nestable(boolean _nestable) {
        this._nestable = _nestable;
    }

    public String get_sixw() {
        return _sixw;
    }

    public void set_sixw(String _sixw) {
        this._sixw = _sixw;
    }
    
    /**
     * Null or empty input gives a new empty list. Every dimension built here has all three flags
     * true and an empty filter. Example: TAGs (color, string, "red", 3), (color, string, "blue",
     * 1) and (size, string, "L", 2), all with the same sixw, give two dimensions: color with
     * [red:3, blue:1] and size with [L:2]. Each TAG is checked against every dimension built so
     * far.
     */
    protected static List<TagDimension> fromTagList(TagList tagList, boolean wantCount)
    {
        if (tagList == null || tagList.getData().isEmpty())
        {
            return new ArrayList<TagDimension>();
        }
        else
        {
            List<TagDimension> rv = new ArrayList<TagDimension>();
            for (TAG tag : tagList.getData())
            {
                // getCount is read only when wantCount is true; otherwise the count is -1.
                RecordCount recordCount = new RecordCount(tag.getValue(), wantCount ? tag.getCount().intValue() : -1);
                boolean found = false;
                for (TagDimension td : rv)
                {
                    if (td.getName().equals(tag.getField())
                            && (td.getType() == AttributeDimension.getDataType(tag.getDatatype()))
                            && Objects.equals(td.get_sixw(), tag.getSixw()))
                    {
                        // getRecordCount returns a copy, so the extended array must be written
                        // back through setRecordCount for the new count to stick.
                        List<RecordCount> recordCountList = new ArrayList<RecordCount>();
                        for (RecordCount existingRecordCount : td.getRecordCount())
                        {
                            recordCountList.add(existingRecordCount);
                        }

                        recordCountList.add(recordCount);
                        td.setRecordCount(recordCountList.toArray(new RecordCount[0]));
                        found = true;
                        break;
                    }
                }
                if (!found)
                {
                    rv.add(new TagDimension(tag.getField() == null ? "" : tag.getField(), tag.getFieldDisplay(), AttributeDimension.getDataType(tag.getDatatype()), "", new RecordCount[]{recordCount}, tag.getSixw(), tag.getSixwDisplay(), true, true, true));
                }
            }
            return rv;
        }
    }
}
