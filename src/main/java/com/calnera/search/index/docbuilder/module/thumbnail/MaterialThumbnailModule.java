/*
 * Supplies indexing rules that attach 2D thumbnail metadata to CATMatReference business objects,
 * taking it from objects reached over a MaterialDomainInstance relationship. The rule generator
 * builds one rule set declaratively for targets of type dsc_matref_rep_Rendering. Two more rules
 * are assembled as Groovy text for the ENOSTMatDomainDS and MaterialDomainDS target types, and
 * these filter on the discipline meta instead of the target type. The per-record hooks do no work,
 * so the module acts only through the rules returned by getSDCRule.
 */
package com.calnera.search.index.docbuilder.module.thumbnail;

import static com.calnera.search.index.docbuilder.module.thumbnail.StructureThumbnails.*;

import com.calnera.search.index.docbuilder.helper.graph.ISDCGraphDescriptor;
import com.lanvebex.search.index.rule.StructureRule.SDCRule;
import com.calnera.search.index.docbuilder.helper.rule.ISDCRuleGenerator;
import com.exalead.papi.helper.Document;
import com.calnera.search.index.docbuilder.module.AbsModule;
import com.calnera.search.index.docbuilder.module.StructureModule.PushingFilter;
import com.calnera.search.index.flattening.PathElementMQL;
import com.calnera.search.index.flattening.PathElementMQL.PathElementMQLConnection;
import com.calnera.search.index.helper.StructureGraph.ConnectionType;
import com.calnera.search.index.helper.StructureGraph.DocumentType;
import com.calnera.search.index.helper.StructureIndex;
import com.calnera.search.index.impl.Record;

import java.util.ArrayList;
import java.util.List;

public class MaterialThumbnailModule extends AbsModule {

	public MaterialThumbnailModule(ISDCRuleGenerator ruleGen, ISDCGraphDescriptor graphDesc) {
		super(ruleGen, graphDesc);
	}

	@Override
	public SDCRule[] getSDCRule() throws Exception {
		List<SDCRule> sdcRules = new ArrayList<>();

		/*** 2D THUMBNAIL ***/
		PathElementMQL[] path2DThb = new PathElementMQL[]{new PathElementMQLConnection(ConnectionType.FROM, DocumentType.BO, null, DocumentType.REL, "MaterialDomainInstance"),
				new PathElementMQLConnection(ConnectionType.TO, DocumentType.REL, "MaterialDomainInstance", DocumentType.BO, "dsc_matref_rep_Rendering")};

		// The two name arrays line up by position (physical id, thumbnail name, format), so
		// reordering one array without the other pairs the metas differently.
		SDCRule[] rules2D = _ruleGen.createRuleAddMetas("2DThumbnail_Material", DocumentType.BO, "CATMatReference", new String[]{META_SDC_THB_PHYID, META_SDC_2D_THB_NAME, META_SDC_2D_THB_FORMAT},
				new String[]{META_CV_2D_THB_PHYID, META_CV_2D_THB_NAME, META_CV_2D_THB_FORMAT}, path2DThb);
		// A null array and any null entries are skipped, so the result holds only real rules.
		if (rules2D != null && rules2D.length > 0)
			for (SDCRule rule : rules2D)
				if (rule != null)
					sdcRules.add(rule);

		/*** OLD TYPING ***/
		PathElementMQL[] path3DThb_1 = new PathElementMQL[]{new PathElementMQL.PathElementMQLConnection(ConnectionType.FROM, DocumentType.BO, null, DocumentType.REL, "MaterialDomainInstance"),
				new PathElementMQL.PathElementMQLConnection(ConnectionType.TO, DocumentType.REL, "MaterialDomainInstance", DocumentType.BO, "ENOSTMatDomainDS")};
		PathElementMQL[] path3DThb_2 = new PathElementMQL[]{new PathElementMQL.PathElementMQLConnection(ConnectionType.FROM, DocumentType.BO, null, DocumentType.REL, "MaterialDomainInstance"),
				new PathElementMQL.PathElementMQLConnection(ConnectionType.TO, DocumentType.REL, "MaterialDomainInstance", DocumentType.BO, "MaterialDomainDS")};

		// The two older paths differ only in their target type, and each one becomes a separate
		// Groovy rule.
		String path3DThb_file1 = generateOldTypingRule(path3DThb_1);
		String path3DThb_file2 = generateOldTypingRule(path3DThb_2);

		// A null rule is left out rather than failing the whole set, so the returned array can be
		// shorter than expected.
		SDCRule rule3D_1 = _ruleGen.createRuleFromGroovyCode("thbMat_oldtyping_1", DocumentType.BO, "CATMatReference", path3DThb_file1);
		if (rule3D_1 != null)
			sdcRules.add(rule3D_1);

		SDCRule rule3D_2 = _ruleGen.createRuleFromGroovyCode("thbMat_oldtyping_2", DocumentType.BO, "CATMatReference", path3DThb_file2);
		if (rule3D_2 != null)
			sdcRules.add(rule3D_2);

		return sdcRules.toArray(new SDCRule[sdcRules.size()]);
	}

	/**
	 * Returns false for every document type and record, so the module never asks to handle records
	 * directly.
	 */
	@Override
	public boolean isApplying(DocumentType docType, Record record) {
		return false;
	}

	@Override
	public PushingFilter doPush(DocumentType docType, Record record) {
		return null;
	}

	@Override
	public void apply(DocumentType docType, Record record, Document doc) throws Exception {
	}

	@Override
	public String getModuleName() {
		return "Thumbnail Material";
	}

	/**
	 * Builds a Groovy rule body that loops over the nodes along the path. Only when the node's
	 * discipline meta equals dsc_matref_rep_Rendering and the SDC 2D thumbnail name meta is not
	 * empty does it add the physical id, format and name metas, paired as in the declarative 2D
	 * rule. The numbers 0 to 3 give each statement's nesting level. Closing brackets are appended
	 * innermost first (2, 1, 0), so every opened block is closed.
	 */
	private String generateOldTypingRule(PathElementMQL[] paths) throws Exception {

		StringBuilder sb = new StringBuilder();

		sb.append(_ruleGen.createGroovyForLoop(0, paths));
		sb.append(_ruleGen.createGroovyIfNodeMetaEquals(1, StructureIndex.getCVName("bo.PLMEntity.V_discipline"), "dsc_matref_rep_Rendering"));

		sb.append(_ruleGen.createGroovyIfNodeMetaNotEmpty(2, META_SDC_2D_THB_NAME));

		sb.append(_ruleGen.createGroovyAddMeta(3, META_SDC_THB_PHYID, META_CV_2D_THB_PHYID));
		sb.append(_ruleGen.createGroovyAddMeta(3, META_SDC_2D_THB_FORMAT, META_CV_2D_THB_FORMAT));
		sb.append(_ruleGen.createGroovyAddMeta(3, META_SDC_2D_THB_NAME, META_CV_2D_THB_NAME));

		sb.append(_ruleGen.createGroovyClosingBracket(2));
		sb.append(_ruleGen.createGroovyClosingBracket(1));
		sb.append(_ruleGen.createGroovyClosingBracket(0));

		return sb.toString();
	}
}
