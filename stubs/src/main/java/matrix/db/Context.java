/* Stand-in for the PLM kernel API (matrix.db): a session on the kernel (user, tenant, locale, transactions, frame contexts). */
package matrix.db;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.calnera.jdl.bosInterface;
import com.calnera.jdl.bosSession;

import matrix.util.MatrixException;

public class Context implements AutoCloseable {

    /** Transaction type: no transaction. */
    private static final int NO_TRANSACTION = 0;
    /** Transaction type: read transaction. */
    private static final int READ_TRANSACTION = 1;
    /** Transaction type: update transaction (read and write). */
    private static final int UPDATE_TRANSACTION = 3;

    private String user = "";
    private String password = "";
    private String role = "";
    private String tenant = "";
    private Locale locale = Locale.getDefault();
    private final Map<String, String> customData = new HashMap<>();
    private final List<ClientTask> clientTasks = new ArrayList<>();
    /** Open transactions, innermost first: true for an update transaction. */
    private final Deque<Boolean> transactions = new ArrayDeque<>();

    /** A context on the kernel at the given host; the stand-in kernel runs in this process, whatever the host. */
    public Context(String host) {
    }

    private Context(Context parent) {
        this.user = parent.user;
        this.password = parent.password;
        this.role = parent.role;
        this.tenant = parent.tenant;
        this.locale = parent.locale;
        this.customData.putAll(parent.customData);
    }

    /** A frame context: a context of the same user and tenant with its own transactions. */
    public Context getFrameContext(String name) throws MatrixException {
        return new Context(this);
    }

    /**
     * Connects to the kernel, which runs in this process: a user "NAME@@TENANT" logs in to that tenant (as with
     * "set context user NAME@@TENANT").
     */
    public void connect() throws MatrixException {
        // The password is never checked here, unlike a login to the kernel, which fails for a
        // wrong one.
        int at = user == null ? -1 : user.indexOf("@@");
        if (at >= 0) {
            tenant = user.substring(at + 2);
            user = user.substring(0, at);
        }
    }

    /** Ends the session: open transactions are aborted. */
    public void shutdown() throws MatrixException {
        transactions.clear();
    }

    /** Closes this (frame) context: open transactions are aborted. */
    @Override
    public void close() {
        transactions.clear();
    }

    /** Starts a transaction, an update transaction when {@code update} is true. */
    public void start(boolean update) throws MatrixException {
        transactions.push(update);
    }

    /** Starts a transaction; the stand-in kernel has no deferred or history-off transactions. */
    public void start(boolean update, boolean deferred, boolean historyOff) throws MatrixException {
        start(update);
    }

    public void commit() throws MatrixException {
        if (transactions.isEmpty()) {
            throw new MatrixException("No transaction active");
        }
        transactions.pop();
    }

    /** Commits the transaction when one is active (the check): a task's frame context may have started none. */
    public void commitWithCheck() throws MatrixException {
        if (isTransactionActive()) {
            commit();
        }
    }

    public void abort() throws MatrixException {
        if (transactions.isEmpty()) {
            throw new MatrixException("No transaction active");
        }
        transactions.pop();
    }

    public boolean isTransactionActive() {
        return !transactions.isEmpty();
    }

    /** 0 for no transaction, 1 for a read transaction, 3 for an update transaction. */
    public int getTransactionType() {
        if (transactions.isEmpty()) {
            return NO_TRANSACTION;
        }
        return transactions.peek() ? UPDATE_TRANSACTION : READ_TRANSACTION;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    /** The tenant of this context, "" when the kernel has no tenants. */
    public String getTenant() {
        return tenant;
    }

    public void setTenant(String tenant) {
        this.tenant = tenant == null ? "" : tenant;
    }

    public boolean isTenant() throws MatrixException {
        return !tenant.isEmpty();
    }

    public Locale getLocale() {
        return locale;
    }

    public void setCustomData(String name, String value) {
        customData.put(name, value);
    }

    /** The custom data set under the name, or null. */
    public String getCustomData(String name) {
        return customData.get(name);
    }

    /** Adds a message for the client (reason: a ClientTask constant). */
    public void addClientTask(int reason, String message) {
        clientTasks.add(new ClientTask(reason, message));
    }

    public List<ClientTask> getClientTasks() {
        return clientTasks;
    }

    /** The vaults of the kernel, as "list vault" answers them. */
    public List<Vault> getVaults() throws MatrixException {
        List<Vault> vaults = new ArrayList<>();
        for (String line : Kernel.mql(this, "list vault").split("\r?\n")) {
            if (!line.trim().isEmpty()) {
                vaults.add(new Vault(line.trim()));
            }
        }
        return vaults;
    }

    public bosSession getSession() {
        return new bosSession(this);
    }

    public bosInterface getInterface() {
        return bosInterface.INSTANCE;
    }
}
