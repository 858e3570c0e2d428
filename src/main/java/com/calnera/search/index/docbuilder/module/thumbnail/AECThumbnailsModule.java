/*
 * Links ObjectTypeReference objects to their AEC thumbnail during indexing. getSDCRule declares
 * one rule that follows the eno:thumbnail_aec arc forward and copies the 2D name meta found at its
 * end onto the source object. apply creates that same arc on the pushed document from the record's
 * ThumbnailId attribute, so the arc name must stay identical in both places.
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
import com.calnera.search.index.helper.StructureGraph.Direction;
import com.calnera.search.index.helper.StructureGraph.DocumentType;
import com.calnera.search.index.impl.Record;

public class AECThumbnailsModule extends AbsModule {

	public AECThumbnailsModule(ISDCRuleGenerator ruleGen, ISDCGraphDescriptor graphDesc) {
		super(ruleGen, graphDesc);
	}

	
	@Override
	public SDCRule[] getSDCRule() throws Exception {

		
		final PathElementMQL [] pathEles = new PathElementMQL [] { 
			new PathElementMQL.PathElementMQLCustom("eno:thumbnail_aec", Direction.NORMAL)
		};
		
		// The SDC 2D name meta read at the end of the path is written to the CV 2D name meta; the
		// generator may return null, which yields an empty array below instead of null.
		final SDCRule rule = _ruleGen.createRuleAddMeta("2DThumbnail_AEC", DocumentType.BO, 
				"ObjectTypeReference",
				StructureThumbnails.META_SDC_2D_THB_NAME,
				StructureThumbnails.META_CV_2D_THB_NAME, pathEles);
	
		
		if (rule != null) return new SDCRule[] {rule};
		return new SDCRule[] {};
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
		
		final String thbId = rec.getSelectData("attribute[ObjectTypeThumbnail.ThumbnailId].value");
	
		// A missing or empty ThumbnailId leaves the document without the arc, so the rule then has
		// nothing to copy for it.
		if (thbId == null || thbId.isEmpty()) return;
	
		
		PushAPITransformationHelpers.addArcTo(docToPush, "eno:thumbnail_aec", 
				this._graphDesc.createURI(DocumentType.BO, thbId, this._tenant));
	
	}


	@Override
	public String getModuleName() {
		return "Thumbnails AEC";
	}

}
