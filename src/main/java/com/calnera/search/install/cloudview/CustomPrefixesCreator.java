package com.calnera.search.install.cloudview;

import com.exalead.cloudview.mami.client.MAMIClient;
import com.exalead.mercury.mami.search.service.SearchManager;
import com.exalead.mercury.mami.search.v20.QueryPrefixHandler;
import com.exalead.mercury.mami.search.v20.SearchLogic;
import com.exalead.mercury.mami.search.v20.SearchLogicList;
import com.exalead.mercury.mami.search.v20.SetSearchLogicList;
import com.exalead.mercury.mami.search.v20.TemplatePrefixHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Class used to handle the creation of CustomPrefixes. Generates the custom prefixes from the
 * JSON definitions, updates the search logic list with them and commits it via MAMI.
 * 
 */
public class CustomPrefixesCreator {
	/**
	 * Handlers named with this prefix are treated as generated: updateTemplatePrefixHandlers drops
	 * them before adding fresh ones, so a rerun replaces them instead of duplicating them.
	 */
	private static final String PQ_NAME_PREFIX_SXI = "sxi_";
	private static final String SEPARATOR_COMMA = ",";
	
	private JSONInputManager jsonInputManager;
	
	/**
	 * Default Constructor for the Custom Prefixes creator.
	 */
	public CustomPrefixesCreator () {
		jsonInputManager = new JSONInputManager();
	}
	
	/**
	 * Constructor for the Custom Prefixes creator using directory where the JSON files are located to read the definitions of the prefix.
	 * @param jsonDirectories the directory where the definition files are stored can be comma separated
	 */
	public CustomPrefixesCreator (String jsonDirectories) {
		jsonInputManager = new JSONInputManager(jsonDirectories);
	}
	
	/**
	 * Builds one template prefix handler per prefix query definition.
	 * @return the list of generated template prefix handlers
	 */
	public List<TemplatePrefixHandler> createTemplatePrefixHandlers() {
		List<TemplatePrefixHandler> tphNameList = new ArrayList<TemplatePrefixHandler>();
		// Each entry of the map becomes one handler.
		HashMap<String, PQBean> prefixMap = jsonInputManager.getPrefixMap();
		for (Map.Entry<String,PQBean> entry : prefixMap.entrySet()) {
		    String pqId = entry.getKey();
		    if(pqId != null) {	
		    	PQBean pqPrefix = prefixMap.get(pqId);
		    	Set<String> abbreviations = pqPrefix.getAbbreviations();

		    	// The name is set only on the first abbreviation. A definition with no
		    	// abbreviations gets no name and an empty alias string.
		    	boolean first = true;
		    	StringBuffer aliases = new StringBuffer();
		    	TemplatePrefixHandler tph = new TemplatePrefixHandler();
		    	for(String abbr : abbreviations) {
		    		if(first) {
		    			tph.setName(PQ_NAME_PREFIX_SXI+pqId);
		    			first=false;
		    		} else {
		    			aliases.append(SEPARATOR_COMMA);
		    		}
		    		// Each alias is "3dexp" plus the abbreviation, comma-separated. For example,
		    		// {"doc","pr"} gives "3dexpdoc,3dexppr", in set iteration order.
		    		aliases.append("3dexp");
		    		aliases.append(abbr);
		    	}
		    	tph.setAliases(aliases.toString());
		    	// Every __QUERY__ is wrapped, so "title:__QUERY__" becomes
		    	// "title:addWildCard:(__QUERY__)".
		    	tph.setTemplate(pqPrefix.getValue().replaceAll("\"","\\\"").replaceAll("(__QUERY__)","addWildCard:(__QUERY__)"));
		    	tphNameList.add(tph);
		    }
		}
		return tphNameList;
	}
	
	/**
	 *
	 * Update the list of custom prefixes, and then update the input SearchLogic Object to use these prefixes instead.
	 * Note: this method need to call the MAMI API to commit the changes to CloudView. This API call is done as last step
	 * 
	 * @param mamiClient The MAMI client used to call the MAMI API to commit the changes to CloudView.
	 * @param searchLogicName Determines which searchLogicName object should receive the new list of Custom Prefixes.
	 */
	public void updateTemplatePrefixHandlers(MAMIClient mamiClient, String searchLogicName) {
		// The object used to make all the CloudView calls
		SearchManager sm = mamiClient.getMAMIManagers().getSearchManager();
		
		// Retrieve the current Search Logic Objects
		SearchLogicList slList = sm.getSearchLogicList();
		// Edit the list of Custom Prefixes of the search logic matching searchLogicName
		for (SearchLogic sl : slList.getSearchLogic ()) {
			// This list is only filled for the search logic named searchLogicName.
			List<QueryPrefixHandler> updatedQPH = new ArrayList<QueryPrefixHandler> ();
			// We only edit the specified searchLogicName object if it is non-Null and if the object's name matches searchLogicName
			if (searchLogicName != null && searchLogicName.equals(sl.getName ())) {
				// Retrieve the original list of prefix handlers
				for (QueryPrefixHandler qph : sl.getUQLConfig().getQueryPrefixHandler()) {
					// if the prefix is not a custom prefix created by this command, copy to the updatedQPH List
					if (!qph.getName().startsWith(PQ_NAME_PREFIX_SXI)) {
						// Non-generated handlers keep their order, and the generated ones are
						// appended after them.
						updatedQPH.add(qph);
					}
				}
				/*
				 * Add the custom prefix handlers created in createTemplatePrefixHandlers(),
				 * whose aliases are generated from the PQ abbreviations.
				 */
				updatedQPH.addAll(createTemplatePrefixHandlers());

				// Set the updated list of prefixes
				sl.getUQLConfig().getQueryPrefixHandler ().clear();
				// The handler list is edited in place, which is how the change reaches slList. The
				// whole list is committed even when no name matches, in which case it is sent back
				// unchanged.
				sl.getUQLConfig().getQueryPrefixHandler ().addAll(updatedQPH);
			}
		}
		// Commit the updated search logic list
		sm.setSearchLogicList(new SetSearchLogicList().withSearchLogicList(slList));
	}
	

}
