/*
 * Holds the indexing settings of one business-object type: excluded policies and states, whether
 * file content is indexed, and which file extensions qualify. Taxonomies, fields and the access
 * flags go to LatticeObjectIndexedType. The constructor sets the inherited name and exclude fields
 * and fixes admintype to "type". The add methods register this type into caller-owned maps keyed
 * by name, so one map shared across several types detects a repeated name.
 */
package com.calnera.search.index.config;

import java.util.Arrays;
import java.util.Map;

public final class BOIndexedType extends LatticeObjectIndexedType {
    private final String excludePolicies;
    private final String excludeStates;
    private final boolean indexFile; //Requested to index the content of the files for this type
	private final String[] extensions; //Valid extensions of files that will be indexed
	
    public BOIndexedType(final Taxonomy[] taxonomies, Field[] fields, String name, String exclude, 
    		String excludePolicies, String excludeStates, boolean indexFile, 
    			String[] extensions, boolean accessTemplates, boolean processRequestedState, boolean indexDesignResponsible, boolean useCollabSpaces) {
        super(taxonomies, fields,accessTemplates, processRequestedState, indexDesignResponsible,useCollabSpaces);
        this.name = name;
        this.exclude = exclude;
        this.excludePolicies = excludePolicies;
        this.excludeStates = excludeStates;
        this.admintype ="type";
        this.indexFile = indexFile;
        this.extensions = extensions;
    }
    
    public void addIndexFile(Map<String, Boolean> files) {
    	// indexFile is autoboxed and is never null, so a second registration under the same name
    	// always throws RuntimeException.
    	if ((files.get(this.name)) == null) {
    		files.put(this.name, indexFile);
        } else {
            throw new RuntimeException("duplicate type '" + this.name + "'");
        }
    }
    
    public void addExtensions(Map<String, String[]> exts) {
    	// A stored null array reads as absent here, so a later type with the same name replaces it
    	// instead of throwing.
    	if ((exts.get(this.name)) == null) {
    		exts.put(this.name, extensions);
        } else {
            throw new RuntimeException("duplicate type '" + this.name + "'");
        }
    }

    public String getExcludePolicies() {
		return excludePolicies;
	}

	public String getExcludeStates() {
		return excludeStates;
	}
	

	public boolean isIndexFile() {
		return indexFile;
	}

	public String[] getExtensions() {
		// Returns the array passed to the constructor, not a copy, so changes made by a caller
		// show in this object.
		return extensions;
	}
	
	
	

	

	@Override
	public String toString() {
		return "BOIndexedType [excludePolicies=" + excludePolicies
				+ ", excludeStates=" + excludeStates + ", indexFile="
				+ indexFile + ", extensions=" + Arrays.toString(extensions)
				+ ", admintype=" + admintype + ", name=" + name + ", exclude="
				+ exclude + "]";
	}

}
