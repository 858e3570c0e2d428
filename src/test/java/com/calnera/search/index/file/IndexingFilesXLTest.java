package com.calnera.search.index.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.calnera.search.index.config.Config;
import com.calnera.search.index.config.CrawlerConfig;
import com.calnera.search.index.helper.IndexingFilesActionXLUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import matrix.db.Context;
import matrix.db.kernel.Mql;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IndexingFilesXLTest {

    /** The constructor arguments packed for the remote execution on the file server are read back in place. */
    @Test
    void packedConstructorArgumentsRoundTrip(@TempDir Path dir) throws Exception {
        String old = System.getProperty("standin.dir");
        try (Stream<Path> walk = Files.walk(Paths.get("examples/standin/kernel"))) {
            Files.createDirectories(dir.resolve("kernel"));
            for (Path p : (Iterable<Path>) walk.filter(Files::isRegularFile)::iterator) {
                Files.copy(p, dir.resolve("kernel").resolve(p.getFileName().toString()));
            }
        }
        System.setProperty("standin.dir", dir.toString());
        try {
            Context ctx = new Context("");
            Mql.run(ctx, "set system searchindex file '" + Paths.get("examples/config/indexing-config-files.xml").toAbsolutePath() + "'");
            CrawlerConfig config = Config.reload(ctx).getCrawlerConfig();
            String[] packed = IndexingFilesActionXLUtils.getConstructorArgsForRemoteExec(ctx, "STORE", "STORE", config);

            IndexingFilesXL remote = new IndexingFilesXL(ctx, packed);
            assertEquals(config.getFcsThreadpoolSize(), remote.numOfFCSThreads);
            assertFalse(remote.isHA);
            assertFalse(remote.isMultiBG);
        } finally {
            if (old == null) {
                System.clearProperty("standin.dir");
            } else {
                System.setProperty("standin.dir", old);
            }
        }
    }
}
