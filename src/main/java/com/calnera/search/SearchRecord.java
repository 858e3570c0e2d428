/*
 * Holds one search hit: id, physid, ranking, lattice type and summary text, plus tag dimensions,
 * metas and a blob map set after construction. Summary text comes from a plain string, from
 * separate meta and file strings, or from a summaries map. In that map, the "text" key holds file
 * text and every other entry counts as meta text. getSummary combines whichever form is present,
 * and getSummaries swaps a null or empty map for a placeholder, which changes later getSummary
 * results.
 */
package com.calnera.search;

import com.calnera.search.index.config.LatticeType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SearchRecord
{
    private String _id = null;
    private String _physid = null;
    private int _ranking = 0;
    private String _summary = null;
    private String _summary_mfts = "";
    private String _summary_txt = "";
    private Map<String, byte[]> _blob = null;

    private List<TagDimension> _tags = null;

    private Map<String, List<String>> _metas = null;
    
    private final LatticeType _latticetype;
    
    private Map<String, String> _summaries = null;

    /**
     * summaries must be non-null here, because printMap iterates it. The two summary fields are
     * then filled from the map: "text" goes to _summary_txt and the remaining values to
     * _summary_mfts.
     */
    public SearchRecord(String id, String physid, int ranking, Map<String, String> summaries, LatticeType latticetype)
    {
        _id = id;
        _physid = physid;
        _ranking = ranking;
        _summaries = summaries;
        _summary_mfts = printMap(_summaries);
        _tags = null;
        _metas = null;
        _latticetype = latticetype;
        _summary_txt = getSummaryFromFile();
        _summary_mfts = getSummaryFromMeta();
    }
    
    /**
     * Leaves _summary and _summaries null, so getSummary joins the two strings: "meta" and "file"
     * give "meta file".
     */
    public SearchRecord(String id, String physid, int ranking, String summary, String summary_from_file, LatticeType latticetype)
    {
        _id = id;
        _physid = physid;
        _ranking = ranking;
        _summary_mfts = summary;
        _summary_txt = summary_from_file;
        _tags = null;
        _metas = null;
        _latticetype = latticetype;
    }

    /**
     * With _summary set and no map, getSummary returns this string unchanged.
     */
    public SearchRecord(String id, String physid, int ranking, String summary, LatticeType latticetype)
    {
        _id = id;
        _physid = physid;
        _ranking = ranking;
        _summary = summary;
        _tags = null;
        _metas = null;
        _latticetype = latticetype;
    }

    /**
     * physid is set to the literal "none".
     */
    public SearchRecord(String id, int ranking, String summary, LatticeType latticetype)
    {
        _id = id;
        _physid = "none";
        _ranking = ranking;
        _summary = summary;
        _tags = null;
        _metas = null;
        _latticetype = latticetype;
    }
    
    /**
     * Installs a mutable one-entry map with key "empty_mfts_summary" and value "", and keeps it.
     * After this, _summaries is non-null, so getSummary stops taking its early-return branch.
     */
    public Map<String, String> getSummaries(){
        if(null == _summaries || _summaries.isEmpty()){
           _summaries = new HashMap<String, String>(1);
           _summaries.put("empty_mfts_summary", "");
        }        
        return _summaries;
    }

    public LatticeType getLatticeType() {
        return _latticetype;
    }
    
    public String getId()
    {
        return _id;
    }

    /**
     * Returns the same _id; checkForMatrixAccess in Search uses it as the database object id.
     */
    public String getMXId()
    {
        return _id;
    }

    public String getPhysId()
    {
        return _physid;
    }

    public int getRanking()
    {
        return _ranking;
    }
    
    /**
     * With a non-empty map, this re-reads the "text" entry and turns a missing or empty one into
     * "". Otherwise it returns the stored field as it is.
     */
    public String getSummaryFromFile(){      
        if(null != _summaries && !_summaries.isEmpty()){
            _summary_txt = _summaries.get("text");
            if(null == _summary_txt || _summary_txt.isEmpty()){
              _summary_txt = "";
            }
        }        
        return _summary_txt;
    }

    /**
     * Same pattern as getSummaryFromFile, rebuilt from every entry except "text".
     */
    public String getSummaryFromMeta(){      
        if(null != _summaries && !_summaries.isEmpty()){
            _summary_mfts = getMetaContent(_summaries);
            if(null == _summary_mfts || _summary_mfts.isEmpty()){
              _summary_mfts = "";
            }
        }        
        return _summary_mfts;
    }
    
    /**
     * Joins the values in map iteration order with single spaces and trims the ends. {title:"A",
     * text:"T"} gives "A".
     */
    private String getMetaContent(Map<String, String> summaries){
        String mfts_summary = "";    
        for (Iterator iter = summaries.entrySet().iterator(); iter.hasNext(); ) {
            Map.Entry entry = (Map.Entry)iter.next();
            if(!entry.getKey().equals("text")){
              mfts_summary += " " + entry.getValue();
            }
        }
        return mfts_summary.trim();
    }

    /**
     * The early return applies only when a plain summary exists and no map was ever set. Otherwise
     * the result is recomputed on each call and cached in _summary.
     */
    public String getSummary()
    {
        if (null != _summary && null == _summaries) {
            return _summary;
        }
        _summary = getSummaryFromMeta() + " " + getSummaryFromFile();
        return _summary;
    }

    /**
     * Like getMetaContent, but it includes the "text" entry as well.
     */
    private String printMap(Map<String, String> summaries){
        String _summaries_all = "";    
        for (Iterator iter = summaries.entrySet().iterator(); iter.hasNext(); ) {
            Map.Entry entry = (Map.Entry)iter.next();
              _summaries_all += " " + entry.getValue();
        }
        return _summaries_all.trim();
    }
    
    /**
     * Calls getSummaries, so printing a record without a map installs the placeholder map.
     */
    public String toString()
    {
        StringBuffer stringBuffer = new StringBuffer(256);

        stringBuffer.append(" id <<").append(_id).append(">>");
        stringBuffer.append(" physid <<").append(_physid).append(">>");
        stringBuffer.append(" latticetype <<").append(_latticetype).append(">>");
        stringBuffer.append(" rank <<").append(_ranking).append(">>\n");
        stringBuffer.append(printMap(getSummaries()));

        return stringBuffer.toString();
    }

    public void setTagDimension(List<TagDimension> tagDim)
    {
        _tags = tagDim;
    }

    public void setMetas(Map<String, List<String>> metas)
    {
        _metas = metas;
    }

    /**
     * _tags must have been set, or the loop throws NullPointerException. A new list is built on
     * each call; the cast holds because TagDimension extends AttributeDimension.
     */
    public List<AttributeDimension> getAttributeDimension()
    {
        List<AttributeDimension> attrDim = new ArrayList<AttributeDimension>();

        for (TagDimension td : _tags)
        {
            AttributeDimension temp = (AttributeDimension) td;
            attrDim.add(temp);
        }

        return attrDim;
    }

    public List<TagDimension> getTagDimension()
    {
        return _tags;
    }

    public Map<String, List<String>> getMetas()
    {
        return _metas;
    }

    public void setBlobMap(Map<String, byte[]> blob)
    {
        _blob = blob;
    }

    public Map<String, byte[]> getBlobMap()
    {
        return _blob;
    }
}
