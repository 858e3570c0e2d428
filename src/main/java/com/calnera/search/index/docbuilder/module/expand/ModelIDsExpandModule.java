/*
 * Links objects of types derived from VPMCfgContext to the objects their semantic relations point
 * at, and declares a rule that follows owner connections to fill a dico-ids meta. isApplying
 * accepts BO records derived from VPMCfgContext and REL records derived from the V_Owner relation.
 * apply acts on BO records only, turning each single-element semantic relation into an arc to that
 * element's object URI. Output is pushed to the SDC side only.
 */
package com.calnera.search.index.docbuilder.module.expand;

import com.calnera.search.index.docbuilder.helper.graph.ISDCGraphDescriptor;
import com.lanvebex.search.index.helper.SemanticRelation;
import com.lanvebex.search.index.helper.Utils;
import com.lanvebex.search.index.rule.StructureRule;
import com.calnera.search.index.docbuilder.helper.rule.ISDCRuleGenerator;
import com.exalead.cloudview.consolidationapi.PushAPITransformationHelpers;
import com.exalead.papi.helper.Document;
import com.calnera.search.index.docbuilder.module.AbsModule;
import com.calnera.search.index.docbuilder.module.StructureModule;
import com.calnera.search.index.flattening.PathElementMQL;
import com.calnera.search.index.helper.StructureGraph;
import com.calnera.search.index.helper.StructureIndex;
import com.calnera.search.index.impl.Record;

import java.util.List;

import matrix.db.Context;

public class ModelIDsExpandModule extends AbsModule {
	public ModelIDsExpandModule(ISDCRuleGenerator ruleGen,ISDCGraphDescriptor graphDesc) {
		super(ruleGen,graphDesc);
	}

	// lets the caller supply the context and tenant directly
	protected ModelIDsExpandModule(ISDCRuleGenerator ruleGen, ISDCGraphDescriptor graphDesc, Context ctx, String tenant) {
		super(ruleGen, graphDesc);
		// Sets the inherited context and tenant that the type checks and URI building below read.
		this._ctx = ctx;
		this._tenant = tenant;
	}


	@Override
	public StructureRule.SDCRule[] getSDCRule() throws Exception {
		StructureRule.SDCRule[] rules = new StructureRule.SDCRule[1];

		// Goes from any object across a V_Owner relation to any object, then takes a custom step
		// named like the arc predicate apply writes.
		PathElementMQL[] path0 = new PathElementMQL[]
		{
				new PathElementMQL.PathElementMQLConnection(StructureGraph.ConnectionType.FROM, StructureGraph.DocumentType.BO, null, StructureGraph.DocumentType.REL, "VPLMrel/PLMConnection/V_Owner"),
				new PathElementMQL.PathElementMQLConnection(StructureGraph.ConnectionType.TO, StructureGraph.DocumentType.REL, "VPLMrel/PLMConnection/V_Owner", StructureGraph.DocumentType.BO, null),
				new PathElementMQL.PathElementMQLCustom("eno:path:SemanticRelation:model",StructureGraph.Direction.NORMAL)
		};
		// Applies to LPAbstractReference objects, keyed by the CV physicalid name, and writes
		// META_CV_DICO_IDS.
		rules[0] = _ruleGen.createRuleAddMeta("dicoids", StructureGraph.DocumentType.BO, "LPAbstractReference", StructureIndex.getCVName("physicalid"), StructureExpand.META_CV_DICO_IDS, path0);
		return rules;
	}

	@Override
	public boolean isApplying(StructureGraph.DocumentType documentType, Record record) {
		if(!(documentType==StructureGraph.DocumentType.BO || documentType==StructureGraph.DocumentType.REL))
			return false;

		if(documentType==StructureGraph.DocumentType.BO)
		{
			String type = record.getSelectData("type");
			boolean ret=false;
			// A failing type check is swallowed and counts as not derived, so the module does not
			// apply.
			try {
				ret = Utils.typeDerivedOf(_ctx,documentType,type,"VPMCfgContext");
			} catch (Exception e) {
			}
			return ret;
		}
		else if(documentType==StructureGraph.DocumentType.REL)
		{
			String relname = record.getSelectData("type");
			boolean b=false;
			try {
				// Same rule for relations: an exception leaves b false.
				b=Utils.typeDerivedOf(_ctx,documentType,relname,"VPLMrel/PLMConnection/V_Owner");
			} catch (Exception e) {
			}
			return b;
		}
		return false;
	}

	@Override
	public StructureModule.PushingFilter doPush(StructureGraph.DocumentType documentType, Record record) {
		return StructureModule.PushingFilter.PUSH_IN_SDC_ONLY;
	}

	@Override
	public void apply(StructureGraph.DocumentType documentType, Record record, Document doc) throws Exception {
		// REL records pass isApplying but add nothing here.
		if(documentType!=StructureGraph.DocumentType.BO)
			return;

		SemanticRelation[] proxies=SemanticRelation.extractSR(record);
		// Having no semantic relations is not an error; the document is left unchanged.
		if(proxies==null ||proxies.length==0)
			return;

		String physicalId = record.getSelectData("physicalid");
		// Any malformed relation (null, no element list, not exactly one element, null element, or
		// no physical id) aborts the record. Arcs from earlier relations are already on doc at
		// that point: with three relations and the second invalid, the first arc remains.
		for(int i=0;i <proxies.length;i++)
		{
			SemanticRelation proxy= proxies[i];
			if(proxy==null)
			{
				throw new Exception("null SemanticRelation for physicalid "+physicalId);	
			}
			List l = proxy.elements;
			if(l==null)
			{
				throw new Exception("SemanticRelation with no path for physicalid "+physicalId);
			}
			if(l.size()!=1)
			{
				throw new Exception("Expected to find path of length=1 for physicalid "+physicalId);
			}
			SemanticRelation.SemanticRelationElement elem = (SemanticRelation.SemanticRelationElement) l.get(0);
			if(elem ==null)
			{
				throw new Exception("null SemanticRelationElement for physicalid "+physicalId);
			}
			String id=elem.phyid;
			if(id ==null || id.isEmpty())
			{
				throw new Exception("SemanticRelationElement with no physicalid for record with physicalid "+physicalId);
			}
			// The target is built as a BO URI with this module's tenant and linked under the same
			// predicate as the rule's custom path step.
			String uri = this._graphDesc.createURI(StructureGraph.DocumentType.BO, id, _tenant);
			PushAPITransformationHelpers.addArcTo(doc, "eno:path:SemanticRelation:model", uri);
		}
	}

	@Override
	public String getModuleName() {
		return "Model IDs - Connexion";
	}
}
