/*
 * Stand-in for the PLM kernel's database, as the kernel hands it to a JPO method whose parameter is marked
 * @JPOJDBCConnection: an in-memory H2 database (the com.h2database:h2 driver on the class path, Oracle mode)
 * holding the kernel tables that JPOs read, filled from the state of KernelState:
 *   mxIdent(lxOid, mxLattice, mxPhysicalId): one row per object (bus.txt) and connection (connection.txt); an
 *     id M.N.U.V gives mxLattice = M<<16|N (the vault's suffix) and lxOid = U<<16|V; mxPhysicalId the 16 bytes of
 *     the physicalid.
 *   lxPath_SUFFIX(lxOid, lxTenant, lxKind, lxType, lxOwner) for each vault with a "pathvault.suffix" key: the
 *     paths (path.txt: id, type, owner, tenant) whose id lies in that path vault; lxTenant the oid of the tenant
 *     (tenant.txt) or 1 (global), lxKind 30 for an owner that is an object and 31 for a connection, lxType the
 *     oid of the pathtype (pathtype.txt), lxOwner the owner's lxOid.
 * The kernel's database being Oracle, the connection's metadata names the Oracle driver.
 */
package matrix.db.kernel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import matrix.db.kernel.KernelState.Rec;
import matrix.util.MatrixException;

final class KernelDatabase {

    private static final AtomicInteger COUNT = new AtomicInteger();

    private KernelDatabase() {
    }

    /** A new connection to a database filled from the current state; closing it drops the database. */
    static Connection connect() throws MatrixException {
        try {
            Connection h2 = DriverManager.getConnection(
                    "jdbc:h2:mem:kernel" + COUNT.incrementAndGet() + ";MODE=Oracle", "sa", "");
            fill(h2);
            return oracle(h2);
        } catch (SQLException e) {
            throw new MatrixException("PLM kernel stand-in: database: " + e.getMessage());
        }
    }

    private static void fill(Connection db) throws SQLException, MatrixException {
        Map<String, Integer> kinds = new HashMap<>();
        try (Statement statement = db.createStatement()) {
            statement.execute("create table mxIdent (lxOid int, mxLattice int, mxPhysicalId varbinary(16))");
        }
        try (PreparedStatement insert = db.prepareStatement("insert into mxIdent values (?, ?, ?)")) {
            for (String kind : new String[] { "bus", "connection" }) {
                for (Rec record : KernelState.load(kind)) {
                    int[] id = id(record.str("id"));
                    insert.setInt(1, id[1]);
                    insert.setInt(2, id[0]);
                    insert.setBytes(3, hex(record.str("physicalid")));
                    insert.executeUpdate();
                    kinds.put(record.str("id"), kind.equals("bus") ? 30 : 31);
                }
            }
        }
        Map<String, String> oids = new HashMap<>();
        for (String kind : new String[] { "tenant", "pathtype" }) {
            for (Rec record : KernelState.load(kind)) {
                oids.put(kind + ":" + record.str("name"), record.str("oid"));
            }
        }
        Set<String> suffixes = new HashSet<>();
        for (Rec vault : KernelState.load("vault")) {
            String suffix = vault.str("pathvault.suffix");
            if (suffix.isEmpty() || !suffixes.add(suffix)) {
                continue;
            }
            try (Statement statement = db.createStatement()) {
                statement.execute("create table lxPath_" + suffix
                        + " (lxOid int, lxTenant int, lxKind int, lxType int, lxOwner int)");
            }
            int lattice = Integer.parseUnsignedInt(suffix, 16);
            try (PreparedStatement insert = db.prepareStatement("insert into lxPath_" + suffix
                    + " values (?, ?, ?, ?, ?)")) {
                for (Rec path : KernelState.load("path")) {
                    int[] id = id(path.str("id"));
                    if (id[0] != lattice || !kinds.containsKey(path.str("owner"))) {
                        continue;
                    }
                    String tenant = oids.get("tenant:" + path.str("tenant"));
                    insert.setInt(1, id[1]);
                    insert.setInt(2, tenant == null ? 1 : Integer.parseInt(tenant));
                    insert.setInt(3, kinds.get(path.str("owner")));
                    insert.setInt(4, Integer.parseInt(oids.getOrDefault("pathtype:" + path.str("type"), "0")));
                    insert.setInt(5, id(path.str("owner"))[1]);
                    insert.executeUpdate();
                }
            }
        }
    }

    /** M.N.U.V: the lattice M<<16|N and the oid U<<16|V. */
    private static int[] id(String id) throws MatrixException {
        String[] parts = id.split("\\.");
        if (parts.length != 4) {
            throw new MatrixException("PLM kernel stand-in: not an id: " + id);
        }
        return new int[] { Integer.parseInt(parts[0]) << 16 | Integer.parseInt(parts[1]),
                Integer.parseInt(parts[2]) << 16 | Integer.parseInt(parts[3]) };
    }

    private static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /** The connection, with metadata that names the driver of the kernel's database. */
    private static Connection oracle(Connection h2) throws SQLException {
        DatabaseMetaData data = h2.getMetaData();
        // Only getDriverName is replaced. The rest of the metadata, such as getDatabaseProductName
        // and getURL, still reports H2, whereas a real Oracle connection reports Oracle in these
        // too.
        DatabaseMetaData metaData = (DatabaseMetaData) Proxy.newProxyInstance(KernelDatabase.class.getClassLoader(),
                new Class<?>[] { DatabaseMetaData.class }, (proxy, method, args) -> method.getName()
                        .equals("getDriverName") ? "Oracle JDBC driver" : call(method, data, args));
        return (Connection) Proxy.newProxyInstance(KernelDatabase.class.getClassLoader(),
                new Class<?>[] { Connection.class }, (proxy, method, args) -> method.getName().equals("getMetaData")
                        ? metaData : call(method, h2, args));
    }

    private static Object call(java.lang.reflect.Method method, Object target, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
