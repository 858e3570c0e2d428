/*
 * Decides whether a business object record is a DEC representation with a CGR file and, if so,
 * queues an octree conversion job for that file and links the record's document to an octree
 * document. isApplying checks, in order, a tenant environment flag, the REP expand type, two
 * crawler config flags and the presence of a CGR format. apply then resolves the file's format
 * index, size, prefix and an online store location, builds a file proxy and a target name, and
 * appends a ConvertJob to an instance list. getConversionJobs hands that list over and empties it,
 * so jobs pile up between its calls.
 */
package com.calnera.search.index.docbuilder.module.expand;

import com.calnera.search.index.docbuilder.helper.graph.ISDCGraphDescriptor;
import com.lanvebex.search.index.rule.StructureRule;
import com.calnera.search.index.docbuilder.helper.rule.ISDCRuleGenerator;
import com.exalead.cloudview.consolidationapi.PushAPITransformationHelpers;
import com.exalead.papi.helper.Document;
import com.calnera.search.index.config.Config;
import com.calnera.search.index.config.CrawlerConfig;
import com.calnera.search.index.docbuilder.module.IConvertJobManager;
import com.calnera.search.index.docbuilder.module.StructureModule;
import com.calnera.search.index.docbuilder.module.format.StructureFormat;
import com.calnera.search.index.file.converter.ConverterFactory;
import com.calnera.search.index.flattening.PathElementMQL;
import com.calnera.search.index.helper.ConvertJob;
import com.calnera.search.index.helper.FCSParams;
import com.calnera.search.index.helper.StructureGraph;
import com.calnera.search.index.impl.IndexingServiceXL;
import com.calnera.search.index.impl.Record;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectProxy;
import matrix.db.BusinessObjectWithSelect;
import matrix.util.StringList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DECOctreeModule extends DECExpandModule implements IConvertJobManager {
	
    private static final Logger logger = LoggerFactory.getLogger(OctreeModule.class);
	/**
	 * Jobs queued by each successful apply and held until getConversionJobs drains them.
	 */
	private ArrayList<ConvertJob> convertJobs = new ArrayList<ConvertJob>();
	/**
	 * Static, so it is filled once at class load and shared by every instance for the single
	 * select call in apply.
	 */
	private static StringList selectStmts = new StringList();

	
	static 
	{
		// the following paths are needed to retrieve info about locations
		selectStmts.add(StructureExpand.expensivefileselects[0]);
		// Index 0 feeds the location list read in getPreferredLocation; index 1 feeds the
		// per-location file path read after the location is chosen.
		selectStmts.add(StructureExpand.expensivefileselects[1]);
	}

	public DECOctreeModule(ISDCRuleGenerator ruleGen, ISDCGraphDescriptor graphDesc) {
		super(ruleGen, graphDesc);
	}

	@Override
    public StructureRule.SDCRule[] getSDCRule()  throws Exception 
    {
		
		// One rule is built per entry, so rule ids run OctreeDEC_0 to OctreeDEC_3 in this array
		// order.
		String[] types = {"MCAD Component","CATIA V4 Model", "CATIA CGR", "CATShape"};
		StructureRule.SDCRule[] rules = new StructureRule.SDCRule[types.length];
		for (int i=0; i<types.length; i++)
		{
			// Path goes from the typed object across a Viewable relation to a CgrViewable object,
			// then takes a custom "octree" step.
			PathElementMQL[] path = new PathElementMQL[] { new PathElementMQL.PathElementMQLConnection(StructureGraph.ConnectionType.FROM, StructureGraph.DocumentType.BO, types[i], StructureGraph.DocumentType.REL, "Viewable"),
					new PathElementMQL.PathElementMQLConnection(StructureGraph.ConnectionType.TO, StructureGraph.DocumentType.REL, "Viewable", StructureGraph.DocumentType.BO, "CgrViewable"),
					new PathElementMQL.PathElementMQLCustom("octree",StructureGraph.Direction.NORMAL)};
			rules[i] = _ruleGen.createRuleAddMetaAndAllParts("OctreeDEC_"+i, StructureGraph.DocumentType.BO, types[i], StructureExpand.META_CV_TYPECODE, StructureExpand.META_CV_TYPECODE, path);  
		}
		return rules;
    }

	@Override
    public boolean isApplying(StructureGraph.DocumentType documentType, Record record)
	{
		try
		{
			// On tenant contexts octree is opt-in: ENABLE_OCTREE_CLOUD must be exactly "1"; if it
			// is unset or has any other value, the module does not apply.
			if(_ctx.isTenant()) 
			{
				String s = System.getenv("ENABLE_OCTREE_CLOUD");
				if (s == null || (!s.contentEquals("1")))
					return false;
			}
			if (computeExpandType(documentType, record) != StructureExpand.ExpandType.REP)
				return false;

			// The config is only fetched once the record is known to be a REP expand.
			CrawlerConfig conf = (CrawlerConfig) Config.getInstance(_ctx, Config.ConfigType.CrawlerConfig);
			if (conf.isDoOctree() == false)
				return false;
			if (conf.doFileIndexing() == false)
				return false;
	
			StructureFormat.CGRType real_format = getObjectType(record);
			if (real_format == StructureFormat.CGRType.REP_DEC)
				return true;
			else
				return false;
		}
		catch(Exception e)
		{
			// Any exception from these checks, such as a config lookup or a record read, is logged
			// and treated as not applying.
			logger.info("isApplying failed : " + e.getMessage());
			return false;
		}
	}
	
    /**
     * Returns REP_DEC as soon as any format equals "CGR" exactly (case-sensitive); returns null
     * when none does, including for an empty list.
     */
    private StructureFormat.CGRType getObjectType(Record record)
    {
		// a CGR format among the file formats means a DEC representation
        StringList formats = record.getSelectDataList(StructureExpand.fileselects[0]);
		for (int i=0; i<formats.size(); i++)
		{
			if ( ((String)formats.elementAt(i)).contentEquals("CGR"))
				return StructureFormat.CGRType.REP_DEC;
		}
		return null;
	}

	@Override
    public void apply(StructureGraph.DocumentType documentType, Record record, Document doc) throws Exception 
    {
		// ensure we are applying
		StructureFormat.CGRType sel = getObjectType(record);
		// apply re-runs the format check itself, so a call that skipped isApplying fails here
		// instead of queuing a job.
		if (sel != StructureFormat.CGRType.REP_DEC)
			throw new Exception("should never end up here id:" + record.getSelectData("physicalid"));


		ArrayList<String> octree_filelist = new ArrayList<String>();

		StringList formats = record.getSelectDataList(StructureExpand.fileselects[0]);
		StringList files = record.getSelectDataList(StructureExpand.fileselects[1]);
		String physicalId = record.getSelectData("physicalid");
		CrawlerConfig conf = (CrawlerConfig) Config.getInstance(_ctx, Config.ConfigType.CrawlerConfig);

		// for the given sel, locate the index of its format
		int location_index = formats.size();
		for (int i=0; i<formats.size(); i++)
		{
			if ( ((String)formats.elementAt(i)).contentEquals(sel.toString()))
			{
				location_index = i;
				break;
			}
		}
		if (location_index == formats.size())
			throw new Exception("should never end up here (2) id:" + record.getSelectData("physicalid"));
		
		// Format and file name are read at the same index, so the two select lists are treated as
		// parallel.
		String format = (String)formats.elementAt(location_index);
		String filename = (String)files.elementAt(location_index);

		// Select templates are narrowed to this file: "format2" becomes "format2[CGR]" and "file."
		// becomes "file[a.cgr]." for format CGR and file a.cgr. Long.valueOf throws if the size is
		// missing or not numeric.
		Long filesize = Long.valueOf(record.getSelectData( StructureExpand.fileselects[2].replace("format2", "format2["+format+"]").replace("file.","file["+filename+"].")));
		String prefix = record.getSelectData( StructureExpand.fileselects[3].replace("format2", "format2["+format+"]").replace("file.","file["+filename+"]."));
		
		String selReal = "";
		BusinessObject obj = new BusinessObject(physicalId);
		obj.open(_ctx);	
		BusinessObjectWithSelect objectSel = obj.select(_ctx, selectStmts);

		String location = getPreferredLocation(objectSel,filename,format,prefix);

		// With no usable location, the record fails and no job is queued.
		if(location==null ||location.isEmpty())
			throw new Exception("File not synchronzied to any online store or location! id="+physicalId+" file="+filename);

		// prefix;location
		selReal = prefix + ";" + location;
		// Proxy is keyed by physical id, format, file name and "<physicalId>/<format>"; its size
		// comes from the select above.
		BusinessObjectProxy fileproxy = new BusinessObjectProxy(physicalId, format, filename, physicalId + "/" + format, false, false);
		fileproxy.setSize(filesize);
		// The third replacement also narrows "locationfile" to the chosen location, so this is the
		// stored path in that location.
		String fn = objectSel.getSelectData( StructureExpand.expensivefileselects[1].replace("format2","format2["+format+"]").replace("file.","file["+filename+"].").replace("locationfile", "locationfile["+location+"]"));
		// Keeps the text from the last '/' on, slash included; with no slash the whole path is
		// kept, e.g. "ab/x12.tmp" gives "/x12.tmp".
		int idx = fn.lastIndexOf('/');
		if(idx==-1)
			idx=0;
		fn=fn.substring(idx);

		// change ending of fn, with filename (but keep name  of file)
		if(fn.indexOf('.')!=-1)
		{
			// Keeps the stored name up to its first '.' and takes the extension after the last '.'
			// of filename, e.g. "/x12.tmp" with "part.cgr" gives "/x12.cgr"; filename must contain
			// a '.', or substring(-1) throws.
			String endpart = filename.substring(filename.lastIndexOf('.'));
			String startpart = fn.substring(0,fn.indexOf('.'));
			fn = startpart + endpart;
		}
		// With the slash removed, the job target becomes "<physicalId>/x12.cgr".
		if(fn.startsWith("/"))
			fn = fn.substring(1); // removes /

		octree_filelist.add(fn);

		// octree conversion parameters
		FCSParams fcsparams = new FCSParams(ConverterFactory.ConversionType.OCTREE, null, "1");

		// store result somewhere we will go and pickup later
		convertJobs.add(createConversionJob(selReal, fcsparams, fileproxy, physicalId+"/"+fn, physicalId));

		doc.addCustomDirective("pushserver_urls", IndexingServiceXL.makeIndexingService(conf).getServerSpec("default"));

		// add link to octree document in the main document
	    String uriOctreePart = _graphDesc.createURI(StructureGraph.DocumentType.OCTREE,physicalId, _tenant);
		String pred = "octree";
		PushAPITransformationHelpers.addArcTo(doc, pred, uriOctreePart);
	}

	@Override
    public String getModuleName() 
    {
		return "Octree DEC";
	}

	
	@Override
	public StructureModule.PushingFilter doPush(StructureGraph.DocumentType documentType, Record record) {
		return StructureModule.PushingFilter.PUSH_IN_CV;
	}

	/**
	 * Drops locations listed as inactive stores, then returns the first remaining one equal to the
	 * preferred location mapped to prefix. Otherwise it returns the first remaining one, or "" if
	 * none remain. E.g. locations [A,B,C], inactive {A}, prefix mapped to C gives C; prefix
	 * unmapped gives B; all inactive gives "".
	 */
	private String getPreferredLocation(BusinessObjectWithSelect objectSel,String filename,String format,String prefix) 
	{
		String fn="";
		StringList locsSel = objectSel.getSelectDataList(StructureExpand.expensivefileselects[0].replace("format2","format2["+format+"]").replace("file.","file["+filename+"]."));
		//Remove offline store path
		List<String> storedLocsSel= new ArrayList<String>();
		for(int i=0; i<locsSel.size(); i++)
		{
			if(!isOffLineStoreLocation(_idxCtx.getInactiveStoresLocations(),(String)locsSel.elementAt(i)))
				storedLocsSel.add((String)locsSel.elementAt(i));
		}
		for(String el: storedLocsSel)
		{
			if(isPreferredLocation(_idxCtx.getPreferredLocations(), prefix,el))
			{
				fn=el;
				break;
			}
		}
		if(fn.isEmpty())
		{
			if(storedLocsSel.size()>0)
				fn=storedLocsSel.get(0);
			else if(isOffLineStoreLocation(_idxCtx.getInactiveStoresLocations(),prefix))
				fn="";
		}
		return fn;
	}

	private boolean isPreferredLocation(HashMap<?,?> preferredLocations, String prefix, String el) {
		// An unmapped prefix yields null and so never matches.
		String s = (String)preferredLocations.get(prefix);
		return s!=null && s.equals(el);
	}

	/**
	 * Exact string membership: a location is offline only if it appears verbatim in the set.
	 */
	private boolean isOffLineStoreLocation(Set<String> locations,String element) {
		if( locations.contains(element))
			return true;
		return false;
	}

	@Override
	public ConvertJob createConversionJob(String selReal, FCSParams fcsparams, BusinessObjectProxy fileproxy, String fn, String physicalId) {
		return new ConvertJob(selReal, fcsparams, fileproxy, fn, physicalId);
	}

	/**
	 * Returns a copy and then clears the internal list, so each job is handed out once; a second
	 * call with no apply in between returns an empty list.
	 */
	@Override
	public ArrayList<ConvertJob> getConversionJobs() {
		// pass away the conversion jobs.
		ArrayList<ConvertJob> list = new ArrayList<ConvertJob>();
		list.addAll(this.convertJobs);
		this.convertJobs.clear();
		return list;
	}



}
