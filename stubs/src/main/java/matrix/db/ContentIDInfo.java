/* Stand-in for the PLM kernel API (matrix.db): what the kernel tells of one content (ids, branch, module, modification indexes, ends). */
package matrix.db;

public class ContentIDInfo {

    private final String contentID;
    private final String contentInstanceID;
    private final String physicalID;
    private final String branch;
    private final String module;
    private final String fmi;
    private final String lmi;
    private final String from;
    private final String to;
    private final String toBranch;

    /**
     * @param fmi first modification index
     * @param lmi last modification index
     * @param from physical id of the from end (relationship contents), else null
     * @param to physical id of the to end (relationship contents), else null
     * @param toBranch branch of the to end (relationship contents), else null
     */
    public ContentIDInfo(String contentID, String contentInstanceID, String physicalID, String branch,
            String module, String fmi, String lmi, String from, String to, String toBranch) {
        this.contentID = contentID;
        this.contentInstanceID = contentInstanceID;
        this.physicalID = physicalID;
        this.branch = branch;
        this.module = module;
        this.fmi = fmi;
        this.lmi = lmi;
        this.from = from;
        this.to = to;
        this.toBranch = toBranch;
    }

    public String getContentID() {
        return contentID;
    }

    public String getContentInstanceID() {
        return contentInstanceID;
    }

    public String getPhysicalID() {
        return physicalID;
    }

    public String getBranch() {
        return branch;
    }

    public String getModule() {
        return module;
    }

    public String getFMI() {
        return fmi;
    }

    public String getLMI() {
        return lmi;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public String getToBranch() {
        return toBranch;
    }
}
