/*
 * Base for document-builder modules: it holds the rule generator and graph descriptor given at
 * construction, plus a database context, indexing context and tenant that are set later through
 * setContextAndTenant. Subclasses must still supply every IModule method except the three-argument
 * isApplying.
 */
package com.calnera.search.index.docbuilder.module;

import com.calnera.search.index.docbuilder.helper.graph.ISDCGraphDescriptor;
import com.calnera.search.index.docbuilder.helper.rule.ISDCRuleGenerator;
import com.calnera.search.index.helper.StructureGraph;
import com.calnera.search.index.impl.IndexingContextXL;
import com.calnera.search.index.impl.Record;

import java.util.Map;

import matrix.db.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbsModule implements IModule, IDocBuilder {
 
    
    protected final ISDCRuleGenerator _ruleGen;
    protected final ISDCGraphDescriptor _graphDesc;
    protected static final Logger logger = LoggerFactory.getLogger(AbsModule.class);
    
    /**
     * These three fields stay null until setContextAndTenant runs, so subclass code that reads
     * them must run after that call.
     */
    protected String _tenant;
    protected Context _ctx;
    protected IndexingContextXL _idxCtx;
    
    protected AbsModule(final ISDCRuleGenerator ruleGenerator, final ISDCGraphDescriptor graphDesc)
    {
        this._ruleGen = ruleGenerator;
        this._graphDesc = graphDesc;
    }
    
    public void setContextAndTenant(Context ctx, IndexingContextXL idxCtx, String tenant)  {
        this._ctx = ctx;
        this._tenant =  tenant;
        this._idxCtx = idxCtx;
    }
    
    /**
     * Ignores requestItem and answers from the document type and record alone.
     */
    @Override
    public boolean isApplying(final StructureGraph.DocumentType docType, final Record record, final Map<Object, Object> requestItem) {
        return isApplying(docType, record);
    }
}
