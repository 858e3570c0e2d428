// J22: the EJB container's part for the @Startup @Singleton FTSUsageMBeanImpl: creates the bean and calls its
// @PostConstruct method, then hands the "IndexStats ::::" entries of an indexing log (the entries the indexing code
// passes to FTSUsageMonitor.addMonitoringStats in the server) to the monitor, and reads the gauges
// "EnoviaFullTextSearchMonitoring.*" through the platform MBean server.
// Run: java -cp target/classes:$(cat target/cp.txt) examples/FTSUsageJmx.java examples/monitoring/indexing-run.log
import com.calnera.search.monitoring.FTSUsageMBeanImpl;
import com.calnera.search.monitoring.FTSUsageMonitor;

import jakarta.annotation.PostConstruct;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.TreeSet;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class FTSUsageJmx {

    public static void main(String[] args) throws Exception {
        FTSUsageMBeanImpl bean = new FTSUsageMBeanImpl();
        // getMethods() returns only public methods, inherited ones included, so a non-public
        // @PostConstruct method would never be called here.
        for (Method method : FTSUsageMBeanImpl.class.getMethods()) {
            if (method.isAnnotationPresent(PostConstruct.class)) {
                method.invoke(bean);
            }
        }
        // Without a log argument nothing is added, and only the gauges the bean itself registered
        // are printed.
        if (args.length > 0) {
            for (String line : Files.readAllLines(Path.of(args[0]))) {
                // substring(at) drops whatever the log line carries before the marker, so only
                // text from the marker onwards reaches addMonitoringStats.
                int at = line.indexOf(FTSUsageMonitor.INDEX_STATS + FTSUsageMonitor.SEPARATOR_COLONS);
                if (at >= 0) {
                    FTSUsageMonitor.addMonitoringStats(line.substring(at));
                }
            }
        }
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        // ObjectName is Comparable, so the TreeSet prints the gauges in a stable sorted order.
        for (ObjectName name : new TreeSet<>(server.queryNames(
                new ObjectName("3DEXPERIENCE:name=" + FTSUsageMBeanImpl.MBEAN_NAME + ".*"), null))) {
            System.out.println(name + " = " + server.getAttribute(name, "Value"));
        }
    }
}
