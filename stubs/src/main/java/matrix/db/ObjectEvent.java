/* Stand-in for the PLM kernel API (matrix.db): one event logged by an event monitor. */
package matrix.db;

public class ObjectEvent {

    private final int eventType;
    private final int basicEventType;
    private final int objectType;
    private final String vault;
    private final String oid;
    private final String physicalId;
    private final String details;

    /**
     * @param eventType the event type code
     * @param basicEventType the code of the basic event (create, delete, ...) the event type is made of
     * @param objectType the kernel code of the kind of object
     */
    public ObjectEvent(int eventType, int basicEventType, int objectType, String vault, String oid,
            String physicalId, String details) {
        this.eventType = eventType;
        this.basicEventType = basicEventType;
        this.objectType = objectType;
        this.vault = vault;
        this.oid = oid;
        this.physicalId = physicalId;
        this.details = details;
    }

    public int getEventType() {
        return eventType;
    }

    public int getBasicEventType() {
        return basicEventType;
    }

    public int getObjectType() {
        return objectType;
    }

    public String getVault() {
        return vault;
    }

    public String getOid() {
        return oid;
    }

    public String getPhysicalId() {
        return physicalId;
    }

    public String getDetails() {
        return details;
    }
}
