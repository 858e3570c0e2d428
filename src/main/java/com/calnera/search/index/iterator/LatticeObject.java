package com.calnera.search.index.iterator;

/**
 * Represents a result of query on the Partition Iterator and a PUSH
 */
public class LatticeObject {

	/**
	 * These constants are never used by this class itself.
	 */
	public static final String EMPTY = "SXI_ID";

	public static final String EMPTY_TYPE = "SXI_TYPE";

	protected final String objectID;
	protected final String type;
	protected final String physicalID;

	/**
	 * Constructor
	 * @param objectId the sx id, must not be <code>null</code> nor <code>empty</code>
	 * @param type the type of the object, must not be <code>null</code> nor <code>empty</code>
	 * @param physicalID the physical id of the object, must not be <code>null</code> nor <code>empty</code>
	 */
	public LatticeObject(String objectId, String type, String physicalID) {
		if(objectId == null || objectId.isEmpty()) {
			throw new IllegalArgumentException("null or empty object id");
		}
		if(type == null || type.isEmpty()) {
			throw new IllegalArgumentException("null or empty type");
		}
		if (physicalID == null || physicalID.isEmpty()) {
			throw new IllegalArgumentException("null or empty physicalID");
		}

		// The fields are final and set only here, so an instance never changes after construction.
		this.objectID = objectId;
		this.type = type;
		this.physicalID = physicalID;
	}

	/**
	 * @return the object id
	 */
	public String getObjectID() {
		return objectID;
	}

	public String getType() {
		return type;
	}

	public String getPhysicalID() {
		return physicalID;
	}

	@Override
	public String toString() {
		return "Object[type=" + type + ", physicalID=" + physicalID + ", oid=" + objectID +  "]";
	}

}
