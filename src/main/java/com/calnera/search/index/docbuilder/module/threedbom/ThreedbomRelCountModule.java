/*
 * Contributes only a rule: for M3BEvolutionElement objects, a Groovy snippet stores in the
 * relcount meta the number of M3BInstanceState objects reached via versionToEffectiveObj.
 * isApplying always answers false and apply does nothing, so the module never processes records
 * directly; the counting happens inside the generated rule.
 */
package com.calnera.search.index.docbuilder.module.threedbom;

import com.calnera.search.index.docbuilder.helper.graph.ISDCGraphDescriptor;
import com.lanvebex.search.index.rule.StructureRule;
import com.calnera.search.index.docbuilder.helper.rule.ISDCRuleGenerator;
import com.exalead.papi.helper.Document;
import com.calnera.search.index.docbuilder.module.AbsModule;
import com.calnera.search.index.docbuilder.module.StructureModule;
import com.calnera.search.index.docbuilder.module.expand.StructureExpand;
import com.calnera.search.index.flattening.PathElementMQL;
import com.calnera.search.index.helper.StructureGraph;
import com.calnera.search.index.impl.Record;

public class ThreedbomRelCountModule extends AbsModule {

	
	public ThreedbomRelCountModule(ISDCRuleGenerator re, ISDCGraphDescriptor gd) {
		super(re, gd);
	}

	@Override
	public StructureRule.SDCRule[] getSDCRule() throws Exception {
		StructureRule.SDCRule[] rules = new StructureRule.SDCRule[1];
		String metaField = StructureExpand.META_CV_RELCOUNT;
		
		//it.metas."<meta>" = match(it, "<path to M3BInstanceState>").size();
		PathElementMQL.PathElementMQLCustom[] pathToRelationship = new PathElementMQL.PathElementMQLCustom[1];
		// The path is restricted to BO targets of type M3BInstanceState, so other objects on the
		// same arc are not counted.
		pathToRelationship[0] = new PathElementMQL.PathElementMQLCustom(ThreedbomConstants.Arcs.versionToEffectiveObj , StructureGraph.Direction.NORMAL, StructureGraph.DocumentType.BO, "M3BInstanceState");
		// The quotes around the meta name and the path make them string literals in the generated
		// Groovy, and the trailing ";\n" ends the statement.
		StringBuilder relCountCode = new StringBuilder();
		relCountCode.append("it.metas.");
		relCountCode.append("\"");
		relCountCode.append(metaField);
		relCountCode.append("\"");
		relCountCode.append(" = ");
		relCountCode.append("match(it, ");
		relCountCode.append("\"");
		relCountCode.append(_ruleGen.computeSDCPath(pathToRelationship));
		relCountCode.append("\")");
		relCountCode.append(".size()");
		relCountCode.append(";\n");
	
		// count the state relations of the evolution elements
		rules[0] = _ruleGen.createRuleFromGroovyCode("3dbom_relcount_rule", 
				StructureGraph.DocumentType.BO, "M3BEvolutionElement", relCountCode.toString());
		return rules;
	}

	@Override
	public boolean isApplying(StructureGraph.DocumentType type, Record r) {
		// The rule in getSDCRule does the work, so no record is routed through apply.
		return false;
	}

	@Override
	public StructureModule.PushingFilter doPush(StructureGraph.DocumentType type, Record r) {
		// Returns null rather than a filter, a value that goes with isApplying always being false.
		return null;
	}

	@Override
	public void apply(StructureGraph.DocumentType type, Record r, Document doc)
			throws Exception {
	}

	@Override
	public String getModuleName() {
		return "3DBom rel count";
	}

}
