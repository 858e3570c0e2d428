/*
 * Supplies the two named SLF4J loggers and builds markers that tag log lines with a shortened
 * class name or a tenant handle. Class markers are cached per full class name in a static map;
 * tenant markers fall back to a fixed placeholder when no handle is given.
 */
package com.calnera.search;

import com.calnera.search.index.config.Config;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import matrix.db.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

public class Log {
    public static final String DETAILED_LOGGER = "BaseDetailedLog";
    public static final String OVERVIEW_LOGGER = "OverviewLog";
    public static final Logger BLOGGER = LoggerFactory.getLogger(DETAILED_LOGGER);
    public static final Logger OLOGGER = LoggerFactory.getLogger(OVERVIEW_LOGGER);
    public static final String EMPTY_TENANT_HANDLE = "******";
    /**
     * Filled lazily by getMarker and keyed by full class name.
     */
    private static final Map<String, String> CLASS_NAME_MAPPING = new HashMap<>();


    public static Marker getMarker(Class clas) {
        String cFullN = clas.getName();
        if (!CLASS_NAME_MAPPING.containsKey(cFullN)) {
            // Abbreviate package segments to their first letter, keep the simple class name
            String[] cFullNames = cFullN.split("\\.");
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < cFullNames.length; i++) {
                if (i == cFullNames.length - 1) {
                    sb.append(cFullNames[i]);
                } else {
                    sb.append(cFullNames[i].charAt(0)).append(".");
                }
            }
            // Pads to 36 characters so markers line up; e.g. com.calnera.search.Log becomes
            // "c.c.s.Log" followed by spaces up to width 36. Longer names are kept whole, not cut.
            String shortName = String.format("%-36s", sb.toString());
            CLASS_NAME_MAPPING.put(cFullN, shortName);
        }

        return MarkerFactory.getMarker(CLASS_NAME_MAPPING.get(cFullN));
    }


    public static Marker getTenantMarker(Context context) {
        // The tenant comes from Config for this context; no empty-handle fallback is applied on
        // this path.
        String tenant = Config.getTenant(context);
        return MarkerFactory.getMarker(tenant);
    }


    public static Marker getTenantMarker(String handle) {
        if (Objects.isNull(handle) || handle.isEmpty()) {
            return MarkerFactory.getMarker(EMPTY_TENANT_HANDLE);
        }
        return MarkerFactory.getMarker(handle);
    }


    public static Marker getTenantMarker() {
        return MarkerFactory.getMarker(EMPTY_TENANT_HANDLE);
    }
}
