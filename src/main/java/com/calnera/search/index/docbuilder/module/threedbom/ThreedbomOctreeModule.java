/*
 * Queues octree conversions for business objects that derive from "3D Design" and carry a "Visu"
 * format file, and links each such indexed document to an OCTREE document. isApplying gates on the
 * crawler config's octree flag, the object type and the presence of "Visu". apply then picks that
 * file, resolves a store location through getPreferredLocation, builds a proxy and a ConvertJob,
 * and adds the job to an instance list. getConversionJobs drains that list, so jobs pile up across
 * apply calls until they are collected. getSDCRule contributes one rule that walks from
 * M3BEvolutionElement through versionToEffectiveObj and then "octree".
 */
package com.calnera.search.index.docbuilder.module.threedbom;

import com.calnera.search.index.docbuilder.helper.graph.ISDCGraphDescriptor;
import com.lanvebex.search.index.helper.Utils;
import com.lanvebex.search.index.rule.StructureRule;
import com.calnera.search.index.docbuilder.helper.rule.ISDCRuleGenerator;
import com.exalead.cloudview.consolidationapi.PushAPITransformationHelpers;
import com.exalead.papi.helper.Document;
import com.calnera.search.index.config.Config;
import com.calnera.search.index.config.CrawlerConfig;
import com.calnera.search.index.docbuilder.module.AbsModule;
import com.calnera.search.index.docbuilder.module.IConvertJobManager;
import com.calnera.search.index.docbuilder.module.StructureModule;
import com.calnera.search.index.docbuilder.module.expand.StructureExpand;
import com.calnera.search.index.file.converter.ConverterFactory;
import com.calnera.search.index.flattening.PathElementMQL;
import com.calnera.search.index.helper.ConvertJob;
import com.calnera.search.index.helper.FCSParams;
import com.calnera.search.index.helper.StructureGraph;
import com.calnera.search.index.impl.Record;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectProxy;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.util.StringList;

public class ThreedbomOctreeModule extends AbsModule  implements IConvertJobManager {
	
	/**
	 * Shared by apply, which appends, and getConversionJobs, which copies and clears.
	 */
	private ArrayList<ConvertJob> convertJobs = new ArrayList<ConvertJob>();
	
	/**
	 * Selects run on the opened object in apply. Index 0 yields the online store locations of a
	 * file, read in getPreferredLocation, and index 1 yields the file path at a given location.
	 */
	private static StringList selectStmts = new StringList();
	static {
		selectStmts.add(StructureExpand.expensivefileselects[0]);
		selectStmts.add(StructureExpand.expensivefileselects[1]);
	}

	
	public ThreedbomOctreeModule(ISDCRuleGenerator re, ISDCGraphDescriptor gd) {
		super(re, gd);
	}

	/**
	 * Also keeps the context used for the config, type and object lookups, and the tenant that
	 * goes into the OCTREE URI.
	 */
	public ThreedbomOctreeModule(ISDCRuleGenerator re, ISDCGraphDescriptor gd, Context ctx, String tenant) {
		super(re, gd);
		this._ctx = ctx;
		this._tenant = tenant;
	}
	
	/**
	 * A single rule on M3BEvolutionElement objects that adds metadata and all parts reached via
	 * versionToEffectiveObj then the "octree" arc, with the typecode meta passed for both key
	 * arguments.
	 */
	@Override
	public StructureRule.SDCRule[] getSDCRule() throws Exception {
		StructureRule.SDCRule[] rules = new StructureRule.SDCRule[1];		
		PathElementMQL.PathElementMQLCustom[] pathToInstance = new PathElementMQL.PathElementMQLCustom[2];
		pathToInstance[0] = new PathElementMQL.PathElementMQLCustom(ThreedbomConstants.Arcs.versionToEffectiveObj, StructureGraph.Direction.NORMAL);
		pathToInstance[1] = new PathElementMQL.PathElementMQLCustom("octree", StructureGraph.Direction.NORMAL);
		rules[0] = _ruleGen.createRuleAddMetaAndAllParts("3dbom_octree_rule", StructureGraph.DocumentType.BO, "M3BEvolutionElement", StructureExpand.META_CV_TYPECODE, StructureExpand.META_CV_TYPECODE, pathToInstance);
		return rules;
	}

	@Override
	public boolean isApplying(StructureGraph.DocumentType type, Record r) {
		if(type != StructureGraph.DocumentType.BO)
		{
			return false;
		}
		try {
			// Any exception from here on is printed and treated as "not applying", so a failing
			// lookup never aborts indexing.
			CrawlerConfig cc = (CrawlerConfig) Config.getInstance(_ctx, Config.ConfigType.CrawlerConfig);										
			if(!cc.isDoOctree())//octree conversion not enabled in the crawler config
			{
				return false;
			}
			//get the type
			String vault = r.getSelectData("type");
			// The variable named vault holds the object's type; without a type no derivation check
			// is possible.
			if(vault== null|| vault.isEmpty())
			{
				return false;
			}
			
			///Only apply on documents belonging "3D Design" type
			if(!Utils.typeDerivedOf(_ctx,  StructureGraph.DocumentType.BO, vault, "3D Design"))
			{
				return false;
			}
			
			//Obtain  formats info from the BO objects
			StringList formats = r.getSelectDataList(StructureExpand.fileselects[0]);
			// fileselects[0] lists format names, one per file, in the same order as the filenames
			// list read in apply.
			if(formats== null || formats.isEmpty())
			{
				return false;
			}
			//search the format name "Visu"
			for(int i = 0; i < formats.size(); i++)
			{
				String format = (String) formats.elementAt(i);
				// Exact, case-sensitive match. apply repeats this scan, so it finds the same first
				// "Visu" entry.
				if(format.contentEquals("Visu"))
				{
					return true;
				}
			}
			return false;
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		return false;

	}
	/**
	 * Every record this module applies to is pushed with PUSH_IN_CV, whatever its type.
	 */
	@Override
	public StructureModule.PushingFilter doPush(StructureGraph.DocumentType type, Record r) {
		return StructureModule.PushingFilter.PUSH_IN_CV;
	}
	/**
	 * Expand BO version3d based on file items: 
	 * - find best location
	 * - create conversion jobs to convert into octree
	 */
	@Override
	public void apply(StructureGraph.DocumentType type, Record r, Document doc)  throws Exception{
		ArrayList<String> octreeRelativePaths = new ArrayList<String>();
		StringList formats = r.getSelectDataList(StructureExpand.fileselects[0]);
		StringList filenames = r.getSelectDataList(StructureExpand.fileselects[1]);
		String id = r.getSelectData("physicalid");
		// formats.size() serves as a "not found" value. For example, formats ["generic","Visu"]
		// give index 1, and the filename is taken from index 1 of the parallel list.
		int formatIndix = formats.size();
		for(int i = 0; i < formats.size(); i++)
		{
			String format = (String) formats.elementAt(i);
			if(format.contentEquals("Visu"))
			{
				formatIndix = i;  //found this format properly in this version
				break;
			}
		}
		// Only reachable when no "Visu" entry exists, which isApplying already rejects.
		if(formatIndix == formats.size())
		{
			throw new Exception("should never end up here (2) id:"+ r.getSelectData("physicalid"));			
		}
		String format = (String) formats.elementAt(formatIndix);
		String filename = (String) filenames.elementAt(formatIndix);
		
		//Retrieve the size and the store of the Visu file
		String checkinDateStr = r.getSelectData(StructureExpand.fileselects[2].replace("format2", "format2["+ format+"]").replace("file.", "file["+filename+"]."));
		// The value named checkinDateStr is parsed as the file size. Null or non-numeric text
		// makes Long.valueOf throw, which ends apply.
		long size = Long.valueOf(checkinDateStr);
		// Narrows the generic select to this file: "format2" becomes "format2[Visu]" and "file."
		// becomes "file[<filename>].". The store name also serves as the key into the
		// preferred-location map and as the first half of the job source.
		String stockLocationName = r.getSelectData(StructureExpand.fileselects[3].replace("format2", "format2["+ format+"]").replace("file.", "file["+filename+"]."));
		BusinessObject boP = new BusinessObject(id);
		// The object must be opened with the context before its expensive selects can be read.
		boP.open(_ctx);
		BusinessObjectWithSelect boWS = boP.select(_ctx, ThreedbomOctreeModule.selectStmts);
		String location = this.getPreferredLocation(boWS, filename, format, stockLocationName);
		// Empty means every candidate store is inactive and so is the stock location itself.
		if((location == null)||(location.isEmpty()))
		{
			throw new Exception("File not synchronzied to any online store or location! id="+ id+ " file="+filename);
		}
		
		//Create Job
		String source = stockLocationName +";"+ location;
		//contruct the BO
		BusinessObjectProxy bo = new BusinessObjectProxy(id, format, filename, id+ "/"+ format, false, false);
		bo.setSize(size);
		
		//	relative path of the Visu file at location 
		String visuFileFullPath = boWS.getSelectData(StructureExpand.expensivefileselects[1].replace("format2", "format2["+format+"]").replace("file.", "file["+ filename+"].").replace("locationfile", "locationfile["+ location+"]"));
		// Keeps the path from the last slash on. For example, "a/b/c12.dat" gives "/c12.dat", and
		// a path with no slash is kept whole.
		int offset = visuFileFullPath.lastIndexOf('/');
		if(offset == -1)
		{
			offset = 0;
		}
		String filePathInLocation =  visuFileFullPath.substring(offset);
		
		//change the file extension:
		//keep the path up to the first dot and append the extension of the original file name
		if(filePathInLocation.indexOf('.') !=  -1)
		{
			// For example, "/c12.dat.1" with filename "part.cgr" becomes "/c12" + ".cgr" =
			// "/c12.cgr". This requires a dot in filename, since lastIndexOf returns -1 otherwise.
			String ext = filename.substring(filename.lastIndexOf('.'));
			String path = filePathInLocation.substring(0, filePathInLocation.indexOf('.'));
			filePathInLocation = path + ext;	
		}
		// Drops the slash left by the cut, so the relative path is "c12.cgr" and the job path is
		// "<id>/c12.cgr".
		if(filePathInLocation.startsWith("/"))
		{
			filePathInLocation = filePathInLocation.substring(1);
		}
		
		octreeRelativePaths.add(filePathInLocation);		
		FCSParams fcsParams = new FCSParams(ConverterFactory.ConversionType.OCTREE, null, "1");				
		ConvertJob cj = createConversionJob(source, fcsParams, bo, id+"/"+ filePathInLocation, id);

		// Held until getConversionJobs collects it.
		this.convertJobs.add(cj);
		
		//link the document to its OCTREE document
		String boId = r.getSelectData("physicalid");			
		// The arc target is the OCTREE URI built from the same physicalid and the tenant.
		PushAPITransformationHelpers.addArcTo(doc, "octree", _graphDesc.createURI(StructureGraph.DocumentType.OCTREE, boId, _tenant));

	}

	@Override
	public String getModuleName() {
		return "3DBom - expand";
	}
	/**
	 * True only when the map has an entry for siteName and that entry equals candidate.
	 */
	private boolean isPreferredLocation(HashMap<?, ?> preferredLocations, String siteName, String candidate)
	{
		String preferredLoc =  (String) preferredLocations.get(siteName);
		return (preferredLoc != null && preferredLoc.equals(candidate));
		
	}
	private boolean isOffLineStoreLocation(Set<String> storeLocs, String candidate )
	{	
		if(storeLocs.contains(candidate))
		{
			return true;
		}
		return false;
	}	


	/**
	 * Plain factory that passes every argument straight to the ConvertJob constructor.
	 */
	@Override
	public ConvertJob createConversionJob(String location, FCSParams fcsParams, BusinessObjectProxy physicalDoc, String relativePath, String id) 
	{
		return new ConvertJob(location, fcsParams, physicalDoc, relativePath, id);
	}

	@Override
	public ArrayList<ConvertJob> getConversionJobs() 
	{
		// Returns a copy and then empties the queue, so a second call with no apply in between
		// returns an empty list.
		ArrayList<ConvertJob> allCJs = new ArrayList<ConvertJob>();
		allCJs.addAll(this.convertJobs);
		this.convertJobs.clear();
		return allCJs;
	}
	/**
	 * Drops inactive stores first, then prefers the location mapped to prefLoc, then takes the
	 * first remaining one, and finally falls back to prefLoc itself unless it is inactive. For
	 * example, with online [L1,L2], L1 inactive and the map giving L3, the filtered list is [L2],
	 * nothing matches, and the result is L2.
	 */
	private String getPreferredLocation(BusinessObjectWithSelect boWS, String filename, String format, String prefLoc) {
		// The empty string means "not found yet" and is the value returned when no store is
		// usable.
		String location = "";

		StringList onlineStockLocations = boWS.getSelectDataList(StructureExpand.expensivefileselects[0].replace("format2", "format2["+ format +"]").replace("file.", "file["+ filename+"]."));
		
		List<String> filteredSL = new ArrayList<String> ();
		for(int i = 0; i < onlineStockLocations.size(); i++)
		{
			//skip offline store locations
			if(!isOffLineStoreLocation(this._idxCtx.getInactiveStoresLocations(), (String)onlineStockLocations.elementAt(i)) )
			{
				filteredSL.add((String)onlineStockLocations.elementAt(i));
			}
		}

		for(String loc: filteredSL)
		{
			//if loc is the preferred, return it. 
			if(isPreferredLocation(this._idxCtx.getPreferredLocations(), prefLoc, loc))
			{
				location = loc;
				break;
			}
		}
		////if preferred not found, take anyone on line
		if(location.isEmpty())
		{
			if(filteredSL.size()>0)
			{
				location = filteredSL.get(0);
			}
			else // if no alternative except the master on the mastersite
			{
				//if master is offline
				if(isOffLineStoreLocation(this._idxCtx.getInactiveStoresLocations(), prefLoc))
				{
					location = "";		//no way to fetch files
				}
				else
				{
					location = prefLoc;
				}
			}	
		}
		return location;
	}

}
