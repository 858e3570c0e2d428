/*
 * Immutable pair of an object id and its type name, with toString for logging.
 */
package com.calnera.search.index.iterator.bean;

public class LatticeBean {
    private String objectID;
    private String type;

    public LatticeBean(String objectID, String type){
        this.objectID = objectID;
        this.type = type;
    }

    public String getObjectID(){
        return this.objectID;
    }
    public String getType(){
        return this.type;
    }

    @Override
    public String toString() {
        return "LatticeBean [objectID=" + objectID + ", type=" + type + "]";
    }
}
