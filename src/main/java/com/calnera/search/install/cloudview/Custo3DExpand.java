/*
 * Adds 3D part handling to the "sxiap" pipeline of the "sximodel" analysis config over the MAMI
 * client, given a host in args[0] and a base port in args[1]. The tool fetches the whole analysis
 * config list once and edits that one object in memory. It puts a fresh CGR document processor
 * first in the pipeline and makes sure the standard parts merger lists the octree, CGR and
 * raw-matrix parts among its part-specific contexts. Only the final set call sends anything back,
 * so the server sees either every edit or none of them. The process exits with status 0 on success
 * and 1 on any exception.
 */
package com.calnera.search.install.cloudview;

import com.exalead.cloudview.mami.client.MAMIClient;
import com.exalead.cloudview.mami.client.MAMIClientFactory;
import com.exalead.indexing.analysis.v10.AnalysisConfig;
import com.exalead.indexing.analysis.v10.AnalysisConfigList;
import com.exalead.indexing.analysis.v10.AnalysisPipeline;
import com.exalead.indexing.analysis.v10.CGRDocumentProcessor;
import com.exalead.indexing.analysis.v10.DocumentProcessor;
import com.exalead.indexing.analysis.v10.SetAnalysisConfigList;
import com.exalead.indexing.analysis.v10.StandardPartsMerger;
import com.exalead.mercury.mami.helper.v10.core.AnalysisConfigListHelper;

import exa.bee.StringValue;

import java.util.List;

public class Custo3DExpand {
	

    public static final String DOC_PROC_NAME = "OctreeDocProc";
    public static final String DOC_PROC_CLASS_ID = "com.exalead.indexing.analysis.processors.CGRDocumentProcessor";
    public static final String DOC_PROC_PART_CGR = "PartCGR";
    public static final String DOC_PROC_PART_OCTREE = "PartOctree";
    public static final String SXI_MODEL = "sximodel";
    public static final String SXI_AP = "sxiap";
    public static final String PART_CGR = "cgr";
    public static final String PART_RAW_MATRIX = "matrixtxt";
    public static final String PART_OCTREE = "octreebin";
    public static final String META_IDENTIFIER = "physicalid";

    public static void main (String[] args) {
        
        try {
            int base_port = Integer.parseInt(args[1]);
            // the MAMI gateway listens on base port + 11
            String addr = "http://" + args[0] + ":" + (base_port + 11);
            
            MAMIClient client = MAMIClientFactory.build(addr);
            AnalysisConfigList configList = client.getMAMIManagers().getIndexingManager().getAnalysisConfigList();
            AnalysisConfigListHelper helper = new AnalysisConfigListHelper(configList);
            // If either lookup yields null, the next dereference throws and the run exits with
            // status 1 without changing the server.
            AnalysisConfig sxiConfig = helper.getAnalysisConfig(SXI_MODEL);
            AnalysisPipeline sxiPipeLine = sxiConfig.getAnalysisPipelineByName(SXI_AP);
            
            AnalysisPipeline pipeline = sxiPipeLine;
                
            //remove first, then add to the first
            System.out.println("Adding new plugin...");
            
            List<DocumentProcessor> docProcList = pipeline.getDocumentProcessor();
            DocumentProcessor oldOctreeDocProc = null;
            // Names are compared case-insensitively, and only the first match is removed. A rerun
            // therefore replaces the processor this tool added before instead of stacking a second
            // copy.
            for (DocumentProcessor dp : docProcList) {
                if (dp.getName().equalsIgnoreCase(DOC_PROC_NAME)) {
                    oldOctreeDocProc = dp;
                    break;
                }
            }
            if (oldOctreeDocProc != null) {
                docProcList.remove(oldOctreeDocProc);
            }
            DocumentProcessor docProc = (new CGRDocumentProcessor())
                        .withName(DOC_PROC_NAME)
                        .withPartCGR(PART_CGR)
                        .withPartOctree(PART_OCTREE)
                        .withDocIdentifyer(META_IDENTIFIER)
                        ;
            // Index 0 places the new processor ahead of every existing document processor in the
            // pipeline.
            docProcList.add(0, docProc);
            System.out.println("OK !");
            
            System.out.println("Customization of standard part merger...");
            // The cast throws if the processor found under this name is not a StandardPartsMerger,
            // and that failure exits with status 1.
            StandardPartsMerger spm = (StandardPartsMerger) pipeline.getDocumentProcessorByName("standard_parts_merger");
            StandardPartsMerger.PartSpecificContexts partContexts = spm.getPartSpecificContexts();
            List<StringValue> contexts = partContexts.getStringValue();
            
            // Each of the three scans tests one exact, case-sensitive value, so a part already
            // present is never added twice and a second run leaves the list as it is.
            boolean octreeIsIn = false;
            for (StringValue sv : contexts) {
                if (PART_OCTREE.equals(sv.getValue())) {
                    octreeIsIn = true;
                    break;
                }
            }
            boolean cgrIsIn = false;
            for (StringValue sv : contexts) {
                if (PART_CGR.equals(sv.getValue())) {
                    cgrIsIn = true;
                    break;
                }
            }
            boolean rawMatrixIsIn = false;
            for (StringValue sv : contexts) {
                if (PART_RAW_MATRIX.equals(sv.getValue())) {
                    rawMatrixIsIn = true;
                    break;
                }
            }
            // Missing entries are appended in a fixed order: octreebin, then cgr, then matrixtxt.
            if (!octreeIsIn) {
                contexts.add(new StringValue(PART_OCTREE));
            }
            if (!cgrIsIn) {
                contexts.add(new StringValue(PART_CGR));
            }
            if (!rawMatrixIsIn) {
                contexts.add(new StringValue(PART_RAW_MATRIX));
            }
            partContexts.setStringValue(contexts);
            spm.setPartSpecificContexts(partContexts);
            
            
            System.out.println("OK !");
            
            System.out.println("Apply configuration...");
            // The request carries the whole fetched config list, with the pipeline edits above
            // already applied to it.
            SetAnalysisConfigList setConfigRequest = new SetAnalysisConfigList();
            setConfigRequest.setAnalysisConfigList(configList);
            client.getMAMIManagers().getIndexingManager().setAnalysisConfigList(setConfigRequest);
            System.out.println("OK !");
        }
        catch (Exception ex) {
            System.out.println("Failed to customize: " + ex.getMessage());
            ex.printStackTrace();
            System.exit(1);
        }
        
        System.exit(0);
    }
}
