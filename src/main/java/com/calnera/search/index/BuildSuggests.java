/*
 * Command-line tool that applies the pending configuration through MAMI, then rebuilds each
 * suggest listed in the search manager's suggest configuration, one after another.
 */
package com.calnera.search.index;

import com.exalead.cloudview.mami.client.MAMIClient;
import com.exalead.cloudview.mami.client.MAMIClientFactory;
import com.exalead.mercury.mami.search.service.SearchManager;
import com.exalead.mercury.mami.search.v20.BuildSuggest;
import com.exalead.mercury.mami.search.v20.Suggest;

import java.util.List;

/**
 * Applies the configuration and builds every configured suggest
 * Usage:
 *   BuildSuggests hostname port_number
 * (the MAMI service is reached on port_number + 11)
 */
public final class BuildSuggests {
	public static void main(String[] args) {

		MAMIClient client = MAMIClientFactory.build("http://"
				+ args[0] + ":" + Integer.toString(Integer.valueOf(args[1])+11));
	    client.applyConfiguration();
    	SearchManager searchManager = client.getMAMIManagers().getSearchManager();

		// One request object is reused; only its suggest name changes on each pass.
		BuildSuggest suggestBuilder = new BuildSuggest();
    	List<Suggest> suggests = searchManager.getSuggestConfig().getSuggest();
    	for (Suggest suggest : suggests) {
    		suggestBuilder.setSuggestName(suggest.suggestName);
    		searchManager.buildSuggest(suggestBuilder);
    	}

	}
}
