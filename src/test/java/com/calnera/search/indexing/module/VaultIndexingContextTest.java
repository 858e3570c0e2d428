/*
 * Copies the example kernel files into a temporary folder, installs the files config with pdf
 * excluded from the "*" format, and reloads Config. It then builds a VaultIndexingContext for
 * business objects in the first indexed vault and checks which files and stores it accepts.
 * standin.dir is restored in finally, even when an assertion fails.
 */
package com.calnera.search.indexing.module;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnera.search.index.config.Config;
import com.calnera.search.index.config.LatticeType;
import com.calnera.search.index.docbuilder.helper.graph.SDCGraphDescriptorEscaped;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import matrix.db.Context;
import matrix.db.kernel.Mql;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VaultIndexingContextTest {

    /** A format of the config's FORMAT excludeformats is not indexed (its files get no convert job). */
    @Test
    void excludedFormatIsNotSent(@TempDir Path dir) throws Exception {
        String old = System.getProperty("standin.dir");
        try (Stream<Path> walk = Files.walk(Paths.get("examples/standin/kernel"))) {
            Files.createDirectories(dir.resolve("kernel"));
            // Only regular files are copied, all flat into kernel by file name; two files with the
            // same name in different subfolders would throw FileAlreadyExistsException.
            for (Path p : (Iterable<Path>) walk.filter(Files::isRegularFile)::iterator) {
                Files.copy(p, dir.resolve("kernel").resolve(p.getFileName().toString()));
            }
        }
        Path config = dir.resolve("config.xml");
        // Only the exact text `<FORMAT name="*"/>` is replaced; if it is absent, pdf stays
        // included and the assertFalse below fails.
        Files.writeString(config, Files.readString(Paths.get("examples/config/indexing-config-files.xml"))
                .replace("<FORMAT name=\"*\"/>", "<FORMAT name=\"*\" excludeformats=\"pdf\"/>"));
        System.setProperty("standin.dir", dir.toString());
        try {
            Context ctx = new Context("");
            Mql.run(ctx, "set system searchindex file '" + config + "'");
            // Reloaded after the set command, so the context is built from the edited file.
            Config cfg = Config.reload(ctx);
            VaultIndexingContext vault = new VaultIndexingContext(ctx, cfg.getCrawlerConfig(), LatticeType.BUSINESSOBJECT,
                    cfg.getDataModelConfig().indexedVaults()[0], new SDCGraphDescriptorEscaped());

            assertTrue(vault.isIndexableFileForType("Document", "bracket-notes.txt", "generic"));
            // Same type, but the format "pdf" is now excluded.
            assertFalse(vault.isIndexableFileForType("Document", "test-report.pdf", "pdf"));
            assertTrue(vault.isIndexableFileStore("STORE"));
        } finally {
            if (old == null) {
                System.clearProperty("standin.dir");
            } else {
                System.setProperty("standin.dir", old);
            }
        }
    }
}
