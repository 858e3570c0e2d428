/*
 * Applies, to one record and its search document, the indexing modules chosen by the SDC codes of
 * the record's indexed type. The constructor builds the code-to-module map once. process computes
 * the code set for the type, looks up each code, asks the module whether it applies, and then
 * calls apply. If a handler was given, it then forwards every convert job the module computes. A
 * failure in either step is logged, and the remaining modules still run. getSelectDependencies
 * merges the select dependencies of every registered module, whatever the type.
 */
package com.calnera.search.indexing;

import com.lanvebex.search.index.resource.IndexingResourceConstants;
import com.exalead.papi.helper.Document;
import com.calnera.search.Log;
import com.calnera.search.index.config.Field;
import com.calnera.search.index.config.LatticeObjectIndexedType;
import com.calnera.search.index.helper.ConvertJob;
import com.calnera.search.index.impl.Record;
import com.calnera.search.indexing.module.IIndexingModule;
import com.calnera.search.indexing.module.VaultIndexingContext;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import matrix.util.MatrixException;

/**
 * Indexing pipeline
 */
public class IndexingPipeline 
{
    // member variables
	
    /**
     * All available modules, provided in a map indexed with SDC code
     */
    private final Map<String, IIndexingModule> modulePerSDCCodeMap;
    
    /**
     * An optional {@link IConvertJobHandler} object that receives the
     * convert jobs computed by the invoked modules.
     */
    private final Optional<IConvertJobHandler> convertJobHandlerOpt;
    
    // constructors

    public IndexingPipeline() throws MatrixException 
    {
        // A null handler becomes an empty Optional, so convert jobs are never computed.
        this(null);
    }

    public IndexingPipeline(IConvertJobHandler convertJobHandler) throws MatrixException 
    {
        this.modulePerSDCCodeMap = IndexingModules.newMapWithSDCCode();
        this.convertJobHandlerOpt = Optional.ofNullable(convertJobHandler);
    }
    

    public Set<String> getSelectDependencies() {
        Set<String> selectDependencies = new HashSet<>();

        for (IIndexingModule module : modulePerSDCCodeMap.values()) {
            selectDependencies.addAll(module.getSelectDependencies());
        }

        return selectDependencies;
    }

    public void process(VaultIndexingContext context, 
    		LatticeObjectIndexedType type, 
    		Record bdl, 
    		Document doc) throws MatrixException {
    	
        // When the type has constant fields, the set is a HashSet, so modules run in no fixed
        // order.
        for(String sdcCode : computeIndexedTypeSDCCodes(type)) // always-on SDC codes plus the ones of the type
        {
			IIndexingModule module = modulePerSDCCodeMap.get(sdcCode);

            // only interested in modules which needs to be applied
			if(module == null) 
			{
			    // Codes without a registered module are ignored and only traced.
			    if (Log.BLOGGER.isTraceEnabled()) 
			    {
			        Log.BLOGGER.trace(Log.getTenantMarker(context.getContext()), "Unknown indexing module [sdcCode='{}']", sdcCode);
            }
            }
            else if (module.isApplying(context, bdl, type.isFTSable())) 
            {
                // An exception from apply is caught here, so convert jobs are still computed for
                // this module afterwards even when apply failed.
                try 
                {
					//Apply the module
					module.apply(context, bdl, doc);
				} 
				catch (Exception e) 
				{
					Log.BLOGGER.warn(Log.getTenantMarker(context.getContext()), "Failed to add special directives & metas [sdcCode='{}', module='{}', document='{}', reason='{}']", sdcCode,
                              module.getModuleName(), doc.getUri(), e.getMessage());
				}
                
                // collect convert jobs (if we have a handler)
				convertJobHandlerOpt.ifPresent((IConvertJobHandler convertJobHandler) -> 
				{
				    try 
				    {
				        for (ConvertJob job : module.computeConvertJobs(context, bdl, doc)) 
				        {
				            convertJobHandler.onNewConvertJob(job);
				        }
				    } 
				    catch (Exception e) 
				    {
				        Log.BLOGGER.warn(Log.getTenantMarker(context.getContext()), "Failed to compute convert jobs  [sdcCode='{}', module='{}', document='{}', reason='{}']", sdcCode,
				                         module.getModuleName(), doc.getUri(), e.getMessage(), e);
				    }
				});
			}
		}
	}
    
    
    
    /**
     * Example: a constant field named sdccode with selectable CONST:abc adds abc to the always-on
     * codes.
     */
    private static final  Set<String> computeIndexedTypeSDCCodes(LatticeObjectIndexedType type) 
    {
    	// Retrieve static fields to compute list of corresponding modules
    	Field[] staticsFields = type.fieldsWithConstValues();

    	// Without constant fields, the shared always-on set is returned as is, with no copy.
    	if(staticsFields != null && staticsFields.length > 0) {

    	    // start from the always-on SDC codes
    		Set<String> sdcCodes = new HashSet<>(IndexingResourceConstants.ALWAYS_ON_SDC_CODES);
    		
    		for(Field staticsField : staticsFields) {
    			// The name must match sdccode exactly, including case. Other constant fields do
    			// not add codes.
    			if("sdccode".equals(staticsField.getName()))
    			{
    				// add these sdccodes too
    				sdcCodes.add(staticsField.getSelectable().substring(staticsField.getSelectable().indexOf("CONST:")+"CONST:".length()));
		}
		}
			return Collections.unmodifiableSet(sdcCodes);
		}
    	else
        {
    		return IndexingResourceConstants.ALWAYS_ON_SDC_CODES;
    	}
    }
}
