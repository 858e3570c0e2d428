/*
 * Fills CGR viewer metadata on business-object documents at index time. apply reads the physicalid
 * and StreamDescriptors selects from the record, asks StructureFormat for the CGR file descriptor
 * (version "2", then "1"), and adds file name, physicalid and format as three metas whose names
 * come from StructureFormat. getSDCRule, isApplying and doPush return null or false, so the module
 * adds no rules and no pushing filter.
 */
package com.calnera.search.index.docbuilder.module.format;

import com.calnera.search.index.docbuilder.helper.graph.ISDCGraphDescriptor;
import com.lanvebex.search.index.rule.StructureRule;
import com.calnera.search.index.docbuilder.helper.rule.ISDCRuleGenerator;
import com.exalead.papi.helper.Document;
import com.calnera.search.index.docbuilder.module.AbsModule;
import com.calnera.search.index.docbuilder.module.StructureModule;
import com.calnera.search.index.helper.StructureGraph;
import com.calnera.search.index.impl.Record;

/**
 * Technical module responsible for computing CGR data for predefined format
 */
public class CGRModule extends AbsModule {

	public CGRModule(ISDCRuleGenerator ruleGenerator, ISDCGraphDescriptor graphDescriptor) {
		super(ruleGenerator, graphDescriptor);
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
		// Relationship and other document types get no CGR metas.
		if (docType != StructureGraph.DocumentType.BO)
			return;

		// extract the physicalid to get file descriptor
		String physicalid = rec.getSelectData("physicalid");
		// A missing select or a missing descriptor is not an error: the document is just left
		// without CGR metas.
		if (physicalid == null || physicalid.isEmpty())
			return;

		// extract StreamDescriptors value
		String streamDesc = rec.getSelectData("attribute[StreamDescriptors].value");
		if (streamDesc == null || streamDesc.isEmpty())
			return;

		StructureFormat.FileDesc fileDesc = StructureFormat.getCgrFileDesc(physicalid, streamDesc);
		if (fileDesc == null)
			return;

		final String format = fileDesc._mxFormat;
		final String fileName = fileDesc._mxFileName;

		// Once a descriptor is found, an empty format or file name is an error, and the physicalid
		// in the message identifies the object.
		if (format == null || format.isEmpty())
			throw new Exception("Null/Empty format : " + physicalid);

		if (fileName == null || fileName.isEmpty())
			throw new Exception("Null/Empty fileName : " + physicalid);

		doc.addMeta(StructureFormat.META_CV_CGR_NAME, fileName);
		doc.addMeta(StructureFormat.META_CV_CGR_PHYID, physicalid);
		doc.addMeta(StructureFormat.META_CV_CGR_FORMAT, format);
	}

	@Override
	public String getModuleName() {
		return "cgr format module";
	}
}
