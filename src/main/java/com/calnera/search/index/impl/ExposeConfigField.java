/*
 * Reports how an indexed field is indexed according to the configuration. main connects a context
 * as a fixed user and prints the result, while mxMain takes the field name from the first
 * argument. A name containing an asterisk lists every business-object field of every indexed vault
 * with its indexed-as value; any other name is looked up vault by vault.
 */
package com.calnera.search.index.impl;

import com.calnera.search.index.config.Config;
import com.calnera.search.index.config.Field;
import com.calnera.search.index.config.IndexedVault;

import matrix.db.Context;

public final class ExposeConfigField {
	public static void main(final String[] args) throws Exception {
		final Context ctx = new Context("");
		ctx.setUser("creator");
		ctx.connect();
		System.out.println(mxMain(ctx, args));
	}

	public static String mxMain(final Context ctx, final String[] args) throws Exception {
		final String fieldName = args[0];
		return printIndexedFields(ctx, fieldName);
	}

	private static String printIndexedFields(final Context ctx, final String fieldname) throws Exception {
		final Config config = Config.getInstance(ctx);

		final IndexedVault[] indexedvaults = config.indexedVaults();

		// An asterisk anywhere in the name switches to listing all fields; the name is not used as
		// a pattern.
		if (fieldname.indexOf("*") >= 0) {
			final StringBuffer outputbuffer = new StringBuffer();

			for (int i = 0; i < indexedvaults.length; i++) {
				final IndexedVault indexedvault = indexedvaults[i];
				final Field[] indexedField = indexedvault.indexedBOFields();
				for (int j = 0; j < indexedField.length; j++) {
					final Field field = indexedField[j];
					outputbuffer.append(field.getName().toLowerCase() + " --> " + field.indexedAs() + "\n");
				}
			}

			return outputbuffer.toString();

		}

		String outputstring = "";

		// The last vault's value wins, and a vault lacking the field ends the search with a
		// warning even if an earlier vault had it.
		for (int i = 0; i < indexedvaults.length; i++) {

			final IndexedVault indexedvault = indexedvaults[i];
			final Field field = indexedvault.indexedBOField(fieldname);

			if (field == null) {
				return "Warning: field not found!";
			}

			outputstring = field.indexedAs();

			// An empty indexed-as value falls back to the taxonomy field of the same name.
			if (outputstring.length() == 0) {

				final Field taxonomyField = indexedvault.indexedTaxonomyField(fieldname);

				if (taxonomyField == null) {
					return "Warning: field not found!";
				}

				outputstring = taxonomyField.indexedAs();

			}

		}

		// With no indexed vaults the loop never runs, so the empty string yields the warning.
		return (outputstring != null && outputstring.length() > 0) ? outputstring : "Warning: field not found!";
	}
}
