/*
 * Carries one slice of a Page's ID array, its index within that page, and a result that whoever
 * processes the slice sets.
 */
package com.calnera.search.index.impl;

public class Chunk {

    private final int index;
    private final Page page;
    private Object result;
    private final String[] ids;

    public Chunk(int index, Page page, String[] ids) {
        this.index = index;
        this.page = page;
        this.ids = ids;
    }

    public void setResult(Object o) {
        result = o;
    }

    public Object getResult() {
        return result;
    }

    /**
     * Clears this chunk's flag in the owning page by its index; clearing the last one completes
     * the page.
     */
    public void complete() {
        page.chunkDone(this);
    }

    public int getIndex() {
        return index;
    }

    public String[] getOIDs() {
        return ids;
    }

    public Page getPage() {
        return page;
    }
}
