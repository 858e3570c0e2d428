/*
 * Runs the suggest-administration mains in sequence and checks the suggest list a client reads
 * back, along with the files left under the temporary directory. Each command works on the state
 * left by the earlier ones in the same test, so the call order matters: add one tenant, reset from
 * a tenant file, then build.
 */
package com.calnera.search.index;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.exalead.cloudview.mami.client.MAMIClientFactory;
import com.exalead.mercury.mami.search.v20.Suggest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J23: suggest administration (SetSuggestOnAddTenant, FixSuggestAllTenant, BuildSuggests). */
class SuggestAdminTest {
    @TempDir
    Path tmp;
    /**
     * Value of standin.dir before the test, put back afterwards so other tests see the property
     * unchanged; null means it was unset.
     */
    private String old;

    @BeforeEach
    void standin() {
        old = System.getProperty("standin.dir");
        // Points standin.dir at the fresh temporary directory, so each test starts from its own
        // empty state.
        System.setProperty("standin.dir", tmp.toString());
    }

    @AfterEach
    void restore() {
        if (old == null) System.clearProperty("standin.dir"); else System.setProperty("standin.dir", old);
    }

    /**
     * Fetches the suggest configuration anew on each call, so names() reflects every command run
     * so far.
     */
    private static List<Suggest> suggests() {
        return MAMIClientFactory.build("http://localhost:19011").getMAMIManagers().getSearchManager().getSuggestConfig().getSuggest();
    }

    private static List<String> names() {
        return suggests().stream().map(s -> s.suggestName).collect(Collectors.toList());
    }

    @Test
    void tenantSuggestsAreAddedResetFromTheTenantFileAndBuilt() throws Exception {
        SetSuggestOnAddTenant.main(new String[] { "localhost", "19000", "t1" });
        assertEquals(List.of("t1_securedSuggest_ds6w_58_label"), names());
        assertTrue(Files.readString(tmp.resolve("cloudview/localhost/SuggestConfig.xml"))
                .contains("<mxentryQuery>availability:aclfts AND tenant:t1</mxentryQuery>"));

        // The file replaces t1 entirely: after the run only tA and tB remain, in file order.
        Path tenants = Files.writeString(tmp.resolve("tenants.txt"), "tA\ntB\n");
        FixSuggestAllTenant.main(new String[] { "localhost", "19000", tenants.toString() });
        assertEquals(List.of("tA_securedSuggest_ds6w_58_label", "tB_securedSuggest_ds6w_58_label"), names());

        BuildSuggests.main(new String[] { "localhost", "19000" });
        // Drops each line's first space-separated token, so only the event text is compared.
        List<String> events = Files.readAllLines(tmp.resolve("cloudview/localhost/events.log")).stream()
                .map(l -> l.substring(l.indexOf(' ') + 1)).collect(Collectors.toList());
        assertEquals(List.of("buildSuggest tA_securedSuggest_ds6w_58_label", "buildSuggest tB_securedSuggest_ds6w_58_label"), events);
        assertEquals(1, MAMIClientFactory.build("http://localhost:19011").getMAMIManagers().getMasterManager().getAppliedVersion().value);
    }

    @Test
    void addingATenantTwiceKeepsOneSuggest() {
        SetSuggestOnAddTenant.main(new String[] { "localhost", "19000", "t1" });
        // A second add of t1 leaves the list unchanged, so t1 appears once, followed by t2.
        SetSuggestOnAddTenant.main(new String[] { "localhost", "19000", "t1" });
        SetSuggestOnAddTenant.main(new String[] { "localhost", "19000", "t2" });
        assertEquals(List.of("t1_securedSuggest_ds6w_58_label", "t2_securedSuggest_ds6w_58_label"), names());
    }
}
