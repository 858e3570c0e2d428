package com.calnera.search.index.impl;

import com.calnera.search.index.config.LatticeType;
import com.calnera.search.index.helper.StructureGraph;

import java.util.ArrayList;
import java.util.List;

import matrix.db.Context;
import matrix.db.DeletedObjectIterator;
import matrix.db.DeletedObjectParams;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class LatticeTypeProcessor {

	private final boolean isBO;
	private final boolean isMIB;

	private static final int[] BO_EVENTS = new int[]{6, 7, 3, 4};
	private static final int[] REL_EVENTS = new int[]{8, 10, 9, 12, 11, 5};
	private static final int[] BO_ACL_OBSOLETE_EVENTS = new int[]{34};
	private static final int[] REL_ACL_OBSOLETE_EVENTS = new int[]{35};
	private static final int[] ACL_EVENTS = new int[]{15, 16};
	private static final int[] BO_DELETE_EVENTS = new int[]{1};
	private static final int[] REL_DELETE_EVENTS = new int[]{2};

	public LatticeTypeProcessor(final boolean isMIB, final boolean isBO){
		this.isMIB = isMIB;
		this.isBO = isBO;
	}

	/**
	 * Instances built this way are never MIB.
	 */
	public LatticeTypeProcessor(final boolean isBO){
		this.isBO = isBO;
		this.isMIB = false;
	}

	public boolean isBO(){
		return isBO;
	}

	public boolean isMIB(){
		return isMIB;
	}

	public LatticeType getLatticeType(){
		return isBO ? LatticeType.BUSINESSOBJECT : LatticeType.RELATIONSHIP;
	}

	/**
	 * MIB picks the CID document types; isBO then chooses between the BO and REL variant in both
	 * cases.
	 */
	public StructureGraph.DocumentType getDocumentType(){
		if(isMIB){
			return (isBO ? StructureGraph.DocumentType.BOCID : StructureGraph.DocumentType.RELCID);

		}else{
			return isBO ? StructureGraph.DocumentType.BO : StructureGraph.DocumentType.REL;
		}
	}

	/**
	 * Returns physical ids of deleted objects of this kind only; the iterator is closed even when
	 * reading fails.
	 */
	public String[] getDeletedObjects(final Context context, final String vaultPattern, final String timestamp) throws MatrixException {
		final List<String> result = new ArrayList<>();

		// Assemble select statement of interest...
		final StringList selectStatements = StringList.create(new String[]{"physicalid"});

		// Query deleted objects of the processed kind since the given timestamp,
		// including tenant, within the vault pattern
		try (DeletedObjectIterator iter = DeletedObjectParams.getParams()
														     .setFromToDate(timestamp, null)
														     .setKind(isBO ? DeletedObjectIterator.Kind.businessobject : DeletedObjectIterator.Kind.relationship)
														     .setIncludeTenant(true)
														     .setVaultPattern(vaultPattern)
														     .setSelectStatements(selectStatements)
														     .exec(context)) {

			// Populate return array...
			iter.stream().forEach(sd -> result.add((String) sd.getSelectData("physicalid")));
		}

		// Returns an empty array, never null, when nothing was deleted.
		return result.toArray(new String[0]);
	}

	/**
	 * Prepend "REL_" if processed lattice is relationship
	 *
	 * @param vault vault name
	 * @return checkpoint name
	 */
	public String getVaultCheckPointName(final String vault){
		// Keeps relationship checkpoints separate from business object ones for the same vault,
		// e.g. vault "v1" gives "BO" checkpoint "v1" and relationship checkpoint "REL_v1".
		return (isBO ? vault : "REL_" + vault);
	}

	/**
	 * Get the events to index for this lattice type
	 * @return event ids
	 */
	public int[] getRegisteredIndexEvents(){
		// These arrays are shared static fields returned without copying, so callers must not
		// modify them or every instance sees the change.
		return isBO ? BO_EVENTS : REL_EVENTS;
	}

	/**
	 * Get the events to delete for this lattice type
	 * @return event ids
	 */
	public int[] getRegisteredDeleteEvents() {
		return isBO ? BO_DELETE_EVENTS : REL_DELETE_EVENTS;
	}

	/**
	 * Get the ACL events to trigger ObjectRemovedEvent for obsolete ACLs for this lattice type
	 * @return event ids
	 */
	public int[] getRegisteredAclObsoleteEvents(){
		return isBO ? BO_ACL_OBSOLETE_EVENTS : REL_ACL_OBSOLETE_EVENTS;
	}

	/**
	 * Get all the ACL events
	 * @return event ids
	 */
	public static int[] getRegisteredAclEvents(){
		// Static because ACL events are the same for both lattice types.
		return ACL_EVENTS;
	}
}
