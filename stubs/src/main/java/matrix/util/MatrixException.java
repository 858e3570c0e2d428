/* Stand-in for the PLM kernel API (matrix.util): the checked exception the kernel calls throw. */
package matrix.util;

public class MatrixException extends Exception {

    private static final long serialVersionUID = 1L;

    private final StringBuilder extra = new StringBuilder();

    public MatrixException(String message) {
        super(message);
    }

    public MatrixException(Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
    }

    /** Appends a line to the message of this exception. */
    public void addMessage(String message) {
        extra.append('\n').append(message);
    }

    @Override
    public String getMessage() {
        String message = super.getMessage();
        return extra.length() == 0 ? message : (message == null ? "" : message) + extra;
    }
}
