/*
 * Declares one structure rule that copies CGR metas onto MCAD Component documents from the
 * CgrViewable object linked to them, and does no per-document work. getSDCRule builds a two-step
 * navigation path, passes it to the rule generator with the three CGR meta names from
 * StructureFormat, and returns the non-null rules produced. isApplying, doPush and apply return
 * false, null or nothing, so all output of this module comes from the rule.
 */
package com.calnera.search.index.docbuilder.module.format;

import com.calnera.search.index.docbuilder.helper.graph.ISDCGraphDescriptor;
import com.lanvebex.search.index.rule.StructureRule;
import com.calnera.search.index.docbuilder.helper.rule.ISDCRuleGenerator;
import com.exalead.papi.helper.Document;
import com.calnera.search.index.docbuilder.module.AbsModule;
import com.calnera.search.index.docbuilder.module.StructureModule;
import com.calnera.search.index.flattening.PathElementMQL;
import com.calnera.search.index.helper.StructureGraph;
import com.calnera.search.index.impl.Record;

import java.util.ArrayList;
import java.util.List;

public class DECCGRModule extends AbsModule {

	public DECCGRModule(ISDCRuleGenerator ruleGenerator, ISDCGraphDescriptor graphDescriptor) {
		super(ruleGenerator, graphDescriptor);
	}
	
	@Override
	public StructureRule.SDCRule[] getSDCRule() throws Exception {
		final List<StructureRule.SDCRule> rules = new ArrayList<StructureRule.SDCRule>();

		// CGR viewable reached from the MCAD Component through the "Viewable" relationship
		PathElementMQL[] paths = new PathElementMQL[] {
				new PathElementMQL.PathElementMQLConnection(StructureGraph.ConnectionType.FROM, StructureGraph.DocumentType.BO, "MCAD Component",
					 					                          StructureGraph.DocumentType.REL,  "Viewable"),
				new PathElementMQL.PathElementMQLConnection(StructureGraph.ConnectionType.TO,   StructureGraph.DocumentType.REL, "Viewable",
					 		                                      StructureGraph.DocumentType.BO,  "CgrViewable")
		};
		// Both meta arrays list the same three CGR meta names that CGRModule writes.
		StructureRule.SDCRule[] ruleTmp = _ruleGen.createRuleAddMetas("CGR_Dec_MCAD_Component", StructureGraph.DocumentType.BO,
				"MCAD Component", new String[]{StructureFormat.META_CV_CGR_PHYID, StructureFormat.META_CV_CGR_NAME, StructureFormat.META_CV_CGR_FORMAT},
				new String[]{StructureFormat.META_CV_CGR_PHYID, StructureFormat.META_CV_CGR_NAME, StructureFormat.META_CV_CGR_FORMAT}, paths);	

		// Null results and null entries are dropped, so the caller always gets a non-null array,
		// which is empty when the generator produced nothing usable.
		if (ruleTmp != null && ruleTmp.length > 0) {
			for (StructureRule.SDCRule sdcRule : ruleTmp) {
				if (sdcRule != null) {
					rules.add(sdcRule);
				}
			}
		}
		return rules.toArray(new StructureRule.SDCRule[rules.size()]);
	}

	@Override
	public boolean isApplying(StructureGraph.DocumentType docType, Record rec) {
		return false;
	}

	@Override
	public StructureModule.PushingFilter doPush(StructureGraph.DocumentType docType, Record rec) {
		return null;
	}
	
	@Override
	public void apply(StructureGraph.DocumentType docType, Record rec, Document doc) throws Exception {
		return;
	}

	@Override
	public String getModuleName() {
		return "DECCGRModule";
	}
	
}
