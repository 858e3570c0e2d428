/*
 * Turns search refinements into a Matrix business-object query, and keeps the case-sensitive and
 * case-insensitive handling of the basic object fields apart. buildQuery puts case-sensitive
 * owner, type, name and revision values, all vault values and included type taxonomy values into
 * comma-separated query patterns. buildWhereClause turns everything else into a where expression,
 * including case-insensitive values of those basic fields. The two methods split the basic fields
 * between them on each refinement's isCaseSensitive flag, so changing the test in one method means
 * changing it in the other. Unmatched patterns default to "*".
 */
package com.calnera.search;

import com.calnera.search.index.config.Config;
import com.calnera.search.index.config.Field;
import com.calnera.search.index.impl.IndexingUtils;

import matrix.db.Context;
import matrix.db.Query;

public class CaseSensitiveMatrixSearch extends MatrixSearch {

	
	/**
	 * Builds the where expression first. Then it walks the flattened refinements to fill the
	 * pattern buffers, so that refinements nested inside complex ones also reach the patterns.
	 */
	@Override
	protected Query buildQuery(Context context, SearchRefinement[] refinements) throws Exception {
		// get the configuration for the index
		//
		Config config = getConfig(context);
		
		// iterate over attributes and collect the type, name, revision, vault and owner
		// values as comma separated patterns
		//
		StringBuffer types = new StringBuffer();
		// Each buffer holds a comma-separated list; a comma goes in only once the buffer is
		// non-empty, so "a" then "b" gives "a,b".
		StringBuffer names = new StringBuffer();
		StringBuffer revisions = new StringBuffer();
		StringBuffer vaults = new StringBuffer();
		StringBuffer owners = new StringBuffer();
		String where = "";

		String whereClause = buildWhereClause(context, "", refinements, " AND ");
		if (whereClause != null && whereClause.length() > 0)
			where = addQuery(where, whereClause, " AND ");
			
		SearchRefinement  refs[] = flattenRefinements(refinements);
		if (refs != null) 
		{
			for (int i = 0 ; i < refs.length ; i++) {
				if (refs[i] instanceof AttributeRefinement) {
					AttributeRefinement ref = (AttributeRefinement) refs[i];
					Field boField = config.indexedBOField(ref.getName());
					if (boField != null) {
						String value = ref.getValue();
						// Empty values are skipped entirely, so they never widen or narrow a
						// pattern.
						if (!value.isEmpty())
						{
							// Strips one pair of matching surrounding quotes, e.g. 'abc' becomes
							// abc; mixed quotes such as "abc' are left as they are.
							if ( (value.startsWith("\"") && value.endsWith("\"")) ||
								 (value.startsWith("'") && value.endsWith("'")) ) {
								value = value.substring(1, value.length()-1);
							}	
							String boFieldSelectable = boField.getSelectable();
							// Attribute refinements of other classes count as case-sensitive here.
							// Case-insensitive values are left to buildWhereClause, which handles
							// exactly the opposite case for these four fields.
							if (!(ref instanceof CaseSensitiveAttributeRefinement) || 
								(ref instanceof CaseSensitiveAttributeRefinement && ((CaseSensitiveAttributeRefinement)ref).isCaseSensitive()))
							{
								if (boFieldSelectable.equalsIgnoreCase("owner"))
									owners.append(owners.length() > 0 ? "," : "").append(value);
								else if (boFieldSelectable.equalsIgnoreCase("type"))
									types.append(types.length() > 0 ? "," : "").append(value);
								else if (boFieldSelectable.equalsIgnoreCase("name"))
									names.append(names.length() > 0 ? "," : "").append(value);
								else if (boFieldSelectable.equalsIgnoreCase("revision"))
									revisions.append(revisions.length() > 0 ? "," : "").append(value);
							}
							// Vault values go into the pattern whatever their case flag, because
							// buildWhereClause never emits a vault condition.
							if (boFieldSelectable.equalsIgnoreCase("vault"))
								vaults.append(vaults.length() > 0 ? "," : "").append(value);
						}
					}
				} else if (refs[i] instanceof TaxonomyRefinement) {
					// Only included type taxonomy values become part of the type pattern; excluded
					// ones are turned into a kindof test in buildWhereClause.
					TaxonomyRefinement ref = (TaxonomyRefinement) refs[i];
					if (ref.isIncluded()) {
						Field taxField = config.indexedTaxonomyField(true, ref.getName());
						if (taxField != null && taxField.getName().equalsIgnoreCase("TYPES"))
							types.append(types.length() > 0 ? "," : "").append(ref.getValue());
					}
				}
			}
			// Vault names are passed through validateVaults only after every refinement has been
			// collected, and only when flattening returned an array.
			vaults = validateVaults(context, config, vaults);
		}
		
		// build the Matrix query from the collected patterns
		//
		Query query = new Query();
		query.setBusinessObjectType(types.length() > 0 ? types.toString() : "*");
		query.setBusinessObjectName(names.length() > 0 ? names.toString() : "*");
		query.setBusinessObjectRevision(revisions.length() > 0 ? revisions.toString() : "*");
		query.setOwnerPattern(owners.length() > 0 ? owners.toString() : "*");
		query.setVaultPattern(vaults.length() > 0 ? vaults.toString() : "*");
		String queryStr;
		boolean hasEscape = false;
		// When the where text holds a backslash, every backslash is doubled and the expression is
		// given an "escape " prefix, e.g. a\b becomes "escape a\\b".
		if (where.indexOf("\\") != -1)
		{
			where = IndexingUtils.replaceAll(where, "\\", "\\\\");
			hasEscape = true;
		}
		queryStr = (hasEscape ? "escape " : "") + where;
		query.setWhereExpression(queryStr);
		query.setExpandType(true);
		
		return query;
	}	
	
	
	/**
	 * Marker and bracket strings used while rewriting program selectables and spotting "major"
	 * values in buildWhereClause.
	 */
	static String MAJOR = "major"; 
	static String openMarker = "_left_";
	static String leftBracket = "[";
	static String closeMarker = "_right_";
	static String rightBracket = "]";
	static String programPrefix = "program[";
	
	/**
	 * Recursive where-clause builder. inComplex is true for nested ComplexRefinement groups, which
	 * skips the policy restriction there, so it is added once at the top level. Commas escaped as
	 * "\," survive splitting as a placeholder and are turned back into commas only in the final
	 * string.
	 */
	@Override
	protected String buildWhereClause(Context context, String where,  SearchRefinement[] refinements, String logicalOperator, boolean inComplex) throws Exception  {
		String value = null;
		int refIndex = 0;
		int refIndexMax = 0;
		int fieldsSize = 0;
		// get the configuration for the index
		Config config = getConfig(context);
		
		String query = "";
		
		// if config excludes are evaluated then restrict the query to the policies
		// of the searched types
		//		
		boolean evaluateConfigExcludes = config.getCrawlerConfig().evaluateConfigExcludes;
		// When config excludes are evaluated, the query is limited to the policies of the searched
		// types. Policy attribute refinements are then ignored further down, so the user's policy
		// value cannot conflict with this list.
		if(evaluateConfigExcludes) {
			Field policyField = config.indexedBOField("policy"); 
			if(policyField != null) {
				if(!inComplex) { // not applied inside complex refinements
					SearchRefinement[] refs = flattenRefinements(refinements);
					String typeList = getTypes(context, config, refs);
					String policyList = getPolicies(context, config, typeList, refs);
					if(policyList != null && policyList.length() > 0) {			
						String expression = createMatchLists(true, true, policyList, "policy");
						query = addQuery(query, "(" + expression + ")", logicalOperator);
					}
				}
			}
		}			
		
		if (refinements != null)
		{
			// if there are included references then add those to the query
			value = buildIncludeReferenceWhere(refinements);
			if (value != null && value.length() > 0) {						
				query = addQuery(query, value, logicalOperator);
			}
			
			// Iterates the refinements as given rather than flattened, so nested groups reach the
			// ComplexRefinement branch and keep their own parentheses.
			refIndexMax = fieldsSize = refinements.length;
			for (refIndex = 0; refIndex < refIndexMax; refIndex++) 
			{
				if (refinements[refIndex] instanceof AttributeRefinement) {
					AttributeRefinement ref = (AttributeRefinement) refinements[refIndex];
					Field field = config.indexedAllBOField(ref.getName());
					// get the search values from the refinement
					value = ref.getValue();
					// check to see if there is a value
					if (!value.isEmpty())
					{
						if ( (value.startsWith("\"") && value.endsWith("\"")) ||
							 (value.startsWith("'") && value.endsWith("'")) ) {
								value = value.substring(1, value.length()-1);
						}	
						// An escaped comma ("\,") becomes "__comma__" so the comma splits below
						// don't break the value apart; the end of the method puts the comma back.
						value = value.replaceAll("\\\\,", "__comma__");
						if (field != null && !(evaluateConfigExcludes && field.getSelectable().equalsIgnoreCase("policy"))) {		
							String selectable = field.getSelectable().trim();
							// An evaluate[...] wrapper is removed so the inner expression is used
							// directly, e.g. evaluate[attribute[X]] becomes attribute[X].
							if (selectable.startsWith("evaluate[")) {
								if (selectable.endsWith("]")) 
									selectable = selectable.substring("evaluate[".length(), selectable.length() - 1);
							}							
							boolean caseSensitive = (ref instanceof CaseSensitiveAttributeRefinement) ? ((CaseSensitiveAttributeRefinement)ref).isCaseSensitive() : false;
							if (selectable.equalsIgnoreCase("owner")
								|| selectable.equalsIgnoreCase("type")
								|| selectable.equalsIgnoreCase("name")
								|| selectable.equalsIgnoreCase("revision")
								|| selectable.equalsIgnoreCase("vault")) {
								// case-sensitive values and vaults are handled by the query patterns
								boolean fastCaseSensitive = (ref instanceof CaseSensitiveAttributeRefinement) ? ((CaseSensitiveAttributeRefinement)ref).isCaseSensitive() : true;
								if (!fastCaseSensitive && !selectable.equalsIgnoreCase("vault")) {
									// applied to the 'fast' fields.
									if (value.length() > 0) {
										switch (ref.getOperator()) {
										case 0:
											query = addQuery(query, createMatchLists(ref.getOperator() == 0, fastCaseSensitive, value, selectable), logicalOperator);
											break;
										case 1:
											query = addQuery(query, createMatchLists(ref.getOperator() == 0, fastCaseSensitive, value, selectable) , logicalOperator);
											break;
										case 2:
											throw new Exception("Illegal field type for greater than operator " + refinements[refIndex]);
										case 3:
											throw new Exception("Illegal field type for less than operator " + refinements[refIndex]);
										}					
									}
								}
								// Basic object fields always stop here, whether or not a condition
								// was added, so they never reach the generic operator handling
								// below.
								continue;
							}

							// if this is description field
							boolean descField = selectable.equalsIgnoreCase("description");	
		
							// a lone "*" is turned into "**"
							//
							if ("*".equals(value))
								value = "**";		
		
							// handle numbers looking like a string
							boolean isNumeric = field.getType() == 2 || field.getType() == 1 || field.getType() == 13;
							// The type codes split fields into numeric and time groups. Fields in
							// either group are compared with EQ/NEQ/GT/LT, never with the
							// case-insensitive SMATCH forms.
							boolean isTime = field.getType() == 4 || field.getType() == 3 || field.getType() == 14;
							// program/execute selectables are rewritten into a MATRIXSEARCH program call
							boolean isProgramField = selectable.toLowerCase().startsWith("program[".toLowerCase()) || selectable.toLowerCase().startsWith("execute[".toLowerCase());
							if (isProgramField) {
								int progBegin = selectable.indexOf("program[");
								int progEnd = selectable.lastIndexOf(']');
								// The rewrite only happens when the selectable contains "program["
								// exactly. The program text is taken up to the last ']', so nested
								// brackets stay inside it.
								if (progEnd != -1 && progBegin != -1) {
									String programFilter = selectable.substring(progBegin + "program[".length(), progEnd);
									// A '[' without any ']' (or the reverse) is rejected. When
									// both are present, every bracket is escaped through the
									// markers, e.g. program[foo[a] b] becomes program[foo\[a\] b
									// MATRIXSEARCH].
									if (programFilter.indexOf(leftBracket) != -1 && programFilter.indexOf(rightBracket) == -1)
										throw new Exception("Unbalanced brackets: missing ']' !!!");
									else if (programFilter.indexOf(leftBracket) == -1 && programFilter.indexOf(rightBracket) != -1)
										throw new Exception("Unbalanced brackets: missing '[' !!!");
									else if(programFilter.indexOf(leftBracket) != -1 && programFilter.indexOf(rightBracket) != -1) {
										while (programFilter.indexOf(leftBracket) != -1 && programFilter.indexOf(rightBracket) != -1) {
											programFilter = programFilter.replace(leftBracket, openMarker);
											programFilter = programFilter.replace(rightBracket, closeMarker);
										}
										while (programFilter.indexOf(openMarker) != -1 && programFilter.indexOf(closeMarker) != -1) {
											programFilter = programFilter.replace(openMarker, "\\" + leftBracket);
											programFilter = programFilter.replace(closeMarker, "\\" + rightBracket);
										}
									}								
									selectable = "program[" + programFilter + " MATRIXSEARCH]";
								}
							}
							
							switch (ref.getOperator()) {
							case 0:
							{
								String name = ref.getName();
								if (descField) {
									query = addQuery(query, "(" + selectable + (caseSensitive ? " MATCHLONG const '" : " SMATCHLONG const '") + escape(value, "'") + "')", logicalOperator);				
								} else if (isProgramField) {
									// we need to split the match values into seperate quoted query strings and
									// compare them one-by-one.
									//
									String[] split = value.split(",");
									String tmp = "";
									for (int s = 0; s < split.length; s++) 
										tmp = addQuery(tmp, "(!(const '" + escape(split[s], "'") + (caseSensitive ? "' MATCHLIST " : "' SMATCHLIST ") + selectable + " '|'))", " AND ");
									query = addQuery(query, "(!(" + tmp + "))", logicalOperator);	                	   
								} else if (value.indexOf(MAJOR)>=0 && name.toLowerCase().indexOf(MAJOR)>=0) {
									query = addQuery(query, "(" + selectable + (caseSensitive ? " EQ '" : " SMATCH '") + escape(value, "'") + "')", logicalOperator);				
								} else if (isNumeric || isTime || !(value.contains("?") || value.contains("*"))) {
									// Several comma-separated values are joined with OR, and "( "
									// is put in front after the first value so the group ends up
									// in parentheses. A single value gives one parenthesised
									// comparison.
									String[] split = value.split(",");
									String tmp = "";
									if (split.length > 1) {
										for (int s = 0; s < split.length; s++) {
											tmp = addQuery(tmp, selectable + (!caseSensitive && !isTime && !isNumeric ? " SMATCH const '" : " EQ const '") + escape(split[s], "'") + "'", " OR ");
											if (s == 0) tmp = "( " + tmp;
										}
										query = addQuery(query, tmp + ") ", logicalOperator);
									} else 
										query = addQuery(query, "(" + selectable + (!caseSensitive && !isTime && !isNumeric ? " SMATCH const '" : " EQ const '") + escape(value, "'") + "')", logicalOperator);				
								} else if (value.contains("?") || value.contains("*")) {
									// Values with '?' or '*' wildcards on plain fields are handed
									// to createMatchLists as a positive match.
									query = addQuery(query, createMatchLists(true, caseSensitive, value, selectable), logicalOperator);
								}
								break;
							}
							case 1:
								if (descField) {
									// Operator 1 is the negated form of operator 0 for each field
									// kind. For plain fields, several values are OR-joined NSMATCH
									// or NEQ terms.
									query = addQuery(query, "(" + selectable + (caseSensitive ? " NMATCHLONG const '" : " NSMATCHLONG const '") + escape(value, "'") + "')", logicalOperator);
								} else if (isNumeric || isTime) {
									query = addQuery(query, "(" + selectable + " NEQ const '" + escape(value, "'") + "')", logicalOperator);
								} else if (isProgramField) {
									query = addQuery(query, "(!(const '" + escape(value, "'") + (caseSensitive ? "' MATCHLIST " : "' SMATCHLIST ") + selectable + " '|'))", logicalOperator);
								} else {							// we need to split the match values into seperate quoted query strings and
									// handle the 'not equals' case.
									//
									String[] split = value.split(",");
									String tmp = "";
									if (split.length > 1) {
										for (int s = 0; s < split.length; s++) {
											tmp = addQuery(tmp, selectable + (!caseSensitive && !isTime && !isNumeric ? " NSMATCH const '" : " NEQ const '") + escape(split[s], "'") + "'", " OR ");
											if (s == 0) tmp = "( " + tmp;
										}
										query = addQuery(query, tmp + ") ", logicalOperator);
									} else 
										query = addQuery(query, "(" + selectable + (!caseSensitive && !isTime && !isNumeric ? " NSMATCH const '" : " NEQ const '") + escape(value, "'") + "')", logicalOperator);				
								}
								break;
							case 2:
								// Greater-than and less-than only apply to numeric or time fields;
								// any other field type throws instead of being dropped silently.
								if (isNumeric || isTime) {
									query = addQuery(query, "(" + selectable + " GT const '" + escape(value, "'") + "')", logicalOperator);								
								} else {
									throw new Exception ("Illegal field type for greater than operator");
								}
								break;
							case 3:
								if (isNumeric || isTime) {
									query = addQuery(query, "(" + selectable + " LT const '" + escape(value, "'") + "')", logicalOperator);								
								} else {
									throw new Exception ("Illegal field type for less than operator");
								}
								break;
							}			
						} 
					}
				} else if (refinements[refIndex] instanceof TaxonomyRefinement) {
					TaxonomyRefinement ref = (TaxonomyRefinement) refinements[refIndex];
					// Only excluded type taxonomy values are handled here. Any ']' in the value
					// becomes '?', so the value cannot close the kindof[...] bracket early.
					if (!ref.isIncluded()) {
						Field taxField = config.indexedTaxonomyField(true, ref.getName());
						if (taxField != null && taxField.getName().equalsIgnoreCase("TYPES"))
							query = addQuery(query, "(type.kindof[" + ref.getValue().replace("]", "?") + "]==FALSE)", logicalOperator);
					}
				} else if (refinements[refIndex] instanceof ComplexRefinement) {
					ComplexRefinement ref = (ComplexRefinement)refinements[refIndex];
					// A nested group builds its own clause with its own AND/OR operator and is
					// wrapped in parentheses before it joins the outer clause.
					String tmp = buildWhereClause(context, "", ref.getRefinements(), (ref.getLogicalOperator() == 0) ? " AND " : " OR ", true);
					if (tmp != null && tmp.length() > 0)
						query = addQuery(query, "(" + tmp + ")", logicalOperator);
				}				
			}
			// restore the escaped commas
			//
			where = addQuery(where, query, logicalOperator).replaceAll("__comma__", ",");
		}							
		// When refinements is null, the where string passed in is returned unchanged.
		return where;
	}			
}
