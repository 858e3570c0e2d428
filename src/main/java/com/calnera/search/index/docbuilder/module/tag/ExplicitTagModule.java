/*
 * Finds business objects whose type derives from RDFResource and adds an eno:explicittag arc to
 * the business object named by the record's RDFUri attribute. isApplying decides whether the
 * module runs on a record, doPush routes its output to the SDC only, and apply writes the arc onto
 * the pushed document. No SDC rules are contributed.
 */
package com.calnera.search.index.docbuilder.module.tag;

import com.calnera.search.index.docbuilder.helper.graph.ISDCGraphDescriptor;
import com.lanvebex.search.index.helper.Utils;
import com.lanvebex.search.index.rule.StructureRule;
import com.calnera.search.index.docbuilder.helper.rule.ISDCRuleGenerator;
import com.exalead.cloudview.consolidationapi.PushAPITransformationHelpers;
import com.exalead.papi.helper.Document;
import com.calnera.search.index.docbuilder.module.AbsModule;
import com.calnera.search.index.docbuilder.module.StructureModule;
import com.calnera.search.index.helper.StructureGraph;
import com.calnera.search.index.impl.Record;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class aims to be the implementation of the explicit tag computation.
 * 
 * Applying only to BO which are derived of the RDF Representations
 */
public class ExplicitTagModule extends AbsModule {
	private final Logger logger = LoggerFactory.getLogger(ExplicitTagModule.class);
	
	private static final String EDGE_RDFRESOURCE   = "eno:explicittag";
	private static final String RDFRESOURCE_PID    = "pid://";
	private static final String ATTR_RDFURI        = "RDFUri";
	/**
	 * Constructor
	 * @param ruleGen Rule generator
	 * @param graphDesc Graph descriptor
	 */
	public ExplicitTagModule(ISDCRuleGenerator ruleGen, ISDCGraphDescriptor graphDesc) {
		super(ruleGen, graphDesc);
	}

	@Override
	public StructureRule.SDCRule[] getSDCRule() {
		return null;
	}

	@Override
	public boolean isApplying(StructureGraph.DocumentType xiClassicDocType, Record xiRecord) {
		boolean isApplying = false;
		if (StructureGraph.DocumentType.BO.equals(xiClassicDocType)) {
			final String type = xiRecord.getSelectData("type");
			if (type != null && !type.isEmpty()) {
				try{
					// A lineage lookup failure is logged with the object's physicalid and treated
					// as not applying, rather than being passed on to the caller.
					isApplying =  Utils.typeDerivedOf(_ctx, xiClassicDocType, type, "RDFResource");
				} catch (Exception e) {
					final String xiDocPID = xiRecord.getSelectData("physicalid");
					logger.error("Unable to verify lineage for Business Object:{}", xiDocPID);
					logger.error("Lineage error: ", e);
					isApplying = false;
				}
			}
		}
		return isApplying;
	}

	@Override
	public StructureModule.PushingFilter doPush(StructureGraph.DocumentType xiClassicDocType, Record xiRecord) {
		return StructureModule.PushingFilter.PUSH_IN_SDC_ONLY;
	}
	
	@Override
	public void apply(StructureGraph.DocumentType xiClassicType, Record xiRecord, Document xiDoc) throws Exception {
		//Get the rdfuri of the objet
		final String rdfuri    = xiRecord.getSelectData("attribute[" + ATTR_RDFURI + "].value");
		if(rdfuri != null && !rdfuri.isEmpty()){
			final String pid = rdfuri.substring(RDFRESOURCE_PID.length());
			if(pid != null && !pid.isEmpty()){
				// The target URI is built as a BO document for the current tenant, keyed by the
				// physical id taken from the RDFUri.
				PushAPITransformationHelpers.addArcTo(xiDoc, EDGE_RDFRESOURCE, _graphDesc.createURI(StructureGraph.DocumentType.BO, pid, _tenant));
			}
		}
		
	}

	@Override
	public String getModuleName() {
		return "Explicit Tag";
	}

}
