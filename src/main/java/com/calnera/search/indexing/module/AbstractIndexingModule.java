package com.calnera.search.indexing.module;

import com.lanvebex.search.index.helper.Utils;
import com.calnera.search.Log;
import com.calnera.search.index.helper.StructureGraph;
import com.calnera.search.index.impl.IndexingContextXL;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Subclasses still implement getSDCCode, getModuleName and getSelectDependencies; this base only
 * adds URI, type-derivation and context helpers.
 */
public abstract class AbstractIndexingModule implements IIndexingModule {
	
	/**
	 * Generate a graph URI pointing to the tenant graph pertaining to the specified context and using specified record format and managed object identifier.
	 * @param context the <i>VaultIndexingContext</i> representing the target vault<br>
	 * @param format the kind of document
	 * @param id the managed object identifier (e.g. physical id, phantom identifier, ...)
	 * @return the URI
	 */
	protected final String createTenantURI(VaultIndexingContext context, StructureGraph.DocumentType format, String id) {
		return context.getGraphDescriptor().createURI(format, id, context.getTenant());
	}
	
	/**
	 * Generate a graph URI pointing to the tenant-less graph pertaining to the specified context and using specified record format and managed object identifier.
	 * @param context the <i>VaultIndexingContext</i> representing the target vault<br>
	 * @param format the kind of document
	 * @param id the managed object identifier (e.g. physical id, phantom identifier, ...)
	 * @return the URI
	 */
	protected final String createURI(VaultIndexingContext context, StructureGraph.DocumentType format, String id) {
		// Identical to createTenantURI except that the tenant argument is fixed instead of taken
		// from the context.
		return context.getGraphDescriptor().createURI(format, id, "");
	}
	
	/**
	 * Return whether the specified record type is derived of the specified parent type.
	 * @param context the <i>Context</i> with which to execute the internal query
	 * @param kind the kind of record to give as input for the BO type
	 * @param boType the BO type
	 * @param derivedBOType the parent BO type
	 * @return true if type is derived of parent type, false otherwise
	 */
	protected final boolean isRecordTypeDerivedOf(Context context, StructureGraph.DocumentType kind, String boType, String derivedBOType) {
		boolean result = false;
		// A missing or empty type name returns false without querying the vault.
		if (boType == null || boType.isEmpty())
			return result;
		try {
			result = Utils.typeDerivedOf( context, kind, boType, derivedBOType);
		} catch (MatrixException e) {
			Log.OLOGGER.error(Log.getTenantMarker(context), "An error happened while checking type derivation: " + e.getMessage(), e);
		}
		return result;
	}
	
	/**
	 * Return whether the specified record type is derived of the specified parent type.
	 * @param context the <i>Context</i> with which to execute the internal query
	 * @param kind the kind of record to give as input for the RelationshipType name
	 * @param relName the RelationshipType name
	 * @param derivedRelNames the parent RelationshipType names
	 * @return true if type is derived of parent type, false otherwise
	 */
	protected final boolean isRecordTypeDerivedOf(Context context, StructureGraph.DocumentType kind, String relName, String[] derivedRelNames) {
		boolean result = false;
		// Same rules as the single-parent overload: an empty name gives false, and a query failure
		// is logged and read as false.
		if (relName == null || relName.isEmpty())
			return result;
		try {
			result = Utils.typeDerivedOf( context, kind, relName, derivedRelNames);
		} catch (MatrixException e) {
			Log.OLOGGER.error(Log.getTenantMarker(context), "An error happened while checking type derivation: " + e.getMessage(), e);
		}
		return result;
	}
	
	/*
	 * Utilities 
	 */
	protected static final IndexingContextXL assertIndexingContextAvailableAndGet(VaultIndexingContext vaultIndexingContext) {
		// Callers get either a non-null context or an IllegalStateException, never null.
		final IndexingContextXL indexingContext = vaultIndexingContext.getOptionalIndexingContext().orElse(null);
		if (indexingContext == null)
			throw new IllegalStateException("Indexing Context not available");
		return indexingContext;
	}

}
