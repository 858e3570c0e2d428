package com.calnera.search;

import com.calnera.search.exception.MatrixSearchException;
import com.calnera.search.index.config.Config;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.StringTokenizer;

import matrix.util.MatrixException;

/**
 * Converts free-text search queries into refinements and query strings.
 */
public class TextConverter {
    
    /**
     * Checked in this fixed order by whatLogicOp. The surrounding spaces mean operators only match
     * as separate upper-case words.
     */
    private static final String[] OPERATORS = {" AND ", " OR ", " NEAR ", " NOT "};

    public static final  String double_quote             = "\"";
    public static final  String double_quote_replacement = "_dq_";
    /**
     * Code point of the double quote, used with the int overloads of indexOf.
     */
    public static final  int    int_double_quote         = 34;
    
    private static final String CONJ  = " AND ";
    private static final String DISJ  = " OR ";
    private static final String space = " ";
    
    /**
     * Shared static state. convert resets both at the start of each conversion, splitByAnd reads
     * _fromParent, and it sets _done.
     */
    static SearchRefinement _fromParent = null;

    static boolean _done = false;
    
    /**
     * Characters escaped by escapeSpechars. The backslash is skipped in its first pass, so escapes
     * already present or just added are not doubled.
     */
    private static final String[] _specChar = { ".", "[", "]", "!", "#", "%", "&",
                                                "+", "?", ";", "<", ":", "=", ">",
                                                "^", "{", "}", "~", "$", "|", "@", "/", "_",
                                                "-", "\\", "(", ")" };
    
    /**
     * Marks spaces inside quoted phrases. Splitting on " AND "/" OR " and tokenizing on spaces
     * then keep the phrase whole. It is turned back into spaces when a TextRefinement is built.
     */
    private static String SPACE_SUBST ="__SPACE__";
    
    /*
     * Take a search query from the user, break it down and return the complex
     * refinement. Cases that are handled:
     * 1. search query is just one or more text terms separated by spaces
     * 2. search query has logical operators embedded
     * 3. search query has parentheses as well
     */
	public static SearchRefinement convTextIntoComplex(String query) throws Exception {

		SearchRefinement rs = null;

		query = query.trim();
		// Quotes must be processed before the whole-query quote check below, which relies on the
		// rewritten form.
		query = replaceDblQwts(query);
		// first check to see if the whole query only at double quotes or not
		if (query.indexOf(int_double_quote) == 0
				&& (query.lastIndexOf(int_double_quote) == (query.length() - 1))) {
			// A fully quoted query becomes one literal text, with operators kept as words. "\"red
			// AND blue\"" gives the text "red AND blue".
			rs = new TextRefinement(query.substring(1, query.length() - 1).replaceAll(SPACE_SUBST, " "));
		} else {
			int paran = 0;
			try {
				// The count is 0 when the query has no AND or OR, even if it contains parentheses.
				paran = checkParanthesis(query);
			} catch (Exception e) {
				e.printStackTrace();
				throw new Exception("unbalanced parenthesis");
			}

			// If the query contains only one instance of AND (or OR) then make a
			// complex refinement of 2 components instead of traversing down the
			// tree.If query has opening bracket at the beginning and closing
			// bracket at the end then
			// let's take it out and work on the rest of the query

			if ((query.indexOf(CONJ) >= 0) && (query.lastIndexOf(CONJ) == query.indexOf(CONJ)) && (query.indexOf(DISJ)<0))
				{
					// Strips the outer pair only when "(" is first and the first ")" is last, that
					// is, one enclosing group with no inner groups.
					if (query.indexOf("(") == 0 && (query.indexOf(")") == query.length() - 1)) {
						query = query.substring(1, query.length() - 1);
					}
					// Exactly one AND and no OR: the empty AND node gets its two terms in
					// fixComplexRefinement below.
					rs = new ComplexRefinement(ComplexRefinement.LOGICAL_OPERATOR_AND);
				
				}
			else if ((query.indexOf(DISJ) >= 0) && (query.lastIndexOf(DISJ) == query.indexOf(DISJ)) && (query.indexOf(CONJ)<0))
				{
					if (query.indexOf("(") == 0 && (query.indexOf(")") == query.length() - 1))
						query = query.substring(1, query.length() - 1);
					rs = new ComplexRefinement(ComplexRefinement.LOGICAL_OPERATOR_OR);
				}
			else    
			{
				// Several operators, or a mix of AND and OR.
				rs = convert(query, paran);
			}
			
			if (rs instanceof ComplexRefinement) {
				// On the unquoted path, terms are only added to an empty node, so nodes filled by
				// convert stay unchanged.
				rs = fixComplexRefinement(rs, query);
			}
		}
		return rs;
	}
	
	/*
	 * Get rid of multiple double quotes
	 * replace any text enclosed in the double quotes with '__SPACE__'if any space so we won't replace it
	 */
	private static String replaceDblQwts(String query)
	{
		// Removes paired quotes and marks the spaces inside them: `say "big red" now` gives `say
		// big__SPACE__red now`. A query quoted end to end is wrapped in quotes again.
		String rqrsr  = query; 
		boolean flag  = false;
		String rvquery= "";
		String ntext  = "";
		
		// check if the text is enclosed in the double quotes		
		if (query.indexOf("\"")== 0 && query.lastIndexOf("\"")==(query.length()-1))
			flag = true;
		while(rqrsr.indexOf("\"") >=0)
		{
			rvquery += rqrsr.substring(0, rqrsr.indexOf("\""));
			String temp = rqrsr.substring(rqrsr.indexOf("\"")+1,rqrsr.length());
			if (temp.indexOf("\"")>=0)
			{
				ntext = temp.substring(0,temp.indexOf("\""));
				rqrsr = temp.substring(ntext.length() + 1);
				rvquery += ntext.replaceAll(" ", SPACE_SUBST);
			}
			else
			{
				// unmatched quote: keep the rest of the text as it is
				rvquery += rqrsr.substring(rqrsr.indexOf("\""));
				// From an unmatched quote onward, the rest is kept as typed, quote included.
				rqrsr = "";
			}
		}
		//do we need to wrap this into double quote again
		if (flag)
			rvquery = "\"" + rvquery.replaceAll("  "," ").trim() + rqrsr + "\"";
		else
			rvquery = rvquery.replaceAll("  "," ").trim() +rqrsr;
		return rvquery;
		
	}//end replaceDblQwts()
	
	/*
	 * Checking for the number of opening and closing parenthesis, to make sure they are extactly equal
	 */
	private static int checkParanthesis(String query) throws Exception {

		// Only the counts of "(" and ")" must match, not their nesting order. "(a OR b) AND c"
		// returns 1.
		int beg = 0, end = 0;
		
		// Without AND or OR, parentheses are never counted, so an unbalanced query with no
		// operator is not rejected.
		if (query.indexOf(CONJ) < 0 && (query.indexOf(DISJ) < 0))
		{
			return 0;
		}
		
		String tmp = query;
		
		if (query.indexOf("(")>= 0)
		{
			while(query.indexOf("(")>= 0)
			{
				beg++;
				query = query.substring(query.indexOf("(")+1, query.length());
			}
		}
		int endc = 0;
		if (tmp.indexOf(")")>= 0)
		{
			while(tmp.indexOf(")")>= 0)
			{
				endc++;
				tmp = tmp.substring(tmp.indexOf(")")+1, tmp.length());
			}
		}
		
		if (beg != endc)
			throw new Exception("unbalanced parenthesis");
		
		return beg; 
	}
	
    /*
     * Fill the complex refinements which expect only 2 parts with the two terms of the query.
     */
    private static SearchRefinement fixComplexRefinement(SearchRefinement searchRefinement, String query) {
        
    	if(searchRefinement instanceof ComplexRefinement) 
        {
    		ComplexRefinement compRefinement = (ComplexRefinement) searchRefinement;
    		String splitLogic = " ";
    		String[] terms = null;
    		if (null != compRefinement) {
    			// Reached with an unmatched leading quote. `"red AND blue` becomes `"red" AND
    			// "blue"`, and after the outer quotes are stripped it is split on `" AND "` into
    			// red and blue.
    			if (query.contains("\"") && (query.indexOf("\"") == 0)) {
    				query = fixDoubleQuotes(query);
    				if (query.indexOf(CONJ) >= 0) {
    					splitLogic = "\"" + CONJ + "\"";
    				} else if (query.indexOf(DISJ) >= 0) {
    					splitLogic = "\"" + DISJ + "\"";
    				}
    				if (splitLogic.length() > 0) {
    					query = query.substring(1, query.length() - 1);
    				}
    				terms = query.split(splitLogic);
    				if (terms.length == 1) {
    					if (query.indexOf(CONJ) >= 0) {
    						query = query.replaceAll(CONJ, splitLogic);
    					} else if (query.indexOf(DISJ) >= 0) {
    						query = query.replaceAll(DISJ, splitLogic);
    					}
    					terms = query.split(splitLogic);
    				}
    				if (null != terms){
    					compRefinement.addRefinement(new TextRefinement(terms[0].trim().replaceAll("\"", double_quote_replacement)));
    					compRefinement.addRefinement(new TextRefinement(terms[1].trim().replaceAll("\"", double_quote_replacement)));
    				}
    			} else {
    				// split takes a regex. The node is filled only when there are exactly two
    				// terms and it is still empty.
    				terms = query.split((compRefinement.getLogicalOperator() == ComplexRefinement.LOGICAL_OPERATOR_AND) ? CONJ : DISJ);
    				if (terms.length == 2 && compRefinement.getRefinements().length == 0) 
    				{
    					compRefinement.addRefinement(new TextRefinement(terms[0].trim().replaceAll(SPACE_SUBST, " ")));
    					compRefinement.addRefinement(new TextRefinement(terms[1].trim().replaceAll(SPACE_SUBST, " ")));
    				}
    			}
    		}
    		searchRefinement = compRefinement;
        }
        return searchRefinement;
    }
    
	/*
	 * Combine two refinements with the given operator; an empty text side is dropped.
	 */
	private static SearchRefinement buildComplexRefinement(SearchRefinement rs1,
			SearchRefinement rs2, String splitlogic) throws Exception {
		
		// An empty text side is dropped: ("", b, "AND") returns b. Both sides empty still gives a
		// node. splitlogic must be "AND" or "OR", which are padded to match CONJ/DISJ, and
		// anything else throws UnsupportedOperationException.
		ComplexRefinement rs = null;
		String lgop = "";
		lgop = " " + splitlogic + " ";
	
		if ((rs1 instanceof TextRefinement && rs1.getValue().trim().isEmpty()) && (rs2 instanceof TextRefinement && !rs2.getValue().trim().isEmpty()))
			return rs2;
		else if (((rs1 instanceof TextRefinement && !rs1.getValue().trim().isEmpty())&& (rs2 instanceof TextRefinement && rs2.getValue().trim().isEmpty()))
				||( rs1 instanceof ComplexRefinement && rs2 instanceof TextRefinement && rs2.getValue().trim().isEmpty()))
			return rs1;
		else
		{
			if (lgop.equals(TextConverter.DISJ))
				rs = new ComplexRefinement(ComplexRefinement.LOGICAL_OPERATOR_OR);
			else if (lgop.equals(TextConverter.CONJ))
				rs = new ComplexRefinement(ComplexRefinement.LOGICAL_OPERATOR_AND);
			else{
				throw new UnsupportedOperationException(
						"Unsupported operator '" + lgop + "'");
			}
			rs.addRefinement(rs1);
			rs.addRefinement(rs2);
		}
		return rs;
	}
	
	/*
	 * Convert a query that has more than one logical operator, with or without parenthesis.
	 */
	private static SearchRefinement convert(String query, int parenthesis) throws Exception
	{
		
		// Resets the shared static state before each conversion.
		SearchRefinement rs = null;
		_fromParent = null;
		_done = false;
		
		if (parenthesis > 0)
		{
			rs = parContent(query);
		}
		else
		{
			if (query.indexOf("(") < 0 && query.indexOf(")") < 0)
			{
				if (query.matches(".*(" + CONJ + "|" + DISJ + ").*")) {
					rs = buildRefinement(query);
				} else
				{
					//If TextRefinement then replace with '__SPACE__' character by space
					rs = new TextRefinement(query.trim().replaceAll(SPACE_SUBST, " "));
				}
				
			}else {
				// Parentheses present but no operators: the whole query, parentheses included,
				// becomes one text.
				rs = new TextRefinement(query.trim().replaceAll(SPACE_SUBST, " "));
			}
		} 
		return rs;
	}
	
	/*
     * If a term sits between two operators outside the parenthesised groups,
     * move it with its operator to the end of the query.
     */
    private static String rewriteContent(String query)
    {
    	// "(a OR b) AND c AND (d OR e)" becomes "(a OR b) AND (d OR e) AND c", so that a term
    	// between groups can be chained last.
    	String operator = null;
    	String rqrs = query;
    	String sops = "";
    	String cops = "";
    	
    	while(query.lastIndexOf("(")>0)
    	{
    		query = query.substring(0, query.lastIndexOf("("));
    		if (query.lastIndexOf(")")>0)
    		{
    			operator = query.substring(query.lastIndexOf(")")+1);
    			query = query.substring(0,query.lastIndexOf(")"));
    		}
    	}
    	if (null != operator   && 
    	   !operator.equals(CONJ) &&
   		   !operator.equals(DISJ))
    	{
    		if ((operator.indexOf(CONJ) >= 0)&& (operator.lastIndexOf(CONJ)>=0) && (operator.indexOf(CONJ)!=operator.lastIndexOf(CONJ)))
    		{
    			cops = operator.substring(operator.indexOf(CONJ)+ CONJ.length(), operator.lastIndexOf(CONJ)).trim();
    			// replaceFirst takes a regex built from the term text.
    			sops = rqrs.replaceFirst(CONJ+cops + CONJ, CONJ)+CONJ+cops;
    		} else if ((operator.indexOf(DISJ) >= 0)&& (operator.lastIndexOf(DISJ)>=0) && (operator.indexOf(DISJ)!=operator.lastIndexOf(DISJ)))
    		{
    			cops = operator.substring(operator.indexOf(DISJ)+ DISJ.length(), operator.lastIndexOf(DISJ)).trim();
    			sops = rqrs.replaceFirst(DISJ+cops + DISJ, DISJ)+DISJ+cops;
    		}
    		else{
    			sops = rqrs;
    		}	
    	}else
    	{
    		sops = rqrs;
    	}
    	return sops;
    }//end rewrite content()
    
    /*
     * Convert a query with parenthesised groups: the part before the last group,
     * each group and the part after the last group are converted and chained
     * with their operators.
     */
    private static SearchRefinement parContent(String query) throws Exception {

		// Builds aligned lists: operators[i] joins the chain so far with rqs[i+1]. The chain is
		// applied left to right, so AND does not take precedence over OR here.
		SearchRefinement rs = null;
		query = rewriteContent(query);
		String content = query;
		 
		if (!(content.contains(CONJ))&&(!content.contains(DISJ)))
		{
			return new TextRefinement(content);
		}
			
		ArrayList rqs = new ArrayList();
		ArrayList operators = new ArrayList();

		String ch = "";
		String sub = "";

		if (content.lastIndexOf("(")>= 0)
			{
				String olt = content.substring(0, content.lastIndexOf("("));
 				if (olt.length() > 0)
				{
					// Looks at the characters right before the last "(" to find the operator
					// joining it to the preceding part. That preceding part is converted
					// recursively.
					ch = content.substring((content.lastIndexOf("(") - CONJ.length()), content.lastIndexOf("("));
					if (null!=ch && ch.indexOf(CONJ)>=0)
						{
							olt = olt.substring(0, olt.lastIndexOf(CONJ)).trim();
							rqs.add(convTextIntoComplex(olt));
							operators.add("AND");
						}
					ch = content.substring((content.lastIndexOf("(") - DISJ.length()), content.lastIndexOf("("));
					
					if (null!=ch && ch.indexOf(DISJ)>=0)
						{
							olt = olt.substring(0, olt.lastIndexOf(DISJ)).trim();
							rqs.add(convTextIntoComplex(olt));
							operators.add("OR");
						}
				}
			}
		
		while(query.lastIndexOf("(")>=0 && query.lastIndexOf(")")>0)
		{
			ch = query.substring(query.lastIndexOf("(")+1, query.lastIndexOf(")"));
			rqs.add(convTextIntoComplex(ch));
			query = query.substring(query.lastIndexOf(")")+1);
			if (query.indexOf("(")>= 0)
				operators.add(query.substring(0, query.lastIndexOf("(")).trim());
		}
		
		// get the last operator
		if (content.lastIndexOf(")")>0)
		{
			sub = content.substring(content.lastIndexOf(")")+1, content.length());
				// CONJ
			if (sub.lastIndexOf(CONJ)>=0)
				{
					sub = sub.substring(sub.lastIndexOf(CONJ)+ CONJ.length()).trim();
					rqs.add(convTextIntoComplex(sub));
					operators.add("AND");
				}
				// DISJ			
			sub = content.substring(content.lastIndexOf(")")+1, content.length());
			if (sub.lastIndexOf(DISJ)>=0)
				{
					sub = sub.substring(sub.lastIndexOf(DISJ)+ DISJ.length()).trim();
					rqs.add(convTextIntoComplex(sub));
					operators.add("OR");
				}
		}
		
		// "(a OR b) AND (d OR e) AND c" gives ((a OR b) AND (d OR e)) AND c.
		SearchRefinement rs1 = (SearchRefinement) rqs.get(0);
		rs = rs1;
		for (int i = 0; i < rqs.size() - 1; i++) 
		{
			rs = buildComplexRefinement(rs1,(SearchRefinement) rqs.get(i + 1),(String) operators.get(i));
			rs1 = rs;
		}
		return rs;
	}
	/*
	 * Build the refinement of a query without parenthesis: split by OR first, then by AND.
	 */
	private static SearchRefinement buildRefinement(String query) throws Exception {

		SearchRefinement rr = null;
		
		// Markers are turned back into spaces before splitting, so from here a quoted phrase is
		// split like unquoted text.
		query = query.replaceAll(SPACE_SUBST, " ");
		
		// OR is split first, so AND binds tighter: "a AND b OR c" gives OR(AND(a, b), c).
		// splitByOr returns null when there is no OR.
		rr = splitByOr(query);
		
		if (null == rr)
			rr = splitByAnd(query);
		
		return rr;
		
	}
	
	/*
	 * Chain the OR separated terms, each term split by AND where needed.
	 */
	private static SearchRefinement splitByOr(String query) throws Exception
	{
		String[] terms = null;
		SearchRefinement rr = null;
		SearchRefinement rr1 = null;
		SearchRefinement t1 = null;
		
		int len = 0;
		
		// The chain is left-deep: "a OR b OR c" gives OR(OR(a, b), c). Terms that contain AND go
		// through splitByAnd.
		terms = query.split(DISJ);
		len = terms.length;
		
		if (null != terms && len > 1)
		{
			for (int j = 0; j < len - 1; j++)
			{	
				if (j < 1)
				{
					if(terms[j].indexOf(CONJ) >=0)
						rr1 = splitByAnd(terms[j]);
					else
						rr1 = new TextRefinement(terms[j].trim().replaceAll(SPACE_SUBST, " "));
					// check for AND

					if(	terms[j+1].indexOf(CONJ) >=0)
					{
						t1 = splitByAnd(terms[j+1]);
					}
					else
						t1 = new TextRefinement(terms[j+1].trim().replaceAll(SPACE_SUBST, " "));

					rr = buildComplexRefinement(rr1, t1, "OR");
				} else {
					rr1 = rr;
					// check for AND
					
					if(	terms[j+1].indexOf(CONJ) >=0)
						t1 = splitByAnd(terms[j+1]);
					else
						t1 = new TextRefinement(terms[j+1].trim().replaceAll(SPACE_SUBST, " "));
					rr = buildComplexRefinement(rr1, t1 , "OR");
				}
			}
		}
		return rr;
	}
	
	/*
	 * Chain the AND separated terms.
	 */
	private static SearchRefinement splitByAnd(String query) throws Exception
	{
		// The chain is left-deep: "a AND b AND c" gives AND(AND(a, b), c). With a single term the
		// loop never runs and null is returned. split also drops trailing empty terms.
		String[] terms = query.split(CONJ);
		SearchRefinement rr = null;
		TextRefinement t1 = null;
		SearchRefinement s1 = null;
		int len = 0;
		
		len = terms.length;
		if (null != terms) {
			for (int j = 0; j < len - 1; j++) 
			{
				if (j < 1) 
				{
					t1 = new TextRefinement(terms[j].trim().replaceAll(SPACE_SUBST, " "));
					s1 = new TextRefinement(terms[j+1].trim().replaceAll(SPACE_SUBST, " "));
					 						
					// An empty right term is replaced by _fromParent when that is set.
					if ((s1.getValue().trim().isEmpty())&&(null != _fromParent))
					{
						rr = buildComplexRefinement(t1, _fromParent, CONJ.trim());
						_done = true;
					}
					else
						rr = buildComplexRefinement(t1, s1, CONJ.trim());
				} else {
					rr = buildComplexRefinement(rr, new TextRefinement(terms[j + 1].trim().replaceAll(SPACE_SUBST, " ")), CONJ.trim());
				}
			}
		}
		return rr;
		
	}
	
	/**
	 * When the text mixes single-byte and multi-byte (UTF-8) characters, every
	 * character above 0x00FF is surrounded by spaces so that it is treated as
	 * a separate term.
	 * @param originalString  The original user input text.
	 * @return The converted text, or the original text if it has no mixed bytes
	 * or cannot be converted.
	 */
	
	public static String convertMixBytesString(String originalString) {
		// Only characters above 0x00FF are padded. Characters from 0x80 to 0xFF take two UTF-8
		// bytes but are left alone. "ab" + U+4E2D + "c" gives "ab U+4E2D c". Text that is all
		// multi-byte, or any failure, returns the input unchanged.
		StringBuffer sb = null;
		int positionTrigger = 0;
		try{
			if(!hasMixedBytes(originalString)) {
				return originalString;
			}
			sb = new StringBuffer();
			char[] c = originalString.toCharArray();
			int j = 0;
			for (char c1 : c) {
				j++;
				if(Character.toString(c1).getBytes("UTF-8").length > 1
				   && (c1 > 0x00FF)) { //UTF-8 multibyte
					positionTrigger = j;
				}
				if(positionTrigger > 0) {
					sb.append(" "+Character.toString(c1)+" ");
					positionTrigger = 0;
				} else {
					sb.append(Character.toString(c1));
				}
			}
		} catch(Throwable t) {
			return originalString;
		}
		return sb.toString();
	}
	
	/**
	 * Returns true if the passed in string contains both characters that take
	 * more than one byte in UTF-8 and characters that take a single byte.
	 * @param s  The string to test if it has mixed bytes.
	 * @return True of false depending upon whether the passed in string has mixed bytes.
	 * @throws UnsupportedEncodingException 
	 */
	protected static boolean hasMixedBytes(String s) throws UnsupportedEncodingException {
		boolean mixedBytesFlag = false;
		if(hasMultipleBytes(s)) {
			char[] c = s.toCharArray();
			for (char c1 : c) {
				if(Character.toString(c1).getBytes("UTF-8").length == 1) {
					return true;
				}
			}
		}
		return mixedBytesFlag;
	}
	
	/**
	 * Returns true if the passed in string has at least one character that
	 * takes more than one byte in UTF-8.
	 * @param s  The string to test if it has multiple bytes.
	 * @return True of false depending upon whether the passed in string has multiple bytes.
	 */
	public static boolean hasMultipleBytes(String s) throws UnsupportedEncodingException {
		boolean multipleBytesFlag = false;
		char[] c = s.toCharArray();
		for (char c1 : c) {
			if(Character.toString(c1).getBytes("UTF-8").length > 1) {
				multipleBytesFlag = true;
				return multipleBytesFlag;
			}
		}
		return multipleBytesFlag;
	}
    
    /**
	 * Returns the first logical operator found in the query: AND, OR, NEAR or NOT.
	 * @param query  The user entered search query which contains the logical operator
     * that we are searching for.
	 * @return The logical operator, or null if there is none.
	 */
	public static String whatLogicOp(String query) {
	    // Operators are checked in array order, not by position: "a OR b AND c" returns " AND ".
	    String returnVal = null;
		for (String oper : OPERATORS) {
		    if(query.indexOf(oper) >= 0) {
		    	returnVal = oper;
		    	break;
		    }
		}
		return returnVal;
	}
    
    /**
	 * Since text matching may contain double quotes within the term, then
	 * we need to fix it so that it is properly wrapped in double quotes.
	 * A user has entered a term:
	 * red AND "pajamas
	 * Make sure it is wrapped properly with double quotes:
	 * "red" AND "pajamas".
	 * @param query  The user entered text that may have double quotes in it.
	 * @return Text with added double quotes, if needed.
	 */
	public static String fixDoubleQuotes(String query) {
	    query = query.trim();
		// check for boolean operators and treat each term as complex set
		String logOp = whatLogicOp(query);
		if(null != logOp) {
			// Removes every quote, quotes the whole text, and splits only on the first operator
			// kind found, at each of its occurrences: `a AND b OR c` gives `"a" AND "b OR c"`.
			query = ("\"" + query.replaceAll("\"", "").trim() +
					  "\"").replace(logOp,"\"" + logOp + "\"");
		}
		return query;
	}
  
    /**
	 * Add wildcards and escape special characters as necessary, unless the
	 * criteria starts with a double quote.
	 * @param criteria                   The search criteria
	 *                                   (i.e. smith AND bill)
	 * @param includeTrailingWildcard  Whether to add
	 *                                   wildcards (*), as appropriate.
	 * @return A string containing the criteria with wildcards and
	 *         escapes as necessary.
	 * @throws MatrixException
	 */
	public static String convertSpecialTextCharacters(String criteria,
			boolean includeTrailingWildcard) throws MatrixException {
	    
		// Text starting with a quote passes through untouched. Otherwise "smith a.b" with
		// wildcards gives "(*smith* *a\.b*)".
		if (!criteria.startsWith("\"")) {
			StringTokenizer st = new StringTokenizer(criteria, " ");
			StringBuffer tempSB = new StringBuffer();
			while (st.hasMoreTokens()) {
			    String crit = addWildcards(st.nextToken(),includeTrailingWildcard);
			    
				if (isThereSpecChar(crit)) {
					tempSB.append(" " + escapeString(crit));
				} else {
				    tempSB.append(" " + crit);
				}
			}
            criteria = "(" + tempSB.toString().trim() + ")";
		}
		return criteria;
	}
    
    /**
	 * Wrap the text in leading and trailing wildcards where they are missing.
	 * @param txt                        The search criteria
	 * @param includeTrailingWildcard  Whether to add
	 *                                   wildcards (*), as appropriate.
	 * @return A string containing the text with wildcards.
	 */
	private static String addWildcards (String txt, boolean includeTrailingWildcard) {
		// Only missing wildcards are added: "ab*" gives "*ab*".
		if (!includeTrailingWildcard || (txt.indexOf(" AND ") >=0) || (txt.indexOf(" OR ") >=0)) {
		    /*
		     * We don't add wildcards for logical expressions.
		     */
		    return txt;
		}
       
		StringBuffer sb = new StringBuffer();
             
		if (!txt.startsWith("*")) {
			sb.append("*");
		}

		sb.append(txt);
             
		if (!txt.endsWith("*")) {
			sb.append("*");
		}
		return sb.toString();
	}
    
    /**
	 * Find if special characters exist in the text
	 * @param txt is the text to search in
	 */
	public static boolean isThereSpecChar(String txt) {
		boolean result = false;

		for (String s : _specChar) {
		    if (txt != null && txt.indexOf(s) >= 0) {
		        result = true;
		    	break;
		    }
		}
		return result;
	} 
	
	/**
	 * Quotes the text if it contains a back slash or slash after the first
	 * position, otherwise escapes its special characters.
	 * @param str is the text to search in
	 */
	public static String escapeString(String str) {
	    /*
	     * Note: a DOS file path may have a "/" in it.
	     */
		if ((str.indexOf("\\") > 0) || (str.indexOf("/") > 0)) {
			// A backslash or slash after the first character quotes the token instead of escaping
			// it. A leading slash falls through to escaping.
			return quoteString(str);
		}
		
	    if (!str.isEmpty() && !(str.startsWith("(") && str.endsWith(")"))) {
            /*
             * Don't escape what is wrapped in parenthesis.
             */
			return escapeSpechars(str);
		}
		return str;
	}//end escapeString()
	
    /*
     * If the text has double quotes already, make sure the call is only made with
     * ONE set of double quotes, not two sets.
     */
	protected static String quoteString(String str) {
		// Already quoted or parenthesized text is returned as is. Inner quotes are
		// backslash-escaped: `a"b/c` gives `"a\"b/c"`.
		String resStr = "";
		/*
		 * If the text has a trailing back slash, then insert it within quotes.
		 * Also check for DOS paths (e.g. z:\matrix\bin\) so they are within quotes.
		 */
		if (!str.isEmpty() && !(str.startsWith("\"") && str.endsWith("\""))) {
			if (!str.isEmpty() && !(str.startsWith("(") && str.endsWith(")"))) {
				resStr = "\"" + str.replaceAll("\"", "\\\\\"") + "\"";
				if (str.lastIndexOf("\\") == (str.length() - 1)) {
					// A trailing backslash is doubled before the closing quote, so it does not
					// escape that quote: `c:\dir\` gives `"c:\dir\\"`. This rebuilds from str and
					// drops the inner-quote escaping above.
					resStr = "\"" + str + "\\\"";
				}
			} else {
				resStr = str;
			}
		} else {
			resStr = str;
		}
		return resStr;
	}//end quoteString()
    
    /**
	 * Escapes special characters with a back slash. The characters are:
	 * ".","[","]","!","#","%","&","+","?",";",
	 * "<",":","=",">","^","{","}","~","$","|","@","/","_","-","(",")"
	 * @param txt  The string to search for special characters.
	 * @return The passed in argument string with its special characters escaped.
     * 
     * Note: only do the escape when it is actually needed.  Terms that are surrounded by parenthesis
     * or double quotes are left as they are.
	 */
	public static String escapeSpechars(String txt) {
    
        /*
         * Don't escape what is wrapped in double quotes or parenthesis.
         */
	    if (!txt.isEmpty() && (!(txt.startsWith("\"") && txt.endsWith("\"")) &&
           !(txt.startsWith("(") && txt.endsWith(")")))) {
			// "a.b-c" gives "a\.b\-c". Parenthesized or quoted text is not escaped.
			if (isThereSpecChar(txt)) {
				String retStr = txt;
				int j = 0;
				while (j < _specChar.length) {
					// The replacement goes through "bkslsh" because the loop runs until the
					// character is gone. Replacing it directly with text containing the same
					// character would never end.
					if (!_specChar[j].equals("\\")) {
						while (retStr.indexOf(_specChar[j]) >= 0) {
							retStr = retStr.replace(_specChar[j], "bkslsh");
						}
					}
					while (retStr.indexOf("bkslsh") >= 0) {
						retStr = retStr.replace("bkslsh", "\\" + _specChar[j]);
					}
					j++;
				}
				return retStr;
			}
		}
	  return txt;
	}//end escapeSpechars()
    
    /**
	 * This method is used for converting a refinement in to a query string
	 * limited to a specific field.
    * @param config is the search configuration
    * @param searchRf is the  search refinement
    * @param fieldName is the  the field name to search for the value
    * @return a String representing a query term or terms.
	 */
	protected static String complexToTextString(Config config, 
                                 SearchRefinement searchRf, String fieldName) throws Exception {

		// Renders each leaf as a field query piece and joins them with the node's operator. Empty
		// leaves and empty nested results are skipped, so no operator dangles. A non-empty result
		// is wrapped in parentheses.
		StringBuffer textQuery = new StringBuffer();
    
        int conditionSelected = 0; // pieces appended so far
        
		if(searchRf instanceof ComplexRefinement) {
            
            ComplexRefinement cr = (ComplexRefinement) searchRf;
            
            if (cr.getRefinements().length > 0) {
    			SearchRefinement[] innerRefs = cr.getRefinements();
                
                String lgOp = (cr.getLogicalOperator() == ComplexRefinement.LOGICAL_OPERATOR_AND)?
                               "AND":"OR";
    			for (SearchRefinement r : innerRefs) {
                    if(r instanceof ComplexRefinement) {
                        String nested = complexToTextString(config, r,fieldName);
                        if (nested.length() > 0) {
                            // An operator goes before every piece except the first one appended.
                            if ((conditionSelected++) > 0) {
                                textQuery.append(" ")
                                         .append(lgOp)
                                         .append(" ");
                            }
                            textQuery.append(nested);
                        }
                    } else if( r instanceof TextRefinement ||
                               r instanceof AttributeRefinement) {

                    /*
                     *  Don't add to the complex query when the refinement value
                     * is null or of zero length.
                     */
                        String rVal = r.getValue().trim();
                      
                        if (rVal != null && rVal.trim().length() != 0) {
                            if ((conditionSelected++) > 0) {
                                textQuery.append(" ")
                                         .append(lgOp)
                                         .append(" ");
                            }
                            textQuery.append(formTextQueryPiece(config,
                            		                        rVal,
                                                            fieldName));
                        }
					}
    			}
            }
		} else {
            /*
             * Default field match.
             */
            textQuery.append(formTextQueryPiece(config,
            		                         searchRf.getValue(),
                                             fieldName));
        }
      
        if (textQuery.length() > 0) {
           textQuery.insert(0, "(");
           textQuery.append(")");
        }
      
        return (textQuery.toString());
	}
  
    /**
	 * Build the query piece for a given single text item
	 * @param query is the value of the adhoc search
	 * @param fieldName is the name of the field to pull the criteria
	 * @return a String representing a query term or terms.
	 */
    private static String formTextQueryPiece(Config config, String query, String fieldName) throws Exception {
        // Pure wildcards yield "", which complexToTextString then drops.
        if ( (query.equals("*")) ||
        	 (query.equals("**")) ||
             (query.equals("* *")) ||
             (query.equals("#all"))) {
           return "";
           /*
            * A pure wildcard would return all results and may not be the value
            * the user wanted.  In some case, we may want to remove it, and
            * in other cases, we may want to leave it in there.
            */
        } else {
            StringBuffer queryPiece = new StringBuffer();
            StringBuffer searchString = new StringBuffer();
            StringTokenizer st_toks = new StringTokenizer(query," ");
            
            while (st_toks.hasMoreTokens()) {
                String currentToken = st_toks.nextToken();
                // Bare "*" tokens are removed, and other tokens keep their own wildcards.
                if (!"*".equals(currentToken)) {
                    String criteriaStripped = currentToken.replace('*',' ').trim();
                    // The one-character check runs after stripping "*". Any multi-byte character
                    // anywhere in the query exempts every token.
                    if (config.isBlockSingleCharQueries() && criteriaStripped.length() == 1 && !hasMultipleBytes(query)) {
                    	throw new MatrixSearchException(MatrixSearchException.MSGINVALIDSEARCHTERM); 
                    }
                    searchString.append(convertMixBytesString(currentToken));
                  
                    searchString.append(" ");
                }
            }
         
            /*
             * The first part of the query has no implied wildcards.
             */
            String toExec = convertSpecialTextCharacters(searchString.toString(),false);
            // "red" on field f gives "( f:(red){b=1} )". With implicit wildcards it gives "(
            // f:(red){b=1} OR ( f:(*red*) ) )". Only the exact form carries {b=1}.
            queryPiece.append("( " + fieldName + ":");
            /* 
             * Check for double quotes and if there is an OR or an AND,
             * place the quotes around the each term (e.g. "blue" OR "yellow").
             */
            queryPiece.append(fixDoubleQuotes(toExec));
            queryPiece.append("{b=1}");
            
            /*
             * If there is implied wildcard support, we need to break the query into
             * two parts: first with no wildcard, second with wildcard.
             */
            if(config.isImplicitWildcardSupport()) {
              queryPiece.append(" OR ");
              toExec = convertSpecialTextCharacters(searchString.toString(),true);
              queryPiece.append("( " + fieldName + ":");
              /* 
               * Check for double quotes and if there is an OR or an AND,
               * place the quotes around the each term (e.g. "blue" OR "yellow").
               */
              queryPiece.append(fixDoubleQuotes(toExec));
              queryPiece.append(" )");
            }
            queryPiece.append(" )");
            
            return queryPiece.toString();
        }
    }

  /**
	 * Converts the free text of an adhoc search into a query string for the given field.
	 * @param adhoc_query is the value of the adhoc search
	 * @param mdbField is the field to search in
	 * @return a String representing a query term or terms.
	 */
	  protected static String formQueryString(Config config, String adhoc_query, String mdbField) throws Exception 
	  {
		  // Parses first, then renders. Parse errors such as unbalanced parentheses surface as
		  // exceptions here.
		  return complexToTextString(config, convTextIntoComplex(adhoc_query), mdbField);
	  }//end formQueryString()
	
}
