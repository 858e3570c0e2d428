/* Stand-in for the PLM kernel API (matrix.db): the ticket of a file server checkout, as an export string. */
package matrix.db;

public class TicketWrapper {

    private final String exportString;

    public TicketWrapper(String exportString) {
        this.exportString = exportString;
    }

    public String getExportString() {
        return exportString;
    }
}
