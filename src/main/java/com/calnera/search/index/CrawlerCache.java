package com.calnera.search.index;

import com.calnera.search.Log;
import com.calnera.search.index.config.Config;
import com.calnera.search.index.config.FileStore;
import com.calnera.search.index.config.IndexedVault;
import com.calnera.search.index.config.LatticeType;
import com.calnera.search.index.impl.IndexingUtils;
import com.calnera.search.index.impl.TagLineage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import matrix.db.Context;
import matrix.db.FcsSupport;
import matrix.util.MatrixException;

/**
 * Provides a caching layer for many system values.
 *
 */
public final class CrawlerCache {

    private static final int CACHE_SIZE = 20;
    private static final ConcurrentHashMap<String, List<String>> VAULTS_MAP = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, Store> STORES_MAP = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, Location> LOCATIONS_MAP = new ConcurrentHashMap<>();
    private static final List<String> PROGRAMS_LIST = new ArrayList<>();
    private static final List<String> LINKTYPES_LIST = new ArrayList<>();
    private static final ConcurrentLRUCache<String, TagLineage> TAG_LINEAGE_MAP = new ConcurrentLRUCache<>(CACHE_SIZE);
    private static final ConcurrentLRUCache<String, List<Map<String, Set<String>>>> BO_TYPES_MAP = new ConcurrentLRUCache<>(CACHE_SIZE);
    private static final ConcurrentLRUCache<String, List<Map<String, Set<String>>>> REL_TYPES_MAP = new ConcurrentLRUCache<>(CACHE_SIZE);
    private static final ConcurrentLRUCache<String, Map<String, String>> TYPE_TAG_MAP = new ConcurrentLRUCache<>(CACHE_SIZE);
    private static final ConcurrentLRUCache<String, Map<String, String>> INTERFACE_TAG_MAP = new ConcurrentLRUCache<>(CACHE_SIZE);
    private static final ConcurrentLRUCache<String, Map<String, String>> TYPE_ICON_MAP = new ConcurrentLRUCache<>(CACHE_SIZE);
    private static final ConcurrentLRUCache<String, Map<String, String>> REL_ICON_MAP = new ConcurrentLRUCache<>(CACHE_SIZE);
    private static final ConcurrentLRUCache<String, Map<String, String>> INTERFACE_ICON_MAP = new ConcurrentLRUCache<>(CACHE_SIZE);
    private static final ConcurrentLRUCache<String, Map<String, String>> INTERFACE_WITH_DISCIPLINE_ICON_MAP = new ConcurrentLRUCache<>(CACHE_SIZE);

    private static final ConcurrentLRUCache<String, Map<String, List<String>>> TYPE_ATTRIBUTES_MAP = new ConcurrentLRUCache<>(CACHE_SIZE);
    private static final ConcurrentLRUCache<String, Map<String, String>> MODULE_BRANCH_MAP = new ConcurrentLRUCache<>(CACHE_SIZE);

    public static final String MX_OUTPUT_DECORATED_UUID = "MX_OUTPUT_DECORATED_UUID";

    public static final int DEFAULT_INDEX_PORT = 19000;

    /**
     * Reloads the cache items used in transformation.
     *
     * @param context context
     * @throws MatrixException if an error accesses the database, filesystem, or
     * network.
     */
    public static void reloadXLCache(Context context) throws MatrixException {
        String tenant = Config.getTenant(context);
        TAG_LINEAGE_MAP.remove(tenant);
        TYPE_ATTRIBUTES_MAP.remove(tenant);
        TYPE_ATTRIBUTES_MAP.remove(tenant + "|relationship");
        TYPE_ICON_MAP.remove(tenant);
        REL_ICON_MAP.remove(tenant);
        INTERFACE_ICON_MAP.remove(tenant);
        INTERFACE_WITH_DISCIPLINE_ICON_MAP.remove(tenant);

        resetMIBCache(tenant);
        resetTypeLineage(tenant);
    }

    public static void resetMIBCache(String tenant) throws MatrixException {
        MODULE_BRANCH_MAP.remove(tenant);
    }

    /**
     * Reloads the cache items used in creating type lineage.
     *
     * @param context context
     * @throws MatrixException if an error accesses the database, filesystem, or
     * network.
     */
    public static void resetTypeLineage(Context context) throws MatrixException {
        resetTypeLineage(Config.getTenant(context));
    }

    public static void resetTypeLineage(String tenant) {
        BO_TYPES_MAP.remove(tenant);
        REL_TYPES_MAP.remove(tenant);
        TYPE_TAG_MAP.remove(tenant);
        INTERFACE_TAG_MAP.remove(tenant);
    }

    /**
     * Resets the tag lineage cache.
     *
     * @param context context
     * @throws MatrixException if any error occurs accessing the database,
     * filesystem, or network.
     */
    public static void resetTagLineage(Context context) throws MatrixException {
        String tenant = Config.getTenant(context);
        TAG_LINEAGE_MAP.remove(tenant);
    }

    /**
     * Fetches the predicate value for the target 'rdf:type' string. This value
     * is pulled from the 'RDFClass' property of the type. Non-abstract types
     * without it whose 'CustomerExposition' property is 'Programmer' get a
     * 'ds6wg:' predicate.
     *
     * @param context context
     * @param args arguments
     * @return type predicate
     * @throws Exception if an error occurs
     */
    public static String getPredicateForTypeString(Context context, String[] args) throws Exception {
        // first check the cache of type names and predicates
        if (args != null && args.length == 2 && args[1] != null) {
            String key = args[1];
            String tenant = Config.getTenant(context);
            Map<String, String> predicateMap = TYPE_TAG_MAP.get(tenant);
            if (predicateMap == null) {
                synchronized (TYPE_TAG_MAP) {
                    predicateMap = TYPE_TAG_MAP.get(tenant);
                    if (predicateMap == null) {
                        try (Context frameContext = context.getFrameContext(CrawlerCache.class.getSimpleName())) {
                            frameContext.start(false, true, false);
                            try {
                                Map<String, String> map = new HashMap<>();
                                for (String s : IndexingUtils.runCommand(frameContext, "list property name '$1'", new String[]{"RDFClass"}).split("\n")) {
                                    if (s.startsWith("RDFClass on type ")) {
                                        final int start = "RDFClass on type ".length();
                                        final int divider = s.indexOf(" value ");
                                        final int end = divider + " value ".length();
                                        if (end < s.length()) {
                                            map.put(s.substring(start, divider).trim(),
                                                    s.substring(end).trim());
                                        }
                                    }
                                }
                                // non-abstract types exposed as 'Programmer' get a ds6wg predicate
                                for (String s : IndexingUtils.runCommand(frameContext, "list property name '$1'", new String[]{"CustomerExposition"}).split("\n")) {
                                    if (s.startsWith("CustomerExposition on type ")) {
                                        final int start = "CustomerExposition on type ".length();
                                        final int divider = s.indexOf(" value ");
                                        final int end = divider + " value ".length();
                                        if (end < s.length()) {
                                            String typeName = s.substring(start, divider).trim();
                                            if (map.get(typeName) == null && !Boolean.valueOf(IndexingUtils.runCommand(frameContext, "print type '$1' select $2 dump", new String[]{typeName, "abstract"}))) {
                                                if ("Programmer".equals(s.substring(end).trim())) {
                                                    map.put(typeName, "ds6wg:" + typeName);
                                                }
                                            }
                                        }
                                    }
                                }
                                predicateMap = Collections.unmodifiableMap(map);
                            } finally {
                                frameContext.commitWithCheck();
                            }
                        }
                        TYPE_TAG_MAP.put(tenant, predicateMap);
                    }
                }
            }
            return predicateMap.get(key);
        } else {
            return "";
        }
    }

    /**
     * Fetches the predicate value for the target interface string. This value
     * is pulled from the configuration values in IPML.Automatic or
     * CustomerExposition.
     *
     * @param context context
     * @param args arguments
     * @return predicate and exposition properties
     * @throws Exception if an error occurs
     */
    public static String getPredicateForInterfaceString(Context context, String[] args) throws Exception {
        // first check the cache of type names and predicates
        if (args != null && args.length == 2 && args[1] != null) {
            String key = args[1];
            String tenant = Config.getTenant(context);
            Map<String, String> predicateMap = INTERFACE_TAG_MAP.get(tenant);
            if (predicateMap == null) {
                synchronized (INTERFACE_TAG_MAP) {
                    predicateMap = INTERFACE_TAG_MAP.get(tenant);
                    if (predicateMap == null) {
                        try (Context frameContext = context.getFrameContext(CrawlerCache.class.getSimpleName())) {
                            frameContext.start(false, true, false);
                            try {
                                Map<String, String> map = new HashMap<>();
                                for (String s : IndexingUtils.runCommand(frameContext, "list property name '$1'", new String[]{"IPML.Automatic"}).split("\n")) {
                                    if (s.startsWith("IPML.Automatic on interface ")) {
                                        final int start = "IPML.Automatic on interface ".length();
                                        final int divider = s.indexOf(" value ");
                                        final int end = divider + " value ".length();
                                        if (end < s.length()) {
                                            String interfaceName = s.substring(start, divider).trim();
                                            if (map.get(interfaceName) == null) {
                                                if ("Yes".equals(s.substring(end).trim())) {
                                                    map.put(interfaceName, "miss");
                                                } else {
                                                    map.put(interfaceName, interfaceName);
                                                }
                                            }
                                        }
                                    }
                                }

                                // only non-abstract interfaces exposed as 'Programmer' are kept
                                for (String s : IndexingUtils.runCommand(frameContext, "list property name '$1'", new String[]{"CustomerExposition"}).split("\n")) {
                                    if (s.startsWith("CustomerExposition on interface ")) {
                                        final int start = "CustomerExposition on interface ".length();
                                        final int divider = s.indexOf(" value ");
                                        final int end = divider + " value ".length();
                                        if (end < s.length()) {
                                            String interfaceName = s.substring(start, divider).trim();
                                            if (map.get(interfaceName) == null || !"miss".equals(map.get(interfaceName))) {
                                                if (!Boolean.valueOf(IndexingUtils.runCommand(frameContext, "print interface '$1' select $2 dump", new String[]{interfaceName, "abstract"}))) {
                                                    if ("Programmer".equals(s.substring(end).trim())) {
                                                        map.put(interfaceName, interfaceName);
                                                    } else {
                                                        map.put(interfaceName, "miss");
                                                    }
                                                } else {
                                                    map.put(interfaceName, "miss");
                                                }
                                            }
                                        }
                                    }
                                }
                                predicateMap = Collections.synchronizedMap(map);
                            } finally {
                                frameContext.commitWithCheck();
                            }
                        }
                        INTERFACE_TAG_MAP.put(tenant, predicateMap);
                    }
                }
            }
            // the key is a list of interface names separated by the BEL character
            String[] keys = key.split("\u0007");
            StringBuilder b = new StringBuilder();
            for (String selectKey : keys) {
                String value = predicateMap.get(selectKey);
                String tag = "";
                if (value == null || value.isEmpty()) {
                    // get all the properties necessary for exportable and exposed
                    String[] properties = IndexingUtils.runCommand(context, "print interface '$1' select $2 $3 $4 dump", new String[]{selectKey, "abstract", "property[CustomerExposition].value", "property[IPML.Automatic].value"}).split(",");
                    // verify if exported and exposed
                    if (properties != null && properties.length >= 3 && "FALSE".equals(properties[0]) && "Programmer".equals(properties[1])) {
                        if (!"Yes".equals(properties[2])) {
                            tag = selectKey;
                        } else {
                            tag = "";
                            predicateMap.put(selectKey, "miss");
                        }
                    } else {
                        tag = "";
                        predicateMap.put(selectKey, "miss");
                    }
                } else if (value.equals("miss")) {
                    tag = "";
                } else {
                    tag = value;
                }
                if (b.length() > 0) {
                    b.append("\u0007");
                }
                b.append(tag);
            }
            return b.toString();
        } else {
            return "";
        }
    }

    /**
     * Fetches the icon name for the given type or relationship. An icon of a
     * discipline interface, or else of the first interface, takes precedence.
     *
     * @param context context
     * @param key type or relationship name
     * @param interfaces interface names
     * @param isType true for a type, false for a relationship
     * @return icon name
     * @throws Exception if an error occurs
     */
    public static String getIconForInterfaceString(Context context, String key, String[] interfaces, boolean isType) throws Exception {
        if (key == null || key.isEmpty()) {
            return "";
        }

        String tenant = Config.getTenant(context);
        Map<String, String> iconCachePerDiscipline = INTERFACE_WITH_DISCIPLINE_ICON_MAP.get(tenant);
        Map<String, String> iconCachePerInterface = INTERFACE_ICON_MAP.get(tenant);
        Map<String, String> typeIconNameMap = TYPE_ICON_MAP.get(tenant);
        Map<String, String> relIconNameMap = REL_ICON_MAP.get(tenant);
        if (typeIconNameMap == null && iconCachePerInterface == null) {
            synchronized (INTERFACE_WITH_DISCIPLINE_ICON_MAP) {
                // we have to re-set these here since while waiting for lock, another thread may have already
                // initialized them
                iconCachePerDiscipline = INTERFACE_WITH_DISCIPLINE_ICON_MAP.get(tenant);
                iconCachePerInterface = INTERFACE_ICON_MAP.get(tenant);
                typeIconNameMap = TYPE_ICON_MAP.get(tenant);
                relIconNameMap = REL_ICON_MAP.get(tenant);
                if (typeIconNameMap == null && iconCachePerInterface == null) {
                    try (Context frameContext = context.getFrameContext(CrawlerCache.class.getSimpleName())) {
                        frameContext.start(false, true, false);
                        try {
                            Set<String> disciplines = new HashSet<>();
                            for (String s : IndexingUtils.runCommand(frameContext, "list property name '$1' value '$2'", new String[]{"Discipline", "TRUE"}).split("\n")) {
                                if (s.startsWith("Discipline on interface ")) {
                                    disciplines.add(s.substring("Discipline on interface ".length(), s.indexOf(" value ")).trim());
                                }
                            }
                            typeIconNameMap = new HashMap<>();
                            relIconNameMap = new HashMap<>();
                            iconCachePerInterface = new HashMap<>();
                            iconCachePerDiscipline = new HashMap<>();

                            for (String s : IndexingUtils.runCommand(frameContext, "list property name '$1'", new String[]{"IPML.IconName"}).split("\n")) {
                                if (s.startsWith("IPML.IconName on interface ")) {
                                    final int start = "IPML.IconName on interface ".length();
                                    final int divider = s.indexOf(" value ");
                                    final int end = divider + " value ".length();
                                    if (divider > start && end < s.length()) {
                                        String name = s.substring(start, divider).trim();
                                        if (iconCachePerInterface.get(name) == null || iconCachePerDiscipline.get(name) == null) {
                                            String iconValue = s.substring(end).trim();
                                            if (disciplines.contains(name)) {
                                                iconCachePerDiscipline.put(name, iconValue);
                                            } else {
                                                iconCachePerInterface.put(name, iconValue);
                                            }
                                        }
                                    }
                                } else if (s.startsWith("IPML.IconName on type ")) {
                                    final int start = "IPML.IconName on type ".length();
                                    final int divider = s.indexOf(" value ");
                                    final int end = divider + " value ".length();
                                    if (divider > start && end < s.length()) {
                                        String name = s.substring(start, divider).trim();
                                        if (typeIconNameMap.get(name) == null) {
                                            typeIconNameMap.put(name, s.substring(end).trim());
                                        }
                                    }
                                } else if (s.startsWith("IPML.IconName on relationship ")) {
                                    final int start = "IPML.IconName on relationship ".length();
                                    final int divider = s.indexOf(" value ");
                                    final int end = divider + " value ".length();
                                    if (divider > start && end < s.length()) {
                                        String name = s.substring(start, divider).trim();
                                        if (relIconNameMap.get(name) == null) {
                                            relIconNameMap.put(name, s.substring(end).trim());
                                        }
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            Log.OLOGGER.error(Log.getTenantMarker(context), ex.getMessage(), ex);
                        } finally {
                            frameContext.commitWithCheck();
                        }
                        iconCachePerDiscipline = Collections.synchronizedMap(iconCachePerDiscipline);
                        INTERFACE_WITH_DISCIPLINE_ICON_MAP.put(tenant, iconCachePerDiscipline);
                        iconCachePerInterface = Collections.synchronizedMap(iconCachePerInterface);
                        INTERFACE_ICON_MAP.put(tenant, iconCachePerInterface);
                        typeIconNameMap = Collections.synchronizedMap(typeIconNameMap);
                        TYPE_ICON_MAP.put(tenant, typeIconNameMap);
                        relIconNameMap = Collections.synchronizedMap(relIconNameMap);
                        REL_ICON_MAP.put(tenant, relIconNameMap);
                    }
                }
            }
        }
        // now proceed with fetching the icon
        String iconName = isType ? typeIconNameMap.get(key) : relIconNameMap.get(key);
        if (interfaces == null || interfaces.length == 0) {
            return iconName;
        } else {
            Arrays.sort(interfaces);
            boolean foundDisciplineIcon = false;
            for (String inter : interfaces) {
                String disciplineIcon = iconCachePerDiscipline.get(inter);
                if (disciplineIcon != null && !disciplineIcon.isEmpty()) {
                    iconName = disciplineIcon;
                    foundDisciplineIcon = true;
                    break;
                }
            }
            if (!foundDisciplineIcon) {
                String interfaceIcon = iconCachePerInterface.get(interfaces[0]);
                if (interfaceIcon != null && !interfaceIcon.isEmpty()) {
                    iconName = interfaceIcon;
                }
            }
        }
        return iconName;
    }

    /**
     * Fetches the predicate value for the target 'rdf:type' string, with its
     * lineage unless the plain predicate is requested.
     *
     * @param context context
     * @param args arguments
     * @param includeSuffix true to return the predicate without lineage
     * @return type predicate
     * @throws Exception if any error occurs accessing the database, filesystem,
     * or network.
     */
    public static String getPredicateForTypeWithHierarchyString(Context context, String[] args, boolean includeSuffix) throws Exception {
        String predicate = getPredicateForTypeString(context, args);
        if (predicate == null || predicate.isEmpty()) {
            return "";
        }
        if (includeSuffix) {
            return predicate;
        }
        return getLineageString(context, predicate);
    }

    /**
     * Fetches the predicate value for the target interface string, with its
     * lineage unless the plain predicate is requested.
     *
     * @param context context
     * @param args arguments
     * @param includeSuffix true to return the predicate without lineage
     * @return interface predicate
     * @throws Exception if any error occurs accessing the database, filesystem,
     * or network.
     */
    public static String getPredicateForInterfaceWithHierarchyString(Context context, String[] args, boolean includeSuffix) throws Exception {
        String predicate = getPredicateForInterfaceString(context, args);
        if (predicate == null || predicate.isEmpty()) {
            return "";
        }
        if (includeSuffix) {
            return predicate;
        }
        return getLineageString(context, predicate);
    }

    /**
     * Fetches a closure of predicate values for the given tags.
     *
     * @param context context
     * @param predicate predicate ex: ds6wg:Part-1.Part-2.Part-3
     * @return closure of predicates
     * @throws Exception if a system error occurs
     */
    public static String getLineageString(Context context, String predicate) throws Exception {
        if (predicate.startsWith("ds6wg")) {
            return predicate;
        }
        String tenant = Config.getTenant(context);
        TagLineage tagLineage = TAG_LINEAGE_MAP.computeIfAbsent(tenant, (String t) -> new TagLineage(new HashMap<>()));
        return tagLineage.getPredicate(context, predicate);
    }

    public static List<String> getVault(Context context, String key) throws MatrixException {
        return VAULTS_MAP.computeIfAbsent(key, (String t) -> {
            try {
                List<String> result;
                try (Context frameContext = context.getFrameContext(CrawlerCache.class.getSimpleName())) {
                    frameContext.start(false, true, false);
                    try {
                        result = Arrays.asList(IndexingUtils.runCommand(frameContext, "list vault '$1'", new String[]{t}).split("\n"));
                    } finally {
                        frameContext.commitWithCheck();
                    }
                }
                return result;
            } catch (MatrixException ex) {
                throw new RuntimeException(ex.getMessage(), ex);
            }
        }
        );
    }

    private static Map<String, Store> loadStores(Context context) throws MatrixException {
        // load stores
        if (STORES_MAP.isEmpty()) {
            synchronized (STORES_MAP) {
                if (STORES_MAP.isEmpty()) {
                    String stores;
                    try (Context frameContext = context.getFrameContext(CrawlerCache.class.getSimpleName())) {
                        frameContext.start(false, true, false);
                        try {
                            stores = IndexingUtils.runCommand(frameContext, "list store $1 select $2 $3 $4 $5 $6 $7 dump $8", new String[]{"*", "name", "offline", "fcsurl", "indexport", "indexhost", "location.name", "|"});
                        } finally {
                            frameContext.commitWithCheck();
                        }
                    }
                    try (BufferedReader reader = new BufferedReader(new StringReader(stores))) {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            String[] fields = line.split("\\|");
                            if (fields != null) {
                                Store store = null;
                                String name = fields[0];
                                String offline = "", fcsurl = "", indexPort = "", indexHost = "";
                                List<String> locationNames = new ArrayList<>();
                                if (fields.length >= 6) {
                                    for (int i = 5; i < fields.length; i++) {
                                        locationNames.add(fields[i]);
                                    }
                                    offline = fields[1];
                                    fcsurl = fields[2];
                                    indexPort = fields[3];
                                    indexHost = fields[4];
                                }
                                switch (fields.length) {
                                    case 5:
                                        indexHost = fields[4];
                                    case 4:
                                        indexPort = fields[3];
                                    case 3:
                                        fcsurl = fields[2];
                                    case 2:
                                        offline = fields[1];
                                }
                                store = new Store(name, offline, fcsurl, indexPort, indexHost, locationNames);
                                if (store != null) {
                                    STORES_MAP.put(name, store);
                                }
                            }
                        }
                    } catch (IOException ex) {
                        Log.OLOGGER.error(Log.getTenantMarker(context), "Unable to load stores!!! ", ex);
                    }
                }
            }
        }
        return STORES_MAP;
    }

    private static Map<String, Location> loadLocations(Context context) throws MatrixException {
        // locations are cached between calls
        if (LOCATIONS_MAP.isEmpty()) {
            synchronized (LOCATIONS_MAP) {
                if (LOCATIONS_MAP.isEmpty()) {
                    String locations;
                    try (Context frameContext = context.getFrameContext(CrawlerCache.class.getSimpleName())) {
                        frameContext.start(false, true, false);
                        try {
                            locations = IndexingUtils.runCommand(frameContext, "list location $1 select $2 $3 $4 $5 $6 dump $7", new String[]{"*", "name", "offline", "fcsurl", "indexport", "indexhost", "|"});
                        } finally {
                            frameContext.commitWithCheck();
                        }
                    }
                    try (BufferedReader reader = new BufferedReader(new StringReader(locations))) {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            String[] fields = line.split("\\|");
                            if (fields != null) {
                                Location location = null;
                                String name = fields[0];
                                String offline = "", fcsurl = "", indexPort = "", indexHost = "";
                                switch (fields.length) {
                                    case 5:
                                        indexHost = fields[4];
                                    case 4:
                                        indexPort = fields[3];
                                    case 3:
                                        fcsurl = fields[2];
                                    case 2:
                                        offline = fields[1];
                                }
                                location = new Location(name, offline, fcsurl, indexPort, indexHost);
                                if (location != null) {
                                    LOCATIONS_MAP.put(name, location);
                                }
                            }
                        }
                    } catch (IOException ex) {
                        Log.OLOGGER.error(Log.getTenantMarker(context), "Unable to load locations!!! ", ex);
                    }
                }
            }
        }
        return LOCATIONS_MAP;
    }

    private static List<String> loadPrograms(Context context) throws MatrixException {
        if (PROGRAMS_LIST.isEmpty()) {
            synchronized (PROGRAMS_LIST) {
                if (PROGRAMS_LIST.isEmpty()) {
                    String programs;
                    try (Context frameContext = context.getFrameContext(CrawlerCache.class.getSimpleName())) {
                        frameContext.start(false, true, false);
                        try {
                            programs = IndexingUtils.runCommand(frameContext, "list program $1", new String[]{"*"});
                        } finally {
                            frameContext.commitWithCheck();
                        }
                    }
                    try (
                            BufferedReader reader = new BufferedReader(new StringReader(programs))) {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            String program = line.trim();
                            PROGRAMS_LIST.add(program);
                        }
                    } catch (IOException ex) {
                        Log.OLOGGER.error(Log.getTenantMarker(context),
                                "Unable to load programs: " + ex.getMessage(),
                                ex);
                    }
                }
            }
        }
        return PROGRAMS_LIST;
    }

    public static List<String> loadLinkTypes(Context context) throws MatrixException {
        if (LINKTYPES_LIST.isEmpty()) {
            synchronized (LINKTYPES_LIST) {
                if (LINKTYPES_LIST.isEmpty()) {
                    String linkTypes;
                    try (Context frameContext = context.getFrameContext(CrawlerCache.class.getSimpleName())) {
                        frameContext.start(false, true, false);
                        try {
                            linkTypes = IndexingUtils.runCommand(frameContext, "list linktype $1", new String[]{"*"});
                        } finally {
                            frameContext.commitWithCheck();
                        }
                    }

                    try (
                            BufferedReader reader = new BufferedReader(new StringReader(linkTypes))) {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            String linkType = line.trim();
                            LINKTYPES_LIST.add(linkType);
                        }
                    } catch (IOException ex) {
                        Log.OLOGGER.error(Log.getTenantMarker(context),
                                "Unable to load linktypes: " + ex.getMessage(),
                                ex);
                    }
                }
            }
        }
        return LINKTYPES_LIST;
    }

    public static Set<String> getOfflineStores(Context context) throws Exception {

        Set<String> offlineStores = new HashSet<>();
        try {
            Map<String, Store> allStores = loadStores(context);

            for (String key : allStores.keySet()) {
                Store store = allStores.get(key);
                if ("TRUE".equals(store.getOffline())) {
                    offlineStores.add(store.getName());
                }
            }
        } catch (Exception ex) {
            Log.OLOGGER.error(Log.getTenantMarker(context), "Query offline stores error!", ex);
        }
        return Collections.unmodifiableSet(offlineStores);
    }

    public static Set<String> getOfflineLocations(Context context) throws Exception {

        Set<String> offlineLocations = new HashSet<>();
        try {
            Map<String, Location> allLocations = loadLocations(context);
            for (String key : allLocations.keySet()) {
                Location location = allLocations.get(key);
                if ("TRUE".equals(location.getOffline())) {
                    offlineLocations.add(location.getName());
                }
            }
        } catch (Exception ex) {
            Log.OLOGGER.error(Log.getTenantMarker(context), "Query offline locations error!", ex);
        }
        return Collections.unmodifiableSet(offlineLocations);
    }

    public static Set<String> getOffLineStoreLocation(Context context) {
        Set<String> offLineStoreLocation = new HashSet<>();
        try {
            offLineStoreLocation.addAll(getOfflineStores(context));
        } catch (Exception ex) {
            Log.OLOGGER.error(Log.getTenantMarker(context), "Unable to load offline stores!!! ", ex);
        }
        try {
            offLineStoreLocation.addAll(getOfflineLocations(context));
        } catch (Exception ex) {
            Log.OLOGGER.error(Log.getTenantMarker(context), "Unable to load offline locations!!! ", ex);
        }
        return Collections.unmodifiableSet(offLineStoreLocation);
    }

    /**
     * Builds up the lookup table mapping locations and stores to proxy urls.
     */
    public static final Map<String, String> buildLocationProxyLookup(Context context) throws MatrixException {
        try (Context frameContext = context.getFrameContext(CrawlerCache.class.getSimpleName())) {
            frameContext.start(false, true, false);
            try {
                Map<String, String> map = new HashMap<>();
                String result = IndexingUtils.runCommand(frameContext, "list location $1 select $2 $3 $4 dump $5", new String[]{"*", "name", "fcsurl", "property[ftsProxyURL]", "|"});
                if (result.length() > 0) {
                    result = result + "\n";
                }
                result = result + IndexingUtils.runCommand(frameContext, "list store $1 select $2 $3 $4 dump $5", new String[]{"*", "name", "fcsurl", "property[ftsProxyURL]", "|"});
                try (BufferedReader reader = new BufferedReader(new StringReader(result))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        String[] fields = line.replace("||", "|**_no_fcsurl_**|").split("\\|");
                        if (fields != null) {
                            String proxyUrl = "";
                            String key = fields[0];
                            switch (fields.length) {
                                case 2:
                                    Log.BLOGGER.info(Log.getTenantMarker(context), "No property[ftsProxyURL] is given to store: " + key + ". Its fcsurl=" + fields[1]);
                                    break;
                                case 3:
                                    if (fields[1].equalsIgnoreCase("**_no_fcsurl_**")) {
                                        Log.BLOGGER.warn(Log.getTenantMarker(context), "No fcsurl is given to store: " + key + ". FTS Proxy won't be used!" + fields[2]);
                                        break;
                                    }
                                    proxyUrl = fields[2].replace("ftsProxyURL value", "").trim();
                                    Log.BLOGGER.info(Log.getTenantMarker(context), "store name=" + key + " fcsurl= " + fields[1] + ". property[ftsProxyURL]=" + proxyUrl);
                                    break;
                            }
                            map.put(key, proxyUrl);
                        }
                    }
                } catch (IOException ex) {
                    throw new MatrixException(ex.getMessage());
                }
                return Collections.unmodifiableMap(map);
            } finally {
                frameContext.commitWithCheck();
            }
        }
    }

    /**
     * Builds up the lookup table mapping locations and stores to port numbers
     */
    public static Map<String, String> buildLocationPortLookup(Context context) throws MatrixException {
        Map<String, String> map = new HashMap<>();
        Map<String, Store> stores = loadStores(context);
        for (String locationKey : stores.keySet()) {
            String value = stores.get(locationKey).getIndexPort();
            if (value == null || "".equals(value)) {
                value = Integer.toString(DEFAULT_INDEX_PORT);
            }
            map.put(locationKey, value);
        }

        Map<String, Location> locations = loadLocations(context);

        for (String locationKey : locations.keySet()) {
            String value = locations.get(locationKey).getIndexPort();
            if (value == null || "".equals(value)) {
                value = Integer.toString(DEFAULT_INDEX_PORT);
            }
            map.put(locationKey, value);
        }
        return Collections.unmodifiableMap(map);
    }

    /**
     * Builds up the lookup table mapping locations and stores to host names
     */
    public static Map<String, String> buildLocationHostLookup(Context context) throws MatrixException {
        Map<String, String> map = new HashMap<>();
        Map<String, Store> stores = loadStores(context);

        for (String locationKey : stores.keySet()) {
            String value = stores.get(locationKey).getIndexHost();
            if (value == null || "".equals(value)) {
                value = "localhost";
            }
            map.put(locationKey, value);
        }

        Map<String, Location> locations = loadLocations(context);

        for (String locationKey : locations.keySet()) {
            String value = locations.get(locationKey).getIndexHost();
            if (value == null || "".equals(value)) {
                value = "localhost";
            }
            map.put(locationKey, value);
        }
        return Collections.unmodifiableMap(map);
    }

    /**
     * Builds up the lookup table mapping locations and stores to their FCS
     * URLs.
     */
    public static Map<String, String> buildFcsURLLookup(Context context) throws MatrixException {
        Map<String, String> map = new HashMap<>();
        try {
            IndexedVault[] indexedVaults = Config.getInstance(context).getDataModelConfig().indexedVaults();
            Set<String> includedStores = new HashSet<>();
            for (int i = 0; i < indexedVaults.length; i++) {
                includedStores.addAll(getIncluded(context, indexedVaults[i].includedStores()));
            }
            Map<String, Store> stores = loadStores(context);
            for (String key : stores.keySet()) {
                Store store = stores.get(key);
                if (store != null) {
                    if ("TRUE".equalsIgnoreCase(store.getOffline())) {
                        continue;
                    }
                    StringBuilder nameBuffer = new StringBuilder();
                    if (store.getFcsurl() != null && "".equals(store.getFcsurl().trim())) {
                        store.setFcsurl("local");
                    }
                    if (includedStores.contains(key)) {
                        nameBuffer.append(key);
                        if (store.getFcsurl() != null) {
                            String url = FcsSupport.getURL(context, "indexing", false, "", key, null, store.getFcsurl());
                            if (url == null) {
                                url = "local";
                            }
                            map.put(url, nameBuffer.toString());
                        } else {
                            // local access
                            map.put("local", nameBuffer.toString());
                            continue;
                        }
                        String nestedLoc = null;
                        List<String> nestedNames = store.getLocationNames();
                        if (nestedNames != null && !nestedNames.isEmpty()) {
                            Map<String, Location> nestedLocations = loadLocations(context);
                            for (String nestedName : nestedNames) {
                                Location nestedLocLocation = nestedLocations.get(nestedName);
                                if ("TRUE".equalsIgnoreCase(nestedLocLocation.getOffline())) {
                                    continue;
                                }
                                nestedLoc = nameBuffer.toString() + ";" + nestedName;
                                String url = FcsSupport.getURL(context, "indexing", false, "", nestedName, null, nestedLocLocation.getFcsurl());
                                if (url == null) {
                                    url = "local";
                                }
                                map.put(url, nestedLoc);
                            }
                        }
                    }

                } else {
                    throw new RuntimeException("Unknown store '" + key + "'");
                }
            }
        } catch (Exception ex) {
            throw new MatrixException(ex);
        }
        return Collections.unmodifiableMap(map);
    }

    public static boolean checkPresenceOfProgram(Context context, String pgmName) throws MatrixException {
        boolean isPresent = false;
        List<String> progList = loadPrograms(context);
        if (progList.contains(pgmName)) {
            isPresent = true;
        }
        return isPresent;
    }

    public static Set<String> getAllBOTypes(Context context) throws MatrixException {
        Set<String> set = new HashSet<>();
        set.addAll(getDerivedBOTypes(context).keySet());
        return set;
    }

    public static Set<String> getAllRelTypes(Context context) throws MatrixException {
        Set<String> set = new HashSet<>();
        set.addAll(getDerivedRelTypes(context).keySet());
        return set;
    }

    public static Map<String, Set<String>> getDerivedBOTypes(Context context) throws MatrixException {
        return getBOType(context).get(0);
    }

    public static Map<String, Set<String>> getParentBOTypes(Context context) throws MatrixException {
        return getBOType(context).get(1);
    }

    public static Map<String, Set<String>> getDerivedRelTypes(Context context) throws MatrixException {
        return getRelType(context).get(0);
    }

    public static Map<String, Set<String>> getParentRelTypes(Context context) throws MatrixException {
        return getRelType(context).get(1);
    }

    public static Map<String, List<String>> getAllTypeAttributesMap(Context context, LatticeType type) throws Exception {
        String tenant = Config.getTenant(context);
        String cacheKey = LatticeType.BUSINESSOBJECT.equals(type) ? tenant : tenant + "|relationship";
        Map<String, List<String>> map = TYPE_ATTRIBUTES_MAP.get(cacheKey);
        if (map == null) {
            synchronized (TYPE_ATTRIBUTES_MAP) {
                map = TYPE_ATTRIBUTES_MAP.get(cacheKey);
                if (map == null) {
                    map = new HashMap<>();
                    String result;
                    try (Context frameContext = context.getFrameContext(CrawlerCache.class.getSimpleName())) {
                        frameContext.start(false, true, false);
                        try {
                            if (LatticeType.BUSINESSOBJECT.equals(type)) {
                                result = IndexingUtils.runCommand(frameContext, "list type $1 select name attribute dump $2", new String[]{"*", "|"});
                            } else {
                                result = IndexingUtils.runCommand(frameContext, "list relationship $1 select name attribute dump $2", new String[]{"*", "|"});
                            }
                        } finally {
                            frameContext.commitWithCheck();
                        }
                    }
                    try (BufferedReader reader = new BufferedReader(new StringReader(result))) {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            String[] fields = line.trim().split("\\|");
                            boolean initial = true;
                            List<String> attributes = new ArrayList<>();
                            for (String field : fields) {
                                if (initial) {
                                    initial = false;
                                    map.put(field, attributes);
                                } else {
                                    attributes.add(field);
                                }
                            }
                        }
                    }
                    TYPE_ATTRIBUTES_MAP.put(cacheKey, map);
                }
            }
        }
        return map;
    }

    private static final List<Map<String, Set<String>>> getBOType(Context context) throws MatrixException {
        String tenant = Config.getTenant(context);
        List<Map<String, Set<String>>> map = BO_TYPES_MAP.get(tenant);
        if (map == null) {
            synchronized (BO_TYPES_MAP) {
                map = BO_TYPES_MAP.get(tenant);
                if (map == null) {
                    map = computeMapOfDerivatives(context, "type");
                    BO_TYPES_MAP.put(tenant, map);
                }
            }
        }
        return map;
    }

    private static final List<Map<String, Set<String>>> getRelType(Context context) throws MatrixException {

        String tenant = Config.getTenant(context);
        List<Map<String, Set<String>>> map = REL_TYPES_MAP.get(tenant);
        if (map == null) {
            synchronized (REL_TYPES_MAP) {
                map = REL_TYPES_MAP.get(tenant);
                if (map == null) {
                    map = computeMapOfDerivatives(context, "relationship");
                    REL_TYPES_MAP.put(tenant, map);
                }
            }
        }
        return map;
    }

    /**
     * Compute immediate derivatives and all derivatives of admin types or
     * relationships
     */
    private static final List<Map<String, Set<String>>> computeMapOfDerivatives(Context context, String typeName) throws MatrixException {
        try (Context frameContext = context.getFrameContext(CrawlerCache.class.getSimpleName())) {
            frameContext.start(false, true, false);
            try {
                List<Map<String, Set<String>>> listOfBOType = new ArrayList<>();
                Map<String, Set<String>> typeDerivativesMap = new HashMap<>();
                Map<String, Set<String>> typeImmediateDerivativesMap = new HashMap<>();

                try {
                    try (BufferedReader reader = new BufferedReader(IndexingUtils.runCommandStream(frameContext, "list " + typeName + " select name derivative dump \"|\""))) {
                        String line = null;
                        while ((line = reader.readLine()) != null) {
                            Set<String> set = new HashSet<>();
                            String[] arrList = line.split("\\|");
                            if (arrList.length < 2) {
                                typeDerivativesMap.put(arrList[0], set);
                                continue;
                            }
                            if (!typeDerivativesMap.containsKey(arrList[0])) {
                                typeDerivativesMap.put(arrList[0], set);
                                for (int i = 1; i < arrList.length; i++) {
                                    set.add(arrList[i]);
                                }
                            } else {
                                Log.OLOGGER.error(Log.getTenantMarker(context), "Type '{}' already exists in the crawler cache. Issue while computing map of derivatives for type: {}", arrList[0], arrList[0]);
                                Log.OLOGGER.error(Log.getTenantMarker(context), "Type '{}' - Cached Derivate types '{}'", arrList[0], typeDerivativesMap.get(arrList[0]));
                            }
                        }
                    }
                    // __MIBAccess__ is always added, with no derivatives
                    typeDerivativesMap.put("__MIBAccess__", new HashSet<>());

                    // map each immediate derivative to its parent
                    try (BufferedReader reader1 = new BufferedReader(IndexingUtils.runCommandStream(frameContext, "list " + typeName + " select name immediatederivative dump \"|\""))) {
                        String line1 = null;
                        while ((line1 = reader1.readLine()) != null) {
                            String[] arrList = line1.split("\\|");
                            if (arrList.length < 2) {
                                continue;
                            }
                            Set<String> pList = new HashSet<>();
                            pList.add(arrList[0]);
                            for (int i = 1; i < arrList.length; i++) {
                                typeImmediateDerivativesMap.put(arrList[i], pList);
                            }
                        }
                    }
                } catch (IOException ex) {
                    throw new MatrixException(ex);
                }
                listOfBOType.add(typeDerivativesMap);
                listOfBOType.add(typeImmediateDerivativesMap);
                return Collections.unmodifiableList(listOfBOType);
            } finally {
                frameContext.commitWithCheck();
            }
        }
    }

    private static final List<String> getIncluded(Context context, FileStore[] fs) throws MatrixException {
        try (Context frameContext = context.getFrameContext(CrawlerCache.class.getSimpleName())) {
            frameContext.start(false, true, false);
            try {
                List<String> included = new ArrayList<>();
                for (int i = 0; i < fs.length; i++) {
                    String[] includedEntities = IndexingUtils.runCommand(frameContext, "list " + fs[i].getAdminType() + " '$1' select $2 dump", new String[]{fs[i].getName(), "name"}).split("\n");
                    String[] excludedEntities = IndexingUtils.runCommand(frameContext, "list " + fs[i].getAdminType() + " '$1' select $2 dump", new String[]{fs[i].getExclude(), "name"}).split("\n");
                    for (int j = 0; j < includedEntities.length; j++) {
                        boolean exclude = false;
                        for (int k = 0; k < excludedEntities.length; k++) {
                            if (includedEntities[j].equals(excludedEntities[k])) {
                                exclude = true;
                                break;
                            }
                        }
                        if (!exclude) {
                            included.add(includedEntities[j]);
                        }
                    }
                }
                return included;
            } finally {
                frameContext.commitWithCheck();
            }
        }
    }

    public static final Map<String, String> getModuleBranchUUIDs(Context context) throws MatrixException {
        String tenant = Config.getTenant(context);
        Map<String, String> map = MODULE_BRANCH_MAP.get(tenant);
        if (map == null) {
            synchronized (MODULE_BRANCH_MAP) {
                map = MODULE_BRANCH_MAP.get(tenant);
                if (map == null) {
                    map = loadModuleBranchUUIDs(context);
                    MODULE_BRANCH_MAP.put(tenant, map);
                }
            }
        }
        return map;
    }

    private static final Map<String, String> loadModuleBranchUUIDs(Context context) throws MatrixException {
        String result;
        StringBuilder sb = new StringBuilder();
        StringBuilder sb1 = new StringBuilder();
        boolean isDecoratedOIDOutput = false;
        try (Context frameContext = context.getFrameContext(CrawlerCache.class.getSimpleName())) {
            frameContext.start(false, true, false);
            try {
                Map<String, String> map = new HashMap<>();
                String valueForSystemProperty = IndexingUtils.getValueForSystemProperty(frameContext, MX_OUTPUT_DECORATED_UUID);
                isDecoratedOIDOutput = valueForSystemProperty != null && "true".equalsIgnoreCase(valueForSystemProperty);
                Log.BLOGGER.info(Log.getTenantMarker(context), "System Property: '{}' contains value: '{}'; Enable decorated physicalid:{}", MX_OUTPUT_DECORATED_UUID, valueForSystemProperty, Boolean.toString(isDecoratedOIDOutput));
                result = IndexingUtils.runCommand(frameContext, "list module '$1' select $2 $3 $4 $5 dump $6", new String[]{"*", "name", "uuid", "allbranch.name", "allbranch.uuid", "|"});
                String[] modules = result.split("\n");
                if (modules != null) {
                    for (String moduleInfo : modules) {
                        String[] moduleFields = moduleInfo.split("\\|");
                        if (moduleFields != null && moduleFields.length >= 2) {
                            String moduleName = moduleFields[0];
                            String moduleuuid = moduleFields[1];
                            String[] branchInfo = null;
                            if (moduleFields.length > 2) {
                                branchInfo = Arrays.copyOfRange(moduleFields, 2, moduleFields.length);
                            }
                            if (branchInfo != null) {
                                if (branchInfo.length % 2 != 0) {
                                    // fail fast
                                    Log.OLOGGER.error(Log.getTenantMarker(context), "Number of branch names is not equal to the number of branch uuids for module: {}; uuid: {}", moduleName, moduleuuid);
                                    throw new MatrixException("Number of branch names is not equal to the number of branch uuids for module: " + moduleName);
                                }
                                String[] moduleBranchNames = Arrays.copyOfRange(branchInfo, 0, branchInfo.length / 2);
                                String[] moduleBranchUUIDs = Arrays.copyOfRange(branchInfo, branchInfo.length / 2, branchInfo.length);

                                if (moduleBranchNames == null || moduleBranchNames.length == 0) {
                                    // fail fast
                                    Log.OLOGGER.error(Log.getTenantMarker(context), "Branch names cannot be null or empty for module: {}; uuid: {}", moduleName, moduleuuid);
                                    throw new MatrixException("Branch names cannot be null or empty for module: " + moduleName);
                                }
                                if (moduleBranchUUIDs == null || moduleBranchUUIDs.length == 0) {
                                    // fail fast
                                    Log.OLOGGER.error(Log.getTenantMarker(context), "Branch UUIDs cannot be null or empty for module: {}; uuid: {}", moduleName, moduleuuid);
                                    throw new MatrixException("Branch UUIDs cannot be null or empty for module: " + moduleName);
                                }

                                if (moduleBranchNames.length != moduleBranchUUIDs.length) {
                                    // fail fast
                                    Log.OLOGGER.error(Log.getTenantMarker(context), "Number of branch names and the number of branch uuids for module: {}; uuid: {} are not the same", moduleName, moduleuuid);
                                    throw new MatrixException("Number of branch names and the number of branch uuids for module: " + moduleName + " are not the same");
                                }

                                for (int i = 0; i < moduleBranchNames.length; i++) {
                                    sb.setLength(0);
                                    sb.append(moduleName);
                                    sb.append("_");
                                    sb.append(isDecoratedOIDOutput ? getUUIDFromDecoratedUUID(moduleBranchUUIDs[i]) : moduleBranchNames[i]);
                                    String mapKey = sb.toString();

                                    sb1.setLength(0);
                                    sb1.append(isDecoratedOIDOutput ? getUUIDFromDecoratedUUID(moduleuuid) : moduleuuid);
                                    sb1.append("_");
                                    sb1.append(isDecoratedOIDOutput ? getUUIDFromDecoratedUUID(moduleBranchUUIDs[i]) : moduleBranchUUIDs[i]);

                                    String mapValue = sb1.toString();
                                    map.put(mapKey, mapValue);
                                }
                            } else {
                                Log.BLOGGER.info(Log.getTenantMarker(context), "Module: {} with uuid: {} has no branches!", moduleName, moduleuuid);
                            }
                        }
                    }
                }
                return (HashMap) map;
            } finally {
                frameContext.commitWithCheck();
            }
        }
    }

    /**
     * Gets the UUID from a decorated uuid of the form prefix:uuid.
     *
     * @param decoratedUUID decorated uuid
     */
    public static String getUUIDFromDecoratedUUID(String decoratedUUID) throws MatrixException {
        String uuid = "";
        String[] uuidSplit = decoratedUUID.split(":");
        if (uuidSplit.length == 2) {
            uuid = uuidSplit[1];
        } else {
            Log.OLOGGER.error(Log.getTenantMarker(), "UUID could not be loaded from decorated uuid: {} ", decoratedUUID);
            throw new MatrixException("UUID could not be loaded from decorated uuid: " + decoratedUUID);
        }
        return uuid;
    }

    private static class Store {

        private final String name, offline, indexPort, indexHost;
        private String fcsurl;
        private final List<String> locationNames;

        public Store(String name, String offline, String fcsurl, String indexPort, String indexHost, List<String> locationNames) {
            this.name = name;
            this.offline = offline;
            this.fcsurl = fcsurl;
            this.indexPort = indexPort;
            this.indexHost = indexHost;
            this.locationNames = locationNames;
        }

        public String getName() {
            return name;
        }

        public String getOffline() {
            return offline;
        }

        public String getFcsurl() {
            return fcsurl;
        }

        public void setFcsurl(String value) {
            fcsurl = value;
        }

        public String getIndexPort() {
            return indexPort;
        }

        public String getIndexHost() {
            return indexHost;
        }

        public List<String> getLocationNames() {
            return locationNames;
        }
    }

    private static class Location {

        private final String name, offline, fcsurl, indexPort, indexHost;

        public Location(String name, String offline, String fcsurl, String indexPort, String indexHost) {
            this.name = name;
            this.offline = offline;
            this.fcsurl = fcsurl;
            this.indexPort = indexPort;
            this.indexHost = indexHost;
        }

        public String getName() {
            return name;
        }

        public String getOffline() {
            return offline;
        }

        public String getFcsurl() {
            return fcsurl;
        }

        public String getIndexPort() {
            return indexPort;
        }

        public String getIndexHost() {
            return indexHost;
        }
    }
}
