/*
 * Turns lists of search refinements into a database Query, pages through the matching business
 * objects, and builds facet dimensions from attribute ranges, policies and lifecycle states.
 * buildQuery sends owner, type, name, revision and vault values into the query's name patterns and
 * passes everything else to buildWhereClause, which recurses into complex refinements and joins
 * clauses with a conjunction. getAttributeDimensions runs one attribute listing command, then adds
 * policy and state facets computed by getTypes and getPolicies. Static maps of allowed vaults and
 * types, excluded policies and states, and derived types are filled once on first use and shared
 * by all instances. Several interface methods only return null, zero or empty values.
 */
package com.calnera.search;

import com.calnera.search.index.config.BOIndexedType;
import com.calnera.search.index.config.Config;
import com.calnera.search.index.config.Field;
import com.calnera.search.index.config.IndexedVault;
import com.calnera.search.index.config.LatticeType;
import com.calnera.search.index.impl.IndexingUtils;
import com.calnera.search.rss.Fields;
import com.calnera.search.rss.Rss;
import com.calnera.search.rss.RssRequest;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.ClientTask;
import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.db.Query;
import matrix.db.QueryIterator;
import matrix.util.StringList;

/**
 * The Context passed to each method is the one used for database calls. The _context field is only
 * written by setContext and read back by getContext.
 */
public class MatrixSearch extends Search implements AdvSearch {
	
	private Context _context;	
	/**
	 * Maps a type name to a comma-joined list of its derivative types. getDerivedTypes builds it
	 * from a single listing command the first time it is needed. It is volatile so that a map
	 * fully built and assigned on one thread is visible to other threads.
	 */
	static private volatile HashMap<String, String> _derivedTypes = null;
	/**
	 * Cap on how many non-excluded objects the paging loop may count. With the default of 0, the
	 * first pass through the loop posts the warning and stops, so no records are returned.
	 */
	private int _findLimit = 0;
	
	/**
	 * These four maps are filled together by initAllowed while holding the class lock and are
	 * never rebuilt. Most of them are used as sets, with the key equal to the value. _allowedTypes
	 * is the exception: it maps a type to its comma-separated policy list, or to null when the
	 * listing gave none.
	 */
	private static HashMap<String, String> _allowedVaults    = null;		
	private static HashMap<String, String> _allowedTypes     = null;
	private static HashMap<String, String> _excludedPolicies = null;
	private static HashMap<String, String> _excludedStates   = null;

	/**
	 *	Constructor for MatrixSearch.
	 */
	public MatrixSearch()
	{
	}

	/**
	 *	Constructor for MatrixSearch.
	 *	@param context A user's context.
	 */
	public MatrixSearch(Context context)
	{
		setContext(context);
	}
	
	/**
	 *	Set the context to be used for connecting to the database.
	 *	@param context A user's context.
	 */
	public void setContext(Context context)
	{
		_context = context;
	}

	/**
	 *	Retrieve this MatrixSearch instance's context object.
	 *	@return A user's context.
	 */
	public Context getContext()
	{
		return _context;
	}
	
	public void setFindLimit( int findLimit )
	{
		_findLimit = findLimit;
	}

	public int getFindLimit()
	{
		return _findLimit;
	}

	public SearchResult search(
		Context context,
		SearchRefinement[] refinements,
		int pageSize,
		boolean categorize,
		boolean proximity) throws Exception {
		// Supplies false for simpleSyntax; the six-argument overload then discards the proximity
		// flag as well.
		return( search( context, refinements, pageSize, categorize, proximity, false ) );
	}
	
    public SearchResult search(
    		Context context,
    		SearchRefinement[] refinements,
    		int pageSize,
    		boolean categorize,
    		boolean proximity,
    		boolean simpleSyntax) throws Exception {
            
    	// Keeps only the int and the categorize flag. The four-argument overload hands the int to
    	// the three-argument search, which treats it as a zero-based page index, not as a size.
    	return( search( context, refinements, pageSize, categorize ) );
    }

	public SearchResult search(
    		Context context,
    		SearchRefinement[] refinements,
    		int page,
    		boolean withAttributeDimensions) throws Exception {
        	// withAttributeDimensions has no effect; the request is answered by the plain paging
        	// search.
        	SearchResult sr = search(context, refinements, page);
        	return (sr);
	}

	/**
	 * Pages by counting matching objects in iterator order and keeping only those whose running
	 * count falls inside the requested page. Example with a page size of 20 and resultIndex 2:
	 * pageStart is 40 and pageEnd is 59. Objects counted 0 to 39 are skipped, objects 40 to 59
	 * become records, and the loop stops once the count passes 59. The reported total is therefore
	 * at most pageEnd + 1, unless the iterator runs dry first.
	 */
	public SearchResult search(Context context,
            SearchRefinement[] refinements,
            int resultIndex
           ) throws Exception {

		SearchResult res = new SearchResult();
		ArrayList records = new ArrayList(); // of SearchRecord 
		
		// Only the object id and physical id are selected, because each SearchRecord is built from
		// just these two values.
		StringList selects = new StringList();
		selects.add("id");
		selects.add("physicalid");
		
		Query query = buildQuery(context, refinements);
		// Ids from excluded reference refinements are filtered out here in memory, not in the
		// query. Included references, by contrast, become a where clause inside buildQuery.
		HashMap excludeReferences = buildExcludeReferenceMap(refinements);
		
		// The page size doubles as the iterator's fetch size and is narrowed to short for this
		// call.
		QueryIterator iter = query.getIterator(context, selects, (short)getPageSize());
		int totalCount = 0;
		
		try {
			
			int pageStart = resultIndex * getPageSize();
			int pageEnd   = pageStart + getPageSize() - 1;
			
			String revision;
			String namePattern;
			String typePattern;
						
			while( iter.hasNext() )
			{				
				// The find limit is tested before the page end. If the limit is lower than pageEnd
				// + 1, the warning is attached to the context and the page may come back short or
				// empty.
				if( totalCount >= getFindLimit() )
				{
					context.addClientTask(ClientTask.reasonWarningMsg, "Object Find Limit (" + getFindLimit() + ") Reached." );
					break;
				}
								
				if( totalCount > pageEnd )
					break;
				    
				BusinessObjectWithSelect bows = (BusinessObjectWithSelect)iter.next();
				
			    String id = bows.getSelectData("id");
            	String physicalId = bows.getSelectData("physicalid");
            

            	
            	// Excluded ids are neither recorded nor counted, so they do not move the page
            	// boundaries that later objects fall into.
            	if (!excludeReferences.containsKey(id)) {
	            	if (totalCount >= pageStart && totalCount <= pageEnd)
	                    records.add(new SearchRecord(id, physicalId, 0,"",LatticeType.BUSINESSOBJECT));
	            	// The counter is incremented only after the page test, so totalCount is the
	            	// zero-based position of the next non-excluded object.
	            	totalCount++;
            	}				
			}			

		
		    SearchRecord[] tempRecs = (SearchRecord[])records.toArray(new SearchRecord[records.size()]);
			
		    res.setRecords( tempRecs );
		    res.setTotalCount(totalCount);
			
		    
		}
		finally {
			// The iterator is closed in finally, so its server-side resources are released even
			// when reading a row throws.
			iter.close();
		}
		
		return (res);
	} 

	public SearchResult searchWithFullHits(Context context,
		        SearchRefinement[] refinements,
		        boolean withAttributeDimensions,
		        int resultIndex)
		 throws Exception 
   {
	        // withAttributeDimensions is ignored; the result is the same page that search would
	        // return.
	        SearchResult res = search(context, refinements, resultIndex);
	        return (res);
	}

	/**
	 * No suggestions are produced for any key or language.
	 */
	public String[] getSuggests (Context context, String key, String languageCode) throws Exception {
			// return an empty array
		return (new String[]{});
	}
	
	
	public SearchResult searchEx(
		Context context,
		SearchRefinement[] refinements,
		boolean withAttributeDimensions,
		int resultIndex) throws Exception
  {
		return null;
	}



	public AttributeDimension[] getAttributeDimensions(
	    Context context,
	    SearchRefinement[] refinements) throws Exception {
	        // Defaults excludePrivileged to true.
	        return (getAttributeDimensions(context, refinements, true));
	}

	public AttributeDimension[] getAttributeDimensions(
            Context context,
            SearchRefinement[] refinements,
            boolean excludePrivileged) throws Exception {
		// Passes null classification fields, which avoids the exception that the five-argument
		// overload throws for a non-null value.
		return (getAttributeDimensions(context, refinements, null, excludePrivileged));
	}

	public AttributeDimension[] getAttributeDimensions(
            Context context,
            SearchRefinement[] refinements,
            String[] classificationFields,
            boolean excludePrivileged) throws Exception 
    {
		// classificationFields is not forwarded. Null goes to both array parameters, so every
		// parametric field in the configuration is a candidate.
		return (getAttributeDimensions(context, refinements, null, null, excludePrivileged));
		
    }

	/**
	 * Builds one dimension per parametric, non-classification field whose selectable refers to an
	 * attribute. The allowed values come from the attribute's equality ranges, and every record
	 * count is -1. Policy and current-state dimensions are appended afterwards when the
	 * configuration indexes those fields.
	 */
	public AttributeDimension[] getAttributeDimensions(
            Context context,
            SearchRefinement[] refinements,
            String[] classificationFields,
            String[] attributeFields,
            boolean excludePrivileged)
            throws Exception {

		HashSet acceptedFields = new HashSet();
		Config config = getConfig(context);

		// Every requested field name must exist in the configuration and be parametric, otherwise
		// the whole call fails. An empty or null array leaves acceptedFields empty, which later
		// means no filtering.
		if ((attributeFields != null) && (attributeFields.length > 0)) {
			for (int i = 0; i < attributeFields.length; i++) {
				String afn = attributeFields[i];
				Field f = config.indexedAllBOField(afn);
				if (f == null)
					throw new Exception("MatrixSearch.getAttributeDimensions field <<" + afn + ">> not found in config");
				if (!f.parametric)
					throw new Exception("MatrixSearch.getAttributeDimensions field <<" + afn + ">> is not parametric");
				acceptedFields.add(afn);
			}
		}

		// Any non-null array is rejected, including an empty one.
		if (classificationFields != null)
			throw new Exception("classification fields unimplemented for MatrixSearch");

		IndexedVault[] indexedVaults = config.indexedVaults();

        StringBuffer attrList = new StringBuffer();
		HashMap fields_by_attr = new HashMap();

		for (int i = 0; i < indexedVaults.length; i++) {
			Field[] fields = indexedVaults[i].indexedAllBOFields();
			for (int j = 0; j < fields.length; j++) {
				Field field = fields[j];

				// An empty accepted set admits every field. A non-empty set admits only the fields
				// named by the caller.
				if (!acceptedFields.isEmpty() && !acceptedFields.contains(field.name))
					continue;

				boolean isClassification = field.isClassification();

				if (field.parametric && !isClassification) {
					String selectable = field.selectable;
					// Example: the selectable "to[Rel].attribute[Weight].value" is cut to
					// "attribute[Weight].value", and the attribute name read up to the first ']'
					// is "Weight". Selectables without "attribute[" produce no dimension.
					int idx = selectable.indexOf("attribute[");
					if (idx != -1) {
						selectable = selectable.substring(idx);
						String attr = selectable.substring("attribute[".length(), selectable.indexOf("]"));
		                // Several fields may refer to the same attribute. They share one set, and
		                // the attribute name enters the comma list only once, so each attribute is
		                // listed a single time.
		                HashSet fl = (HashSet)fields_by_attr.get(attr);
		                if (fl == null) {
		                	fl = new HashSet();
		                	fields_by_attr.put(attr, fl);
			                if (attrList.length() > 0)
			                	attrList.append(',');
	    	                attrList.append(attr);
		                }
		                fl.add(field);
					}
				}
			}
		}		
		
		// A single listing command returns one line per attribute, with the name and range entries
		// separated by '|', for example "Color|= Red|= Blue".
		BufferedReader reader = new BufferedReader(
				new StringReader(
						IndexingUtils.runCommand(
								context, "list attribute '$1' select $2 $3 dump $4",
								 new String[] {attrList.toString(), "name", "range","|"})));
		
		String line;
		ArrayList dimensions = new ArrayList();
		while ((line = reader.readLine()) != null) {
			// Any line mentioning "program" has its program-driven range replaced by execProg,
			// which runs the program and rewrites its output into the same "|= value" form.
			if(line.indexOf("program") >= 0){
				line = execProg(context, line);
			}
			// Lines without the separator carry no range entries and are skipped, including the
			// empty string execProg returns for such input.
			int index = line.indexOf('|');
			if (index == -1)
				continue;

			ArrayList recordCounts = new ArrayList();
			StringTokenizer st = new StringTokenizer(line, "|");
			// The first token is the attribute name. It must match a key of fields_by_attr
			// exactly, otherwise the line is dropped below.
			String attr = st.nextToken();
			
            while(st.hasMoreTokens()){
            	String rc = st.nextToken();
            	int eq = rc.indexOf("= ");
            	// Only entries containing "= " become values, and the value is whatever follows
            	// the first two characters. Example: the token "= Red" yields "Red". A token such
            	// as "> 5" is skipped.
            	if ( eq != -1 ) {
            		String value = rc.substring("= ".length());
            		recordCounts.add(new RecordCount(value, -1));
                }
            }

            // An attribute that lists no equality ranges produces no dimension for any of its
            // fields.
            if(recordCounts.isEmpty())
            	continue;
            
            HashSet set = (HashSet)fields_by_attr.get(attr);
            if (null == set)
            	continue;
            
            Iterator fit = set.iterator();
            while (fit.hasNext()) {
                Field field = (Field)fit.next();
				int type;

				// Field type codes are grouped into number, boolean and date dimension types. Any
				// code not listed here becomes a string dimension.
				if (field.type == 1
						|| field.type == 2
						|| field.type == 13)
					type = AttributeDimension.TYPE_NUMBER;
				else if (field.type == 6
						|| field.type == 7)
					type = AttributeDimension.TYPE_BOOLEAN;
				else if (field.type == 3
						|| field.type == 4)
					type = AttributeDimension.TYPE_DATE;
				else
					type = AttributeDimension.TYPE_STRING;

				// Each field sharing the attribute gets its own dimension. Each dimension receives
				// a fresh array built from the same RecordCount list.
				dimensions.add(new AttributeDimension(field.name, type,
						field.selectable, (RecordCount[]) recordCounts
								.toArray(new RecordCount[recordCounts.size()]),
						field.getAttributes()));
			}					
		}
		
		// Type and policy resolution work on the flattened refinement list, so values nested
		// inside complex refinements are taken into account too.
		SearchRefinement[] refs = flattenRefinements(refinements);
		
        // getTypes also triggers initAllowed. This fills _excludedStates, which
        // generateDimensionForCurrent reads without checking for null.
        String types = getTypes(context, config, refs);
        String policies = null;
        
	    Field field_policy = config.indexedBOField("policy");
	    if (field_policy != null) {

            // The policy list is computed at most once and then shared by the policy and
            // current-state dimensions.
            if (policies == null)
                policies = getPolicies(context, config, types, refs);

	    	// May return null, in which case no policy dimension is added.
	    	AttributeDimension dim = generateDimensionForPolicy(context, config, policies, refs, field_policy);
	    	if (dim != null)
	    		dimensions.add(dim);
	    }
	    
	    Field field_current = config.indexedBOField("current");
	    if (field_current != null) {

            if (policies == null)
                policies = getPolicies(context, config, types, refs);

	    	AttributeDimension dim = generateDimensionForCurrent(context, config, policies, refs, field_current);
	    	if (dim != null)
	    		dimensions.add(dim);
	    }

	    return ((AttributeDimension[]) dimensions
				.toArray(new AttributeDimension[dimensions.size()]));
    }

	/**
	 * Rewrites an attribute range line whose entries run a program. Each "uses program" entry is
	 * executed, and the first line of its output is spliced back in with every space turned into
	 * "|= ". Example: output "A B" is appended as "|A|= B". All other entries are copied unchanged
	 * with their '|' restored.
	 */
	private String execProg(Context context, String string) throws Exception{

		StringBuffer buffer = new StringBuffer();
		
		// An empty line, or one without '|', yields an empty string, which the caller then skips.
		if(string.length() > 0 && string.indexOf("|") >= 0){
			
			StringTokenizer tokenizer = new StringTokenizer(string, "|");
			int count = 0;
			while(tokenizer.hasMoreTokens()){
				String token = tokenizer.nextToken();
				
				// The first token is the attribute name and is copied without a leading separator.
				if(count == 0){
					buffer.append(token);
					count++;
					continue;
				}
							
				if(token.indexOf("uses program") != -1){
					// The command starts at the word "program". For example, "uses program Calc
					// with input" becomes "exec program Calc with input".
					String command = 
						"exec " + 
						token.substring(token.indexOf("program"), token.length());
					
					// Removes the "with input" phrase before the command is executed.
					command = command.replaceAll("with input", "");
					
					BufferedReader reader =
						new BufferedReader(
								new StringReader(
										MQLCommand.exec(context, command, new String[]{})));
					buffer.append(" ");
					String line = reader.readLine();
					
					// When the program prints nothing, only the padding space is added and no
					// values appear for it.
					if(line == null)
						continue;
					
					buffer.append("|");
					buffer.append(line.replaceAll(" ", "|= ").trim());
					
				}else{
					buffer.append("|");
					buffer.append(token);
				}
				
				
			}
		}
			
		return buffer.toString();
	}

	public AttributeDimension[] getAttributeDimensions(
			Context context,
			SearchRefinement[] refinements,
			String language)
		throws Exception {
		    // The language-specific overload returns an empty array for every input.
		    AttributeDimension[] dimensions = new AttributeDimension[0];
		    return (dimensions);
	}
	
	/**
	 * Refinements whose field selectable is exactly owner, type, name, revision or vault become
	 * comma-separated patterns. Included TYPES taxonomy values join the type pattern. Everything
	 * else reaches the where expression through buildWhereClause, which skips those same five
	 * selectables.
	 */
	protected Query buildQuery(
		Context context,
		SearchRefinement[] refinements) throws Exception {
		    Config config = getConfig(context);
		    StringBuffer typePatterns    = new StringBuffer();
		    StringBuffer namePatterns    = new StringBuffer();
		    StringBuffer revisionPattern = new StringBuffer();
		    StringBuffer vaultPatterns   = new StringBuffer();
		    StringBuffer ownerPattern    = new StringBuffer();
		    String whereExpression = "";
		    
		    // The where clause is built from the unflattened refinements, so complex refinements
		    // keep their own AND or OR grouping there.
		    String attrsAndTaxonomies = buildWhereClause(context, "", refinements, " AND ");
		    if (attrsAndTaxonomies != null && attrsAndTaxonomies.length() > 0)
		        whereExpression = addQuery(whereExpression, attrsAndTaxonomies, " AND ");
		        
		    SearchRefinement[] derefinements = flattenRefinements(refinements);
		    if (derefinements != null) {
		        for ( int i = 0; i < derefinements.length; i++ ) {
		            if ( (derefinements[i] instanceof AttributeRefinement) ) {
		                AttributeRefinement ar = (AttributeRefinement) derefinements[i];
		                Field field = config.indexedAllBOField(ar.getName());
		                if (field != null) {
		                    String value = ar.getValue();
		                    // Empty values add nothing to any pattern.
		                    if ( value.isEmpty() )
		                    	continue;
		                    // One matching pair of surrounding double or single quotes is removed.
		                    // For example, 'Part' becomes Part.
		                    if (value.startsWith("\"") && value.endsWith("\"") || value.startsWith("'") && value.endsWith("'"))
		                    	value = value.substring(1, value.length() - 1);
		                    String selectable = field.selectable;
		                    if ( selectable.equalsIgnoreCase("owner") ) {
		                        ownerPattern.append(ownerPattern.length() > 0 ? "," : "").append(value);
		                    }
		                    else if (selectable.equalsIgnoreCase("type")) {
		                        typePatterns.append( typePatterns.length() > 0 ? "," : "" ).append(value);
		                    }
		                    else if (selectable.equalsIgnoreCase("name")) {
		                        namePatterns.append( namePatterns.length() > 0 ? "," : "" ).append(value);
		            		}
		                    else if ( selectable.equalsIgnoreCase("revision")  ) {
	                            revisionPattern.append( revisionPattern.length() > 0 ? "," : "" ).append(value);
		                    }
		                    else if ( selectable.equalsIgnoreCase("vault")  ) {
		                    	vaultPatterns.append( vaultPatterns.length() > 0 ? "," : "" ).append(value);
		                    }
		                }
		            }
		            else if (derefinements[i] instanceof TaxonomyRefinement) {
		                TaxonomyRefinement tr = (TaxonomyRefinement) derefinements[i];
		                
		                if ( tr.isIncluded() ) {
		                    Field field = config.indexedTaxonomyField(true, tr.getName());
		                    if (field != null && field.name.equalsIgnoreCase("TYPES") )
		                    	typePatterns.append(typePatterns.length() > 0 ? "," : "").append(tr.getValue());
		                }
		            }
		        }
		        
		        // Vault values are checked against _allowedVaults. If none survive, including the
		        // case where no vault value was given, every allowed vault is used instead. This
		        // step runs only when the flattened refinement list is non-null.
		        vaultPatterns = validateVaults(context, config, vaultPatterns);
		    }

		    Query query = new Query();
		    // Each pattern that received no value defaults to "*", so it does not restrict the
		    // query.
		    query.setBusinessObjectType( typePatterns.length() > 0 ? typePatterns.toString() : "*" );
		    query.setBusinessObjectName( namePatterns.length() > 0 ? namePatterns.toString() : "*" );
		    query.setBusinessObjectRevision(revisionPattern.length() > 0 ? revisionPattern.toString() : "*");
		    query.setOwnerPattern( ownerPattern.length() > 0 ? ownerPattern.toString() : "*" );
		    query.setVaultPattern( vaultPatterns.length() > 0 ? vaultPatterns.toString() : "*");

		    boolean isEscapeClause = false;
			// Backslashes in the where text are doubled and the expression is prefixed with
			// "escape". For example, a\b is sent as escape ... a\\b ....
			if(whereExpression.indexOf("\\") != -1){
				whereExpression = whereExpression.replace("\\","\\\\");
				isEscapeClause = true;
			}
		        
		    query.setWhereExpression((isEscapeClause ? "escape " : "") + whereExpression );
		    // Type expansion is switched on, so the type pattern is applied through the type
		    // hierarchy and not only to the exact type names.
		    query.setExpandType(true);
		    return (query);
	}

	/**
	 * Chains the per-type exclusion expressions of every indexed vault into one clause. Each
	 * vault's expression is placed ahead of the text accumulated so far and joined to it with AND.
	 */
	protected String buildWhereClause(Context context, Config config)
	throws Exception
	{
		String retval = "";
		IndexedVault[] indexedVaults = getIndexedVaults(context, config);
		
	    for ( int v = 0; v < indexedVaults.length; v++ )
	        retval = generateWhereExpression(retval, indexedVaults[v].indexedBusinessObjectTypes() );
	    
	    return (retval);
	}

	
	protected String buildWhereClause(
		Context context,
		String whereExpression,
		SearchRefinement[] refinements,
		String conjunction) throws Exception
	{
		// A top-level call, so the policy restriction described below may be added.
		return buildWhereClause(context, whereExpression, refinements, conjunction, false);
	}
	/**
	 * MAJOR is the text that, when present in both a refinement's value and its name, selects the
	 * plain EQ comparison. _left_ and _right_ are placeholders used while escaping the brackets
	 * inside a program selectable.
	 */
	static String MAJOR = "major";
	static String open = "_left_";
	static String left = "[";
	static String close = "_right_";
	static String right = "]";
	static String prog = "program[";
	
	/**
	 * Builds the where expression from a refinement list, using conjunction between clauses.
	 * subRefinements marks recursive calls for complex refinements; those calls skip the policy
	 * restriction. When refinements is null, whereExpression comes back unchanged and the policy
	 * clause is not added.
	 */
	protected String buildWhereClause(
			Context context,
			String whereExpression,
			SearchRefinement[] refinements,
			String conjunction,
			boolean subRefinements) throws Exception
	{
		Config config = getConfig(context);
		String rest = "";
		
		// With configured excludes evaluated, a top-level call restricts policy to the list from
		// getPolicies, using MATCH or MATCHLIST. Policy attribute refinements are then skipped
		// below, since that list already applies them.
		boolean excludePolicies = config.getCrawlerConfig().evaluateConfigExcludes; 

		if (excludePolicies) {
			Field field_policy = config.indexedBOField("policy");
			if (field_policy != null && ! subRefinements) {	
			    SearchRefinement [] derefs = flattenRefinements(refinements);
			    String types = getTypes(context, config, derefs);
				String policies = getPolicies(context, config, types, derefs);
				if (policies != null && policies.length() > 0)
					rest = addQuery(rest, "(" + createMatchLists(true, true, policies, "policy") + ")", conjunction);
		    }
		}

        if ( refinements != null )
        {
            // Included reference ids become one OR-group of id MATCHLIST clauses.
            String wc = buildIncludeReferenceWhere( refinements );
            if ( wc != null && wc.length() > 0 )
                rest = addQuery( rest, wc, conjunction );
            
            for ( int i = 0; i < refinements.length; i++ ) {

				if ((refinements[i] instanceof AttributeRefinement)) {

					AttributeRefinement ar = (AttributeRefinement) refinements[i];
					Field field = config.indexedAllBOField(ar.getName());

					if (field != null) {
						// An evaluate wrapper is removed before the checks. For example,
						// "evaluate[owner]" is handled as "owner".
						String selectable = field.selectable.trim();
				    		if(selectable.startsWith("evaluate[") && selectable.endsWith("]")){
				    			selectable = selectable.substring("evaluate[".length(), selectable.length() - 1);
				    		}						
						// These five selectables are left out of the where clause; buildQuery
						// turns their values into query patterns.
						if (selectable.equalsIgnoreCase("owner"))
							continue;
						if (selectable.equalsIgnoreCase("type"))
							continue;
						if (selectable.equalsIgnoreCase("name"))
							continue;
						if (selectable.equalsIgnoreCase("revision"))
							continue;
						if (selectable.equalsIgnoreCase("vault"))
							continue;
						if (excludePolicies && selectable.equalsIgnoreCase("policy"))
							continue;

						boolean isDescription = selectable.equalsIgnoreCase("description");

						String value = ar.getValue();
						if ( value.isEmpty() )
						    continue;
						if (value.startsWith("\"") && value.endsWith("\"") || value.startsWith("'") && value.endsWith("'"))
                            value = value.substring(1, value.length() - 1);
						// A backslash-escaped comma is hidden as __comma__ so that comma splitting
						// does not break the value. The final replace turns it back into a plain
						// comma. For example, a\,b becomes a__comma__b here and a,b in the result.
						value = value.replaceAll("\\\\,", "__comma__");
						// A lone "*" is changed to "**" before it is used in a comparison.
						if ("*".equals(value))
						    value="**";
						// Fields in the match_op or less_op groups always use exact EQ or NEQ
						// comparisons and are the only ones allowed with the greater-than and
						// less-than operators.
						boolean match_op = 
							field.type == 2 ||
							field.type == 1 ||
							field.type == 13;

                        boolean less_op = 
                        	field.type == 4 || 
                        	field.type == 3 || 
                        	field.type == 14;
                        
                        // program[...] and execute[...] selectables
		        		boolean isProgram = selectable.toLowerCase().startsWith(prog) || 
		        			selectable.toLowerCase().startsWith("execute[");
				        		
		        		// Brackets inside a program selectable are escaped, and " MATRIXSEARCH" is
		        		// appended as the last argument. The prefix search is case-sensitive, so
		        		// execute[...] selectables and an upper-case PROGRAM[ keep their original
		        		// text.
		        		if(isProgram){
		        			

		        		
		        			int openBracket   = selectable.indexOf(prog);
		        			int closeBracket  = selectable.lastIndexOf(right);
		        		
		        			if(openBracket != -1 && closeBracket != -1){
		        			
		        				// Takes everything between "program[" and the last ']'. For
		        				// example, "program[Calc x[1]]" gives "Calc x[1]".
		        				String program = selectable.substring(
		        						openBracket + prog.length(), closeBracket);
		        		    
		        		        // These checks fail only when one kind of bracket is entirely
		        		        // absent. Unequal counts of both kinds pass.
		        		        if( program.indexOf(left) != -1 && program.indexOf(right) == -1)
						    		throw new Exception("Unbalanced brackets: missing ']' !!!");
        
		        		        if( program.indexOf(left) == -1 && program.indexOf(right) != -1)
						    		throw new Exception("Unbalanced brackets: missing '[' !!!");
		        		  
		        		        if( program.indexOf(left) != -1 && program.indexOf(right) != -1){
			
		        		        	boolean readyOpen = true;
					    		
		        		        	// The first loop swaps every bracket for its placeholder. The
		        		        	// second turns the placeholders into backslash-escaped
		        		        	// brackets. So "Calc x[1]" becomes "Calc x\[1\]", and the
		        		        	// selectable becomes "program[Calc x\[1\] MATRIXSEARCH]".
		        		        	do{
							    	if( program.indexOf(left) == -1 || program.indexOf(right) == -1)
							    		readyOpen = false;
							    	else{
							    		program = program.replace(left,open);
							    		program = program.replace(right,close);
							    	}				    		  
		        		        	}while(readyOpen);
						    	
		        		        	boolean readyClose = true;
					    	
		        		        	do{				    	
							    	if( program.indexOf(open) == -1 || program.indexOf(close) == -1)
							    		readyClose = false;
							    	else{
							    		program = program.replace(open,"\\" + left);
							    		program = program.replace(close,"\\" + right);					    		
							    	}					    		
		        		        	}while(readyClose);
			           
		        		        }
		        		        selectable =  prog + program + " MATRIXSEARCH]"; 
		        			}
		        		}					
						
						// Operator codes: 0 includes, 1 excludes, 2 requires greater than, 3
						// requires less than. Single quotes inside values are turned into '?' by
						// escape.
						switch ( ar.getOperator() ) {
						case 0: // included
						    String ref_name = ar.getName(); // Search Refinement Name
							if ( isDescription )
								rest = addQuery(rest, "(" + selectable + " SMATCHLONG const '" + escape(value, "'") + "')", conjunction );
							else if( value.indexOf(MAJOR) >= 0 && ref_name.toLowerCase().indexOf(MAJOR) >= 0){
								rest = addQuery(rest, "(" + selectable +" EQ '" + escape(value, "'") + "')", conjunction);
						    }else if ( match_op || less_op || ! (value.contains("?") || value.contains("*")) ) {
								rest = addQuery(rest, "(" + selectable + " EQ const '" + escape(value, "'") + "')", conjunction);
							} else if(isProgram){
								String[] values = value.split(",");
					
								String results = "";
					
								for(int j = 0; j < values.length; j++){
									results = addQuery(results, "(!(const '" + escape(values[j], "'") + "' SMATCHLIST " + 
											selectable + " '|'))", " AND ");
								}
								rest = addQuery(rest, "(!(" + results + "))", conjunction);
							}else if (value.contains("?") || value.contains("*"))
								rest = addQuery(rest, createMatchLists(true, false, value, selectable), conjunction);
							break;
						case 1: // excluded
							if ( isDescription )
								rest = addQuery(rest, "(" + selectable + " NSMATCHLONG const '" + escape(value, "'") + "')", conjunction );
							else if ( match_op || less_op ) {
								rest = addQuery(rest, "(" + selectable + " NEQ const '" + escape(value, "'") + "')", conjunction);
							} else if(isProgram){
								String[] values = value.split(",");
								
								String results = "";
					
								for(int j = 0; j < values.length; j++){
									results = addQuery(results, "(!(const '" + escape(values[j], "'") + "' SMATCHLIST " + 
											selectable + " '|'))", " AND ");
								}
								
								rest = addQuery(rest, "(" + results + ")", conjunction);
								
							} else {
								// Every comma-separated value must fail to match. For example,
								// "a*,b" yields (sel NSMATCH const 'a*') AND (sel NSMATCH const
								// 'b').
								String[] values = value.split(",");
								String results = "";
								
								for ( int j = 0; j < values.length; j++)
									results = addQuery(results, "(" + selectable + " NSMATCH const '" + escape(values[j], "'") + "')", " AND ");
								
								rest = addQuery(rest, "(" + results + ")", conjunction);
							}
							break;
						case 2: // greater than
							// Ordering comparisons are allowed only for fields in the match_op or
							// less_op groups; any other field type throws.
							if ( ! match_op && ! less_op )
								throw new Exception("Illegal field type for less than operator");
							rest = addQuery(rest, "(" + selectable + " GT const '" + escape(value, "'") + "')", conjunction);
							break;
						case 3: // less than
							if ( ! match_op && ! less_op )
								throw new Exception("Illegal field type for less than operator");
							rest = addQuery(rest, "(" + selectable + " LT const '" + escape(value, "'") + "')", conjunction);
							break;
						}
					}
				}        		
				else if ((refinements[i] instanceof TaxonomyRefinement)) {
				    TaxonomyRefinement tr = (TaxonomyRefinement) refinements[i];
					
				    // Only excluded TYPES taxonomies are handled here, as a kindof test that must
				    // be FALSE. Included ones were added to the type pattern in buildQuery. A ']'
				    // in the value becomes '?' so that it cannot close the bracket.
				    if (  ! tr.isIncluded() ) {
				        Field field = config.indexedTaxonomyField(true, tr.getName());
				        if (field != null && field.name.equalsIgnoreCase("TYPES"))
				        	rest = addQuery( rest, "(type.kindof[" + tr.getValue().replace("]", "?") + "]==FALSE)", conjunction );
				    }
				}
                else if ( refinements[i] instanceof ComplexRefinement ) {
                    // A complex refinement is built recursively, with AND when its logical
                    // operator is 0 and OR otherwise. The result is parenthesised, so the outer
                    // conjunction applies to the group as a whole.
                    ComplexRefinement cr = (ComplexRefinement) refinements[i];
                    String moreConditions =
                        buildWhereClause( context,
                        		"",
                        		cr.getRefinements(),
                        		cr.getLogicalOperator() == 0 ? " AND " : " OR ",
                                true );
                    if (moreConditions != null && moreConditions.length() > 0)
                        rest = addQuery( rest, "(" + moreConditions + ")", conjunction);
	        	}
        	}

        	// Only now are the collected clauses, with the policy restriction first, joined to the
        	// incoming expression.
        	whereExpression = addQuery(whereExpression, rest, conjunction);
        		
        	// The comma restore runs over the whole combined expression, including the
        	// whereExpression that was passed in.
        	whereExpression = whereExpression.replaceAll("__comma__", ",");
        }
        
        return (whereExpression);
	}

    
    
    
    
    
	/**
	 * Builds (sel MATCH const 'v') or (sel MATCHLIST const 'v1,v2' ',') clauses. The SMATCH forms
	 * are used when doMatch is false, and NOT is prefixed when doInclude is false. Repeated values
	 * are dropped. Example: "A,B,A" with selectable policy and both flags true gives (policy
	 * MATCHLIST const 'A,B' ',').
	 */
	protected String createMatchLists(boolean doInclude, boolean doMatch, String rest, String selectable) {

		boolean isList = false;

		// Whether the LIST form is used is decided once for the whole input, so every batch of a
		// multi-value input uses the list form.
		if (rest.indexOf(',') != -1)
			isList = true;

		String listSep = ",";
		
		// When an escaped comma is present, '|' is given as the list separator, while the values
		// are still joined with commas.
		if(rest.indexOf("__comma__") != -1){
			listSep = "|";
		}

		String matchOp = doMatch ? " MATCH" : " SMATCH";
		String notOp = doInclude ? "" : " NOT ";
		StringBuffer valueList = new StringBuffer();
		String result = "";
		StringTokenizer st = new StringTokenizer(rest, ",");
		int matchlistMaxCount = 0;

        Set ss = new HashSet();
        
		while (st.hasMoreElements()) {
            String tok = (String)st.nextElement();
            if (!ss.add(tok))
                continue;
			if (valueList.length() > 0)
				valueList.append(",");
			valueList.append(tok);
			matchlistMaxCount++;

			// Every 500th distinct value closes the current clause. Example: 1200 values give
			// clauses of 500, 500 and 200. These are ORed when including and ANDed when excluding.
			if (matchlistMaxCount % 500 == 0) {
				result = addQuery(result,
						"(" + notOp + selectable + matchOp
								+ (isList ? "LIST " : " ")
								+ "const '" + escape(valueList.toString(), "'")
								+ (isList ? "' '"+listSep+"')" : "')"),
						doInclude ? " OR " : " AND");
				valueList = new StringBuffer();
			}
		}

		if (valueList.length() > 0) {
			result = addQuery(result,
					"("
							+ notOp
							+ selectable
							+ matchOp
							+ (isList ? "LIST " : " ")
							+ "const '" + escape(valueList.toString(), "'")
							+ (isList ? "' '"+listSep+"')" : "')"),
					doInclude ? " OR " : " AND");
		}
		return (result);
	}	

	
    /**
     * Returns true exactly when loading the configuration does not throw.
     */
    public boolean getStatus(Context context)
    {
		boolean retval = true;
		
		try
		{
			getConfig(context);
		}
		catch (Exception e)
		{
			retval = false;
		}
		
		return (retval);
    }
    
    
	
    /**
     * Taxonomy lookups are not supported by this search; these overloads and getTaxonomyDimensions
     * return null.
     */
    public Taxonomy[] getTaxonomies(
        Context context,
        SearchRefinement[] refinements) throws Exception
    {
        return( null );
    }
    
    public Taxonomy[] getTaxonomies(Context context, SearchRefinement[] refinements, boolean skipHidden) throws Exception {
    	return null;
    }

	public TaxonomyDimension[] getTaxonomyDimensions(Context context, SearchRefinement[] refinements, String language) throws Exception {
		return null;
	}

    /**
     * Turns a comma-separated exclude list into !~~ tests. Example: "P1,P2" on policy gives "( ( (
     * policy !~~ 'P1') ) AND ( ( policy !~~ 'P2') ) )". A null or empty list gives "". The values
     * are inserted unescaped.
     */
    private String generateSingleWhereExpression(String excludes, String selectable)
    {
		if (excludes != null && excludes.length() > 0) {
		    String[] subexcludes = excludes.split(",");
		    
            if ( subexcludes.length == 1 ) {
                return " ( " + selectable + " !~~ '" + excludes + "' ) ";    	
            }
            else {
                StringBuffer expr = new StringBuffer("(");
                
                for (int i = 0; i < subexcludes.length; ++i) {
                    expr.append(" ( ( " + selectable + " !~~ '");
                    
                    expr.append(subexcludes[i]);
                    expr.append("') ) ");
                    
                    if (i < subexcludes.length - 1)
                        expr.append("AND");
                }
                
                expr.append(")");
                
                return (expr.toString());
            }
		}
		
		return ("");
    }
    
    /**
     * Helper method for generateWhereExpression.
     */
    private static final String generateWhereExpression(String[] expressions)
    {
    	// ORs the non-empty expressions, wrapping each in "( ... )" and the whole in parentheses.
    	// When every entry is null or empty, it returns "" instead of "()".
    	StringBuffer retval = new StringBuffer("(");
    	int length = expressions.length;
    	boolean flag = false;
    	
    	for (int i = 0; i < length; ++i)
    	{
    		if (expressions[i] == null || expressions[i].length() == 0)
    			continue;
    		
    		if (flag)
    			retval.append(" OR ");
    		
    		retval.append("( ");
    		retval.append(expressions[i]);
    		retval.append(" )");
    		
    		flag = true;
    	}
    	
    	retval.append(")");
    	return flag ? retval.toString() : "";
    }
    
    /**
     * Helper method for buildWhereClause.
     */
    private String generateWhereExpression(String clause, BOIndexedType[] types)
    {
		// With no types the clause is returned unchanged. One type's expression is placed before
		// the clause and joined with AND. Several types are ORed, so an object must satisfy at
		// least one type's rule.
		int length = types.length;
		
		if (length == 0)
		    return (clause);
		
		if (length == 1) {
			String where = generateWhereExpression(types[0]);
	
			if (where.length() == 0) 
				return (clause);
	
			return ((clause.length() == 0) ? where : (where + " AND " + clause));
		}
	
		String[] expressions = new String[length];
	
		for (int i = 0; i < length; i++)
			expressions[i] = generateWhereExpression(types[i]);
	
		String where = generateWhereExpression(expressions);
	
		return ((clause.length() == 0) ? where : 
				((where.length() == 0) ? clause : "(" + where + ") AND " + clause));
    }
    
    /**
     * Helper method for generateWhereExpression.
     */
    private String generateWhereExpression(BOIndexedType type) {
		// A type with policy or state excludes becomes "(type.kindof[T]==FALSE) OR (...)". Objects
		// of other types pass, while objects of T must also avoid the excluded policies, states
		// and excluded subtype. Example: type Part excluding policy P1 gives
		// "(type.kindof[Part]==FALSE) OR ((type.kindof[Part]==TRUE) AND  ( policy !~~ 'P1' ) )".
		boolean isExcludeNull = (type.getExclude() == null || type.getExclude().length() == 0);
	
		if ((type.getExcludePolicies() != null && type.getExcludePolicies().length() != 0)
			|| 	(type.getExcludeStates() != null && type.getExcludeStates().length() != 0)) {
	
		    String excludedPolicies = generateSingleWhereExpression(type.getExcludePolicies(),"policy");
		    String excludedStates = generateSingleWhereExpression(type.getExcludeStates(),"current");
		    String ex = "(type.kindof[" + type.getName() + "]==FALSE) OR ";
	
		    if (isExcludeNull)
				return ex + combine(
				    type.getName().equals("*") ? ""  : "(type.kindof[" + type.getName() + "]==TRUE)",
				    excludedPolicies, excludedStates);
	
		    return ex + combine("(type.kindof[" + type.getName() + "]==TRUE) AND (type.kindof[" + type.getExclude() + "]==FALSE)", excludedPolicies, excludedStates);
		}
	
		// Without policy or state excludes, only an excluded subtype adds a condition; otherwise
		// the type contributes nothing.
		if (isExcludeNull)
		    return ("");
	
		return ("(type.kindof[" + type.getExclude() + "]==FALSE)");
    }
    
    /**
     * Helper method for generateWhereExpression.
     */
    private String combine(String type, String excludes) {
		// Joins two conditions with AND, returning the other one unchanged when either is empty.
		if (type.length() == 0) {
			if (excludes.length() == 0)
			    return ("");
	
			return excludes;
		}
	
		if (excludes.length() == 0)
		    return (type);
	
		return "(" + type + " AND " + excludes + ")";
    }
    
    /**
     * Helper method for generateWhereExpression.
     */
    private String combine(
    	String type,
    	String excludedPolicies,
    	String excludedStates)
    {
    	String excludes;
    	
    	// Merges the policy and state exclusions, ANDing them only when both are present, then
    	// combines the result with the type condition.
    	if (excludedPolicies.length() == 0)
    	{
    		if (excludedStates.length() == 0)
    			excludes = "";
			else
			    excludes = excludedStates;
    	}
		else if (excludedStates.length() == 0)
		    excludes = excludedPolicies;
		else
		    excludes = "(" + excludedPolicies + " AND " + excludedStates + ")";
    	
		return (combine(type, excludes));
    }
    
    /**
     * The keys come out in HashMap iteration order, so the joined order is not defined; callers
     * that display it sort afterwards.
     */
    private String join(HashMap<String, String> keys, String delim) {
        StringBuffer sb = new StringBuffer();
        
        Iterator iter = keys.keySet().iterator();
        
        while (iter.hasNext()) {
            sb.append(sb.length() > 0 ? delim  : "").append((String)iter.next());
        }
        
        return sb.toString();
    }
    
    /**
     * Builds a policy dimension with one value per comma-separated policy, sorted
     * case-insensitively, each with count -1. An empty policies string splits into one empty
     * entry, so a dimension is still returned with a single blank value.
     */
    private AttributeDimension generateDimensionForPolicy(Context context, Config config, String policies, SearchRefinement[] refinements, Field field) throws Exception  {
        AttributeDimension ret = null;
        
        // all policies are equally likely for now
        String[] sortPolicies = policies.split(",");
        Arrays.sort(sortPolicies, String.CASE_INSENSITIVE_ORDER);
        RecordCount[] rec = new RecordCount[sortPolicies.length];
        
        for (int i=0; i< sortPolicies.length; i++) {
            rec[i] = new RecordCount(sortPolicies[i], -1);
        }

        if (rec.length > 0) {
		    int type;
		    
		    // This mapping also treats code 14 as a date, which the attribute dimension mapping
		    // above does not.
		    if (field.type == 1 ||
		        field.type == 2 ||
		        field.type == 13)
		        type = AttributeDimension.TYPE_NUMBER;
		    else if (field.type == 6 || 
		    	field.type == 7)
		        type = AttributeDimension.TYPE_BOOLEAN;
		    else if (field.type == 3 ||
				field.type == 14 ||
				field.type == 4)
		        type = AttributeDimension.TYPE_DATE;
    		else
		        type = AttributeDimension.TYPE_STRING;

            ret = new AttributeDimension(field.name,
                                         type,
                                         field.selectable,
                                         rec,
                                         field.getAttributes());
        }
        
        return ret;
    }

    /**
     * Lists candidate state values for the current-state dimension. If the refinements include
     * states, those values are kept minus configured excluded states and explicitly excluded ones.
     * Otherwise the non-hidden policies' states are listed, minus the same exclusions. With null
     * refinements the list is empty, so a single blank value results.
     */
    private AttributeDimension generateDimensionForCurrent(Context context, Config config, String policies, SearchRefinement[] refinements, Field field) throws Exception  {
        AttributeDimension ret = null;

        StringBuffer includeCurrents = new StringBuffer();
        StringBuffer excludeCurrents = new StringBuffer();
        StringBuffer universe = new StringBuffer();

        if (refinements != null) {
            for (int i = 0; i < refinements.length; i++) {
                
                if (refinements[i] instanceof AttributeRefinement) {
                    AttributeRefinement ar = (AttributeRefinement)refinements[i];
                    
                    Field refField = config.indexedAllBOField(ar.getName());
                    if (refField == null)
                        continue;
                    
                    String value = ar.getValue();
                    
                    if (refField.selectable.equalsIgnoreCase("current")) {
                        if (ar.getOperator() == 0)
                            includeCurrents.append(includeCurrents.length() > 0 ? "," : "").append(value);
                        else if (ar.getOperator() == 1)
                            excludeCurrents.append(excludeCurrents.length() > 0 ? "," : "").append(value);
                    }
                }
            }
            
            if (includeCurrents.length() > 0) {
                String[] incls = includeCurrents.toString().split(",");
                String[] excls = excludeCurrents.toString().split(",");
                
                for (int i = 0; i < incls.length; ++i) {
                    // _excludedStates must already be filled by initAllowed; the caller ensures
                    // this by calling getTypes and getPolicies first.
                    if (_excludedStates.containsKey(incls[i]) || contains(excls, incls[i]))
                        continue;
                    
                    universe.append(universe.length() > 0 ? "," : "").append(incls[i]);
                }
            }
            else {
                String[] excls = excludeCurrents.toString().split(",");
                
                // remove from hash map before adding to universe
                HashMap<String, String> uh = getUniqueResults(IndexingUtils.runCommand(context, "list policy '$1' select $2 $3 $4 dump $5",
                        new String[] { policies, "name", "hidden", "state", "|"}), _excludedStates);
                
                for (int i = 0; i < excls.length; ++i)
                    uh.remove(excls[i]);
                
                // Explicitly excluded states are removed by key before the remaining states are
                // joined.
                universe.append(join(uh, ","));
            }

        }

        String[] sortStates = universe.toString().split(",");
        Arrays.sort(sortStates, String.CASE_INSENSITIVE_ORDER);
        RecordCount[] rec = new RecordCount[sortStates.length];
        
        for (int i = 0; i< sortStates.length; i++) {
            rec[i] = new RecordCount(sortStates[i], -1);
        }

        if (rec.length > 0) {
            int type;
            
            if (field.type == 1 ||
                field.type == 2 ||
                field.type == 13)
                type = AttributeDimension.TYPE_NUMBER;
            else if (field.type == 6 || 
                field.type == 7)
                type = AttributeDimension.TYPE_BOOLEAN;
            else if (field.type == 3 ||
                field.type == 14 ||
                field.type == 4)
                type = AttributeDimension.TYPE_DATE;
            else
                type = AttributeDimension.TYPE_STRING;

            ret = new AttributeDimension(field.name,
                                         type,
                                         field.selectable,
                                         rec,
                                         field.getAttributes());
        }
        
        return ret;
    }
    
    /**
     * Fills the four shared maps from the indexed vault configuration and the database on the
     * first call. Later calls return early. The test and the filling both happen inside the class
     * lock, so only one thread performs the loading.
     */
    private void initAllowed(Context context, Config config) throws Exception {
        // get indexed vaults
        IndexedVault[] indexedVaults = getIndexedVaults(context, config);
        
        synchronized (MatrixSearch.class) {
            if (_allowedVaults != null || _allowedTypes != null)
                return;
            
            _allowedVaults = new HashMap();
            _allowedTypes = new HashMap();
            _excludedPolicies = new HashMap();
            _excludedStates = new HashMap();
            
            // for all indexed vaults
            for (int i = 0; i < indexedVaults.length; i++) {
                
                // get vaults
                String[] vaults = IndexingUtils.runCommand(context, "list vault '$1' select $2 dump",
                        new String[] { indexedVaults[i].getIndexedVaultsPattern(), "name" }).split("\n");
                
                // Vaults matching the excluded pattern are removed from the vaults matching the
                // indexed pattern.
                String[] evaults = IndexingUtils.runCommand(context, "list vault '$1' select $2 dump",
                        new String[] { indexedVaults[i].getExcludedVaultsPattern(), "name" }).split("\n");
                
                // get all types (map to null, as derived types not mapped yet; also indexed types == all types! )
                String[] types = IndexingUtils.runCommand(context, "list type '$1' select $2 dump",
                        new String[] { "*", "name"}).split("\n");
                
                // match vaults
                for (int j = 0; j < vaults.length; ++j) {
                    if (!contains(evaults, vaults[j]))
                        _allowedVaults.put(vaults[j], vaults[j]);
                }
                
                // match types
                for (int j = 0; j < types.length; ++j)
                    _allowedTypes.put(types[j], null);
               
                // read types to get policy associations for that type (suitable for searching)
                String typeinfo = IndexingUtils.runCommand(context, "list type '$1' select $2 $3 dump",
                        new String[] {"*", "name", "policy"});
                
                BufferedReader pr = new BufferedReader(new StringReader(typeinfo));

                String line;
                
                while ((line = pr.readLine()) != null) {
                    
                    // Each dump line is read as a type name up to the first comma, followed by its
                    // comma-separated policies. For example, "Part,P1,P2" maps Part to "P1,P2".
                    if (line.indexOf(',') != -1) {
                        String type = line.substring(0, line.indexOf(','));
                        
                        if (_allowedTypes.containsKey(type)) {
                            String policies = line.substring(line.indexOf(',') + 1);
                            
                            _allowedTypes.put(type, policies);
                        }
                    }
                }
                
                // read policies to make excluded & excludedStates sets
                String policyinfo = IndexingUtils.runCommand(context, "list policy '$1' select $2 $3 dump $4",
                        new String[] { "*", "name", "hidden", "|" });
                
                pr = new BufferedReader(new StringReader(policyinfo)); // * means * technically and not * like policy.*

                while ((line = pr.readLine()) != null) {
                    
                    if (line.indexOf('|') != -1) {
                        StringTokenizer st = new StringTokenizer(line, "|");
                        String policy = st.nextToken();
                        // Policies whose hidden flag reads TRUE are treated as excluded.
                        boolean isHidden = st.nextToken().equalsIgnoreCase("TRUE");
                        
                        if (isHidden)
                            _excludedPolicies.put(policy, policy);

                    }
                }

                // build excludedPolicies and excludedStates
                BOIndexedType[] excludeTypes = indexedVaults[i].indexedBusinessObjectTypes();
                
                // Policies and states listed as exclusions on any indexed type are added to the
                // shared exclusion sets, no matter which type listed them.
                for (int j = 0; j < excludeTypes.length; j++) {
                    
                    if (excludeTypes[j].getExcludePolicies() != null && excludeTypes[j].getExcludePolicies().length() > 0) {
                        String[] ep = excludeTypes[j].getExcludePolicies().split(",");
                        
                        for (int k = 0; k < ep.length; k++) 
                            _excludedPolicies.put(ep[k], ep[k]);
                    }
                    
                    if (excludeTypes[j].getExcludeStates() != null && excludeTypes[j].getExcludeStates().length() > 0) {
                        String[] es = excludeTypes[j].getExcludeStates().split(",");
                        
                        for (int k = 0; k < es.length; k++) 
                            _excludedStates.put(es[k], es[k]);
                    }
                }
            }
        }
    }
    
    
    /**
     * Resolves the comma-separated set of searchable types. Included values, from type attribute
     * refinements or included TYPES taxonomies, are expanded with their derivatives, filtered
     * against _allowedTypes and stripped of excluded types. Without included values, every allowed
     * type that is not excluded is used. Example: including Part with derivatives Bolt and Nut,
     * and excluding Nut, gives "Part,Bolt".
     */
    protected String getTypes(Context context, Config config, SearchRefinement[] refinements) throws Exception {
        StringBuffer ret = new StringBuffer();
        
        StringBuffer inclusionTypes = new StringBuffer();
        StringBuffer exclusionTypes = new StringBuffer();
        
        initAllowed(context, config);

        if (refinements != null) {
            for (int i = 0; i < refinements.length; i++) {
                
                if (refinements[i] instanceof AttributeRefinement) {
                    AttributeRefinement ar = (AttributeRefinement)refinements[i];
                    
                    Field refField = config.indexedAllBOField(ar.getName());
                    if (refField == null)
                        continue;
                    
                    String value = ar.getValue();
                    
                    if (refField.selectable.equalsIgnoreCase("type")) {
                        inclusionTypes.append(inclusionTypes.length() > 0 ? "," : "").append(expandTypes(context, value));
                    }
                }
                else if (refinements[i] instanceof TaxonomyRefinement) {
                        TaxonomyRefinement tr = (TaxonomyRefinement)refinements[i];
                        Field refField = config.indexedTaxonomyField(true, tr.getName());
                        if (refField== null)
                        	continue;
                        
                        // Excluded TYPES taxonomy values are expanded with their derivatives as
                        // well, so excluding a type also drops the types derived from it.
                        if (refField.name.equalsIgnoreCase("TYPES"))
                            if (tr.isIncluded())
                                inclusionTypes.append(inclusionTypes.length() > 0 ? "," : "")
                                              .append(expandTypes(context, tr.getValue()));
                            else
                                exclusionTypes.append(exclusionTypes.length() > 0 ? "," : "")
                                              .append(expandTypes(context, tr.getValue()));
                }
            }

            if (inclusionTypes.length() > 0) {
                String[] types = inclusionTypes.toString().split(",");
                String[] exTypes = exclusionTypes.toString().split(",");
                
                for (int i = 0; i < types.length; ++i) {
                    if (!_allowedTypes.containsKey(types[i]) || contains(exTypes, types[i]))
                        continue;
                    
                    ret.append(ret.length() > 0 ? "," : "").append(types[i]);
                }
            }
            else {
                String[] exTypes = exclusionTypes.toString().split(",");
                
                // convert into the universe
                Iterator iter = _allowedTypes.keySet().iterator();
                
                while (iter.hasNext()) {
                    
                    String type = (String)iter.next();
                    
                    if (!contains(exTypes, type))
                        ret.append(ret.length() > 0 ? "," : "").append(type);                    
                }
           }
        }

        // Returns "" when refinements is null, without consulting the allowed types.
        return ret.toString();
    }

    /**
     * Resolves the comma-separated list of policies to search. Explicit policy values are kept
     * unless hidden, configured as excluded, or excluded by a refinement. Otherwise the policies
     * of the given types are collected, minus excluded ones. If current states are requested, each
     * visible policy having such a state is appended again, so a name may repeat.
     */
    protected String getPolicies(Context context, Config config, String types, SearchRefinement[] refinements) throws Exception {
        StringBuffer allowedPolicies = new StringBuffer();
        StringBuffer inclusionPolicies = new StringBuffer();
        StringBuffer inclusionCurrents = new StringBuffer();
        StringBuffer exclusionPolicies = new StringBuffer();

        initAllowed(context, config);
        
        if (refinements != null) {
            for (int i = 0; i < refinements.length; i++) {
                
                if (refinements[i] instanceof AttributeRefinement) {
                    AttributeRefinement ar = (AttributeRefinement)refinements[i];
                    
                    Field refField = config.indexedAllBOField(ar.getName());
                    if (refField == null)
                        continue;
                    
                    String value = ar.getValue();
                    
                    String rn = refField.selectable;
                    
                    if (rn.equalsIgnoreCase("policy")) {
                        if (ar.getOperator() == 0)
                            inclusionPolicies.append(inclusionPolicies.length() > 0 ? "," : "").append(value);
                        else if (ar.getOperator() == 1)
                            exclusionPolicies.append(exclusionPolicies.length() > 0 ? "," : "").append(value);
                    }
                    else if (rn.equalsIgnoreCase("current")) {
                        if (ar.getOperator() == 0)
                            inclusionCurrents.append(inclusionCurrents.length() > 0 ? "," : "").append(value);
                    }
                }
            }
            
            if (inclusionPolicies.length() > 0) {
                // expand included policies
                String[] ps = inclusionPolicies.toString().split(",");
                String[] es = exclusionPolicies.toString().split(",");
                
                for (int i = 0; i < ps.length; ++i) {
                    // _excludedPolicies holds both hidden policies and policies excluded by the
                    // indexed type configuration.
                    if (_excludedPolicies.containsKey(ps[i]) || contains(es, ps[i]))
                        continue;
                    
                    allowedPolicies.append(allowedPolicies.length() > 0 ? "," : "").append(ps[i]);
                }
            }
            else {
            	
            	HashMap allowed = new HashMap();
            	boolean excluded;
            	
            	// expand types and exclude based on _excludedPolicies
            	String[] ts = types.split(",");
            	            	
            	for (int i = 0; i < ts.length; i++) {
                	// use _allowedTypes
                	String policies = _allowedTypes.get(ts[i]);
                	
                	if (policies == null || policies.length() == 0)
                		continue;
                	
                	StringTokenizer st = new StringTokenizer(policies, ",");
                	
                	while (st.hasMoreTokens()) {
                		String p = st.nextToken();
                		
                		if (_excludedPolicies != null && _excludedPolicies.containsKey(p)) {
                			excluded = true;
                			continue;
                		}
                		
                		allowed.put(p, p);
                	}
            	}
            	
            	// remove policies known to be not searchable
            	String[] exs = exclusionPolicies.toString().split(",");
            	
            	for (int i = 0; i < exs.length; i++) {

            		// A policy excluded by a refinement is removed from the collected set;
            		// removing an absent name has no effect.
            		String o = (String)allowed.remove(exs[i]);
                	
                	if (o != null) {
                		excluded = true;
                		continue;
                	}
                }
            	
            	allowedPolicies = new StringBuffer(join(allowed, ","));
            }
            
            if (inclusionCurrents.length() > 0) {
                String ics[] = inclusionCurrents.toString().split(",");
                
                BufferedReader pr = new BufferedReader(new StringReader(IndexingUtils.runCommand(context, "list policy $1 select $2 $3 $4 dump $5",
                                                                        new String[] { allowedPolicies.toString(), "name", "hidden", "state", "|" })));

                String line;
                
                // for each policy, get non hidden states and check for match with inclusionCurrent
                while ((line = pr.readLine()) != null) {                    
                    if (line.indexOf('|') == -1)
                        continue;
                    
                    StringTokenizer st = new StringTokenizer(line, "|");
                    String policy = st.nextToken();
                    // Despite its name, this flag is true when the hidden column reads FALSE, so
                    // only visible policies are searched for the requested states.
                    boolean isHidden = st.nextToken().equalsIgnoreCase("FALSE");
                    
                    if (isHidden) {
                        while (st.hasMoreTokens()) {
                            // A policy is appended once for each of its states that appears in the
                            // requested list.
                            String istate = st.nextToken();
                            
                            // if present, then keep policy
                            if (contains(ics, istate))
                                allowedPolicies.append(allowedPolicies.length() > 0 ? "," : "").append(policy);
                        }
                    }
                }
            }
        }

        return allowedPolicies.toString();
    }

    /**
     * Returns the comma-joined derivatives of a type, or "" when the type has none or is unknown.
     * The first call loads the whole hierarchy from one listing, for example mapping the line
     * "Part|Bolt|Nut" to Part -> "Bolt,Nut".
     */
    private String getDerivedTypes(Context context, String type) throws Exception {
        BufferedReader pr = null;
        
        if (_derivedTypes == null) {

            HashMap<String, String> derived = new HashMap<String, String>();
            
            pr = new BufferedReader(new StringReader(IndexingUtils.runCommand(context, "list type $1 select $2 $3 dump $4",
                    new String[] { "*", "name", "derivative", "|"})));
            
            String line;
            
            while ((line = pr.readLine()) != null) {
                
                // Lines without '|' list no derivatives and get no map entry, which the lookup
                // below reports as "".
                if (line.indexOf('|') != -1) {
                    StringBuffer derivedDown = new StringBuffer();
                    
                    StringTokenizer st = new StringTokenizer(line, "|");
                    String parent = st.nextToken();
                    
                    while (st.hasMoreTokens()) {
                        if (derivedDown.length() > 0)
                            derivedDown.append(",");
                            
                        derivedDown.append(st.nextToken());
                    }
                    
                    derived.put(parent, derivedDown.toString());
                }
            }
            _derivedTypes = derived;
        }
        
        String derivedTypes = _derivedTypes.get(type);            
        if (derivedTypes == null)
            derivedTypes = "";
            
        return derivedTypes;
    }
    
    /**
     * Appends each listed type's derivatives to the original value. For example, "Part" with
     * derivatives Bolt and Nut becomes "Part,Bolt,Nut". Duplicates are not removed.
     */
    private String expandTypes(Context context, String value) throws Exception {

        String[] origTypes = value.split(",");
        StringBuffer derivedTypes = new StringBuffer();
        
        for (int i = 0; i < origTypes.length; i++) {
            
            String dvs = getDerivedTypes(context, origTypes[i]);
            
            if (dvs.length() > 0)
                derivedTypes.append(',').append(dvs);
        }
        
        return value + derivedTypes.toString();
    }
    
    
    /**
     * Reads name|hidden|state... lines and collects the distinct states of policies whose hidden
     * column reads FALSE, skipping any state in exclusions. Lines without a hidden column are
     * ignored.
     */
    private HashMap<String, String> getUniqueResults(String results, HashMap<String, String> exclusions) throws Exception {
        BufferedReader br = null;
        try {

            br = new BufferedReader(new StringReader(results));

            String line;
            HashMap uresult = new HashMap();
            
            while ((line = br.readLine()) != null) {
                
                if (line.indexOf('|') == -1)
                    continue;
                
                StringTokenizer st = new StringTokenizer(line, "|");
                
                // skip the policy name; the hidden flag follows it
                st.nextToken();
                if (!st.hasMoreTokens())
                    continue;
                
                boolean isEnabled = st.nextToken().equalsIgnoreCase("FALSE");
                
                if (!isEnabled)
                    continue;
                
                while (st.hasMoreTokens()) {
                    String state = st.nextToken();
                    
                    if (exclusions != null && exclusions.containsKey(state))
                        continue;
                    
                    uresult.put(state, state);
                }
            }

            return uresult;
        }
        finally {
        }
    }
    
    /**
     * Replaces every occurrence of token with '?'. The token is used as a regular expression,
     * which for a single quote is literal. For example, O'Neil becomes O?Neil, so the value cannot
     * end the quoted constant early.
     */
    protected String escape( String value, String token ) {
		if ( value.indexOf(token) != -1 ) {
			value = value.replaceAll( token, "?" );
		}
		return( value );
    }

    private IndexedVault[] getIndexedVaults(Context context, Config config)
    {
    	return( config.indexedVaults() );
    }

    /**
     * Builds "(id MATCHLIST 'a|b' '|' OR ...)" from the ids of included reference refinements,
     * removing a leading "B" from each id. At most 100 ids go into each clause; for example, 250
     * ids give clauses of 100, 100 and 50. Without included references it returns "".
     */
    protected String buildIncludeReferenceWhere (
        SearchRefinement[] refinements )
    {
        String where = "";
        
        if ( refinements != null )
        {
            int count = 0;
            for ( int i = 0; i < refinements.length; i++ ) {
				if ((refinements[i] instanceof ReferenceRefinement)) {
                    ReferenceRefinement rr = (ReferenceRefinement) refinements[i];
                    if ( rr.isIncluded() ) {
                        String str = "";
                        StringTokenizer st = new StringTokenizer(rr.getValue(), ",");
                        // The batch counter restarts for each refinement, so ids from different
                        // refinements never share a clause.
                        count = 0;
                        while ( st.hasMoreTokens() ) {
                            String id = st.nextToken();
                            if ( id.startsWith("B") )
                                id = id.substring(1);
                            if ( str.length() > 0 )
                                str += "|";
                            str += id;
                            if ((++count) >= 100) {
                                where = addQuery(where, "id MATCHLIST '" + str + "' '|'", " OR ");
                                count = 0;
                                str = "";
                            }
                        }
                        if ( count > 0 ) {
                            where = addQuery(where, "id MATCHLIST '" + str + "' '|'", " OR ");
                        }
                    }
                }
            }
        }
        
        return where.length() > 0 ? "(" + where + ")" : where;
    }
    
    /**
     * Collects the ids of excluded reference refinements, with a leading "B" removed, as map keys
     * with null values. Callers only test containsKey.
     */
    protected HashMap<String, ?> buildExcludeReferenceMap(
        SearchRefinement[] refinements )
    {
        HashMap map = new HashMap();
        
        if ( refinements != null ) {
            
            for ( int i = 0; i < refinements.length; i++ )
            {
				if ( (refinements[i] instanceof ReferenceRefinement)) {
                    ReferenceRefinement rr =
                        (ReferenceRefinement) refinements[i];
                    if ( ! rr.isIncluded() ) {
                        StringTokenizer st = new StringTokenizer(rr.getValue(), ",");
                        while ( st.hasMoreTokens() )
                        {
                            String id = st.nextToken();
                            if ( id.startsWith("B") )
                                id = id.substring(1);
                            map.put(id, null);
                        }
                    }
                }
            }
        }
        
        return( map );
    }
    
	/**
	 * Keeps the requested vaults that appear in _allowedVaults. If none remain, every allowed
	 * vault is returned. Example: "V1,Unknown" gives "V1", and "" gives all allowed vaults.
	 */
	protected StringBuffer validateVaults(Context context, Config config, StringBuffer vaultsStr) throws Exception {
        initAllowed(context, config);
		
		String[] vaults = vaultsStr.toString().split(",");
		StringBuffer vs = new StringBuffer();
		
		for (int i = 0; i < vaults.length; ++i)
			if (_allowedVaults.containsKey(vaults[i]))
				vs.append(vs.length() > 0 ? "," : "").append(vaults[i]);

		if (vs.length() == 0) {
			vs.append(join(_allowedVaults, ","));
		}
		
		return vs;
	}
	
	/**
	 * Works like validateVaults, but filters against _allowedTypes and falls back to every allowed
	 * type.
	 */
	protected StringBuffer validateTypes(Context context, Config config, StringBuffer typesStr) throws Exception {
        initAllowed(context, config);
		
		String[] types = typesStr.toString().split(",");
		StringBuffer ts = new StringBuffer();
		
		for (int i = 0; i < types.length; ++i)
			if (_allowedTypes.containsKey(types[i]))
				ts.append(ts.length() > 0 ? "," : "").append(types[i]);
		
		if (ts.length() == 0) {
			ts.append(join(_allowedTypes, ","));
		}
		
		return ts;
	}

	/**
	 * This overload returns null for any arguments, unlike the five-argument form it extends.
	 */
	@Override
	public AttributeDimension[] getAttributeDimensions(Context context, SearchRefinement[] refinements, String[] classificationFields, String[] attributeFields, boolean excludePrivileged, int count) throws Exception {
		return null;
	}

	/**
	 * No separate server connection is held; getDatabase, getServer and getLanguage return null
	 * and getPort returns 0.
	 */
	@Override
	public String getDatabase() {
		return null;
	}

	@Override
	public String getLanguage(Context context) throws Exception {
		return null;
	}

	@Override
	public int getPort() {
		return 0;
	}

	@Override
	public String getServer() {
		return null;
	}

	/**
	 * Locale, category detail and cache reset requests are accepted and have no effect.
	 */
	@Override
	public void setLanguage(Locale locale) {
	}

	public void resetCategoryDetails() {
	}

	@Override
	public void resetCache(Context context) {
	}

	/**
	 * RSS searches and tag dimensions return null for any request.
	 */
	@Override
	public Rss searchRss(Context context, SearchRefinement[] refinements, RssRequest rssRequest, Fields schemaFields) {
		return null;
	}

	@Override
	public TagDimension[] getTagDimensions(Context context, SearchRefinement[] refinements, boolean excludePrivileged)
			throws Exception {
		return null;
	}
}
