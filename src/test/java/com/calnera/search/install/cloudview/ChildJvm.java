/*
 * Starts a separate java process with the current JVM's java executable and classpath, a given
 * working folder and "-Dstandin.dir", and runs the given class's main with the given arguments. It
 * returns the process's exit code together with its stdout and stderr merged into one string.
 */
package com.calnera.search.install.cloudview;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Runs a main that ends with System.exit in a child JVM on the test classpath. */
final class ChildJvm {
    final int exitCode;
    final String output;

    private ChildJvm(int exitCode, String output) {
        this.exitCode = exitCode;
        this.output = output;
    }

    static ChildJvm run(File workDir, String standinDir, Class<?> main, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "-Dstandin.dir=" + standinDir, main.getName()));
        cmd.addAll(Arrays.asList(args));
        // redirectErrorStream merges stderr into stdout, so one stream holds everything the child
        // prints.
        Process p = new ProcessBuilder(cmd).directory(workDir).redirectErrorStream(true).start();
        // The output is read to its end before waitFor, so the child cannot block on a full pipe
        // while the parent waits.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new ChildJvm(p.waitFor(), out);
    }
}
