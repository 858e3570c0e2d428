/*
 * Keeps one fixed, unmodifiable list of indexing module classes, built once when the class loads,
 * and creates new module instances from it on demand. Callers get the instances either as a list
 * or as an unmodifiable map keyed by each module's SDC code. Each call creates new objects through
 * the no-argument constructor, so callers never share instances. Any reflection failure is
 * rethrown unchecked.
 */
package com.calnera.search.indexing;

import com.calnera.search.indexing.module.IIndexingModule;
import com.calnera.search.indexing.module.expand.DECExpandModule;
import com.calnera.search.indexing.module.expand.DECMatrixExpandModule;
import com.calnera.search.indexing.module.expand.DECOctreeModule;
import com.calnera.search.indexing.module.expand.DrawingThumbnailModule;
import com.calnera.search.indexing.module.expand.OctreeModule;
import com.calnera.search.indexing.module.expand.StructureLinksModule;
import com.calnera.search.indexing.module.fileindexing.FileIndexingModule;
import com.calnera.search.indexing.module.icon.IPMLIconNameModule;
import com.calnera.search.indexing.module.link.CrossServiceLinksModule;
import com.calnera.search.indexing.module.threedindex.ThreedindexRepModule;
import com.calnera.search.indexing.module.threedindex.ThreedindexThbModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The class gives  access to the  different  modules part  of the Vaults Indexing Framework.  
 */
public class IndexingModules {
    
	/**
	 * List of indexing module classes to be loaded
	 */
    private final static List<Class<? extends IIndexingModule>> CLASS_MODULES;
    static {
		List<Class<? extends IIndexingModule>> classes = new ArrayList<>();
		classes.add(OctreeModule.class);
		classes.add(DECExpandModule.class);
		classes.add(DECMatrixExpandModule.class);
		classes.add(DECOctreeModule.class);
		classes.add(DrawingThumbnailModule.class);
		classes.add(StructureLinksModule.class);
		classes.add(ThreedindexRepModule.class);
		classes.add(ThreedindexThbModule.class);
		classes.add(FileIndexingModule.class);
		classes.add(IPMLIconNameModule.class);
		classes.add(CrossServiceLinksModule.class);
		// Wrapping the list lets listClasses return the shared list directly without callers being
		// able to change which modules are registered or their order.
		CLASS_MODULES = Collections.unmodifiableList(classes);
	}
    
    /**
     * @return a list of all indexing modules available
     * @see #newList()
     */
    public static final List<Class<? extends IIndexingModule>> listClasses() {
    	return CLASS_MODULES;
    }
    
    /**
     * @return a list of all indexing module instances
     */
    public static final List<IIndexingModule> newList() {
    	List<IIndexingModule> modules = new ArrayList<>();
    	
    	for (Class<? extends IIndexingModule> clazz : listClasses()) {
			try {
				// Each module class needs an accessible no-argument constructor. If one is missing
				// or its constructor throws, the whole call fails and no partial list is returned.
				modules.add(clazz.getDeclaredConstructor().newInstance());
			} catch (Exception e) {
				throw new RuntimeException(e.getMessage(), e);
			}
		}
    	
    	return modules;
    }
    
    public static final Map<String, IIndexingModule> newMapWithSDCCode() {
    	Map<String, IIndexingModule> modulePerSDCCodeMap = new HashMap<>();
    	
    	for (Class<? extends IIndexingModule> clazz : listClasses()) {
			try {
				IIndexingModule module = clazz.getDeclaredConstructor().newInstance();
				// If two modules report the same SDC code, the class later in CLASS_MODULES
				// replaces the earlier one in the map.
				modulePerSDCCodeMap.put(module.getSDCCode(), module);
			} catch (Exception e) {
				throw new RuntimeException(e.getMessage(), e);
			}
		}
    	
    	return Collections.unmodifiableMap(modulePerSDCCodeMap);
    }
    
}
