/*
 * Sets analyzer thread counts for one or two build groups through a CloudView MAMI client. main
 * sets the count to half the machine's processors, describes each build group from the arguments,
 * and passes the list to update. For each group, update sets the consolidation config's nbThreads
 * and then the thread count of the indexing config's analysis policy. A failure is reported for
 * that group and the loop carries on.
 */
package com.calnera.search.install.cloudview;

import com.exalead.cloudview.mami.client.MAMIClient;
import com.exalead.cloudview.mami.client.MAMIClientFactory;
import com.exalead.mercury.mami.consolidation.service.ConsolidationManager;
import com.exalead.mercury.mami.consolidation.v10.ConsolidationConfig;
import com.exalead.mercury.mami.consolidation.v10.ConsolidationConfigList;
import com.exalead.mercury.mami.consolidation.v10.SetConsolidationConfigList;
import com.exalead.mercury.mami.indexing.service.IndexingManager;
import com.exalead.mercury.mami.indexing.v10.AnalysisPolicy;
import com.exalead.mercury.mami.indexing.v10.AutomaticAnalysisPolicy;
import com.exalead.mercury.mami.indexing.v10.FixedThreadsAnalysisPolicy;
import com.exalead.mercury.mami.indexing.v10.IndexingConfig;
import com.exalead.mercury.mami.indexing.v10.IndexingConfigList;
import com.exalead.mercury.mami.indexing.v10.PerSliceAnalysisPolicy;
import com.exalead.mercury.mami.indexing.v10.SetIndexingConfigList;

import java.util.ArrayList;
import java.util.List;

public class UpdateNumAnalyzers{

    private static final String DEFAULT_CONSOLIDATION = "sxiconsolidation";
    private static final String DEFAULT_INDEXINGCONFIG = "sxiic";

    /**
     * A plain holder that main fills in. update reads only hostname and nbAnalyzers, and the
     * consolidation suffix comes from the group's position in the list.
     */
    static class BuildGroupDescription{
        String hostname;
        String id;
        int nbAnalyzers;
        int basePort;
    }

    /**
     * Looks up the consolidation config named DEFAULT_CONSOLIDATION plus the index suffix, so
     * suffix "1" selects "sxiconsolidation1". If that config is absent, it is skipped silently and
     * nothing is written.
     */
    private void updateConsolidation(MAMIClient mami, String indexid, int nbanalyzers) throws Exception{
        ConsolidationManager cmgr = mami.getMAMIManagers().getConsolidationManager();
        ConsolidationConfigList clist = cmgr.getConsolidationConfigList();
        String configname=DEFAULT_CONSOLIDATION+indexid;
        ConsolidationConfig ccfg = clist.getConsolidationConfigByName(configname);
        if (ccfg != null){
            System.out.println("Update consolidation '"+ configname + "' with aggregation nbThreads="+nbanalyzers);
            ccfg.setNbThreads(nbanalyzers);
            cmgr.setConsolidationConfigList(new SetConsolidationConfigList().withConsolidationConfigList(clist));
        }
    }


    /**
     * Changes the thread count on whichever of the three listed analysis policy types the sxiic
     * config uses. Each branch casts to its own type to reach setNbThreads. The list is saved only
     * inside a matching branch, so a missing config or any other policy type leaves the server
     * unchanged.
     */
    private void updateIndexingConfig(MAMIClient mami, int nbanalyzers) throws Exception{
        IndexingManager im = mami.getMAMIManagers().getIndexingManager(); 
        IndexingConfigList iclist = im.getIndexingConfigList();

        IndexingConfig icfg=iclist.getIndexingConfigByName(DEFAULT_INDEXINGCONFIG);
        if (icfg != null){
            System.out.println("Update indexing '"+ DEFAULT_INDEXINGCONFIG + "' with analyzer nbThreads="+nbanalyzers);
            AnalysisPolicy policy = icfg.getAnalysisPolicy();

            if (policy instanceof FixedThreadsAnalysisPolicy )
            {
                System.out.println("Found FixedThreadsAnalysisPolicy");
                FixedThreadsAnalysisPolicy f_nbthread = (FixedThreadsAnalysisPolicy)policy;
                f_nbthread.setNbThreads(nbanalyzers);
                im.setIndexingConfigList(new SetIndexingConfigList().withIndexingConfigList(iclist));
            }
            else if (policy instanceof AutomaticAnalysisPolicy )
            {
                System.out.println("Found AutomaticAnalysisPolicy");
                AutomaticAnalysisPolicy a_nbthread = (AutomaticAnalysisPolicy)policy;
                a_nbthread.setNbThreads(nbanalyzers);
                im.setIndexingConfigList(new SetIndexingConfigList().withIndexingConfigList(iclist));
            }
            else if (policy instanceof PerSliceAnalysisPolicy )
            {
                System.out.println("Found PerSliceAnalysisPolicy");
                PerSliceAnalysisPolicy p_nbthread = (PerSliceAnalysisPolicy)policy;
                p_nbthread.setNbThreads(nbanalyzers);
                im.setIndexingConfigList(new SetIndexingConfigList().withIndexingConfigList(iclist));
            }
            else {
                System.out.println("Skip nbThreads update, incompatible analysis policy");
            }

        }


    }


    /**
     * indexid counts list positions from 0, so the first group uses suffix "0" and the second "1",
     * whatever their id fields hold. An exception in one group is printed and the loop moves on,
     * with indexid still advanced.
     */
    public void update(MAMIClient mami, List<BuildGroupDescription> bgl){
        int indexid=0;
        for(BuildGroupDescription bgd:bgl){
            System.out.println("Update server: "+ bgd.hostname  +" with analyzer nbThread="+bgd.nbAnalyzers );
            try{
                // Both calls sit in the same try, so if the consolidation update throws, the
                // indexing update for that group is skipped too.
                updateConsolidation(mami, indexid + "",bgd.nbAnalyzers);
                updateIndexingConfig(mami, bgd.nbAnalyzers);
            }catch(Exception e) {
                System.out.println("Exception porting .xml files to schema in CloudView" + e);
            }   
            indexid++;

        }
    }

    /**
     * Expects a host and base port, optionally followed by a second host and port. Both groups get
     * availableProcessors / 2 with integer division, so 8 processors give 4 threads and 1
     * processor gives 0.
     */
    public static void main(String[] args){

        List<BuildGroupDescription> bgl=new ArrayList<BuildGroupDescription>();
        int availableAnalyzers = Runtime.getRuntime().availableProcessors();

        System.out.println("number of availableProcessors="+availableAnalyzers);
        BuildGroupDescription bgd=new BuildGroupDescription();
        bgd.hostname=args[0];
        bgd.id="0";
        bgd.basePort=Integer.valueOf(args[1]);
        bgd.nbAnalyzers=availableAnalyzers/2;
        bgl.add(bgd);
        if (args.length>2){
            bgd=new BuildGroupDescription();
            bgd.hostname=args[2];
            bgd.id="1";
            bgd.basePort=Integer.valueOf(args[3]);
            bgd.nbAnalyzers=availableAnalyzers/2;
            bgl.add(bgd);          
        }
        UpdateNumAnalyzers updateAnalyzers = new UpdateNumAnalyzers();          

        System.out.println("Creating MAMI client");
        // Only the first host and port build the client, so both groups are updated through the
        // endpoint at args[0], at the base port plus 11.
        int port=Integer.valueOf(args[1])+11;

        MAMIClient mami = MAMIClientFactory.build("http://"+args[0]+":"+port);
        System.out.println("Working ...http://"+args[0]+":"+port);
        updateAnalyzers.update(mami, bgl);
        System.out.println("Done");


    }
}
