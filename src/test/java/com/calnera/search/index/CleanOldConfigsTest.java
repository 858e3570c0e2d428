/*
 * Applies 65 configuration versions through the management client for localhost. It then runs
 * CleanOldConfigs for localhost and base port 19000. Finally it reads the version directories left
 * under the temporary "standin.dir" to check which ones survive.
 */
package com.calnera.search.index;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.exalead.cloudview.mami.client.MAMIClient;
import com.exalead.cloudview.mami.client.MAMIClientFactory;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J24: old engine configuration versions are deleted, the last ones kept. */
class CleanOldConfigsTest {
    @TempDir
    Path tmp;
    private String old;

    @BeforeEach
    void standin() {
        old = System.getProperty("standin.dir");
        System.setProperty("standin.dir", tmp.toString());
    }

    @AfterEach
    void restore() {
        if (old == null) System.clearProperty("standin.dir"); else System.setProperty("standin.dir", old);
    }

    private static void applyVersions(int n) {
        // Each call applies the configuration once, so n calls produce n versions.
        MAMIClient client = MAMIClientFactory.build("http://localhost:19011");
        for (int i = 0; i < n; i++) {
            client.applyConfiguration();
        }
    }

    private int[] keptVersions() {
        // Directory names are parsed as integers and sorted numerically, so 10 sorts after 9.
        String[] names = new File(tmp.toFile(), "cloudview/localhost/versions").list();
        return Arrays.stream(names).mapToInt(Integer::parseInt).sorted().toArray();
    }

    @Test
    void deletesTheVersionsBeforeTheSixtiethLast() {
        applyVersions(65);
        CleanOldConfigs.main(new String[] { "localhost", "19000" });
        int[] kept = keptVersions();
        assertEquals(5, kept[0]);
        assertEquals(65, kept[kept.length - 1]);
        // Worked: of the 65 versions, 5 through 65 remain, 61 in all.
        assertEquals(61, kept.length);
    }
}
