package com.calnera.search.index.impl;

import com.lanvebex.derived_object.ENV_VARIABLES;
import com.calnera.search.Log;
import com.calnera.search.index.CrawlerCache;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import matrix.db.Context;
import matrix.db.Environment;
import matrix.util.MatrixException;

/**
 * This class is used to take tags presentation from indexed document and
 * generate all related tags hierarchy.
 *
 */
public final class TagLineage {
	public static final String rdfResource	= "RDFResource";
	public static final String relTag		= "RDFPredicate";
	public static final String subjectURI	= "attribute[RDFUri]";
	public static final String typeLiteral	= "RDF Literal";
	public static final String physidURIPrefix = "pid://";
	
	private static final String SEPARATOR_SLASH 				= "\\\\";
	private static final String SEPARATOR_FORWARD_SLASH 		= "/";
	
	// Hold the predicate name and lineage to avoid loading them for every document
	private final Map<String, String> allPredicatesLineage;
    
    
    public static class WSConstants {
    	public static final String LINEAGEWS	= "/resources/6WVocab/access/#vocab#/PredicateLineages";
    	public static final String VOCABWS		= "/resources/6WVocab/access/Vocabularies";
    	public static final String proto		= "https://";
    	public static final String acceptMime	= "application/json";
    }
    
    
    public TagLineage(){
    	allPredicatesLineage = new HashMap<>();
    }
    
    public TagLineage(Map<String, String> allPredicates ){
    	this.allPredicatesLineage = allPredicates;
    }
    
    /**
     * Kept for client compatibility, always returns an empty string.
     * 
     * @param context
     * @param args
     * @return empty string
     * @throws Exception if operation fails
     */
    public static String getLineage(Context context, String[] args) throws Exception {    	
    	return "";
    }

    /**
     * Get predicate for a type, static version for client compatibility.
     */
    public static String getPredicateForType(Context context, String[] args) throws Exception {
    	String res = "";
    	if (args != null && args.length == 2
    						&& !args[0].isEmpty() && !args[1].isEmpty()){
    		res = "classtype".equals(args[0])
    						? CrawlerCache.getPredicateForTypeString(context, args)
    						: CrawlerCache.getPredicateForInterfaceString(context, args);
    	}
    	return res;
    }
    
    /**
     * Get predicate for the correct Type, static version for client compatibility.
     */
    public static String getPredicateForTypeWithHierarchy(Context context, String[] args) throws Exception {
    	String res = "";
    	if (args != null && args[0] != null){
    		res ="classtype".equals(args[0]) 
    						? CrawlerCache.getPredicateForTypeWithHierarchyString(context, args, false)
    						: CrawlerCache.getPredicateForInterfaceWithHierarchyString(context, args, false);
    	}
    	return res;
    }
    
    /**
     * Get the lineage of a predicate, loading all predicate lineages on first use.
     * 
     * @param context
     * @param predicateToMatch predicate name (case insensitive)
     * @return lineage of the predicate, or an empty string if unknown
     */
    public String getPredicate(Context context, String predicateToMatch){

    	loadAllPredicates(context);
    	String lineage = null;

        lineage = allPredicatesLineage.get(predicateToMatch.toLowerCase());
        if(lineage == null){
        	Log.BLOGGER.warn(Log.getTenantMarker(context), "Unknown predicate: {}", predicateToMatch);
        	// Avoid logging the error each time
        	allPredicatesLineage.put(predicateToMatch.toLowerCase(), "");
        	lineage = ""; // Means not found
        }

    	return lineage;
    }
    public void loadAllPredicates(Context context){
    	synchronized (allPredicatesLineage) {
    		if(allPredicatesLineage.isEmpty()){
    			ArrayList<String> allPredicatesPaths = loadAllPredicatesInternal(context);
    			
    			if(!allPredicatesPaths.isEmpty()){
	    			/* only the part after the last separator is the direct predicate name */
	    			for (String lineage : allPredicatesPaths) {
	    				String lineageSplit = lineage.substring(lineage.lastIndexOf("\u0007") + 1);
	    				lineageSplit = lineageSplit.toLowerCase();
	    				if(lineageSplit != null && !allPredicatesLineage.containsKey(lineageSplit)){
	    					allPredicatesLineage.put(lineageSplit, lineage);
	    				}else{
	    					if(Log.BLOGGER.isDebugEnabled()) Log.BLOGGER.debug(Log.getTenantMarker(context), "Entry '{}' already existed in all predicates lineage cache", lineageSplit);
	    				}
					}
    			}
    		}
    	}		
    }
    
    public static class StatusPredicateJavaAPICall {
    	protected boolean error = false;
    }
    
    private ArrayList<String> loadAllPredicatesInternalWithJavaVocabAPI(final Context context) {
    	return loadAllPredicatesInternalWithJavaVocabAPI(context, null);
    }
    
    private ArrayList<String> loadAllPredicatesInternalWithJavaVocabAPI(final Context context, 
    																	final StatusPredicateJavaAPICall status) {
    	ArrayList<String> predicates = new ArrayList<>();
   		try {
    		/* REFLECTION TO CALL THE AVAILABLE VERSION OF VOCABULARY ACCESS */
    		Class<?> vocabularyClass = null;
    		Class<?> vocabularyAccessClass = null;
    		try {
    			vocabularyAccessClass = Class.forName("com.lanvebex.vocabulary_ws.VocabularyAccess3DSpace");
    		} catch (Exception e) {
    			Log.BLOGGER.warn(Log.getTenantMarker(context), "Cannot find the class VocabularyAccess3DSpace in class path. Trying to find class VocabularyAccess ");
    			/* Try V2 before reporting the error */
    			try {
    				vocabularyAccessClass = Class.forName("com.lanvebex.vocabulary_model.VocabularyAccess");
    			} catch (ClassNotFoundException e1) {
    				vocabularyAccessClass = null;
    				if(!Objects.isNull(status))
    					status.error = true;
    				Log.BLOGGER.error(Log.getTenantMarker(context), "Exception in taglineage getLineage! ", e1);
    			}
    			if(Objects.isNull(vocabularyAccessClass) && !Objects.isNull(status))
    				status.error = true;
    			if(Objects.isNull(vocabularyAccessClass)) // Log in O only
    				Log.OLOGGER.error(Log.getTenantMarker(context), "Exception in taglineage getLineage! ", e);
    		}
    		if(vocabularyAccessClass != null){
    			/* REFLECTION TO CALL getAllVocabularies */
    			Class<?>[] args = new Class[1];
    			args[0] = Context.class;
    			Object[] invokeArgs = new Object[1];
    			invokeArgs[0] = context;
    			Object vocabularyAccessObject = vocabularyAccessClass.getConstructor().newInstance();
    			Object allVocabulariesObject = vocabularyAccessClass.getMethod("getAllVocabularies", args).invoke(vocabularyAccessObject, invokeArgs);
    			if(allVocabulariesObject != null){
    				if(allVocabulariesObject instanceof ArrayList<?>){
    					/* NOTE: not covariant ArrayList<Vocabulary> allVocabularies of ArrayList<Object> */
    					ArrayList<?> allVocabularies = (ArrayList<?>)allVocabulariesObject;
    					/* REFLECTION TO CALL getAllPredicatesPaths (backslash serialized string containing the full lineage) */
    					vocabularyClass = Class.forName("com.lanvebex.vocabulary_model.Vocabulary");
    					Class<?>[] argsLineage = new Class[1];
    	    			argsLineage[0] = Context.class;
    	    			Object[] invokeArgsLineage = new Object[1];
    	    			invokeArgsLineage[0] = context;
    					/* ITERATE OVER VOCABULARIES */
    					Iterator<?> it = allVocabularies.iterator();
    					while (it.hasNext()) {
							Object currentVocabulary = it.next();
							@SuppressWarnings("unchecked")
							ArrayList<String> allPredicatePaths = (ArrayList<String>)vocabularyClass.getMethod("getAllPredicatesPaths", argsLineage).invoke(currentVocabulary, invokeArgsLineage);
							/* replace backslashes by our own separator */
							ArrayList<String> predicatesPathTmp = new ArrayList<>(allPredicatePaths.size());
							if(Log.BLOGGER.isDebugEnabled()){
								Log.BLOGGER.debug(Log.getTenantMarker(context),"CURRENT VOCAB Loaded Predicate Paths: '{}'", allPredicatePaths.stream().collect(Collectors.joining( System.lineSeparator())));
							}
							for (String currPredicatePaths : allPredicatePaths) {
								predicatesPathTmp.add(currPredicatePaths.replaceAll(SEPARATOR_SLASH, "\u0007"));
							}
							predicates.addAll(predicatesPathTmp);
						}
    				}
    			}
    		}
    	} catch (Exception e) {
    		if(status != null)
    			status.error = true;
    		Log.OLOGGER.error(Log.getTenantMarker(context), "Exception in taglineage loadAllPredicatesInternal!", e);
    	}
    	return predicates;
    }
    
    private static String MATRIX_URL = "";
    public static final String DIR_LINEAGE 				= "predicateAndLineageInfos";
    public static final String FILE_NAME_LINEAGE 		= "allPredicatesLineages.json";
    private static final String OSName = System.getProperty("os.name");
    /* Resolves the OS specific directory name of the installation */
    private String utilResolveResourceFileNameOsSpecific(){

		String osName		= null;
		try {
			osName = OSName.toLowerCase(Locale.ROOT);
		} catch (Throwable th) {
			osName = null;
		}
		
		String resourceTxtOSSpecific = "linux_a64";
		if(osName != null && osName.indexOf("win") >= 0){
			resourceTxtOSSpecific = "win_b64";
		}
		
		return resourceTxtOSSpecific;
	}
    /**
     * Loads all the predicates that are already computed and stored in a json file
     * of the installation directory (MATRIXINSTALL) and parses it using the lineage json parser.
     * @param context
     * @return list of predicate lineages
     * @throws MatrixException 
     * @throws UnsupportedEncodingException 
     * @throws ParsingWSException 
     * @throws IOException 
     */
    private List<String> loadAllPredicatesInternalFromSystemFile(Context context) throws MatrixException, UnsupportedEncodingException, VocabulariesAndLineageAnswerParser.ParsingWSException, IOException{
    	List<String> toReturn;
    	File allPredsFile;
    	
    	if(MATRIX_URL == null || MATRIX_URL.isEmpty()){
    		MATRIX_URL = Environment.getValue(context, "MATRIXINSTALL");
    	} 
    	
    	StringBuilder sBuild = new StringBuilder(32);
    	sBuild.append(MATRIX_URL).append(File.separatorChar).append(utilResolveResourceFileNameOsSpecific()).append(File.separatorChar)
    		.append("resource").append(File.separatorChar).append(DIR_LINEAGE).append(File.separatorChar).append(FILE_NAME_LINEAGE);
    	allPredsFile = new File(sBuild.toString());
    	
    	toReturn = VocabulariesAndLineageAnswerParser.SimpleLineageAnswerParser.getLineageListFromJSONPayload(new String(Files.readAllBytes(allPredsFile.toPath()), "UTF-8"));
    	final String backslashSeparator = toReturn.isEmpty() ? SEPARATOR_FORWARD_SLASH 
    					: (toReturn.get(0).indexOf(SEPARATOR_FORWARD_SLASH) != -1) ? SEPARATOR_FORWARD_SLASH : SEPARATOR_SLASH;

    	/* replace the path separator by our own separator */
    	for (int i = 0; i < toReturn.size(); i++) {
    		toReturn.set(i, toReturn.get(i).replaceAll(backslashSeparator, "\u0007"));
    	}
    	
    	return toReturn;
    }
    
    /**
     * This method is the main entry point to load all predicates.
     * On premise it uses the Java vocabulary API; in cloud it tries the Java vocabulary API first and,
     * if it is not available or fails, reads the json file containing the previously computed predicates.
     * @param context
     * @return list of predicate lineages
     */
    private ArrayList<String> loadAllPredicatesInternal(Context context){
    	ArrayList<String> predicates = new ArrayList<>();
    	final String dsCloudEnv = System.getenv("DS_IN_CLOUD");
		final boolean isInCloud = ( ENV_VARIABLES.IS_MXENV_DOT_SH_FROM_CLOUD.isEnabled || (dsCloudEnv != null && !dsCloudEnv.isEmpty()));
		Long startTime = System.currentTimeMillis();
		
		if(!isInCloud){
			Log.BLOGGER.info(Log.getTenantMarker(context), "****** LOADING PREDICATE LINEAGE WITH JAVA API (ONPREMISE)");
			predicates = loadAllPredicatesInternalWithJavaVocabAPI(context);
		} else {
			Log.BLOGGER.info(Log.getTenantMarker(context), "****** TRY LOADING PREDICATE LINEAGE WITH JAVA API (CLOUD)");
			StatusPredicateJavaAPICall status = new StatusPredicateJavaAPICall();
			boolean unsafePredicateLocation = true;
			Error e = null;
			try {
				predicates = loadAllPredicatesInternalWithJavaVocabAPI(context, status);
			} catch (Throwable e2) {
				unsafePredicateLocation = false;
				if(e2 instanceof Error) e = (Error)e2;
				Log.BLOGGER.info(Log.getTenantMarker(context), "****** unavailable class, will fallback to looking for json predicate file : {}", e2 != null ? e2.getMessage() : "null");
			}
			/** no error during fetch from  java entry point */
			boolean autoSafeFlowFromVocab = (unsafePredicateLocation && !status.error);
			/** fallback on json file if the Java API is not available or its call failed */
			if(!autoSafeFlowFromVocab){
				/* looking for json file containing the predicates*/
				try {
					predicates = new ArrayList<>();
					List<String> predicatesFromFile = loadAllPredicatesInternalFromSystemFile(context);
					predicates.addAll(predicatesFromFile);
					e = null;
				} catch (Throwable e1) {
					Log.OLOGGER.error(Log.getTenantMarker(context), "ERROR while retrieving predicates from system file (error will be swallowed, no proper predicate will be indexed) : ", e1);
				}			
			}
			
			if(!autoSafeFlowFromVocab && e != null){
				throw e;
			}
		}
		Long totalTimeTaken = System.currentTimeMillis() - startTime;
		Log.BLOGGER.info(Log.getTenantMarker(context), "[PERFO][loadAllPredicatesInternal] full loading of predicate lineage took {} ms, retrieve {} lineages in total",  totalTimeTaken, predicates.size());
		return predicates;
    }
}
