/*
 * Lower-cases a type name and escapes it as a field name; null returns null.
 */
package com.calnera.search.index.helper;

import com.calnera.search.index.impl.IndexingUtils;

public abstract class StructureIndex {
	public static String getCVName(String type) {
		return type != null ? IndexingUtils.escapeFieldName(type.toLowerCase()) : null ;
	}
}
