/*
 * Builds index documents where the modules to apply come from the record type's configuration
 * rather than from each module's own isApplying check. Modules are held by name; the superclass
 * array holds the same modules so getAllConsolidationRule sees them all. buildDoc looks up the
 * type configuration in datas under the record's "type" value, collects module names from its
 * "sdccode" constant fields, creates the document, applies those modules, then runs the file
 * indexing and octree modules when configured and applicable, moving their conversion jobs into
 * the FCS submitter. Without a type configuration the creator's document is returned with no
 * modules applied.
 */
package com.calnera.search.index.docbuilder;

import com.lanvebex.search.index.rule.StructureRule;
import com.exalead.papi.helper.Document;
import com.calnera.search.index.config.Field;
import com.calnera.search.index.config.LatticeObjectIndexedType;
import com.calnera.search.index.docbuilder.init.IDocumentCreator;
import com.calnera.search.index.docbuilder.module.AbsModule;
import com.calnera.search.index.docbuilder.module.IConvertJobManager;
import com.calnera.search.index.helper.FCSBopsSubmitter;
import com.calnera.search.index.helper.StructureGraph;
import com.calnera.search.index.impl.Record;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import matrix.util.StringList;

public class DocumentBuilderSDCCode extends DocumentBuilder
 {
  /**
   * Module lookup by name, used for both the sdccode names and MODULES_TO_CALL_FOR_CONVERSION.
   */
  private HashMap<String, AbsModule> _allMods;

  public DocumentBuilderSDCCode(HashMap<String, AbsModule> allMods, IDocumentCreator docCreator)
   {
    // The array follows HashMap iteration order, so module rules in getAllConsolidationRule do not
    // follow the order entries were put in the map.
    super(allMods.values().toArray(new AbsModule[allMods.size()]), docCreator);
    _allMods = allMods;
   }

  /**
   * Modules found under these names are cast to IConvertJobManager after being applied; a name
   * absent from the map is skipped.
   */
  private final String[] MODULES_TO_CALL_FOR_CONVERSION = {"fileindexing", "octree", "decoctree"};
  
  @Override
  public StructureRule.SDCRule[] getAllConsolidationRule() throws Exception
   {
    ArrayList<StructureRule.SDCRule> allRule = new ArrayList<StructureRule.SDCRule>();

    StructureRule.SDCRule[] rules = _docCreator.getBasicRules();
    if ((rules != null) && (rules.length > 0))
     allRule.addAll(Arrays.asList(rules));

    for (AbsModule mod : _allModule)
     {
      rules = mod.getSDCRule();
      if ((rules == null) || (rules.length == 0))
       continue;
      for (StructureRule.SDCRule rule : rules)
       allRule.add(rule);
     }
    return allRule.toArray(new StructureRule.SDCRule[allRule.size()]);
   }

  @Override
  public Document buildDoc(StructureGraph.DocumentType type, Record rec, Map<Object, Object> datas, FCSBopsSubmitter jobFCS)
   {
    String phyid = rec.getSelectData("physicalid");
    if ((phyid == null) || (phyid.isEmpty()))
     {
      logger.warn("Record without phyid ! document is skipped");
      return null;
     }

    StringList todo = new StringList(); // Names of the modules referenced by the type's sdccode fields

    String strType = rec.getSelectData("type");
    if ((strType == null) || (strType.isEmpty()))
     {
      logger.warn("Record without type ! document (" + phyid + ") is skipped");

      return null;
     }
    // datas maps type names to their configuration; any other kind of value under this key fails
    // the cast.
    LatticeObjectIndexedType typeConf = (LatticeObjectIndexedType)datas.get(strType);
    if (typeConf == null)
     {
      Document doc = null;

      try
       {
        doc = _docCreator.createDocument(type, rec, datas);
       }

      catch (Exception e)
       {
        e.printStackTrace();
       }

      return doc;
     }
    for (Field field : typeConf.fieldsWithConstValues())
     {
      if ("sdccode".equals(field.getName()))
       {
        // The module name is whatever follows the first "CONST:", e.g. "CONST:octree" gives
        // "octree"; without "CONST:" indexOf returns -1 and the text from index 5 is used.
        String reste = field.getSelectable().substring(field.getSelectable().indexOf("CONST:") + "CONST:".length());
        if (!todo.contains(reste))
         todo.add(reste);
       }
     }

    Document doc = null;

    try
     {
      doc = _docCreator.createDocument(type, rec, datas);
     }
    catch (Exception e)
     {
      logger.warn("doc creator exception for id (" + phyid + ")", e);
      return null;
     }

    if (doc == null)
     {
      logger.warn("doc creator returns null for id (" + phyid + ")");
      return null;
     }

    // Modules run in the order their fields were listed; empty or unknown names are skipped and a
    // failing module is logged without stopping the others.
    for (int i = 0; i < todo.size(); i++)
     { //Add special directive matching the current selectable

      String modName = (String)todo.elementAt(i);
      if ((modName == null) || (modName.isEmpty()))
       continue;
      AbsModule mod = _allMods.get(modName);
      if (mod == null)
       continue;
      try
       {
        mod.apply(type, rec, doc);
       }
      catch (Exception e)
       {
        String moduleName = mod.getModuleName();
        if ((moduleName == null) || (moduleName.isEmpty()))
         moduleName = "module name unknown";
        String docUri = doc.getUri();
        if ((docUri == null) || (docUri.isEmpty()))
         docUri = "uri empty";
        logger.info("Failed to add special directive " + modName + " (Module: [" + moduleName + "]) for document [" + docUri + "] reason : " + e.getMessage());
       }
     }
    
    //Add predefined module (for FCS) if needed
    for( String modName : MODULES_TO_CALL_FOR_CONVERSION)
    {
    	AbsModule mod = _allMods.get(modName);
    	if(mod==null) //if not defined into config
    		continue;
    	
    	try
           {
            // Unlike the base class, this three-argument isApplying also receives datas.
            if(mod.isApplying(type, rec, datas) == false)
              continue; //Skip directly to the next one
            
            mod.apply(type, rec, doc);
            
	        ArrayList fcsJob = ((IConvertJobManager)mod).getConversionJobs();
	        if ((fcsJob != null) && (fcsJob.isEmpty() == false))
	         {
	          jobFCS.addAllJobs(fcsJob);
	          fcsJob.clear();
	         }
           }
          catch (Exception e)
           {
            logger.info("Failed to apply for FCS (Module: [" + modName + "]) for document [" + doc.getUri() + "] reason : " + e.getMessage());
           }
    }
    
    return doc;
   }
 }
