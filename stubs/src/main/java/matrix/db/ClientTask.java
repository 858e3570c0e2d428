/* Stand-in for the PLM kernel API (matrix.db): a message that the kernel passes to the client. */
package matrix.db;

public class ClientTask {

    /** Reason of a warning message. */
    public static final int reasonWarningMsg = 2;

    private final int reason;
    private final String message;

    public ClientTask(int reason, String message) {
        this.reason = reason;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
