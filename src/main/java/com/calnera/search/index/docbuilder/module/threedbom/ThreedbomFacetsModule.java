/*
 * Links a version document to its effective objects and marks it available for 3D expansion. apply
 * reads the effective object ids as a list and pushes one versionToEffectiveObj arc for each id.
 * It then sets the EXPAND_3D availability, even when no ids were found. The module builds no rules
 * and accepts and pushes every record.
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

import java.util.List;

import matrix.db.Context;
import matrix.util.StringList;

public class ThreedbomFacetsModule extends AbsModule {

    public ThreedbomFacetsModule (ISDCRuleGenerator ruleGen, ISDCGraphDescriptor graphDesc)
    {
        super(ruleGen, graphDesc);

    }
    public ThreedbomFacetsModule (ISDCRuleGenerator ruleGen, ISDCGraphDescriptor graphDesc, Context ctx, String tenant)
    {
        super(ruleGen, graphDesc);
        _ctx    = ctx;
        _tenant = tenant;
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

        // Arc vers 3DFacet
        final StringList effectiveObjectIdList = record.getSelectDataList(ThreedbomConstants.Jointures.versionToEffectiveObj);
        // A null list adds no arcs, but the document is still made available for EXPAND_3D below.
        if (effectiveObjectIdList != null)
        {
            // The double cast turns the raw list into a List<String> without checking its entries.
            final List<String> effectiveObjectIdListSTD = (List<String>) (List) effectiveObjectIdList.toList();
            // Duplicate ids each add their own arc; nothing here removes repeats.
            for (final String effectiveObjectId : effectiveObjectIdListSTD)
            {
                PushAPITransformationHelpers.addArcTo(document, ThreedbomConstants.Arcs.versionToEffectiveObj, this._graphDesc.createURI(StructureGraph.DocumentType.BO, effectiveObjectId, this._tenant));
            }
        }
		
		AvailableService.makeDocumentAvailable(AvailableService.Service.EXPAND_3D, document);
	      
    }

    @Override
    public String getModuleName() {
        return "3DBom - flattening sur version";
    }

    @Override
    public StructureRule.SDCRule[] getSDCRule() throws Exception {
        // Returns null rather than an empty array when there are no rules.
        return null;
    }

}
