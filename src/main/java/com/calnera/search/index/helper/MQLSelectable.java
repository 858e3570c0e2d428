/*
 * Collects the select expression strings used to read object, relationship and file data, plus one
 * helper that rewrites a generic format2 file select into an indexed one. selectFormat2Field shows
 * that the same strings serve as keys when reading values back from a Record, so a caller must
 * request exactly the string it later looks up. The constants are plain strings with no behaviour
 * of their own.
 */
package com.calnera.search.index.helper;

import com.calnera.search.index.impl.Record;

public interface MQLSelectable {
	public static final String SELECT_TYPE = "type";
	public static final String SELECT_INTERFACE = "interface";
	public static final String SELECT_ID = "id";
	public static final String SELECT_IOV = "iov";
	public static final String SELECT_DOV = "dov";
	public static final String SELECT_DOV_OID = "dov.oid";
	public static final String SELECT_IOV_OID = "iov.oid";
	public static final String SELECT_DOV_NAME = "dov.name";
	public static final String SELECT_IOV_NAME = "iov.name";
	public static final String SELECT_VAULT = "vault";
	public static final String SELECT_PROJECT = "project";
	public static final String SELECT_POLICY = "policy";
	public static final String SELECT_CURRENT = "current";
	public static final String SELECT_PHYSICAL_ID = "physicalid";
	public static final String SELECT_MODIFIED = "modified";
	public static final String SELECT_LOGICAL_ID = "logicalid";
	public static final String SELECT_MAJOR_ID = "majorid";
	public static final String SELECT_FROM_PHYSICAL_ID = "from.physicalid";
	public static final String SELECT_TO_PHYSICAL_ID = "to.physicalid";
	public static final String SELECT_FROMREL_PHYSICAL_ID = "fromrel.physicalid";
	public static final String SELECT_TOREL_PHYSICAL_ID = "torel.physicalid";
	public static final String SELECT_FROM_TYPE = "from.type";
	public static final String SELECT_TO_TYPE = "to.type";
	/**
	 * Bracketed parts name a relationship or attribute inside the select path; the whole string is
	 * used as is.
	 */
	public static final String SELECT_TO_VIEWABLE_FROM_TYPE = "to[Viewable].from.type";
	public static final String SELECT_SPATIAL_LOCATION = "attribute[Spatial Location]";
	public static final String SELECT_DERIVEDOF = "attribute[PLMDerivedObjRepresentation.V_DerivedOf].value";
	public static final String SELECT_VSCALE = "attribute[LPAbstractRepReference.V_Scale]";
	public static final String SELECT_WORLDORIENTATION = "attribute[V_WorldOrientation]";
	public static final String SELECT_SD = "attribute[StreamDescriptors]";
	public static final String SELECT_FORMAT_1_FILE_NAME = "format[1].file.name";
	public static final String SELECT_FORMAT_2_FILE_NAME = "format[2].file.name";
	
	/**
	 * Same bare prefix that selectFormat2Field rewrites with a format index.
	 */
	public static final String SELECT_FORMAT_2 = "format2";
	/**
	 * List of selects for Files inside Format2
	 */
	public static final String[] FILE_SELECTS = { "format.file.format", "format.file.name", "format2.file.size", "format2.file.store", "format2.file.fileid", "format2.file.modified"};
	/**
	 * Expensive read time selects for Files inside Format2
	 */
	public static final String[] EXPENSIVE_FILE_SELECTS = {"format2.file.synchronized", "format2.file.locationfile"};
	
	/**
	 * Helper method to provide easily format2 - Files attributes
	 */
	public static String selectFormat2Field(String selectable, String formatId, String fileId, Record r) {
		// Precondition: only selects beginning with format2.file may be passed. This holds for the
		// format2 entries of FILE_SELECTS and EXPENSIVE_FILE_SELECTS but not for the two
		// format.file entries. The assert is checked only when assertions are enabled; otherwise
		// any string is rewritten.
		assert(selectable.startsWith("format2.file"));
		// Both replacements act on every occurrence. For example, format2.file.size with formatId
		// 3 and fileId 7 first becomes format2[3].file.size and then format2[3].file[7].size. That
		// indexed string is the key looked up in the Record.
		return r.getSelectData(selectable.replace("format2", "format2[" + formatId +"]").replace("file.", "file[" + fileId + "]."));
	}
	
	public static final String SELECT_CONTENT_ID = "contentId";
	public static final String SELECT_CONTENT_INSTANCE_ID = "contentInstanceId";
	public static final String SELECT_BRANCH = "branch";
	public static final String SELECT_MODULE = "module";
		
	public static final String SELECT_BRANCH_UUID = "branchuuid";
	public static final String SELECT_MODULE_UUID = "moduleuuid";
	public static final String SELECT_FMI = "fmi";
	public static final String SELECT_LMI = "lmi";
	public static final String SELECT_ISINMODULE = "isinmodule";
	/**
	 * Same strings as SELECT_FROM_PHYSICAL_ID and SELECT_TO_PHYSICAL_ID, so both names read the
	 * same select data.
	 */
	public static final String SELECT_FROM_CONTENTID = "from.physicalid";
	public static final String SELECT_TO_CONTENTID = "to.physicalid";
	public static final String SELECT_FROMREL_CONTENTID = "fromrel";
	public static final String SELECT_TOREL_CONTENTID = "torel";
	public static final String SELECT_TO_BRANCH = "toBranch";
	public static final String SELECT_ISBRANCHDEACTIVATED = "isbranchdeactivated";
	public static final String SELECT_BRANCH_DEACTIVATEDON = "deactivatedon";
	public static final String SELECT_BRANCH_DEACTIVATEDBY = "deactivatedby";
	public static final String SELECT_BRANCH_RESERVEDBY = "reservedby";
	public static final String SELECT_CONTENT_RESERVEDBY = "contentreservedby";
	public static final String SELECT_LINK_ID = "links.link.id";
}
