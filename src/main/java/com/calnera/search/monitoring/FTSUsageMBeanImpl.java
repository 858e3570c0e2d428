/*
 * Publishes live full-text indexing statistics as Dropwizard Metrics gauges over JMX. As a startup
 * singleton, it registers a new FTSUsageMonitorStatsBean with FTSUsageMonitor, adds five gauges to
 * the static REGISTRY and starts the JMX reporter, then reverses this on destruction. Each gauge
 * reads the current bean whenever its value is requested and returns a new map of strings. mxMain
 * runs the same register step on demand, optionally after unregister.
 */
package com.calnera.search.monitoring;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.JmxReporter;
import com.codahale.metrics.MetricRegistry;
import com.calnera.search.monitoring.FTSUsageMonitorStatsBean.IteratorStats;
import com.calnera.search.monitoring.FTSUsageMonitorStatsBean.ProducerStats;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.ejb.Singleton;
import jakarta.ejb.Startup;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import matrix.db.Context;

/**
 * Hosts the reporter that exposes the data collected via JMX.
 */

@Startup
@Singleton
public class FTSUsageMBeanImpl {

	public static final String MBEAN_NAME = "EnoviaFullTextSearchMonitoring";
	public static final String MBEAN_REFRESH = "Refresh";
	/**
	 * Static, so the registry and the reporter are shared by every instance, including one created
	 * just to run mxMain.
	 */
	public static final MetricRegistry REGISTRY = new MetricRegistry();
	/**
	 * Exposes each metric in REGISTRY as a JMX MBean under the given domain.
	 */
	public static final JmxReporter reporter = JmxReporter.forRegistry(REGISTRY).inDomain("3DEXPERIENCE").build();
	
	/**
	 * The gauges read this field each time they are evaluated, so after register replaces it they
	 * report the new bean.
	 */
	private FTSUsageMonitorStatsBean usageMonitorStatsBean;
	
	/**
	 * "Refresh" in any case removes the existing gauges first. MetricRegistry.register throws
	 * IllegalArgumentException for a name already in use, so without it a second register stops at
	 * the first gauge.
	 */
	public void mxMain(Context cntx, String... args) {
		if (args.length > 0 && MBEAN_REFRESH.equalsIgnoreCase(args[0])) {
			unregister();
		}
		register();
	}

	@PostConstruct
	public void register() {
		// Replacing the field switches both FTSUsageMonitor and the gauges to this bean.
		usageMonitorStatsBean = new FTSUsageMonitorStatsBean();
		FTSUsageMonitor.registerMonitor(usageMonitorStatsBean);
		registerInJMX();
		reporter.start();
	}

	@PreDestroy
	public void unregister() {
		FTSUsageMonitor.removeMonitor(usageMonitorStatsBean);
		reporter.stop();
		// Removes every name in the shared registry, not only the five added here, so register can
		// reuse the same names.
		for (String name : REGISTRY.getNames()) {
			REGISTRY.remove(name);
		}
	}
	
	/**
	 * The first, third and fifth gauges map tenant to vault to text; the second and fourth map a
	 * label to a number rendered as a string.
	 */
	private void registerInJMX() {
		// producer statistics per tenant and vault
		REGISTRY.register(MetricRegistry.name(MBEAN_NAME, new String[] { "tenantIDThreadStatus" }),
				new Gauge<Map<String, Map<String, String>>>() {

					@Override
					public Map<String, Map<String, String>> getValue() {
						// A fresh HashMap on each read gives JMX a snapshot: tenant to vault to
						// the ProducerStats toString text.
						Map<String, Map<String, String>> tenantIDThreadStatusMap = new HashMap<>();
						ConcurrentHashMap<String, Map<String, ProducerStats>> producerStatsMap = usageMonitorStatsBean.getProducerStatsMap();
						for (String tenantID : producerStatsMap.keySet()) {
							Map<String, String> vaultProducerStatusMap = new HashMap<String, String>();
							tenantIDThreadStatusMap.put(tenantID, vaultProducerStatusMap);
							Map<String, ProducerStats> vaultProducerStatsMap = producerStatsMap.get(tenantID);
							for (String vault : vaultProducerStatsMap.keySet()) {
								vaultProducerStatusMap.put(vault, vaultProducerStatsMap.get(vault).toString());
							}
						}
						return tenantIDThreadStatusMap;
					}
		
				});
		
		// data loader totals
		REGISTRY.register(MetricRegistry.name(MBEAN_NAME, new String[] { "tenantSelectThreadStatus" }),
				new Gauge<Map<String, String>>() {
		
					@Override
					public Map<String, String> getValue() {
						Map<String, String> globalStatusMap = new HashMap<>();
						globalStatusMap.put("Total number of BOs/Rels for which data was loaded successfully ", Long.toString(usageMonitorStatsBean.getSuccessfullyDataLoadedBOCount()));
						// Milliseconds to seconds: 1500 reads as 1.5.
						globalStatusMap.put("Total time for loading all data by the dataloader(in sec) ", Double.toString(usageMonitorStatsBean.getDataLoaderProcessingTime()/1000.0));
						
						return globalStatusMap;
					}
				});
		
		// iterator statistics per tenant and vault
		REGISTRY.register(MetricRegistry.name(MBEAN_NAME, new String[] { "tenantIteratorStatus" }),
				new Gauge<Map<String, Map<String, String>>>() {

					@Override
					public Map<String, Map<String, String>> getValue() {
						Map<String, Map<String, String>> tenantIteratorStatusMap = new HashMap<>();
						ConcurrentHashMap<String, Map<String, IteratorStats>> iteratorStatsMap = usageMonitorStatsBean.getIteratorStatsMap();
						for (String tenantID : iteratorStatsMap.keySet()) {
							Map<String, String> vaultIteratorStatusMap = new HashMap<String, String>();
							tenantIteratorStatusMap.put(tenantID, vaultIteratorStatusMap);
							Map<String, IteratorStats> vaultIteratorStatsMap = iteratorStatsMap.get(tenantID);
							for (String vault : vaultIteratorStatsMap.keySet()) {
								vaultIteratorStatusMap.put(vault, vaultIteratorStatsMap.get(vault).toString());
							}
						}
						return tenantIteratorStatusMap;
					}
		
				});
		
		// access list statistics
		REGISTRY.register(MetricRegistry.name(MBEAN_NAME, new String[] { "accessListStatus" }),
				new Gauge<Map<String, String>>() {

					@Override
					public Map<String, String> getValue() {
						Map<String, String> accessListStatusMap = new HashMap<>();
						accessListStatusMap.put("Total number of slices", Long.toString(usageMonitorStatsBean.getNumOfSlices()));
						accessListStatusMap.put("Total number of accesslists(across all slices) ", Long.toString(usageMonitorStatsBean.getNumOfProcessedAccessLists()));
						accessListStatusMap.put("Total time taken to process all accesslists(in ms) ", Long.toString(usageMonitorStatsBean.getAccessListProcessingTime()));
						// Counts per millisecond times 1000.0 give a rate per second; with a zero
						// post time the double division yields Infinity or NaN rather than an
						// exception.
						accessListStatusMap.put("Number of accesslists posted to CV(per sec) ", Double.toString((usageMonitorStatsBean.getNumOfProcessedAccessLists() * 1000.0) / usageMonitorStatsBean.getAccessListCVPostProcessingTime()));
						
						return accessListStatusMap;
					}
				});
		
		// OK/KO status of the iterator per tenant and vault
		REGISTRY.register(MetricRegistry.name(MBEAN_NAME, new String[] { "globalStatus" }),
				new Gauge<Map<String, Map<String, String>>>() {

					@Override
					public Map<String, Map<String, String>> getValue() {
						Map<String, Map<String, String>> tenantIteratorStatusMap = new HashMap<>();
						ConcurrentHashMap<String, Map<String, IteratorStats>> iteratorStatsMap = usageMonitorStatsBean.getIteratorStatsMap();
						for (String tenantID : iteratorStatsMap.keySet()) {
							Map<String, String> vaultIteratorStatusMap = new HashMap<String, String>();
							tenantIteratorStatusMap.put(tenantID, vaultIteratorStatusMap);
							Map<String, IteratorStats> vaultIteratorStatsMap = iteratorStatsMap.get(tenantID);
							for (String vault : vaultIteratorStatsMap.keySet()) {
								// KO when that vault's iterator reports errors found, otherwise
								// OK.
								vaultIteratorStatusMap.put(vault, vaultIteratorStatsMap.get(vault).isErrorsFound() ? "KO": "OK");
							}
						}
						return tenantIteratorStatusMap;
					}
		
				});
	}
}
