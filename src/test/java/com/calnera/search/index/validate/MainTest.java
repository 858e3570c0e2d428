package com.calnera.search.index.validate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calnera.search.index.validate.cache.CacheBuilder;
import com.calnera.search.index.validate.cache.CacheReaderIterator;
import com.calnera.search.index.validate.cache.ICacheReader;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J37: the shipped self-check of the DB/index cache comparison (its caches go to java.io.tmpdir: child JVM). */
class MainTest {

    @TempDir
    Path dir;

    @Test
    void mainReportsIdsMissingOnEitherSide() throws Exception {
        Path err = dir.resolve("err.txt");
        // A child JVM, because the caches go to java.io.tmpdir, which is fixed when a JVM starts.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.io.tmpdir=" + dir,
                "-cp", System.getProperty("java.class.path"), Main.class.getName())
                .redirectError(err.toFile()).redirectOutput(dir.resolve("out.txt").toFile()).start();
        // Missing ids are not an error: the exit code stays 0 and the report is on stderr, one
        // line per id in sorted order.
        assertEquals(0, p.waitFor());
        // DB ids sorted: # A AAA B C D E F G H aa b bb..zz; index ids: ! ! B D E aa..zz g
        assertEquals(List.of("DB MISSING !", "INDEX MISSING #", "INDEX MISSING A", "INDEX MISSING AAA", "INDEX MISSING C",
                "INDEX MISSING F", "INDEX MISSING G", "INDEX MISSING H", "INDEX MISSING b", "DB MISSING g"),
                Files.readAllLines(err));
    }

    @Test
    void sortedCacheFilesGiveEachIdOnce() throws Exception {
        // two writers hold the same ids; too big to sort in memory, so each goes to its own cache file
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < ICacheReader.BATCH_SIZE; i++) {
            // Zero-padding to five digits makes string order equal numeric order up to 99999, so
            // ids is already in the order the sorted read must return.
            ids.add(String.format("id%05d", i));
        }
        CacheBuilder builder = new CacheBuilder(dir.toFile(), ids.size() * 11 + 1);
        // Both writers add the full list. The merge must yield each id once, not twice.
        for (int w = 0; w < 2; w++) {
            var writer = builder.createWriter();
            for (String id : ids) {
                writer.add(id);
            }
        }
        // Written ids are committed before sort reads the cache files.
        builder.commit();
        CacheReaderIterator reader = new CacheReaderIterator(builder.sort());
        List<String> read = new ArrayList<>();
        while (reader.hasNext()) {
            read.add(reader.next());
        }
        assertEquals(ids, read);
    }
}
