/*
 * Declares indexing rules that copy thumbnail metas onto MCAD Component and MCAD Assembly objects.
 * getSDCRule builds three rule sets. Two are for 2D thumbnails reached through a Viewable relation
 * to a ThumbnailViewable object. One is for 3D thumbnails reached through Viewable to a
 * CgrViewable object and then back along eno:thumbnail. It returns their non-null rules as one
 * array. The per-record hooks do no work: isApplying returns false, doPush returns null and apply
 * is empty.
 */
package com.calnera.search.index.docbuilder.module.thumbnail;

import com.calnera.search.index.docbuilder.helper.graph.ISDCGraphDescriptor;
import com.lanvebex.search.index.rule.StructureRule.SDCRule;
import com.calnera.search.index.docbuilder.helper.rule.ISDCRuleGenerator;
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

public class DECThumbnailsModule extends AbsModule {

	public DECThumbnailsModule(ISDCRuleGenerator ruleGen, ISDCGraphDescriptor graphDesc) {
		super(ruleGen, graphDesc);
	}


	@Override
	public SDCRule[] getSDCRule() throws Exception {

		final List<SDCRule> list = new ArrayList<>();
		
		// Shared by the Component and Assembly 2D rules: the source type of the first step is left
		// null, while the last step must land on a ThumbnailViewable business object through a
		// Viewable relation.
		PathElementMQL [] pathEles = new PathElementMQL [] { 
				new PathElementMQL.PathElementMQLConnection(ConnectionType.FROM, DocumentType.BO, null, DocumentType.REL,"Viewable"),
				new PathElementMQL.PathElementMQLConnection(ConnectionType.TO, DocumentType.REL, "Viewable", DocumentType.BO,"ThumbnailViewable")
			}; 
		
		// Each source meta (physical id, 2D name, 2D format) is copied to the CV meta at the same
		// index, so both arrays must keep the same order and length.
		SDCRule [] rules = _ruleGen.createRuleAddMetas("2DThumbnail_Dec_MCAD_Component", DocumentType.BO, "MCAD Component", 
				new String [] {StructureThumbnails.META_SDC_THB_PHYID, StructureThumbnails.META_SDC_2D_THB_NAME,StructureThumbnails.META_SDC_2D_THB_FORMAT}, 
				new String [] {StructureThumbnails.META_CV_2D_THB_PHYID,StructureThumbnails.META_CV_2D_THB_NAME,StructureThumbnails.META_CV_2D_THB_FORMAT}, 
				pathEles);
		
		// The generator may return null, an empty array or null entries; only non-null rules are
		// collected, so a missing rule shrinks the result instead of failing.
		if (rules != null && rules.length > 0) {
			for (SDCRule r : rules) {
				if (r != null) list.add(r);
			}
		}

		rules = _ruleGen.createRuleAddMetas("2DThumbnail_Dec_MCAD_Assembly", DocumentType.BO, "MCAD Assembly", 
				new String []{StructureThumbnails.META_SDC_THB_PHYID, StructureThumbnails.META_SDC_2D_THB_NAME, StructureThumbnails.META_SDC_2D_THB_FORMAT },
				new String []{StructureThumbnails.META_CV_2D_THB_PHYID, StructureThumbnails.META_CV_2D_THB_NAME, StructureThumbnails.META_CV_2D_THB_FORMAT } ,
				pathEles);
		
		if (rules != null && rules.length > 0) {
			for (SDCRule r : rules) {
				if (r != null) list.add(r);
			}
		}
		
		// The 3D path starts only from MCAD Component, reaches a CgrViewable through Viewable,
		// then walks the eno:thumbnail arc in reverse to the node carrying the 3D metas.
		pathEles = new PathElementMQL [] { 
				new PathElementMQL.PathElementMQLConnection(ConnectionType.FROM, DocumentType.BO, "MCAD Component", DocumentType.REL,"Viewable"),
				new PathElementMQL.PathElementMQLConnection(ConnectionType.TO, DocumentType.REL, "Viewable", DocumentType.BO,"CgrViewable"),
				new PathElementMQL.PathElementMQLCustom("eno:thumbnail", Direction.REVERSAL)
			}; 
		
		rules = _ruleGen.createRuleAddMetas("3DThumbnail_Dec_MCAD_Component", DocumentType.BO, "MCAD Component", 
				new String [] {StructureThumbnails.META_SDC_THB_PHYID,StructureThumbnails.META_SDC_3D_THB_NAME,StructureThumbnails.META_SDC_3D_THB_FORMAT},
				new String [] {StructureThumbnails.META_CV_3D_THB_PHYID,StructureThumbnails.META_CV_3D_THB_NAME,StructureThumbnails.META_CV_3D_THB_FORMAT},
				pathEles  );
		
		if (rules != null && rules.length > 0) {
			for (SDCRule r : rules) {
				if (r != null) list.add(r);
			}
		}
		
		// The array is sized from the list, so the result is empty rather than null when no rule
		// was produced.
		return list.toArray(new SDCRule [list.size()]);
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
		
	}
	
	@Override
	public String getModuleName() {
		return "DEC Thumbnail";
	}
}
