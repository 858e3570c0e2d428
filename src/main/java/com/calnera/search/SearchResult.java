/*
 * One search answer: total count, records, optional suggestions and an FTS index number. Setters
 * store the caller's arrays directly, while getters return shallow copies, so the SearchRecord and
 * Suggestion objects themselves are shared. toString prints counts, treating null arrays as zero,
 * followed by every record and suggestion.
 */
package com.calnera.search;

public class SearchResult
{
    private int _totalCount = 0;
    private SearchRecord[] _records = null;
    private Suggestion[] _suggestions = null;
    /**
     * Stays 0 unless the three-argument count/records/index constructor or setFTSIndex sets it.
     */
    private int _ftsIndex = 0;    
    public SearchResult()
    {
    }
    
    public SearchResult(int totalCount, SearchRecord[] records)
    {
        setTotalCount(totalCount);
        setRecords(records);        
    }
    
    public SearchResult(int totalCount, SearchRecord[] records, int ftsIndex)
    {
        setTotalCount(totalCount);
        setRecords(records);  
        setFTSIndex(ftsIndex);
    }
    
    public SearchResult(int totalCount, SearchRecord[] records, Suggestion[] suggestions){
        setTotalCount(totalCount);
        setRecords(records);        
        setSuggestions(suggestions);
    }
    
    public void setTotalCount(int totalCount)
    {
        _totalCount = totalCount;
    }
    
    public int getTotalCount()
    {
        return _totalCount;
    }
    
    public void setRecords(SearchRecord[] records)
    {
        _records = records;
    }
    
    public SearchRecord[] getRecords()
    {
        // The clone copies only the array; the records in it are the same objects.
        return (_records == null) ? _records : (SearchRecord[])_records.clone();
    }

    public void setSuggestions(Suggestion[] suggestions) {
        _suggestions = suggestions;
    }
    
    public Suggestion[] getSuggestions() {
        return (_suggestions == null) ? _suggestions : (Suggestion[])_suggestions.clone();
    }

    public String toString()
    {
        StringBuffer stringBuffer = new StringBuffer(1024);
        
        stringBuffer.append("total count <<").append(_totalCount).append(">>");
        
        int recordsLength = (_records == null) ? 0 : _records.length;
        stringBuffer.append(" record count <<").append(recordsLength).append(">>\n");
        for(int i = 0; i < recordsLength; i++)
        {
            stringBuffer.append(_records[i].toString());
        }
        
        int suggestionsLength = (_suggestions == null) ? 0 : _suggestions.length;
        stringBuffer.append(" suggestion count <<").append(suggestionsLength).append(">>\n");
        for(int i = 0; i < suggestionsLength; i++)
        {
            stringBuffer.append(_suggestions[i].toString());
        }
        
        return stringBuffer.toString();
    }
    
    public int getFTSIndex()
    {
        return _ftsIndex;
    }
    
    public void setFTSIndex(int ftsIndex)
    {
        _ftsIndex = ftsIndex;
    }
}
