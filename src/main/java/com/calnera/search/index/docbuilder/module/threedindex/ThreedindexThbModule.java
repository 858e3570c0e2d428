/*
 * Applies the representation module's approach to thumbnails: it finds the 3D and 2D thumbnail
 * streams of a record and stores their watermark stamps and VVS URLs as the four thumbnail metas.
 * getSDCRule also defines a rule that adds those four metas to LPAbstract3DRepReference business
 * objects along a reversed eno:thumbnail path. The base class's getVVSWMS is private, so this
 * class declares its own and overrides apply to call it. It reuses the inherited
 * getDoubletteFromMQLType and getStore.
 */
package com.calnera.search.index.docbuilder.module.threedindex;

import com.calnera.search.index.docbuilder.helper.graph.ISDCGraphDescriptor;
import com.lanvebex.search.index.rule.StructureRule;
import com.calnera.search.index.docbuilder.helper.rule.ISDCRuleGenerator;
import com.exalead.papi.helper.Document;
import com.calnera.search.index.docbuilder.module.StructureModule;
import com.calnera.search.index.docbuilder.module.format.StructureFormat;
import com.calnera.search.index.flattening.PathElementMQL;
import com.calnera.search.index.helper.StructureGraph;
import com.calnera.search.index.impl.Record;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * This class aims to be the implementation of the threedindexthumbnail computation.
 *
 *
 * 
 *
 */
public class ThreedindexThbModule extends ThreedindexRepModule {
	
	/**
	 * Default constructor for this class
	 * @param ruleGen Rule generator
	 * @param graphDesc Graph descriptor
	 */
	public ThreedindexThbModule(ISDCRuleGenerator ruleGen, ISDCGraphDescriptor graphDesc) {
		super(ruleGen, graphDesc);
	}

	@Override
	public StructureRule.SDCRule[] getSDCRule() throws Exception {
		StructureRule.SDCRule[] out = null;
		PathElementMQL pathSTH = new PathElementMQL.PathElementMQLCustom("eno:thumbnail",StructureGraph.Direction.REVERSAL);
		PathElementMQL[] path  = new PathElementMQL[]{pathSTH};
		
		// Both name arrays list the same four metas in the same order, so position i of one
		// matches position i of the other.
		out = _ruleGen.createRuleAddMetas(StructureThreedindex.Rules.ThreedAndTwodthbOnRep,
				StructureGraph.DocumentType.BO,
				"LPAbstract3DRepReference", 
				new String[]{StructureThreedindex.Metas.THREEDTHB_VVS, StructureThreedindex.Metas.THREEDTHB_WMS, StructureThreedindex.Metas.TWODTHB_VVS, StructureThreedindex.Metas.TWODTHB_WMS},
				new String[]{StructureThreedindex.Metas.THREEDTHB_VVS, StructureThreedindex.Metas.THREEDTHB_WMS, StructureThreedindex.Metas.TWODTHB_VVS, StructureThreedindex.Metas.TWODTHB_WMS},
				path);
		return out;
	}
	
	@Override
	public boolean isApplying(StructureGraph.DocumentType xiClassicDocType, Record xiRecord) {
		// Like the base class, it always reports not applying, and doPush returns null.
		return false;
	}

	@Override
	public StructureModule.PushingFilter doPush(StructureGraph.DocumentType xiClassicDocType, Record xiRecord){
		return null;
	}
	
	@Override
	public void apply(StructureGraph.DocumentType type, Record xiRecord, Document xiDoc) throws Exception {
		// This resolves to the private getVVSWMS declared below, which returns [wms3D, vvs3D,
		// wms2D, vvs2D] or null, and any entry may be null.
		final List<String> out = getVVSWMS(xiRecord);
		if(out != null) {
			if(out.get(0) != null){
				xiDoc.addMeta(StructureThreedindex.Metas.THREEDTHB_WMS, out.get(0));
			}
			
			if(out.get(1) != null) {
				xiDoc.addMeta(StructureThreedindex.Metas.THREEDTHB_VVS, out.get(1));
			}
			if(out.get(2) != null){
				xiDoc.addMeta(StructureThreedindex.Metas.TWODTHB_WMS, out.get(2));
			}
			
			if(out.get(3) != null) {
				xiDoc.addMeta(StructureThreedindex.Metas.TWODTHB_VVS, out.get(3));
			}
		}
		
	}
	/**
	 * Computes the VVS WMS url for a given record.
	 * @param xiRecord the record
	 * @return a list containing the 3D WMS, the 3D VVS url, the 2D WMS and the 2D VVS url, or null if the record has no stream descriptor.
	 * @throws Exception Thrown if the stream descriptor cannot be parsed
	 */
	private List<String> getVVSWMS(Record xiRecord)  throws Exception{
		//Get the PID of the Rep we want to compute
		List<String> out = new ArrayList<>();
		String wms3D = null;
		String vvs3D = null;
		String wms2D = null;
		String vvs2D = null;

		final String streamDescriptorRep       = xiRecord.getSelectData("attribute[StreamDescriptors].value");
		final String pid = xiRecord.getSelectData("physicalid");
		final String logicalid = xiRecord.getSelectData("logicalid");
		final String majorid = xiRecord.getSelectData("majorid");
		final String type = xiRecord.getSelectData("type");

		if(streamDescriptorRep != null && !streamDescriptorRep.isEmpty()){
			try{
				Class<?> plmidClass = Class.forName("com.calnera.plmql.cmd.PLMID");
				Class<?> streamDescriptorClass = Class.forName("com.calnera.plmql.cmd.StreamDescriptor");
				Class<?> fcsUrlServicesClass = Class.forName("com.calnera.plmql.cmd.FCSURLServices");


				final String doublette = getDoubletteFromMQLType(type);

				Object plmid = plmidClass.getConstructor(java.lang.String.class, java.lang.String.class, java.lang.String.class, java.lang.String.class).newInstance(doublette,pid,logicalid,majorid);


				Object st2D = null;
				Object st3D = null;
				boolean wms2dFound = false;
				boolean wms3dFound = false;
				StructureFormat.CGRType cgrType2D = null;
				StructureFormat.CGRType cgrType3D = null;

				final Method streamDescriptorClassMethodParse = streamDescriptorClass.getMethod("parse", java.lang.String.class);
				final Method streamDescriptorClassMethodGetFormat = streamDescriptorClass.getMethod("getFormat");
				final Method streamDescriptorClassMethodGetWaterMarkStamp = streamDescriptorClass.getMethod("getWaterMarkStamp");

				final String[] streamDescs = streamDescriptorRep.split("\\:");

				for(String curDesc : streamDescs){	
					final Object curStream = streamDescriptorClassMethodParse.invoke(null, curDesc);

					final String format = (String) streamDescriptorClassMethodGetFormat.invoke(curStream);
					final String wmsPath = (String) streamDescriptorClassMethodGetWaterMarkStamp.invoke(curStream);
					// Format 4 is taken as the 3D thumbnail and format 6 as the 2D one; the late
					// type is not read. The loop ends once both have been seen, so a repeated
					// format seen before then replaces the earlier match. Example: formats 4, 4,
					// 6, 4 keep the second 4 and the 6, and the last descriptor is never parsed.
					if(format.contentEquals("4")){
						wms3D = wmsPath;
						st3D = curStream;
						cgrType3D = StructureFormat.CGRType.THREEDTHB_FORMAT;
						wms3dFound = true;
						if(wms2dFound && wms3dFound) {
							break;
						}
					} else if(format.contentEquals("6")){
						wms2D = wmsPath;
						st2D = curStream;
						cgrType2D = StructureFormat.CGRType.TWODTHB_FORMAT;
						wms2dFound = true;
						if(wms2dFound && wms3dFound) {
							break;
						}

					}
				}
				//VVS
				if(st3D != null){
					String store = getStore(xiRecord, cgrType3D);
					vvs3D  = (String) fcsUrlServicesClass.getMethod("computeVVSURL", plmidClass,streamDescriptorClass, java.lang.String.class).invoke(null, plmid,st3D, store);
				}
				if(st2D != null){
					String store = getStore(xiRecord, cgrType2D);
					vvs2D  = (String) fcsUrlServicesClass.getMethod("computeVVSURL", plmidClass,streamDescriptorClass,java.lang.String.class).invoke(null, plmid, st2D, store);
				}
			} catch(Exception e){
				logger.error("com.calnera.search.index.docbuilder.module.threedindex.ThreedindexThbModule.getVVSWMS(Record) received exception : ", e);
				if(streamDescriptorRep != null) {
					logger.error("com.calnera.search.index.docbuilder.module.threedindex.ThreedindexThbModule.getVVSWMS(Record) was parsing : {}", streamDescriptorRep);
				}
				// Any failure, including an unparsable descriptor piece or a dictionary lookup
				// error, becomes this one exception with the cause kept.
				throw new Exception("Failed to parse StreamDescriptor field.",e);
			}

			// apply relies on this order: indexes 0 and 1 hold the 3D watermark and VVS URL, and
			// indexes 2 and 3 hold the 2D ones.
			out.add(wms3D);
			out.add(vvs3D);
			out.add(wms2D);
			out.add(vvs2D);
			return out;

		} else {
			return null;
		}
	}
	
	@Override
	public String getModuleName() {
		return "ThreedindexThbModule - Adding VVS url and WMS for 3D files of representations.";
	}

}
