/*
 * Computes, for a 3D representation record, the watermark stamp and a VVS URL of its CGR stream,
 * and stores them as the cgrwms and cgrvvs metas. The platform classes for PLM ids, stream
 * descriptors, FCS URL services and the type dictionary are loaded by name through reflection at
 * run time. apply calls getVVSWMS, which reads the StreamDescriptors attribute and picks a CGR
 * descriptor. It then builds a PLMID from the package-qualified type and the record's ids, and
 * gets the URL from computeVVSURL with the store found by getStore. As shown, no rules are
 * contributed and isApplying always returns false.
 */
package com.calnera.search.index.docbuilder.module.threedindex;

import com.calnera.search.index.docbuilder.helper.graph.ISDCGraphDescriptor;
import com.lanvebex.search.index.rule.StructureRule;
import com.calnera.search.index.docbuilder.helper.rule.ISDCRuleGenerator;
import com.exalead.papi.helper.Document;
import com.calnera.search.index.docbuilder.module.StructureModule;
import com.calnera.search.index.docbuilder.module.expand.BasicExpandModule;
import com.calnera.search.index.docbuilder.module.format.StructureFormat;
import com.calnera.search.index.helper.StructureGraph;
import com.calnera.search.index.impl.Record;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * This class aims to be the implementation of the 3D visualization services and the visualization thumbnails.
 *
 *
 * 
 *
 */
public class ThreedindexRepModule extends BasicExpandModule {
	/**
	 * Constructor
	 * @param ruleGen Rule generator
	 * @param graphDesc Graph descriptor
	 */
	public ThreedindexRepModule(ISDCRuleGenerator ruleGen, ISDCGraphDescriptor graphDesc) {
		super(ruleGen, graphDesc);
	}

	@Override
	public StructureRule.SDCRule[] getSDCRule() throws Exception {
		return null;
	}
	
	@Override
	public boolean isApplying(StructureGraph.DocumentType xiClassicDocType, Record xiRecord) {
		return false;
	}

	@Override
	public StructureModule.PushingFilter doPush(StructureGraph.DocumentType xiClassicDocType, Record xiRecord) {
		return null;
	}	
	
	@Override
	public void apply(StructureGraph.DocumentType type, Record xiRecord, Document xiDoc) throws Exception {
		// getVVSWMS returns null when there is no stream descriptor, otherwise a two-element list
		// [wms, vvs] in which either entry may be null, so each is checked before becoming a meta.
		final List<String> out = getVVSWMS(xiRecord);
		if(out != null) {
			if(out.get(0) != null){
				xiDoc.addMeta(StructureThreedindex.Metas.CGR_WMS, out.get(0));
			}
			
			if(out.get(1) != null) {
				xiDoc.addMeta(StructureThreedindex.Metas.CGR_VVS, out.get(1));
			}
		}
	}

	/**
	 * Looks up the MQL type's class in the dictionary and returns "<package>/<type>", e.g. type T
	 * in package P gives "P/T". Exceptions thrown inside the dictionary calls arrive wrapped in
	 * InvocationTargetException, a ReflectiveOperationException, so they are rethrown as the same
	 * plain Exception.
	 */
	protected String getDoubletteFromMQLType(String xiMQLType) throws Exception {
		String out = "error";
		try {
    		Class<?> iPLMDictionaryPublicItf = Class.forName("com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicItf");
        	Class<?> iPLMDictionaryPublicFactory = Class.forName("com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicFactory");
        	Object instance = iPLMDictionaryPublicFactory.getConstructor().newInstance();
        	Object m_dictionaryServices = iPLMDictionaryPublicFactory.getMethod("getDictionary").invoke(instance);

        	Class<?> iPLMDictionaryPublicClassItf = Class.forName("com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicClassItf");
        	// This getClass is the dictionary's own two-argument method taking a context and a
        	// type name, not Object.getClass.
        	Method mm = iPLMDictionaryPublicItf.getMethod("getClass", matrix.db.Context.class, String.class);
        	Method mm1 = iPLMDictionaryPublicClassItf.getMethod("getPackageName", matrix.db.Context.class);


        	Object type_classItf = mm.invoke(m_dictionaryServices,this._ctx, xiMQLType);

        	final String packageName = (String) mm1.invoke(type_classItf,this._ctx);

        	out = packageName+'/'+xiMQLType;
		} catch (ReflectiveOperationException cause) {
			throw new Exception("Unable to instantiate the dictionary APIs through reflection : " + cause);
		}
		return out;
	}
	/**
	 * Computes the VVS WMS url for a given record.
	 * @param xiRecord the record
	 * @return a list containing the WMS and the VVS url, or null if the record has no stream descriptor.
	 * @throws Exception Thrown if the stream descriptor cannot be parsed
	 */
	private List<String> getVVSWMS(Record xiRecord)  throws Exception{
		//Get the PID of the Rep we want to compute
		List<String> out = new ArrayList<>();
		String wms = null;
		String vvs = null;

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

				Object cgrStreamDescriptor = null;
				String filePath = null;
				StructureFormat.CGRType cgrType = null;


				// Descriptors are separated by colons, and each piece is parsed on its own by the
				// static StreamDescriptor.parse.
				final String[] streamDescs = streamDescriptorRep.split("\\:");

				final Method streamDescriptorClassMethodParse = streamDescriptorClass.getMethod("parse", java.lang.String.class);
				final Method streamDescriptorClassMethodGetFormat = streamDescriptorClass.getMethod("getFormat");
				final Method streamDescriptorClassMethodGetLateType = streamDescriptorClass.getMethod("getLateType");
				final Method streamDescriptorClassMethodGetWaterMarkStamp = streamDescriptorClass.getMethod("getWaterMarkStamp");



				for(String curDesc : streamDescs){		
					final Object curStream = streamDescriptorClassMethodParse.invoke(null, curDesc);
					final String format = (String) streamDescriptorClassMethodGetFormat.invoke(curStream);
					final String latetype = (String) streamDescriptorClassMethodGetLateType.invoke(curStream);
					final String wmsPath = (String) streamDescriptorClassMethodGetWaterMarkStamp.invoke(curStream);

					// A format 2 CGR descriptor wins at once and ends the scan. A format 1 CGR is
					// only kept as a fallback, and a later one replaces an earlier one. Example:
					// format 1 cgr, then format 2 cgr, then format 1 cgr picks the second.
					if(format.contentEquals("2") && latetype.contentEquals("cgr")){
						wms = wmsPath;
						cgrStreamDescriptor = curStream;
						cgrType = StructureFormat.CGRType.REP_3D_FORMAT2;
						break;
					} else if(format.contentEquals("1") && latetype.contentEquals("cgr")){
						wms = wmsPath;
						cgrStreamDescriptor = curStream;
						cgrType = StructureFormat.CGRType.REP_3D_FORMAT1;
					}
				}

				// With no CGR descriptor both wms and vvs stay null, so the returned list is
				// [null, null].
				if(cgrStreamDescriptor != null){
					// The store is null when the record has no matching format2 select key, and it
					// is passed to computeVVSURL as is.
					final String store = getStore(xiRecord, cgrType);
					vvs  = (String) fcsUrlServicesClass.getMethod("computeVVSURL", plmidClass,streamDescriptorClass, java.lang.String.class).invoke(null, plmid,cgrStreamDescriptor, store);
				}
			} catch(Exception e){
				logger.error("com.calnera.search.index.docbuilder.module.threedindex.ThreedindexRepModule.getVVSWMS(Record) received exception : ", e);
				if(streamDescriptorRep != null) {
					logger.error("com.calnera.search.index.docbuilder.module.threedindex.ThreedindexRepModule.getVVSWMS(Record) was parsing : {}", streamDescriptorRep);
				}
				// Each failure in the block, including a dictionary failure from
				// getDoubletteFromMQLType or a null format or late type, surfaces as this one
				// exception with the cause attached.
				throw new Exception("Failed to parse StreamDescriptor field.",e);
			}

			out.add(wms);
			out.add(vvs);
			return out;
		} else {
			return null;
		}
	}
	/**
	 * Internal method that compute the store value.
	 * @param xiRecord the record we want to compute.
	 * @param xiType the type of CGR we want to compute the store value.
	 * @return the store value to be set or null if no value can be computed.
	 */
	protected String getStore(Record xiRecord, StructureFormat.CGRType xiType) {
		// Takes the first select key, in the record's order, that starts with format2[<type>] and
		// ends with .store; for a type whose toString is X, both format2[X].store and
		// format2[X].file.store match. An empty value counts as missing and gives null.
		final Vector<String> selectKeys = xiRecord.getSelectKeys();
		String storeKey = null;
		for(String curKey : selectKeys) {
			if(curKey.startsWith("format2[" + xiType.toString() + ']') && curKey.endsWith(".store")) {
				storeKey = curKey;
				break;
			}
		}
		if(storeKey == null) {
			return null;
		}
		final String storeValue = xiRecord.getSelectData(storeKey);
		if(storeValue == null || storeValue.isEmpty()) {
			return null;
		}
		return storeValue;
	}
	

	@Override
	public String getModuleName() {
		return "ThreedindexRepModule - Adding VVS url and WMS for 3D files of representations.";
	}

}
