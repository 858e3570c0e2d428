/*
 * Builds an index document from a record by combining a document creator with a fixed array of
 * modules, and gathers structure consolidation rules from both. buildDoc keeps only modules whose
 * isApplying accepts the type and record, calls doPush on each, has the creator build the
 * document, then applies each module in array order. Conversion jobs from the file indexing and
 * octree modules move into the shared FCS submitter as each module finishes. buildInternalDocument
 * uses no modules and only adds tenant and security metas.
 */
package com.calnera.search.index.docbuilder;

import com.lanvebex.search.index.rule.StructureRule;
import com.exalead.papi.helper.Document;
import com.calnera.search.index.docbuilder.init.IDocumentCreator;
import com.calnera.search.index.docbuilder.module.AbsModule;
import com.calnera.search.index.docbuilder.module.IConvertJobManager;
import com.calnera.search.index.docbuilder.module.StructureModule;
import com.calnera.search.index.docbuilder.module.expand.DECOctreeModule;
import com.calnera.search.index.docbuilder.module.expand.OctreeModule;
import com.calnera.search.index.docbuilder.module.fileindexing.FileIndexingModule;
import com.calnera.search.index.helper.FCSBopsSubmitter;
import com.calnera.search.index.helper.StructureGraph;
import com.calnera.search.index.impl.Record;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocumentBuilder
 {
  static final Logger logger = LoggerFactory.getLogger(DocumentBuilder.class);
  /**
   * Order matters: rule gathering and module application both follow this array's order.
   */
  protected final AbsModule[] _allModule;
  protected final IDocumentCreator _docCreator;


  public DocumentBuilder(AbsModule[] allMod, IDocumentCreator docCreator)
   {
    _allModule = allMod;
    _docCreator = docCreator;
   }

  /**
   * Creator rules come first, then each module's rules in module order; a null or empty array adds
   * nothing, and with no rules at all the result is an empty array.
   */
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

  /**
   * Returns null when the record has no physicalid or the creator throws or returns null. A module
   * that throws is logged and skipped, so the document may come back with only some modules
   * applied.
   */
  public Document buildDoc(StructureGraph.DocumentType type, Record rec, Map<Object, Object> datas, FCSBopsSubmitter jobFCS)
   {
    String phyid = rec.getSelectData("physicalid");
    if ((phyid == null) || (phyid.isEmpty()))
     {
      logger.warn("Record without phyid ! document is skipped");
      return null;
     }

    // The applicable set is fixed once here so the same modules are pushed and then applied.
    ArrayList<AbsModule> modulesApplicable = new ArrayList<AbsModule>();
    for (AbsModule mod : _allModule)
     {
      if (mod.isApplying(type, rec))
       modulesApplicable.add(mod);
     }

    // Each applicable module declares its push before the document is created
    StructureModule.PushingFilter[] tabPushingFilter = new StructureModule.PushingFilter[modulesApplicable.size()];
    for (int i = 0; i < modulesApplicable.size(); i++)
     tabPushingFilter[i] = modulesApplicable.get(i).doPush(type, rec);

    Document doc = null;
    try
     {
      doc = _docCreator.createDocument(type, rec, datas);
     }
    catch (Exception e)
     {
      logger.info("doc creator exception for id (" + phyid + ")");
      return null;
     }

    if (doc == null)
     {
      logger.info("doc creator returns null for id (" + phyid + ")");
      return null;
     }

    for (AbsModule mod : modulesApplicable)
     {
      try
       {
        mod.apply(type, rec, doc);
        // Only these three module classes are asked for conversion jobs, and each is cast to
        // IConvertJobManager.
        if ((mod instanceof FileIndexingModule) || (mod instanceof OctreeModule) || (mod instanceof DECOctreeModule)) // add fcs job
         {
          ArrayList fcsJob = ((IConvertJobManager)mod).getConversionJobs();
          if ((fcsJob != null) && (fcsJob.isEmpty() == false))
           {
            jobFCS.addAllJobs(fcsJob);
            // Emptying the list after handing its jobs to jobFCS keeps a later call that sees the
            // same list from submitting them again.
            fcsJob.clear();
           }
         }
       }
      catch (Exception e)
       {
        logger.info("Failed to apply module [" + mod.getModuleName() + "]) for document [" + doc.getUri() + "] reason : " + e.getMessage());
       }
     }
    return doc;
   }

  public Document buildInternalDocument(String docName, String tenant)
   {
    Document doc = _docCreator.createInternalDocument(docName, "");
    if (doc == null)
     return null;
    doc.addMeta("tenant", tenant);
    doc.addMeta("security", "Everybody");
    return doc;
   }
 }
