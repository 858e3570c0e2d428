package com.calnera.search.index.helper;

import com.calnera.search.Log;
import com.calnera.search.index.config.Config;
import com.calnera.search.index.config.Field;
import com.calnera.search.index.config.IndexedVault;
import com.calnera.search.index.impl.IndexingUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * This is utility class used to identify the persons available in given tenant/environment.
 *
 */
public final class PersonHelper {
	/**
	 * Splits on dots outside brackets: a dot followed by a ] with no [ before it is inside
	 * brackets. E.g. from[Owner].to.attribute[a.b] gives from[Owner], to, attribute[a.b].
	 */
	private static final String SELECTABLE_DOT_SPLITTER = "[\\.](?![^\\[]*\\])";
	
	/**
	 * The group is greedy, so it runs to the last quote in the selectable.
	 */
	private static final Pattern FULLNAME_EXPR_PATTERN = Pattern.compile("getFullName \\'(.*)\\'");
	
	/**
	 * Construct a WHERE clause that testing the fullnames against all of the provided selectables
	 * @param fullnames
	 * @param selectables
	 * @return The constructed WHERE clause, or null if no fullnames are given.
	 */
	public static String buildPersonsWhereClause(Set<String> fullnames, Set<String> selectables) throws MatrixException {
		// Each name gets one group OR-ing all selectables, and the groups are OR-ed together. E.g.
		// names {A} and selectables {s1, s2} give ((s1==A) || (s2==A)). Values are inserted
		// unquoted, and order follows set iteration.
		if (!fullnames.isEmpty()) {
			final StringBuilder sb = new StringBuilder()
					;
			Iterator<String> fn_it = fullnames.iterator();
			while (fn_it.hasNext()) {
				String fullName = fn_it.next();
				sb.append("(");
				
				Iterator<String> sel_it = selectables.iterator();
				while (sel_it.hasNext()) {
					String selectable = sel_it.next();
					sb.append("(")
						.append(selectable)
						.append("==")
						.append(fullName)
						.append(")");
					if (sel_it.hasNext()) {
						sb.append(" || ");
					}
						
				}
				sb.append(")");
				if (fn_it.hasNext()) {
					sb.append(" || ");
				}
			}
			return sb.toString();
		} else {
			// no persons were given. this is ok
			return null;
		}
	}
	
	public static String buildPersonsIndexQuery(String tenant, String vault, Set<String> persons, Set<Field> fields) throws MatrixException {
		// E.g. persons {p} and fields indexed as f1 and f2 give (f1:"p" OR f2:"p") AND
		// (bovault:"v" OR relvault:"v") AND (tenant:"t").
		if (!persons.isEmpty()) {
			StringBuilder sb = new StringBuilder()
					;
			Iterator<String> pit = persons.iterator();
			while (pit.hasNext()) {
				String person = pit.next();
				Iterator<Field> fit = fields.iterator();
				while (fit.hasNext()) {
					Field field = fit.next();
					sb.append(field.getIndexedas()).append(":\"").append(person).append("\"");
					if (fit.hasNext()) {
						sb.append(" OR ");
					}
				}
				if (pit.hasNext()) {
					sb.append(" OR ");
				}
			}
			sb.insert(0,"(");
			sb.append(") AND (bovault:\"").append(vault).append("\" OR relvault:\"").append(vault).append("\")"
					+ " AND (tenant:\"").append(tenant).append("\")");
			
			return sb.toString();
		} else {
			// no persons were given. this is ok
			return null;
		}
	}
	
	/**
	 * Returns Set of person dependant selectables extracted from the getFullName expressions
	 * of all bofields having attributes.
	 * @param context
	 * @return Set<String>
	 * @throws MatrixException
	 */
	public static Set<String> getPersonDependantSelectables(Context context) throws MatrixException {
		final Set<String> selectables = new HashSet<String>();
		IndexedVault[] indexedVaults = Config.getInstance(context).indexedVaults();
		
		for (int i = 0; i < indexedVaults.length; i++) {
			Field[] bofields = indexedVaults[i].indexedAllBOFields();
			for (Field field : bofields) {
				if (field.getAttributes() != null) {
					Matcher m = FULLNAME_EXPR_PATTERN.matcher(field.getSelectable());
					if (m.find()) {
						// This field is reporting a fullname - we need to find the correct selectable expression
						String[] tokens = m.group(1).split(SELECTABLE_DOT_SPLITTER);
						
						// Scan back from the end to the first "to" or "from"
						StringBuilder sb = new StringBuilder();
						// Keeps the tokens after the last token starting with to or from. E.g.
						// from[Owner].to.attribute[Name] keeps attribute[Name]. Any token
						// beginning with to, such as total, also stops the scan.
						for (int t = tokens.length - 1; t >= 0; t--) {
							if (tokens[t].startsWith("to") || tokens[t].startsWith("from")) {
								break;
							} else {
								if (sb.length() > 0 ) {
									sb.insert(0, ".");
								}
								sb.insert(0, tokens[t]);
							}
						}
						String selectable = sb.toString();
						// This is empty when the last token itself starts with to or from. That
						// field is then only logged.
						if (!selectable.isEmpty()) {
							selectables.add(selectable);
						} else {
							Log.BLOGGER.warn(Log.getTenantMarker(context), "Unsupported selectable expression '" + field.getSelectable() + "'"); 								
						}
					}
				}
			}
		}
		return selectables;
	}
	
	/**
	 * Returns Set of persons dependant Field from all "user" format bofields marked as "searchable" and "useForFTS".
	 * @param context
	 * @return Set<Field>
	 * @throws MatrixException
	 */
	public static Set<Field> getPersonDependantSearchablesFields(Context context) throws MatrixException {
		final Set<Field> fields = new HashSet<Field>();
		IndexedVault[] indexedVaults = Config.getInstance(context).indexedVaults();
		
		for (int i = 0; i < indexedVaults.length; i++) {
			Field[] bofields = indexedVaults[i].indexedBOFields();
			for (Field field : bofields) {
				if (field != null && !field.isOnlyForSDC() && !field.isOnlyForSXI() && field.getAttributes() != null) {
					if ("user".equals(field.getAttributes().get("format"))) {
						if (field.isSearchable() && field.isUseForFTS()) {
							fields.add(field);
						}
					}
				}
			}
		}
		return fields;
	}
	
	/**
	 * Return the set of person names that have been modified after the given date string 
	 * @param context
	 * @param dateTime the date after which persons were modified
	 * @return the set of person names
	 * @throws MatrixException
	 */
	public static Set<String> getPersonsModifiedAfter(Context context, String dateTime) throws MatrixException {
		Set<String> nameSet = new HashSet<>();
		try(Context ctx = context.getFrameContext(PersonHelper.class.getSimpleName())) {
			ctx.start(false, true, false);
			try {
				// The output holds one name per line, and each line is added as-is.
				String list = IndexingUtils.runCommand(ctx, "list person modified after $1", new String[] {dateTime});
				try(BufferedReader reader = new BufferedReader(new StringReader(list))) {
					String fullName;
					while ( (fullName = reader.readLine()) != null	) {
						nameSet.add(fullName);
					}
				} catch (IOException e) {
					throw new RuntimeException(e.getMessage(), e); // will never happen
				}
			} finally {
				// Commits in finally, so the frame transaction ends even when the command fails.
				ctx.commitWithCheck();
			}
		}
		
		return nameSet;
	}
	
	
	private PersonHelper() {

	}
}
