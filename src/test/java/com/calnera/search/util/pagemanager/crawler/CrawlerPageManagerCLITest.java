package com.calnera.search.util.pagemanager.crawler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnera.search.index.config.Config;
import com.calnera.search.index.config.CrawlerConfig;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import matrix.db.Context;
import matrix.db.kernel.Mql;
import matrix.util.MatrixException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * J7: the crawler properties page through CrawlerPageManagerCLI (its main ends with System.exit, so it runs in a
 * child JVM) and through the mql crawler property commands; CrawlerConfig reads the page.
 */
class CrawlerPageManagerCLITest {
    @TempDir
    Path tmp;
    private String old;
    private final Context ctx = new Context("");

    @BeforeEach
    void standin() throws Exception {
        old = System.getProperty("standin.dir");
        System.setProperty("standin.dir", tmp.toString());
        Files.createDirectories(tmp.resolve("kernel"));
        Config.flush(ctx);
    }

    @AfterEach
    void restore() {
        Config.flush(ctx);
        if (old == null) System.clearProperty("standin.dir"); else System.setProperty("standin.dir", old);
    }

    /** Runs the CLI in a child JVM on the temporary stand-in; its exit code and output. */
    private Object[] cli(String... args) throws Exception {
        // The child uses the same java and class path as this JVM, so it loads the same classes.
        List<String> command = new ArrayList<>(Arrays.asList(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), CrawlerPageManagerCLI.class.getName()));
        command.addAll(Arrays.asList(args));
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        builder.environment().put("STANDIN_DIR", tmp.toString());
        // Removed so the child does not see this variable from the test's own environment.
        builder.environment().remove("IS_MXENV_DOT_SH_FROM_CLOUD");
        Process process = builder.start();
        // All output is read before waitFor, so the child cannot block on a full pipe. stderr is
        // merged in, so error messages appear here too.
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Object[] { process.waitFor(), out };
    }

    @Test
    void createUpdateViewAndHistory() throws Exception {
        // -cd creates the page with its defaults. The history below shows octreedepth 6 before the
        // update to 4, and octreeprecision keeps 10.
        assertEquals(0, cli("-user", "creator", "-pass", "x", "-cd")[0]);
        assertEquals(0, cli("-user", "creator", "-pass", "x", "-update", "-oa", "false", "-od", "4")[0]);
        String view = (String) cli("-user", "creator", "-pass", "x", "-view")[1];
        assertTrue(view.contains("octreesactivation : false"), view);
        assertTrue(view.contains("octreedepth : 4"), view);
        assertTrue(view.contains("octreeprecision : 10"), view);
        String history = (String) cli("-user", "creator", "-pass", "x", "-hist")[1];
        assertTrue(history.contains("octreedepth value 6"), history);
        assertTrue(history.contains("octreedepth value 4"), history);
    }

    @Test
    void missingUserOrInvalidValueFails() throws Exception {
        Object[] missing = cli("-view");
        // Missing required options end the CLI with exit code 1.
        assertEquals(1, missing[0]);
        assertTrue(((String) missing[1]).contains("Missing required options: user, pass"), (String) missing[1]);
        // 11 is outside the accepted range for octreedepth. Only a non-zero exit is asserted.
        Object[] invalid = cli("-user", "creator", "-pass", "x", "-od", "11");
        assertNotEquals(0, invalid[0]);
        assertTrue(((String) invalid[1]).contains("The value 11 is invalid for property octreedepth"), (String) invalid[1]);
    }

    @Test
    void mqlCrawlerPropertiesReachCrawlerConfig() throws Exception {
        Files.writeString(tmp.resolve("kernel/vault.txt"), "name=vplm\n");
        Files.writeString(tmp.resolve("kernel/type.txt"), "name=Part\n\nname=Document\n");
        Files.writeString(tmp.resolve("kernel/relationship.txt"), "name=Part Specification\n");
        Mql.run(ctx, "set system $1 $2", "SearchIndexDefault",
                Files.readString(Paths.get("examples/config/indexing-config.xml")));
        // The page must exist before the mql crawler property commands can set or print it.
        new CrawlerPageManager(ctx).createPage();
        Mql.run(ctx, "set searchindex crawler property octreedepth 5 octreeprecision 2.5");
        assertEquals("octreedepth : 5", Mql.run(ctx, "print searchindex crawler property octreedepth"));
        CrawlerConfig crawler = Config.getInstance(ctx).getCrawlerConfig();
        assertEquals(5, crawler.getDepth());
        assertEquals(2.5, crawler.getPrecision());
        // An unknown property name fails as a MatrixException that names the parameter.
        MatrixException unknown = org.junit.jupiter.api.Assertions.assertThrows(MatrixException.class,
                () -> Mql.run(ctx, "set searchindex crawler property colour red"));
        assertTrue(unknown.getMessage().contains("The param colour does not exist"), unknown.getMessage());
    }
}
