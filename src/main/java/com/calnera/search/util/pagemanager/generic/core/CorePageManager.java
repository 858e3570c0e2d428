/*
 * Stores string properties on a named page object by running MQL commands through a Context,
 * keeping per-tenant and global variants of each property. Writes go to the property name prefixed
 * with the context's tenant when it has one. Reads try that prefixed name and fall back to the
 * unprefixed global name when the result is empty. The context must be non-null, and reads and
 * writes need the page to exist, which createPage provides. History and the modification value are
 * read from the same page.
 */
package com.calnera.search.util.pagemanager.generic.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

public abstract class CorePageManager {

	private Context ctx;
	private String pageName;

	protected CorePageManager(Context ctx, String pageName) {
		this.setContext(ctx);
		this.pageName = pageName;
	}

	/**
	 * Used by the constructor and by callers that switch connections; a null context makes it
	 * throw a RuntimeException.
	 */
	public void setContext(Context ctx) {
		this.ctx = ctx;
		if (ctx == null) {
			throw new RuntimeException("The context can't be null");
		}
	}

	public boolean pageExists() {
		String listPageQuery = "";
		try {
			listPageQuery = "list page " + this.pageName;
			// Non-empty output from the list command means a page with this name was found.
			if (!MQLCommand.exec(ctx, listPageQuery).isEmpty()) {
				return true;
			} else {
				return false;
			}
		} catch (MatrixException e) {
			throw new RuntimeException(e);
		}
	}

	public void createPage() {
		try {
			String addPageQuery = "add page " + this.pageName;
			MQLCommand.runCommandStream(ctx, addPageQuery);
		} catch (MatrixException e) {
			throw new RuntimeException(e);
		}
	}

	public void deletePage() {
		try {
			String delPageQuery = "delete page " + this.pageName;
			MQLCommand.runCommandStream(ctx, delPageQuery);
		} catch (MatrixException e) {
			throw new RuntimeException(e);
		}
	}
	
	protected void setProperties(Map<String, String> mods) {
		mods.forEach((p, v) -> {
			setProp(p, v);
		});
	}


	protected void setProp(String prop, String value) {
		String query = buildModQuery(prop, value);
		try {
			MQLCommand.runCommandStream(ctx, query);
		} catch (MatrixException e) {
			throw new RuntimeException(e);
		}
	}

	private String buildModQuery(String prop, String value) {
		StringBuilder queryBuilder = new StringBuilder();
		queryBuilder.append("mod page ");
		queryBuilder.append(pageName);
		queryBuilder.append(" property ");
		// With tenant t1, property p1, page cfg and value v, this builds "mod page cfg property
		// t1.p1 value v".
		queryBuilder.append(buildPropName(this.ctx.getTenant(), prop));
		queryBuilder.append(" value ");
		queryBuilder.append(value);
		return queryBuilder.toString();
	}

	protected Map<String, String> getProperties(String[] props) {
		Map<String, String> configs = new HashMap<>();
		for (String prop : props) {
			// Each name gets its own tenant-then-global lookup, so one map can mix tenant and
			// global values.
			configs.put(prop, getProp(prop));
		}
		return configs;
	}

	// Tenant-specific value first, falling back to the global one
	protected String getProp(String prop) {
		String propVal = getTenantProp(prop);
		// When the context has no tenant, both lookups read the same unprefixed name.
		if (propVal.equals("")) {
			propVal = getGlobalProp(prop);
		}
		return propVal;
	}

	private String getTenantProp(String prop) {
		return printProp(this.ctx.getTenant(), prop);
	}

	private String getGlobalProp(String prop) {
		return printProp("", prop);
	}

	private String printProp(String tenant, String prop) {
		String query = buildPrintQuery(tenant, prop);
		Reader reader = null;
		try {
			reader = MQLCommand.runCommandStream(ctx, query);
		} catch (MatrixException e) {
			// A missing page is recognised from the error text and reported with a hint to create
			// it; other failures are wrapped unchanged.
			if (e.getMessage().contains("does not exist")) {
				throw new IllegalStateException(
						"The page holding properties doesn't exists yet, please run utility with -cd mode on global tenant at first use");
			} else {
				throw new RuntimeException(e);
			}
		}
		String value;
		Scanner s = new Scanner(reader);
		// Only the first whitespace-delimited token of the output is read, and empty output gives
		// an empty string.
		if (s.hasNext()) {
			value = s.next();
		} else {
			value = "";
		}
		s.close();
		return value;
	}

	private String buildPrintQuery(String tenant, String prop) {
		StringBuilder queryBuilder = new StringBuilder();
		queryBuilder.append("print page ");
		queryBuilder.append(pageName);
		queryBuilder.append(" select property[");
		queryBuilder.append(buildPropName(tenant, prop));
		// With tenant t1, property p1 and page cfg, this builds "print page cfg select
		// property[t1.p1].value dump |".
		queryBuilder.append("].value dump |");
		return queryBuilder.toString();
	}

	public List<String> getHistory() {
		String query = "print page " + this.pageName + " select history";
		Reader reader = null;
		try {
			reader = MQLCommand.runCommandStream(ctx, query);
		} catch (MatrixException e) {
			throw new RuntimeException(e);
		}
		BufferedReader readerbufer = new BufferedReader(reader);
		List<String> history = new ArrayList<>();
		String currentLine;
		try {
			// Each line of the history output becomes one list entry, in the order it was printed.
			while ((currentLine = readerbufer.readLine()) != null) {
				history.add(currentLine);
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return history;
	}

	// Properties of a tenant are stored as "<tenant>.<prop>", global ones as "<prop>"
	private String buildPropName(String tenant, String prop) {
		return tenant.equals("") ? prop : tenant + "." + prop;
	}

	public String getLastHistory() {
		String lastHistory = "";
		List<String> history = getHistory();
		// Returns the last line printed, or an empty string when there is no history.
		if (history != null && history.isEmpty() == false) {
			lastHistory = history.get(history.size() - 1);
		}
		return lastHistory;
	}

	public String getLastModified() {
		String query = "print page " + this.pageName + " select modified dump";
		Reader reader = null;
		try {
			reader = MQLCommand.runCommandStream(ctx, query);
		} catch (MatrixException e) {
			if (e.getMessage().contains("does not exist")) {
				throw new IllegalStateException("The page object " + this.pageName + " doesn't exists yet, please run utility with -cd mode on global tenant at first use");
			} else {
				throw new RuntimeException(e);
			}
		}
		String modified;
		var s = new Scanner(reader);
		// As in printProp, only the first token of the output is kept, and empty output gives an
		// empty string.
		if (s.hasNext()) {
			modified = s.next();
		} else {
			modified = "";
		}
		s.close();
		return modified;
	}

}
