/*
 * Abstract holder for a dimension's record counts. The setter stores the caller's array itself,
 * while getRecordCount hands back a shallow copy, or null, so reordering the returned array leaves
 * the stored one alone. toString prints the count and then each entry.
 */
package com.calnera.search;

public abstract class SearchDimension
{
    private RecordCount[] _recordCount = null;
    
    public SearchDimension()
    {
    }
    
    public SearchDimension(RecordCount[] recordCount)
    {
        setRecordCount(recordCount);
    }
    
    public void setRecordCount(RecordCount[] recordCount)
    {
        _recordCount = recordCount;
    }
    
    public RecordCount[] getRecordCount()
    {
        return (_recordCount == null) ? _recordCount : (RecordCount[])_recordCount.clone();
    }
    
    public String toString()
    {
        StringBuffer stringBuffer = new StringBuffer(1024);
        
        int recordCountLength = (_recordCount == null) ? 0 : _recordCount.length;
        stringBuffer.append(" record count <<").append(recordCountLength).append(">>\n");
        for(int i = 0; i < recordCountLength; i++)
        {
            stringBuffer.append(_recordCount[i].toString());
        }
        
        return stringBuffer.toString();
    }
}
