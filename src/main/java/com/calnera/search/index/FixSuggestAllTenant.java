/*
 * Command-line tool that resets a search server's suggest configuration, adds one suggest entry
 * for each line of a text file, and writes the result back in a single update. The arguments are
 * host, base port and file path, and the client connects to the base port plus 11.
 */
package com.calnera.search.index;

import com.exalead.cloudview.mami.client.MAMIClientFactory;
import com.exalead.mercury.mami.search.service.SearchManager;
import com.exalead.mercury.mami.search.v20.SetSuggestConfig;
import com.exalead.mercury.mami.search.v20.SuggestConfig;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.Consumer;
import java.util.stream.Stream;

public class FixSuggestAllTenant {


	public static void main(String[] args) throws Exception {
		String hostname = args[0];
		// For example, a base port of 10000 gives a connection to port 10011.
		String port = Integer.toString(Integer.valueOf(args[1])+11);
		String filename = args[2];
		
		SearchManager sm = MAMIClientFactory.build("http://" + hostname + ":"+ port)
				.getMAMIManagers().getSearchManager();		
		// An empty SetSuggestConfig is sent before the config is read, so entries are added to
		// whatever the server returns after this call.
		sm.setSuggestConfig(new SetSuggestConfig());
		
		SuggestConfig suggestConfig = sm.getSuggestConfig();
		Stream<String> lines = Files.lines(Paths.get(filename));
		lines.forEach( new Consumer<String>() {
			
			@Override
			public void accept(String v) {
				String name = v;
				// Each raw line, untrimmed and including blank ones, is passed as the entry name
				// along with the two fixed names.
				DynamicPropertyManager.addSuggest(suggestConfig , "ds6w_58_label","sxiclass_nofacet_str_nofts_ram", name);
				
			}
		});
		
		// Nothing from the file reaches the server until every line has been added to the
		// in-memory config.
		sm.setSuggestConfig(new SetSuggestConfig().withSuggestConfig(suggestConfig));
		
		lines.close();

	}

}
