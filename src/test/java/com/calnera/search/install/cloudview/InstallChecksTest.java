/*
 * Tests the install helper mains ParseCVURL, DetectServerPort, DetectServer, HAMasterGateway and
 * InstallParam. All except InstallParam run in child JVMs through run, which uses tmp as both the
 * working folder and "standin.dir", so relative property file names land in tmp. The tests check
 * the exit code for each kind of bad input and the exact content of the property files written.
 */
package com.calnera.search.install.cloudview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J30: install checks and parameter files (DetectServer, DetectServerPort, ParseCVURL, HAMasterGateway, InstallParam). */
class InstallChecksTest {
    @TempDir
    Path tmp;

    /**
     * This binds an ephemeral port and closes the socket on return, so nothing listens on the
     * returned port at that moment.
     */
    private static int closedPort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private ChildJvm run(Class<?> main, String... args) throws Exception {
        return ChildJvm.run(tmp.toFile(), tmp.toString(), main, args);
    }

    @Test
    void parseCVURLWritesHostAndPortOfAFreeServerPort() throws Exception {
        int port = closedPort();
        // The host is given in mixed case, and the file must hold it in lower case.
        ChildJvm r = run(ParseCVURL.class, "http://LocalHost:" + port, "cv.properties");
        assertEquals(0, r.exitCode, r.output);
        // Platform line separators are normalised to "\n" so the comparison holds on any OS. No
        // trailing line break is expected.
        assertEquals("serverNameLowerCase=localhost\nserverPort=" + port,
                Files.readString(tmp.resolve("cv.properties")).replace(System.lineSeparator(), "\n"));
    }

    @Test
    void parseCVURLExitCodes() throws Exception {
        // A missing scheme or an empty port gives 1. A port above 65535, such as 70000, or one
        // that is not a number gives 2.
        assertEquals(1, run(ParseCVURL.class, "localhost:19000", "a.properties").exitCode);   // no http://
        assertEquals(1, run(ParseCVURL.class, "http://localhost:", "b.properties").exitCode); // no port
        assertEquals(2, run(ParseCVURL.class, "http://localhost:70000", "c.properties").exitCode);
        assertEquals(2, run(ParseCVURL.class, "http://localhost:abc", "d.properties").exitCode);
        // The socket stays open while the child runs, so the port is in use and the program exits
        // with 5.
        try (ServerSocket busy = new ServerSocket(0)) {
            ChildJvm r = run(ParseCVURL.class, "http://localhost:" + busy.getLocalPort(), "e.properties");
            assertEquals(5, r.exitCode, r.output);
        }
        // The output file for the busy port is still created, but it must be empty. Files.size
        // would throw if the file did not exist.
        assertEquals(0, Files.size(tmp.resolve("e.properties")));
    }

    @Test
    void detectServerPortTellsAnOpenPortFromAClosedOne() throws Exception {
        try (ServerSocket open = new ServerSocket(0)) {
            // The check runs inside the try, so the socket is still listening while the child
            // probes it.
            assertEquals(0, run(DetectServerPort.class, "localhost", "" + open.getLocalPort()).exitCode);
        }
        assertEquals(2, run(DetectServerPort.class, "localhost", "" + closedPort()).exitCode);
        // The reserved top-level domain .invalid never resolves, which gives exit code 1 for an
        // unknown host.
        assertEquals(1, run(DetectServerPort.class, "no.such.host.invalid", "19000").exitCode);
    }

    @Test
    void detectServerReachesLocalhost() throws Exception {
        ChildJvm r = run(DetectServer.class, "localhost");
        assertEquals(0, r.exitCode, r.output);
    }

    @Test
    void haMasterGatewayWritesTheGatewayOnBasePortPlus11() throws Exception {
        ChildJvm r = run(HAMasterGateway.class, "http://Master:19000", "ha.properties");
        assertEquals(0, r.exitCode, r.output);
        // The lines are expected in this order. The gateway is base port plus 11, 19000 + 11 =
        // 19011, with the host lowercased.
        assertEquals(java.util.List.of("masterGatewayURL=http://master:19011", "masterNameLowerCase=master",
                "masterBasePort=19000"), Files.readAllLines(tmp.resolve("ha.properties")));
        assertEquals(2, run(HAMasterGateway.class, "master:19000", "bad.properties").exitCode);
    }

    @Test
    void installParamWritesHalfTheProcessorsAsAnalyzers() throws Exception {
        File out = tmp.resolve("install.properties").toFile();
        // This runs in the test JVM, so the test relies on InstallParam.main returning rather than
        // calling System.exit.
        InstallParam.main(new String[] { out.getPath() });
        int procs = Runtime.getRuntime().availableProcessors();
        String text = Files.readString(out.toPath());
        assertTrue(text.startsWith("numberOfIndexSlices=1"), text);
        // The expected value is half the processors, clamped between 1 and 16. For example, 8
        // processors give 4, 1 processor gives 1 and 64 processors give 16.
        assertTrue(text.contains("numberOfAnalyzers=" + Math.max(1, Math.min(procs / 2, 16))), text);
        assertTrue(text.contains(":19000"), text);
        assertFalse(text.contains("hostName=\n"), text);
    }
}
