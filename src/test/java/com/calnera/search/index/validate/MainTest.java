package com.calnera.search.index.validate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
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
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.io.tmpdir=" + dir,
                "-cp", System.getProperty("java.class.path"), Main.class.getName())
                .redirectError(err.toFile()).redirectOutput(dir.resolve("out.txt").toFile()).start();
        assertEquals(0, p.waitFor());
        // DB ids sorted: # A AAA B C D E F G H aa b bb..zz; index ids: ! ! B D E aa..zz g
        assertEquals(List.of("DB MISSING !", "INDEX MISSING #", "INDEX MISSING A", "INDEX MISSING AAA", "INDEX MISSING C",
                "INDEX MISSING F", "INDEX MISSING G", "INDEX MISSING H", "INDEX MISSING b", "DB MISSING g"),
                Files.readAllLines(err));
    }
}
