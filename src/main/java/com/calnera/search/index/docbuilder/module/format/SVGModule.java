/*
 * Adds SVG file metadata to indexed documents. apply reads the physicalid and StreamDescriptors
 * selects, asks StreamDescriptorHelper for the SVG file descriptor of version "2", and adds
 * physicalid, format and file name as svg.* metas named through StructureIndex.getCVName. The
 * other hooks return null or false, so the module declares no rules and no pushing filter.
 */
package com.calnera.search.index.docbuilder.module.format;

import com.calnera.search.index.docbuilder.helper.graph.ISDCGraphDescriptor;
import com.lanvebex.search.index.rule.StructureRule;
import com.calnera.search.index.docbuilder.helper.rule.ISDCRuleGenerator;
import com.exalead.papi.helper.Document;
import com.calnera.search.index.docbuilder.helper.StreamDescriptorHelper;
import com.calnera.search.index.docbuilder.module.AbsModule;
import com.calnera.search.index.docbuilder.module.StructureModule;
import com.calnera.search.index.helper.StructureGraph;
import com.calnera.search.index.helper.StructureIndex;
import com.calnera.search.index.impl.Record;

public class SVGModule extends AbsModule {

	public SVGModule(ISDCRuleGenerator ruleGenerator, ISDCGraphDescriptor descriptor) {
		super(ruleGenerator, descriptor);
	}

	@Override
	public StructureRule.SDCRule[] getSDCRule() throws Exception {
		return null;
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

		// extract the physicalid to get file descriptor
		final String physicalid = rec.getSelectData("physicalid");
		// Unlike CGRModule there is no document-type check, and a record without physicalid is an
		// error rather than a skip.
		if (physicalid == null || physicalid.isEmpty())
			throw new Exception("physicalid null or empty !");

		// extract StreamDescriptors value
		final String streamDesc = rec.getSelectData("attribute[StreamDescriptors].value");
		if (streamDesc == null || streamDesc.isEmpty())
			return;

		// Only version "2" is tried; when no matching descriptor exists the document gets no SVG
		// metas. Format and name are added as the helper returns them.
		final StructureFormat.FileDesc fileDesc = StreamDescriptorHelper.getFileDesc(physicalid, streamDesc, "2", "SVG");
		if (fileDesc == null)
			return;

		doc.addMeta(StructureIndex.getCVName("svg.phyid"), physicalid);
		doc.addMeta(StructureIndex.getCVName("svg.format"), fileDesc._mxFormat);
		doc.addMeta(StructureIndex.getCVName("svg.name"), fileDesc._mxFileName);
	}

	@Override
	public String getModuleName() {
		return "SVGModule";
	}
}
