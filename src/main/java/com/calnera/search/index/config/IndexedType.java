/*
 * Abstract base keeping an admin type, a name and exclude text for subclasses to fill in, since it
 * declares no constructor or setters. Identity rests on admintype and name only. equals compares
 * both case-sensitively, with null matching null, and hashCode combines the same two, so exclude
 * never affects equality.
 */
package com.calnera.search.index.config;

public abstract class IndexedType {

    protected String admintype;
    protected String name;
    protected String exclude;

    public String getAdmintype() {
        return admintype;
    }

    public String getName() {
        return name;
    }

    /**
     * @return the exclude
     */
    public String getExclude() {
        return exclude;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (admintype == null ? 0 : admintype.hashCode());
        result = prime * result + (name == null ? 0 : name.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Comparing getClass rather than using instanceof means instances of two different
        // subclasses are never equal, even with the same admintype and name.
        if (getClass() != obj.getClass())
            return false;
        IndexedType other = (IndexedType) obj;
        if (admintype == null) {
            if (other.admintype != null)
                return false;
        } else if (!admintype.equals(other.admintype))
            return false;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        return true;
    }
}
