/* Stand-in for the maker's platform (com.lanvebex.platform): name and suffix of a vault. */
package com.lanvebex.platform;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

public class VaultInfo {

    private final String name;
    private final String suffix;

    public VaultInfo(String name, String suffix) {
        this.name = name;
        this.suffix = suffix;
    }

    public String getName() {
        return name;
    }

    /** The vault's id suffix (hexadecimal). */
    public String getSuffix() {
        return suffix;
    }

    /**
     * The vaults whose names match one of the patterns ("*" for all), read with the MQL command
     * {@code list vault <pattern> select name suffix dump |}.
     */
    public static List<VaultInfo> getAllVaults(Context context, List<String> patterns) throws MatrixException {
        Map<String, VaultInfo> vaults = new LinkedHashMap<>();
        for (String pattern : patterns) {
            MQLCommand mql = new MQLCommand();
            if (!mql.executeCommand(context, "list vault $1 select $2 $3 dump $4",
                    new String[] { pattern, "name", "suffix", "|" })) {
                throw new MatrixException("Cannot list vaults '" + pattern + "': " + mql.getError());
            }
            for (String line : mql.getResult().split("\\R")) {
                if (line.trim().isEmpty()) {
                    continue;
                }
                String[] fields = line.split("\\|", -1);
                String vaultName = fields[0].trim();
                vaults.putIfAbsent(vaultName, new VaultInfo(vaultName, fields.length > 1 ? fields[1].trim() : ""));
            }
        }
        return new ArrayList<>(vaults.values());
    }
}
