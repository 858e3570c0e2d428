package com.calnera.search.install.cloudview;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;

/**
 * Class used to handle to read a json definition file and create simply structure for the prefixes content.
 * 
 */
public class JSONInputManager {
    public static final String PREFIX = "3dexp";
    public static final String DEFAULT_JSON = "resources/PQDefinitions.json";
    public static final String JSON_SUFFIX = "json";
    /**
     * Keyed by pqid. The first definition read for a pqid is kept and later ones are dropped, so
     * the order in which files are read decides which one wins.
     */
    private HashMap<String, PQBean> prefixMap = new HashMap<String, PQBean>();
    
    // An object used to filter filenames in search of only files with the valid extension.
    private static final JsonFileFilter JSON_FILE_FILTER = new JsonFileFilter();
    
    static final class JsonFileFilter implements FilenameFilter {
        /**
         * Using a Filename Filter, only JSON files will be accepted.
         */
		@Override
		public boolean accept(File dir, String name) {
			// Matches any name ending in "json", even without a dot, so "a.json" and "ajson" both
			// pass. The check is case sensitive, so "a.JSON" is skipped.
			if (name.endsWith (JSON_SUFFIX) ) {
				return true;
			}
			return false;
		}
    }

    /**
     * Constructor reading the default JSON definition file.
     */
    public JSONInputManager () {
    	readJsonFile(DEFAULT_JSON);
    }

    /**
     * Constructor reading the JSON definition files of the given directories.
     * @param jsonDirectories the directory where the definition files are stored can be comma separated
     */
    public JSONInputManager (String jsonDirectories) {
    	readJsonDir (jsonDirectories);
    }
    
    /**
     * Returns the Key Prefix definitions read from a JSON Directory.
     * @return a HashMap of pqid to PQBean object
     */
    public HashMap<String, PQBean> getPrefixMap() {
		return prefixMap;
	}
    
    /**
     * Given a json directory, this method will read any and all JSON files
     * and initialize a known list of Custom Prefixes from those.
     * 
     * @param jsonDirectories Comma separated directories which contain JSON files
     */
    private void readJsonDir(String jsonDirectories) {
        // Entries are used as given, without trimming, so "a, b" looks in " b". A directory that
        // doesn't exist or can't be listed gives null from list() and is skipped without a
        // message.
        String[] jsonDirs = jsonDirectories.split(",");
        if(jsonDirs != null) {
        		for(String jsonDir:jsonDirs) {
        			File dir = new File(jsonDir); 
        			String json[] = dir.list(JSON_FILE_FILTER);
        			if (json != null)
        				for (String jsonFile: json) {	
        					readJsonFile(jsonDir+File.separator+jsonFile);	
        				}
        		}
        } else {
        	System.err.println ("Invalid path: "+jsonDirectories);
        }
    }	
    /**
     * Looks the name up relative to this class's package, then from the classloader root, and only
     * then as a filesystem path. A read failure leaves the payload empty. parseInputData rejects
     * an empty payload with an exception that is caught below, so the file only logs an error and
     * adds nothing.
     */
    private void readJsonFile (String jsonFile)
    {
        String payload = "";
        InputStream is = null;
		try {
			is = getClass().getResourceAsStream(jsonFile);
			if(null == is)
				is = getClass().getClassLoader().getResourceAsStream(jsonFile);
			if(null != is)
				payload = streamToString(is);
			else 
			{
				File jsonFileObj = new File(jsonFile);
				byte[] bytesArray;
				try 
				{
					bytesArray = Files.readAllBytes(jsonFileObj.toPath());
					payload = new String(bytesArray, "UTF-8");
				} 
				catch (FileNotFoundException e) 
				{
					System.out.println("ERROR: FAILED reading JSON input file at " + jsonFile);
					e.printStackTrace();
				} 
				catch (IOException e) 
				{
					System.out.println("ERROR: FAILED reading JSON input file at " + jsonFile);
					e.printStackTrace();
				}
			}
		}
		catch(IOException e) {
			System.out.println("ERROR: FAILED to load JSON input file at " + jsonFile);
			e.printStackTrace();
		}
		finally {
			try {
				if(null != is)
					is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

        if(payload == null) {
            System.out.println("ERROR: Unable to read input JSON file from " + jsonFile);
            System.out.println("ERROR: Failed to set PQs from input JSON file.");
        }
        HashMap<String, PQBean> filePrefixes = new HashMap<String, PQBean>();
        try {
            JsonObject json = parseInputData(payload);
            /*
             * The payload returned a JSON object, so we will now parse the items as directed
             * by the format of the predefined JSON objects.
             */
            if(json != null) {
                System.out.println("JSON input file PARSED SUCCESSFULLY: " + jsonFile);
                // nbPQ is only printed; the length of the PQ array decides how many entries are
                // read. A missing key or field throws and drops the whole file.
                long nbPQ = json.getJsonNumber("nbPQ").longValue();
                System.out.println("NB PQ = " + nbPQ);
                List<JsonObject> pgvs = json.getJsonArray("PQ").getValuesAs(JsonObject.class);

                for(JsonObject obj : pgvs) {
                	long id = obj.getJsonNumber("id").longValue();
                	String pqid = obj.getString("pqid");
                	String value = obj.getString("value");
                	// Replace '-' and '.' with underscores and drop '(', ')' and '&'
                	String abbr = obj.getString("abbreviations").replaceAll("[-.]", "_").replaceAll("[()&]", "");
                	PQBean pq = new PQBean(id, pqid, value);
                	// Split on commas without trimming, so "a, b" yields " b". An empty string
                	// yields one empty abbreviation.
                	for ( String tabbr : abbr.split(",") ) {
                		pq.addAbbreviation(tabbr);
                	}
                	
                	// Also checks filePrefixes, so a pqid repeated within one file keeps its first
                	// entry.
                	if (prefixMap.containsKey(pqid) || filePrefixes.containsKey(pqid))
                		System.out.println("WARNING: Prefix Query with pqid: "+pqid+" is a duplicate and will be ignored.");
                	else
                		filePrefixes.put(pqid, pq);
                }
                // Merged only after the whole file has been read, so an exception part way through
                // leaves prefixMap unchanged.
                prefixMap.putAll(filePrefixes);
            }
        } catch (Exception ex) {
            System.out.println("ERROR: JSON PARSE EXCEPTION: " + ex.getMessage());
            ex.printStackTrace();
        }
    }
    
    /**
     * Parses the input data and stores it as JsonObject
     * @param payload input to parse
     * @return a JsonObject, or null if the input could not be parsed
     * @throws Exception if the input is empty
     */
    private  JsonObject parseInputData(String payload) throws Exception {
        JsonObject jsonObject = null;
        if(!payload.isEmpty()) {
            try {
                StringReader sr = new StringReader(payload);
                JsonReader jsonReader = Json.createReader(sr);
                jsonObject = jsonReader.readObject();
            } catch(Exception e) {
            	e.printStackTrace();
            }
        } else {
            throw new Exception("No payload provided");
        }
        return jsonObject;
    }

	/**
     * Read bytes from input stream and create a string.
     * @param is input stream
     * @return the string representation of the content read from the stream
     * @throws IOException an I/O error occurs
     */
    private String streamToString(InputStream is) throws IOException {
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        String line = reader.readLine();
        while(line != null) {
            sb.append(line);
            line = reader.readLine();
        }
        reader.close();
        return sb.toString();
    }    
}
