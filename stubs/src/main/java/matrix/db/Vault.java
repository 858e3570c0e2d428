/* Stand-in for the PLM kernel API (matrix.db): a vault of the kernel. */
package matrix.db;

public class Vault {

    private final String name;

    public Vault(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
