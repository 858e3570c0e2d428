package com.calnera.search.monitoring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import matrix.db.Context;
import matrix.db.kernel.Mql;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J20: indexing report from the "IndexStats ::::" lines of a log; J22: the gauges over JMX. */
class FTSMonitoringTest {
    private static final MBeanServer JMX = ManagementFactory.getPlatformMBeanServer();

    @TempDir
    Path tmp;
    private final Context ctx = new Context("");

    private static Object gauge(String name) throws Exception {
        // Each gauge is its own MBean, named by this prefix plus the gauge name, and its value is
        // the "Value" attribute.
        return JMX.getAttribute(new ObjectName("3DEXPERIENCE:name=EnoviaFullTextSearchMonitoring." + name), "Value");
    }

    /**
     * Runs each public method carrying the annotation, as a container would. getMethods lists only
     * public methods, so a non-public lifecycle method would not run here.
     */
    private static void call(Object bean, Class<? extends java.lang.annotation.Annotation> annotation)
            throws Exception {
        for (Method method : bean.getClass().getMethods()) {
            if (method.isAnnotationPresent(annotation)) {
                method.invoke(bean);
            }
        }
    }

    @Test
    void reportJpoWritesOneReportPerIndexingRun() throws Exception {
        // Each startIndex line opens a run, and the later lines count toward the run opened last.
        // The first run loads 3 + 1 = 4 objects in 500 + 300 ms = 0.8 s. The second run loads 2
        // and has no producer line.
        Files.write(tmp.resolve("run.log"), List.of(
                "10:00:00,101 INFO IndexerImplXL - IndexStats :::: startIndex: full; Linux; 4; 400; 300; 200",
                "10:00:01,000 INFO ConsumerImpl - IndexStats :::: loadResults: 3; 500",
                "10:00:01,500 INFO ConsumerImpl - IndexStats :::: loadResults: 1; 300",
                "10:00:02,000 INFO ProducerImpl - IndexStats :::: startUpProducer: vplm; 3DS; 5; 1; 120",
                "11:00:00,000 INFO IndexerImplXL - IndexStats :::: startIndex: partial; Linux; 4; 400; 300; 200",
                "11:00:01,000 INFO ConsumerImpl - IndexStats :::: loadResults: 2; 100"));
        Mql.run(ctx, "execute program com.calnera.search.monitoring.FTSIndexReportBuilder $1 $2",
                tmp.toString(), "run.log");
        List<Path> reports;
        try (Stream<Path> files = Files.list(tmp)) {
            reports = files.filter(f -> f.getFileName().toString().startsWith("IndexingReport_"))
                    .collect(Collectors.toList());
        }
        assertEquals(1, reports.size());
        // Splitting on the run header leaves an empty piece before the first run, so two runs give
        // three parts.
        String[] runs = Files.readString(reports.get(0)).split("Indexing Run:");
        assertEquals(3, runs.length);
        assertTrue(runs[1].contains("Indexing Type: full") && runs[1].contains("successfully = 4\n")
                && runs[1].contains("(in sec) = 0.8") && runs[1].contains("Tenant: <3DS>, Vault: <vplm>"), runs[1]);
        assertTrue(runs[2].contains("Indexing Type: partial") && runs[2].contains("successfully = 2\n")
                && !runs[2].contains("Vault: <vplm>"), runs[2]);
    }

    @Test
    void reportJpoWithoutLogsOrWithAMissingLog() throws Exception {
        // When no log is named, no report file is written. A named log that does not exist still
        // gives one report, and it is empty.
        new FTSIndexReportBuilder().mxMain(ctx, tmp.toString());
        try (Stream<Path> files = Files.list(tmp)) {
            assertEquals(0, files.count());
        }
        new FTSIndexReportBuilder().mxMain(ctx, tmp.toString(), "missing.log");
        try (Stream<Path> files = Files.list(tmp)) {
            Path report = files.findFirst().orElseThrow();
            assertTrue(report.getFileName().toString().startsWith("IndexingReport_"));
            assertEquals("", Files.readString(report));
        }
    }

    @Test
    void mbeanGaugesShowTheMonitoredValuesAndRefreshStartsAnew() throws Exception {
        FTSUsageMBeanImpl bean = new FTSUsageMBeanImpl();
        call(bean, PostConstruct.class);
        try {
            // 3 objects loaded in 500 ms make the "0.5" seconds asserted below.
            FTSUsageMonitor.addMonitoringStats(FTSUsageMonitor.createLoadResultLogEntry(3, 500));
            FTSUsageMonitor.addMonitoringStats("IndexStats :::: accessListStats: 2; 6; 80; 200");
            FTSUsageMonitor.addMonitoringStats(FTSUsageMonitor.createIteratorStatsLogEntry("vplm", "3DS", 4, true, 9));
            // The gauge keys end in a space, so lookups must match them exactly.
            Map<?, ?> select = (Map<?, ?>) gauge("tenantSelectThreadStatus");
            assertEquals("3", select.get("Total number of BOs/Rels for which data was loaded successfully "));
            assertEquals("0.5", select.get("Total time for loading all data by the dataloader(in sec) "));
            assertEquals("30.0", ((Map<?, ?>) gauge("accessListStatus")).get("Number of accesslists posted to CV(per sec) "));
            // globalStatus is keyed by tenant, then by vault.
            assertEquals(Map.of("3DS", Map.of("vplm", "KO")), gauge("globalStatus"));

            // the JPO: gauges of a new monitor
            Mql.run(ctx, "execute program com.calnera.search.monitoring.FTSUsageMBeanImpl Refresh");
            // After Refresh the gauges come from a new monitor: counters read "0" and the status
            // map is empty.
            assertEquals("0", ((Map<?, ?>) gauge("tenantSelectThreadStatus"))
                    .get("Total number of BOs/Rels for which data was loaded successfully "));
            assertEquals(Map.of(), gauge("globalStatus"));
        } finally {
            // This is in finally so the gauges are unregistered even when an assertion fails, and
            // later tests in this JVM meet no stale MBeans.
            call(bean, PreDestroy.class);
        }
        assertTrue(JMX.queryNames(new ObjectName("3DEXPERIENCE:name=EnoviaFullTextSearchMonitoring.*"), null).isEmpty());
    }
}
