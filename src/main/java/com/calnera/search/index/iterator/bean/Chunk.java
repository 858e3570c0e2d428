/*
 * Pairs a list of LatticeBean ids with a chunk number and a result slot filled in later through
 * setResult. The constructor stores the given list itself, not a copy.
 */
package com.calnera.search.index.iterator.bean;

import java.util.List;

public class Chunk {
    private final List<LatticeBean> idList;
    private int chunkId;
    private Object result;

    public Chunk(List<LatticeBean> idList, int chunkId)
    {
        this.idList = idList;
        this.chunkId = chunkId;
    }

    public void setResult(Object result)
    {
        this.result=result;
    }

    public Object getResult()
    {
        return this.result;
    }

    public List<LatticeBean> getIDList()
    {
        return this.idList;
    }

    public int getChunkId()
    {
        return this.chunkId;
    }

}
