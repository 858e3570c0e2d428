/*
 * Builds indexing rules that copy 2D and 3D thumbnail metas onto several business object types.
 * apply adds an eno:thumbnail arc from the pushed document to the object named by its V_DerivedOf
 * attribute. The rules in getSDCRule walk that arc in reverse to pull the physical id, name and
 * format metas onto the object. Most rules are plain meta copies. LPAbstractReference also gets a
 * generated Groovy rule that prefers a direct 2D thumbnail and otherwise falls back to one found
 * behind a single linked representation.
 */
package com.calnera.search.index.docbuilder.module.thumbnail;

import com.calnera.search.index.docbuilder.helper.graph.ISDCGraphDescriptor;
import com.lanvebex.search.index.rule.StructureRule.SDCRule;
import com.calnera.search.index.docbuilder.helper.rule.ISDCRuleGenerator;
import com.exalead.cloudview.consolidationapi.PushAPITransformationHelpers;
import com.exalead.papi.helper.Document;
import com.calnera.search.index.docbuilder.module.AbsModule;
import com.calnera.search.index.docbuilder.module.StructureModule.PushingFilter;
import com.calnera.search.index.flattening.PathElementMQL;
import com.calnera.search.index.helper.StructureGraph.ConnectionType;
import com.calnera.search.index.helper.StructureGraph.Direction;
import com.calnera.search.index.helper.StructureGraph.DocumentType;
import com.calnera.search.index.impl.Record;

import java.util.ArrayList;
import java.util.List;

public class DWHThumbnailsModule extends AbsModule {

	public DWHThumbnailsModule(ISDCRuleGenerator ruleGen, ISDCGraphDescriptor graphDesc) {
		super(ruleGen, graphDesc);
	}

	@Override
	public SDCRule[] getSDCRule() throws Exception {

		final List<SDCRule> list = new ArrayList<>();

		// A single reverse eno:thumbnail step, shared by every plain rule below, reaching the
		// documents that apply linked to the current object.
		PathElementMQL[] pathEles = new PathElementMQL[] {
			new PathElementMQL.PathElementMQLCustom("eno:thumbnail", Direction.REVERSAL)
		};

		// The physical id source meta appears twice, so the same id fills both the 2D and the 3D
		// CV phyid metas; the two arrays pair by index and must stay aligned.
		SDCRule[] rules = _ruleGen.createRuleAddMetas("2D_3DThumbnail_Rep", DocumentType.BO, "LPAbstract3DRepReference", new String[] {
				StructureThumbnails.META_SDC_THB_PHYID,
				StructureThumbnails.META_SDC_2D_THB_NAME,
				StructureThumbnails.META_SDC_2D_THB_FORMAT,
				StructureThumbnails.META_SDC_THB_PHYID,
				StructureThumbnails.META_SDC_3D_THB_NAME,
				StructureThumbnails.META_SDC_3D_THB_FORMAT
		}, new String[] {
				StructureThumbnails.META_CV_2D_THB_PHYID,
				StructureThumbnails.META_CV_2D_THB_NAME,
				StructureThumbnails.META_CV_2D_THB_FORMAT,
				StructureThumbnails.META_CV_3D_THB_PHYID,
				StructureThumbnails.META_CV_3D_THB_NAME,
				StructureThumbnails.META_CV_3D_THB_FORMAT
		}, pathEles);

		// Only non-null rules are kept, so a null or empty result from the generator drops that
		// rule set without failing.
		if (rules != null && rules.length > 0) {
			for (SDCRule r : rules) {
				if (r != null)
					list.add(r);
			}
		}
		// LPAbstractReference gets only 3D metas here; its 2D metas come from the Groovy rule
		// built by generateRule2DthumbnailRef.
		rules = _ruleGen.createRuleAddMetas("3DThumbnail_Ref", DocumentType.BO, "LPAbstractReference", new String[] {
				StructureThumbnails.META_SDC_THB_PHYID, StructureThumbnails.META_SDC_3D_THB_NAME, StructureThumbnails.META_SDC_3D_THB_FORMAT
		}, new String[] {
				StructureThumbnails.META_CV_3D_THB_PHYID, StructureThumbnails.META_CV_3D_THB_NAME, StructureThumbnails.META_CV_3D_THB_FORMAT
		}, pathEles);

		if (rules != null && rules.length > 0) {
			for (SDCRule r : rules) {
				if (r != null)
					list.add(r);
			}
		}
		rules = _ruleGen.createRuleAddMetas("PLMTemplateRepReference", DocumentType.BO, "PLMTemplateRepReference", new String[] {
				StructureThumbnails.META_SDC_THB_PHYID, StructureThumbnails.META_SDC_3D_THB_NAME, StructureThumbnails.META_SDC_3D_THB_FORMAT
		}, new String[] {
				StructureThumbnails.META_CV_3D_THB_PHYID, StructureThumbnails.META_CV_3D_THB_NAME, StructureThumbnails.META_CV_3D_THB_FORMAT
		}, pathEles);

		if (rules != null && rules.length > 0) {
			for (SDCRule r : rules) {
				if (r != null)
					list.add(r);
			}
		}
		// This helper yields one rule rather than an array, so it is appended directly.
		final SDCRule thbRef = generateRule2DthumbnailRef();
		list.add(thbRef);

		rules = this._ruleGen.createRuleAddMetas("2DThumbnail_Simulation", DocumentType.BO, "SIMObjSimulationObjectGeneric", new String[] {
				StructureThumbnails.META_SDC_THB_PHYID, StructureThumbnails.META_SDC_2D_THB_NAME, StructureThumbnails.META_SDC_2D_THB_FORMAT
		}, new String[] {
				StructureThumbnails.META_CV_2D_THB_PHYID, StructureThumbnails.META_CV_2D_THB_NAME, StructureThumbnails.META_CV_2D_THB_FORMAT
		}, pathEles);

		if (rules != null && rules.length > 0) {
			for (SDCRule r : rules) {
				if (r != null)
					list.add(r);
			}
		}
		rules = _ruleGen.createRuleAddMetas("2DThumbnail_3DExp", DocumentType.BO, "Abstract3DExperienceObject", new String[] {
				StructureThumbnails.META_SDC_THB_PHYID, StructureThumbnails.META_SDC_2D_THB_NAME, StructureThumbnails.META_SDC_2D_THB_FORMAT
		}, new String[] {
				StructureThumbnails.META_CV_2D_THB_PHYID, StructureThumbnails.META_CV_2D_THB_NAME, StructureThumbnails.META_CV_2D_THB_FORMAT
		}, pathEles);

		if (rules != null && rules.length > 0) {
			for (SDCRule r : rules) {
				if (r != null)
					list.add(r);
			}
		}

		return list.toArray(new SDCRule[list.size()]);
	}

	@Override
	public boolean isApplying(DocumentType type, Record rec) {
		return false;
	}

	@Override
	public PushingFilter doPush(DocumentType type, Record rec) {
		return null;
	}

	@Override
	public void apply(DocumentType type, Record rec, Document docToPush) throws Exception {
		final String DOId = rec.getSelectData("attribute[PLMDerivedObjRepresentation.V_DerivedOf].value");

		// Without a derived-of id no arc is added, so the reverse rules on other objects will not
		// reach this document.
		if (DOId == null || DOId.isEmpty())
			return;

		PushAPITransformationHelpers.addArcTo(docToPush, "eno:thumbnail", this._graphDesc.createURI(DocumentType.BO, DOId, this._tenant));

	}

	@Override
	public String getModuleName() {
		return "DWH Thumbnail";
	}

	/**
	 * Builds the Groovy source for the 2DThumbnail_Ref rule on LPAbstractReference and hands it to
	 * the generator. The first numeric argument of each createGroovy* call is the nesting depth,
	 * matching the tabs on the hand-written lines. Each opened for or if needs a closing call at
	 * the same depth, in reverse order.
	 */
	private SDCRule generateRule2DthumbnailRef() throws Exception {
		final PathElementMQL[] pathEles = new PathElementMQL[] {
			new PathElementMQL.PathElementMQLCustom("eno:thumbnail", Direction.REVERSAL)
		};
		final PathElementMQL[] path1 = new PathElementMQL[] {
				new PathElementMQL.PathElementMQLConnection(ConnectionType.FROM, DocumentType.BO,  DocumentType.REL), // not knowing relation name
				new PathElementMQL.PathElementMQLConnection(ConnectionType.TO,  DocumentType.REL, null, DocumentType.BO,"LPAbstract3DRepReference")
		};
		final PathElementMQL[] path2 = new PathElementMQL[] {
				new PathElementMQL.PathElementMQLConnection(ConnectionType.FROM,  DocumentType.BO,  DocumentType.REL), // not knowing relation name
				new PathElementMQL.PathElementMQLConnection(ConnectionType.TO,  DocumentType.REL, null,  DocumentType.BO,"LPAbstractReference")
		};
		final PathElementMQL[] path3 = new PathElementMQL[] {
				new PathElementMQL.PathElementMQLConnection(ConnectionType.FROM,  DocumentType.BO,  DocumentType.REL), // not knowing relation name
				new PathElementMQL.PathElementMQLConnection(ConnectionType.TO,  DocumentType.REL, null,  DocumentType.BO,"Drawing")
		};
		final PathElementMQL[] path4 = new PathElementMQL[] {
				new PathElementMQL.PathElementMQLConnection(ConnectionType.FROM,  DocumentType.BO,  DocumentType.REL), // not knowing relation name
				new PathElementMQL.PathElementMQLConnection(ConnectionType.TO,  DocumentType.REL, null,  DocumentType.BO,"Knowledgeware")
		};
		// Like path1, but continues from the LPAbstract3DRepReference along eno:thumbnail in
		// reverse to that representation's thumbnails.
		final PathElementMQL[] path5 = new PathElementMQL[] {
				new PathElementMQL.PathElementMQLConnection(ConnectionType.FROM,  DocumentType.BO,  DocumentType.REL), // not knowing relation name
				new PathElementMQL.PathElementMQLConnection(ConnectionType.TO,  DocumentType.REL, null,  DocumentType.BO,"LPAbstract3DRepReference"),
				new PathElementMQL.PathElementMQLCustom("eno:thumbnail", Direction.REVERSAL)
		};
		final StringBuilder sb = new StringBuilder();
		// hasDirectThb records whether the first pass copied a thumbnail, so the fallback below
		// runs only when the object has none of its own.
		sb.append("def hasDirectThb = false;");
		sb.append("\n");
		// First pass: among nodes reached by walking eno:thumbnail in reverse, the first with a
		// non-empty 2D name has its three 2D metas copied. break then ends the loop so later
		// thumbnails cannot overwrite them.
		sb.append(_ruleGen.createGroovyForLoop(0, pathEles));
		sb.append(_ruleGen.createGroovyIfNodeMetaNotEmpty(1, StructureThumbnails.META_SDC_2D_THB_NAME));
		sb.append(_ruleGen.createGroovyAddMeta(2, StructureThumbnails.META_SDC_2D_THB_NAME, StructureThumbnails.META_CV_2D_THB_NAME));
		sb.append(_ruleGen.createGroovyAddMeta(2, StructureThumbnails.META_SDC_THB_PHYID, StructureThumbnails.META_CV_2D_THB_PHYID));
		sb.append(_ruleGen.createGroovyAddMeta(2, StructureThumbnails.META_SDC_2D_THB_FORMAT, StructureThumbnails.META_CV_2D_THB_FORMAT));
		sb.append("\t\thasDirectThb = true;\n");
		sb.append("\t\tbreak;\n");
		sb.append(_ruleGen.createGroovyClosingBracket(1));
		sb.append(_ruleGen.createGroovyClosingBracket(0));

		// Fallback condition: Drawing and Knowledgeware neighbour counts are subtracted from the
		// LPAbstract3DRepReference count, the result must be exactly 1, and there must be no
		// LPAbstractReference neighbour. For example, 3, 1 and 1 give 3 - 1 - 1 = 1 and pass,
		// while 2, 0 and 0 give 2 and skip it.
		sb.append("if (!hasDirectThb && ( match(it, \"").append(_ruleGen.computeSDCPath(path1)).append("\").size() - match(it, \"");
		sb.append(_ruleGen.computeSDCPath(path3)).append("\").size() - match(it, \"");
		sb.append(_ruleGen.computeSDCPath(path4)).append("\").size() ) ");
		sb.append("== 1 && match(it, \"").append(_ruleGen.computeSDCPath(path2)).append("\").size() == 0) {\n");
		// Fallback pass: copies the 2D metas of the first thumbnail found behind a linked
		// representation, then breaks.
		sb.append(_ruleGen.createGroovyForLoop(1, path5));
		sb.append(_ruleGen.createGroovyIfNodeMetaNotEmpty(2, StructureThumbnails.META_SDC_2D_THB_NAME));
		sb.append(_ruleGen.createGroovyAddMeta(3, StructureThumbnails.META_SDC_2D_THB_NAME, StructureThumbnails.META_CV_2D_THB_NAME));
		sb.append(_ruleGen.createGroovyAddMeta(3, StructureThumbnails.META_SDC_THB_PHYID, StructureThumbnails.META_CV_2D_THB_PHYID));
		sb.append(_ruleGen.createGroovyAddMeta(3, StructureThumbnails.META_SDC_2D_THB_FORMAT, StructureThumbnails.META_CV_2D_THB_FORMAT));
		sb.append("\t\t\tbreak;\n");
		// Closes the inner if, then the for loop, then the hand-written if, from depth 2 down to
		// 0.
		sb.append(_ruleGen.createGroovyClosingBracket(2));
		sb.append(_ruleGen.createGroovyClosingBracket(1));
		sb.append(_ruleGen.createGroovyClosingBracket(0));
		return _ruleGen.createRuleFromGroovyCode("2DThumbnail_Ref", DocumentType.BO, "LPAbstractReference", sb.toString());
	}
}
