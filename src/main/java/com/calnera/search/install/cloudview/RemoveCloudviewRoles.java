/*
 * Strips a secondary build group from a CloudView deployment through its MAMI management client.
 * main builds the client and calls remove, which first counts Indexing roles and stops when there
 * is at most one. Otherwise it deletes the bg0 Indexing and Index roles from every host, saves the
 * deployment config, and then removes the related indexing config, search logic, analysis config,
 * dictionary, search target, build group, data model and index schema one after another. Each step
 * reads a list from its manager, edits it in memory, and writes the whole list back. A final apply
 * call closes the run.
 */
package com.calnera.search.install.cloudview;

import com.exalead.cloudview.mami.client.MAMIClient;
import com.exalead.cloudview.mami.client.MAMIClientFactory;
import com.exalead.datamodel.mami.service.DataModelManager;
import com.exalead.datamodel.v10.DataModelList;
import com.exalead.datamodel.v10.SetDataModelList;
import com.exalead.dictionary.v10.DictionaryConfigList;
import com.exalead.dictionary.v10.SetDictionaryConfigList;
import com.exalead.indexing.analysis.v10.AnalysisConfig;
import com.exalead.indexing.analysis.v10.AnalysisConfigList;
import com.exalead.indexing.analysis.v10.SetAnalysisConfigList;
import com.exalead.mercury.mami.deploy.service.MercuryDeploymentManager;
import com.exalead.mercury.mami.deploy.v10.BuildGroupConfigList;
import com.exalead.mercury.mami.deploy.v10.SetBuildGroupConfigList;
import com.exalead.mercury.mami.indexing.service.IndexingManager;
import com.exalead.mercury.mami.indexing.v10.IndexSchemaList;
import com.exalead.mercury.mami.indexing.v10.IndexingConfigList;
import com.exalead.mercury.mami.indexing.v10.SetIndexSchemaList;
import com.exalead.mercury.mami.indexing.v10.SetIndexingConfigList;
import com.exalead.mercury.mami.linguistic.service.LinguisticManager;
import com.exalead.mercury.mami.master.v10.ApplyConfiguration;
import com.exalead.mercury.mami.search.service.SearchManager;
import com.exalead.mercury.mami.search.v20.PreviewCommand;
import com.exalead.mercury.mami.search.v20.QueryExpansionCommand;
import com.exalead.mercury.mami.search.v20.SearchAPIConfig;
import com.exalead.mercury.mami.search.v20.SearchAPIConfigList;
import com.exalead.mercury.mami.search.v20.SearchCommand;
import com.exalead.mercury.mami.search.v20.SearchLogicList;
import com.exalead.mercury.mami.search.v20.SearchTargetList;
import com.exalead.mercury.mami.search.v20.SetSearchAPIConfigList;
import com.exalead.mercury.mami.search.v20.SetSearchLogicList;
import com.exalead.mercury.mami.search.v20.SetSearchTargetList;
import com.exalead.mercury.mami.search.v20.SpellCheckCommand;

import exa.bee.deploy.v10.DeploymentConfig;
import exa.bee.deploy.v10.Host;
import exa.bee.deploy.v10.Role;
import exa.bee.deploy.v10.RoleAttribute;
import exa.bee.deploy.v10.SetDeploymentConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class RemoveCloudviewRoles {


    public static void main(String[] args){

       RemoveCloudviewRoles remover = new RemoveCloudviewRoles();
       int port = Integer.valueOf(args[3])+11;
       System.out.println("Creating MAMI client: http://" + args[0] + ":" + port);
       MAMIClient mami = MAMIClientFactory.build("http://" + args[0] + ":" + port);      
       System.out.println("Working ...http://" + args[0] + ":" + port);
       remover.remove(mami);
       System.out.println("Done");
    }
    
    /**
     * Deletes each Indexing or Index role whose buildGroup attribute equals "dana" from the lists
     * returned by each host's getRole. It then writes the fetched config back in one call, even
     * when nothing matched.
     */
    public void removeRoles(MAMIClient mami)
    {
            // remove the Indexing and Index roles
     DeploymentConfig deployConf = mami.getMAMIManagers().getMercuryDeploymentManager().getDeploymentConfig();
     List<Host> listHosts = deployConf.getHost();
     
     for(Host h:listHosts)
     {
       // Removing through the iterator keeps the walk valid while the list shrinks underneath it.
       ListIterator roleIterator = h.getRole().listIterator();
       while(roleIterator.hasNext())
       {
           Role roleAttr = (Role) (roleIterator.next());
             boolean todelete = false;
             
             if(roleAttr.getName().equals("Indexing") || roleAttr.getName().equals("Index"))
             {
           // The attribute is checked for null first, so a role without a buildGroup attribute is
           // kept. The literal is placed on the left of equals, so a null attribute value also
           // keeps the role.
           if(roleAttr.getRoleAttributeByName("buildGroup")!=null && "dana".equals(roleAttr.getRoleAttributeByName("buildGroup").getValue()))
           {
              todelete = true;
              
           }
         }
        if (todelete)
       {
                   roleIterator.remove();
       }
       }    
     }
     
     // now that we've gone through the list we can do the actual update
     // for all of the hosts that we've processed we create the config
    mami.getMAMIManagers().getMercuryDeploymentManager().setDeploymentConfig(new SetDeploymentConfig().withDeploymentConfig(deployConf));
    }
    
    /**
     * Looks only at the Search API config named sapi0, matched case-insensitively, and retargets
     * its /search-api, /expansion, /preview and /spellcheck commands to the swym_* logic and
     * target names. The break stops at the first match.
     */
    private void rmSearchAPI(MAMIClient mami) throws Exception{



        SearchManager smgr = mami.getMAMIManagers().getSearchManager(); 
        SearchAPIConfigList apilist = smgr.getSearchAPIConfigList();
        List<SearchAPIConfig> configlist = apilist.getSearchAPIConfig();
        boolean update = false;
        for(SearchAPIConfig config: configlist){

            if(!config.getName().equalsIgnoreCase("sapi0"))
                continue;
            // found the correct config. Now update it and save it
            SearchCommand search = (SearchCommand)config.getCommandByBase("/search-api");
            search.setDefaultLogic("swym_sl0");
            search.setDefaultTarget("swym_st0");
            
            QueryExpansionCommand expand =(QueryExpansionCommand)config.getCommandByBase("/expansion");
            expand.setDefaultLogic("swym_sl0");
            expand.setDefaultLogic("swym_st0");

            PreviewCommand preview =(PreviewCommand)config.getCommandByBase("/preview");
            preview.setDefaultLogic("swym_st0");

            SpellCheckCommand spell =(SpellCheckCommand)config.getCommandByBase("/spellcheck");
            spell.setDefaultLogic("swym_sl0");
            spell.setDefaultTarget("swym_st0");
            update = true;
            break;
        }
        // The list is written back only when sapi0 was found; otherwise the server config is left
        // untouched.
        if (update){
            SetSearchAPIConfigList cmd = new SetSearchAPIConfigList();
            cmd.withSearchAPIConfigList(apilist);
            smgr.setSearchAPIConfigList(cmd);
        }
    }


    /**
     * Deletes the "dana" build group config. The boolean from the remove call decides whether the
     * list is saved, so an absent group causes no write.
     */
    private void rmBuildGroup(MAMIClient mami){
        MercuryDeploymentManager bgmgr = mami.getMAMIManagers().getDeploymentManager();
        BuildGroupConfigList bglist  = bgmgr.getBuildGroupConfigList();
        if (bglist.removeBuildGroupConfigByBuildGroup("dana")){
            bgmgr.setBuildGroupConfigList(new SetBuildGroupConfigList().withBuildGroupConfigList(bglist));
        }

    }

    /**
     * Removes only pipeline ap0 from the analysis config default_model. It returns early when that
     * config is absent and saves only when the pipeline was actually removed.
     */
    private void rmAnalysis(MAMIClient mami) throws Exception{
   
        IndexingManager im = mami.getMAMIManagers().getIndexingManager(); 
        AnalysisConfigList aclist = im.getAnalysisConfigList();
        AnalysisConfig conf = aclist.getAnalysisConfigByName("default_model");
        if (conf == null) return;
       if (conf.removeAnalysisPipelineByName("ap0")){
            im.setAnalysisConfigList(new SetAnalysisConfigList().withAnalysisConfigList(aclist));
        } 
    }

    /**
     * Uses the same read, remove, save-if-removed pattern for the indexing config ic0_standard.
     */
    private void rmIndexingConfig(MAMIClient mami){
  
        IndexingManager im = mami.getMAMIManagers().getIndexingManager(); 
        IndexingConfigList iclist = im.getIndexingConfigList();
        if (iclist.removeIndexingConfigByName("ic0_standard")){
            im.setIndexingConfigList(new SetIndexingConfigList().withIndexingConfigList(iclist));
        }
    }

    /**
     * Uses the same pattern for the search logic sl0.
     */
    private void rmSearchLogic(MAMIClient mami) throws Exception{

        SearchManager smgr = mami.getMAMIManagers().getSearchManager(); 
        SearchLogicList  sllist = smgr.getSearchLogicList(); 

        if (sllist.removeSearchLogicByName("sl0")) 
             smgr.setSearchLogicList(new SetSearchLogicList().withSearchLogicList(sllist));
    }

    private void rmLinguistics(MAMIClient mami) throws Exception{

        LinguisticManager lmgr = mami.getMAMIManagers().getLinguisticManager();
        DictionaryConfigList dclist = lmgr.getDictionaryConfigList();

    }

    /**
     * Uses the same pattern for the search target st0, matched by target name.
     */
    private void rmSearchTarget(MAMIClient mami)  throws Exception{
        SearchManager smgr = mami.getMAMIManagers().getSearchManager(); 
        SearchTargetList  stlist = smgr.getSearchTargetList();
        if (stlist.removeSearchTargetByTargetName("st0"))
            smgr.setSearchTargetList(new SetSearchTargetList().withSearchTargetList(stlist));
    }
    /**
     * Uses the same pattern for the data model default_model.
     */
    private void rmDataModel(MAMIClient mami) throws Exception{

        DataModelManager dmgr = mami.getMAMIManagers().getDataModelManager();
        DataModelList    dmlist = dmgr.getDataModelList();
        if (dmlist.removeDataModelByName("default_model"))
            dmgr.setDataModelList(new SetDataModelList().withDataModelList(dmlist));
    }

    /**
     * The steps run in sequence and nothing is rolled back. If a later manager call throws, the
     * writes already made stay saved on the server.
     */
    public void remove(MAMIClient mami) {

        MercuryDeploymentManager depmgr = mami.getMAMIManagers().getDeploymentManager();
        DeploymentConfig depcfg = depmgr.getDeploymentConfig();

        List<Host> hosts = depcfg.getHost();

        // If there's only one indexing, don't remove anything
        int indexcount = 0;
        // Only roles named exactly Indexing are counted; Index roles are not. The count covers
        // every host and every build group, not just bg0. Null hosts and null role lists are
        // skipped rather than failing.
        if (hosts != null)
        for (Host h:hosts)
        {
            if (h != null)
            {
                List<Role> roles = h.role;
                if (roles != null)
                {
                    for(Role r : roles)
                    {
                        if (r.getName().compareTo("Indexing") == 0)
                        {
                            indexcount ++;
                        }
                    }
                }
            }
        } 
        // Two hosts with one Indexing role each give a count of 2, so removal proceeds. A
        // single-host install gives 1, and the method returns before any write.
        if (indexcount <= 1) {
            System.out.println("Found only one Indexing role! Nothing to remove.");
            return;
        } 

        // Remove the 'Indexing' and 'Index' roles of build group bg0
        if (hosts != null)
        for (Host h:hosts)
        {
            if (h != null)
            {
                List<Role> roles = h.role;
                // Matches are gathered in a separate list and removed with removeAll after the
                // loop, because removing from roles inside the for-each would break the iteration.
                List<Role> toremove = new ArrayList<Role>();

                if (roles != null)
                {
                    for(Role r : roles)
                    {
                        String r_name = r.getName();
                        if (r_name.compareTo("Indexing") == 0)
                        {
                            RoleAttribute bgname = r.getRoleAttributeByName("buildGroup");
                            if (bgname != null)
                            {
                                // A role matches only when it has a buildGroup attribute equal to
                                // bg0; roles of other build groups stay. Here compareTo(...) == 0
                                // is plain string equality.
                                if (bgname.getValue().compareTo("bg0") == 0)
                                {
                                    System.out.println("Removing Indexing server");
                                    toremove.add(r);
                                }
                            }
                        }
                        else if (r_name.compareTo("Index") == 0)
                        {
                            RoleAttribute bgname = r.getRoleAttributeByName("buildGroup");
                            if (bgname != null)
                            {
                                if (bgname.getValue().compareTo("bg0") == 0)
                                {
                                    System.out.println("Removing Index");
                                    toremove.add(r);
                                }
                            }
                        }
                    }
                    roles.removeAll(toremove);
                }
            }
        } 

        // The whole deployment config, including hosts with no change, is written back in one call
        // before anything else is removed. As a result, the bg0 roles are gone from the saved
        // deployment before the bg0 build group itself is deleted further down.
        SetDeploymentConfig newdepcfg = new SetDeploymentConfig();
        newdepcfg.withDeploymentConfig(depcfg);
        depmgr.setDeploymentConfig(newdepcfg);

        IndexingManager im = mami.getMAMIManagers().getIndexingManager(); 

        // Remove Indexing Config 
        IndexingConfigList iclist = im.getIndexingConfigList();
        // This block and the later removal blocks, apart from the dictionary one, look the object
        // up before removing it. A rerun on an already cleaned install therefore finds nothing and
        // issues no write for those objects.
        if (iclist.getIndexingConfigByName("ic0_standard") != null)
        {
            System.out.println("Removing incdexing configuration ic0_standard");
            iclist.removeIndexingConfigByName("ic0_standard");
            im.setIndexingConfigList(new SetIndexingConfigList().withIndexingConfigList(iclist));
        }

        SearchManager smgr = mami.getMAMIManagers().getSearchManager(); 

        // Remove Search Logic 
        SearchLogicList  sllist = smgr.getSearchLogicList(); 
        if (sllist.getSearchLogicByName("sl0") != null)
        {
            System.out.println("Removing Search Logic sl0");
            sllist.removeSearchLogicByName("sl0");
            smgr.setSearchLogicList(new SetSearchLogicList().withSearchLogicList(sllist));
        }
        AnalysisConfigList aclist = im.getAnalysisConfigList();

        // Remove analysis config list
        AnalysisConfig conf = aclist.getAnalysisConfigByName("default_model");
        if (conf != null)
        { 
            System.out.println("Removing Analysis default_model config containing pipeline ap0");
            // Drops the whole default_model analysis config, not just pipeline ap0 inside it as
            // rmAnalysis does.
            aclist.removeAnalysisConfigByName("default_model");
            im.setAnalysisConfigList(new SetAnalysisConfigList().withAnalysisConfigList(aclist));
        }
        // Remove Dictionary (linguistics)

        LinguisticManager lmgr = mami.getMAMIManagers().getLinguisticManager();
        DictionaryConfigList dclist = lmgr.getDictionaryConfigList();
        // Example: with default dictionary dict1 and dictionaries [dict0, dict1], the first test
        // fails, and the second fails because the size is 2. The third passes, so dict0 is removed
        // and the list is saved. With default dict1 and only [dict1], none of the three branches
        // runs.
        if (dclist.getDefaultConfig().equals("dict0"))
        {
            System.out.println("dict0 is the default dictionary. Can't remove it!");
        }
        else if (dclist.getDictionaryConfig().size() == 1 && dclist.getDictionaryConfigByName("dict0") != null)
        {
            System.out.println("dict0 is the only dictionary. can't remove it!");
        }
        else if (dclist.getDictionaryConfig().size() > 1 || dclist.getDictionaryConfigByName("dict0") != null)
        {
            System.out.println("dict0 is not the only dictionary. It is not the default either. remove it...");
            dclist.removeDictionaryConfigByName("dict0");
            lmgr.setDictionaryConfigList(new SetDictionaryConfigList().withDictionaryConfigList(dclist));
        }

        // Remove Search Target
        
        SearchTargetList  stlist = smgr.getSearchTargetList();
        if (stlist.getSearchTargetByTargetName("st0") != null)
        {
            System.out.println("Removing Search Target st0");
            stlist.removeSearchTargetByTargetName("st0");
            smgr.setSearchTargetList(new SetSearchTargetList().withSearchTargetList(stlist));
        }

        // Remove Build Group
        BuildGroupConfigList bglist  = depmgr.getBuildGroupConfigList();
        // The build group is removed through the same deployment manager that saved the role
        // changes above.
        if (bglist.getBuildGroupConfigByBuildGroup("bg0") != null)
        { 
            System.out.println("Removing Build group bg0");
            bglist.removeBuildGroupConfigByBuildGroup("bg0");
            depmgr.setBuildGroupConfigList(new SetBuildGroupConfigList().withBuildGroupConfigList(bglist));
        }

        DataModelManager dmgr = mami.getMAMIManagers().getDataModelManager();
        DataModelList    dmlist = dmgr.getDataModelList();
        if (dmlist.getDataModelByName("default_model") != null)
        {
            System.out.println("Removing data model default_model ");
            dmlist.removeDataModelByName("default_model");
            dmgr.setDataModelList(new SetDataModelList().withDataModelList(dmlist));
        }

        // The index schema named default_model is a separate entry from the data model of the same
        // name, and it is removed through the indexing manager.
        IndexSchemaList islist = im.getIndexSchemaList();
        if (islist.getIndexSchemaByName("default_model") != null)
        {
            System.out.println("Removing data model default_model from index schema list");
            islist.removeIndexSchemaByName("default_model");
            im.setIndexSchemaList(new SetIndexSchemaList().withIndexSchemaList(islist));
        }

        // persist the config
        ApplyConfiguration append_conf = new ApplyConfiguration();
        // The managers have already saved each change above. This apply call, with the
        // force-if-down flag set, is the last step of the run.
        append_conf.setForceIfDown(true);
        mami.getManagers().getMasterManager().applyConfiguration(append_conf);
    }

}
