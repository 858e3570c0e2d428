/*
 * Handles version documents. apply reads the orderable id from the record, pushes an
 * orderableToVersion arc to that orderable, and removes the EXPAND and EXPAND_3D availabilities.
 * The module builds no rules and accepts and pushes every record.
 */
package com.calnera.search.index.docbuilder.module.threedbom;

import com.calnera.search.index.docbuilder.helper.graph.ISDCGraphDescriptor;
import com.lanvebex.search.index.rule.StructureRule;
import com.calnera.search.index.docbuilder.helper.rule.ISDCRuleGenerator;
import com.exalead.cloudview.consolidationapi.PushAPITransformationHelpers;
import com.exalead.papi.helper.Document;
import com.calnera.search.index.docbuilder.AvailableService;
import com.calnera.search.index.docbuilder.module.AbsModule;
import com.calnera.search.index.docbuilder.module.StructureModule;
import com.calnera.search.index.helper.StructureGraph;
import com.calnera.search.index.impl.Record;

import matrix.db.Context;

public class ThreedbomModule extends AbsModule {

	public ThreedbomModule (ISDCRuleGenerator ruleGen, ISDCGraphDescriptor graphDesc)
	{
		super(ruleGen, graphDesc);
	}
	/**
	 * Stores the context and tenant; apply passes _tenant to createURI when it builds the arc
	 * target.
	 */
	public ThreedbomModule (ISDCRuleGenerator ruleGen, ISDCGraphDescriptor graphDesc, Context ctx, String tenant)
    {
        super(ruleGen, graphDesc);
		_ctx     = ctx;
		_tenant  = tenant;
    }

	@Override
	public boolean isApplying(StructureGraph.DocumentType type, Record record) {
		return true;
	}

	@Override
	public StructureModule.PushingFilter doPush(StructureGraph.DocumentType type, Record record) {
		return StructureModule.PushingFilter.PUSH_IN_CV;
	}

	@Override
	public void apply(StructureGraph.DocumentType type, Record record, Document document) throws Exception {
		
        // Orderable
		final String orderableId       = record.getSelectData(ThreedbomConstants.Jointures.orderableToVersion); 
		
		// arc
		PushAPITransformationHelpers.addArcTo(document, ThreedbomConstants.Arcs.orderableToVersion, this._graphDesc.createURI(StructureGraph.DocumentType.BO, orderableId, _tenant));
		
		// Flattening
		AvailableService.removeAvailability(AvailableService.Service.EXPAND, 				document);
		// Together with the call above, this removes both expand availabilities after the arc is
		// added.
		AvailableService.removeAvailability(AvailableService.Service.EXPAND_3D, 				document);
		 
	}
	
	@Override
    public StructureRule.SDCRule[] getSDCRule() throws Exception {

        // Null rather than an empty array signals that this module contributes no rules.
        return null;
    }
	
	@Override
	public String getModuleName() {
		// ThreedbomFacetsModule returns the same name, so the name alone does not tell the two
		// modules apart.
		return "3DBom - flattening sur version";
	}

}
