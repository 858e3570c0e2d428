/* Stand-in for the CloudView search API client (com.exalead.searchapi.xmlv10.client): creates search clients.
 * The client answers from the documents the push API stand-in stored under $STANDIN_DIR/cloudview/<host>/documents/
 * (all ports of a host are one engine), with the consolidation server's processors applied (see
 * StandinSearchClient.aggregate): the transformation rules and 6W metas of the rule files the project deployed as a
 * resource (kept under the host's resources/), the aggregation rules and the list-of-fields processor of the host's
 * ConsolidationConfigList.xml. Query language kept: words, "phrases", field:value, field:"phrase",
 * field:(...), value* prefixes, field < value (<=, >, >=; numbers, else dates compared by their digits), AND / OR / NOT, parentheses, #all, #and(...), #or(...), #not(...), and the query
 * template parameter "qt" with #query(name) taking parameter "q.name" (or "eq.name"; _default_ is the query).
 * Options written {...} after a term, group or operator are ignored; a term may start and end with '*'. The field
 * "text" is the full-text field: it holds the values of every meta and the text of the document's parts. Sorts: parameter "sort" = asc(meta) / desc(meta)
 * or asc(#extract(prefix,"meta")); text_relevance keeps URI order. Facets: the engine stand-in has no facet config,
 * so every meta is a category group (name = meta, root "Top/classproperties/<meta>"); a value is a category path
 * (split at '/'), counted over all matching documents ("count" info), and over the document for the category groups
 * of a hit; parameter "remove_facet" drops a group. #innerjoin(field, A, B) keeps the A documents sharing a field value
 * with a B document; PREFIXwithcustomqph:"v" is expanded by the engine's custom prefix handler of that name (see
 * QueryParser.customPrefix). */
package com.exalead.searchapi.xmlv10.client;

import com.exalead.search.v10.Answer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.function.Predicate;

import standin.StandinDir;

public final class SearchClientFactory {

    private SearchClientFactory() {
    }

    public static SearchClient createSearchClient(ServerInfos[] servers, SearchAPIVersion version,
            Properties properties) {
        // Only the host of the first server is used here, and the version and properties are
        // ignored: queries are answered from the files stored for that host, whereas the real
        // factory gives a client that sends them to the servers.
        return new StandinSearchClient(servers[0].getUrl().getHost());
    }

    /** A search client answering from the stand-in engine of one host. */
    static final class StandinSearchClient implements SearchClient {

        private final String host;

        StandinSearchClient(String host) {
            this.host = host;
        }

        @Override
        public SearchAnswer getResults(SearchQuery query) throws SearchClientException {
            // Every call rereads and aggregates all stored documents of the host and tests each
            // one against the query, so nothing is cached between queries.
            List<StoredDocument> documents = readDocuments();
            Predicate<StoredDocument> matcher = new QueryParser(queryText(query), host, documents).parse();
            List<StoredDocument> matches = new ArrayList<>();
            for (StoredDocument document : documents) {
                if (matcher.test(document)) {
                    matches.add(document);
                }
            }
            matches.sort(sortOrder(query));
            List<Hit> hits = new ArrayList<>();
            long start = Math.max(0, query.getResultsSetStart());
            // a negative length (streaming queries) asks for all the hits
            long length = query.getResultsSetLength() < 0 ? Long.MAX_VALUE - start : query.getResultsSetLength();
            for (long i = start; i < matches.size() && i < start + length; i++) {
                hits.add(matches.get((int) i).toHit());
            }
            for (int i = 0; i < hits.size(); i++) {
                StoredDocument document = matches.get((int) start + i);
                Hit hit = hits.get(i);
                hits.set(i, new Hit(hit.getUrl(), hit.getMetas(), hit.getInfos(),
                        categoryGroups(List.of(document), query.getParameterValues("remove_facet"))));
            }
            Map<String, String> infos = new HashMap<>();
            infos.put("nmatches", Integer.toString(matches.size()));
            infos.put("nhits", Integer.toString(hits.size()));
            infos.put("start", Long.toString(start));
            // Spell-check suggestions are always an empty list in this stub, whatever the query
            // asks, whereas the real answer can carry suggestions.
            return new SearchAnswer(hits, infos, categoryGroups(matches, query.getParameterValues("remove_facet")),
                    new ArrayList<>());
        }

        /** One category group per meta of the documents (but the removed ones); counts are numbers of documents. */
        private static List<CategoryGroup> categoryGroups(List<StoredDocument> documents, List<String> removed) {
            Map<String, Map<String, Object>> trees = new LinkedHashMap<>();
            Map<String, Integer> counts = new HashMap<>();
            for (StoredDocument document : documents) {
                java.util.Set<String> seen = new java.util.HashSet<>();
                for (Map.Entry<String, List<String>> meta : document.metas.entrySet()) {
                    if (removed.contains(meta.getKey())) {
                        continue;
                    }
                    for (String value : meta.getValue()) {
                        String path = "Top/classproperties/" + meta.getKey();
                        Map<String, Object> node = trees.computeIfAbsent(meta.getKey(), k -> new LinkedHashMap<>());
                        for (String title : value.split("/")) {
                            if (title.isEmpty()) {
                                continue;
                            }
                            path = path + "/" + title;
                            @SuppressWarnings("unchecked")
                            Map<String, Object> child = (Map<String, Object>) node.computeIfAbsent(title,
                                    k -> new LinkedHashMap<>());
                            node = child;
                            if (seen.add(path)) {
                                counts.merge(path, 1, Integer::sum);
                            }
                        }
                    }
                }
            }
            List<CategoryGroup> groups = new ArrayList<>();
            for (Map.Entry<String, Map<String, Object>> tree : trees.entrySet()) {
                String root = "Top/classproperties/" + tree.getKey();
                groups.add(new CategoryGroup(tree.getKey(), root, categories(root, tree.getValue(), counts)));
            }
            return groups;
        }

        @SuppressWarnings("unchecked")
        private static List<Category> categories(String parent, Map<String, Object> node, Map<String, Integer> counts) {
            List<Category> categories = new ArrayList<>();
            for (Map.Entry<String, Object> child : node.entrySet()) {
                String path = parent + "/" + child.getKey();
                Map<String, String> infos = new HashMap<>();
                infos.put("count", Integer.toString(counts.get(path)));
                categories.add(new Category(child.getKey(), path, infos,
                        categories(path, (Map<String, Object>) child.getValue(), counts)));
            }
            return categories;
        }

        @Override
        public Answer getResultsAsObject(SearchQuery query) throws SearchClientException {
            // Only getResults answers in this stub: the object, DOM document, stream and string
            // forms all throw UnsupportedOperationException instead of returning the answer in
            // that form.
            throw new UnsupportedOperationException("CloudView search stand-in: answers as objects are not stood in");
        }

        @Override
        public org.w3c.dom.Document getResultsAsDocument(SearchQuery query) throws SearchClientException {
            throw new UnsupportedOperationException("CloudView search stand-in: XML answers are not stood in");
        }

        @Override
        public InputStream getResultsAsStream(SearchQuery query) throws SearchClientException {
            throw new UnsupportedOperationException("CloudView search stand-in: XML answers are not stood in");
        }

        @Override
        public String getResultsAsString(SearchQuery query) throws SearchClientException {
            throw new UnsupportedOperationException("CloudView search stand-in: XML answers are not stood in");
        }

        @Override
        public void close() {
        }

        /** The query to evaluate: the "qt" template with its #query(name) parts filled in, else the query itself. */
        private static String queryText(SearchQuery query) {
            String q = query.getParameter("q") != null ? query.getParameter("q") : query.getQuery();
            String template = query.getParameter("qt");
            if (template == null) {
                return q;
            }
            StringBuilder text = new StringBuilder();
            int at = 0;
            int found;
            while ((found = template.indexOf("#query(", at)) >= 0) {
                int end = template.indexOf(')', found);
                String name = template.substring(found + "#query(".length(), end).trim();
                String part = "_default_".equals(name) ? q
                        : query.getParameter("q." + name) != null ? query.getParameter("q." + name)
                        : query.getParameter("eq." + name);
                text.append(template, at, found).append('(').append(isBlank(part) ? "#all" : part).append(')');
                at = end + 1;
            }
            return text.append(template.substring(at)).toString();
        }

        private static Comparator<StoredDocument> sortOrder(SearchQuery query) {
            Comparator<StoredDocument> order = null;
            for (String sort : query.getParameterValues("sort")) {
                int open = sort.indexOf('(');
                if (open < 0 || !sort.endsWith(")")
                        || sort.substring(open + 1).contains("(") && !sort.startsWith("#extract(", open + 1)) {
                    throw new UnsupportedOperationException("CloudView search stand-in: sort '" + sort
                            + "' is not stood in");
                }
                boolean ascending = sort.substring(0, open).trim().equalsIgnoreCase("asc");
                String meta = sort.substring(open + 1, sort.length() - 1).trim();
                if (meta.startsWith("#extract(") && meta.endsWith("\")") && meta.indexOf(",\"") > 0) {
                    meta = meta.substring(meta.indexOf(",\"") + 2, meta.length() - 2);
                }
                if (meta.equals("text_relevance")) {
                    continue;
                }
                String sortMeta = meta;
                Comparator<StoredDocument> byMeta = Comparator.comparing(d -> d.firstValue(sortMeta),
                        Comparator.nullsLast(Comparator.<String>naturalOrder()));
                byMeta = ascending ? byMeta : byMeta.reversed();
                order = order == null ? byMeta : order.thenComparing(byMeta);
            }
            Comparator<StoredDocument> byUri = Comparator.comparing(d -> d.uri);
            return order == null ? byUri : order.thenComparing(byUri);
        }

        private List<StoredDocument> readDocuments() throws SearchClientException {
            List<StoredDocument> documents = new ArrayList<>();
            File dir = new File(new File(StandinDir.get("cloudview"), host), "documents");
            File[] files = dir.listFiles((d, name) -> name.endsWith(".properties"));
            if (files == null) {
                return documents;
            }
            for (File file : files) {
                Properties props = new Properties();
                try (Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                    props.load(in);
                } catch (IOException e) {
                    throw new SearchClientException("cannot read " + file, e);
                }
                StoredDocument document = new StoredDocument(props);
                // the text of its parts (NAME.N.part beside NAME.properties) is full text too
                String base = file.getName().substring(0, file.getName().length() - ".properties".length());
                File[] parts = dir.listFiles((d, name) -> name.startsWith(base + ".") && name.endsWith(".part"));
                for (File part : parts == null ? new File[0] : parts) {
                    try {
                        document.partTexts.add(new String(Files.readAllBytes(part.toPath()), StandardCharsets.UTF_8));
                    } catch (IOException e) {
                        throw new SearchClientException("cannot read " + part, e);
                    }
                }
                documents.add(document);
            }
            aggregate(documents);
            return documents;
        }

        /**
         * The consolidation server's processors, in their order: first the transformation rules the project deployed
         * (every transformation_*.json of the zip resources uploaded under the host's resources/ folder, as
         * JsonRulesFileBuilder writes them: a document of one of a rule's processedDocumentTypes gets its metas'
         * source values as target, each value once, and its constantMetas; a constant sdctype, the custom SDC type rule's,
         * makes the rules and processors that follow process the document as that type too), and the 6W metas of the simple meta rules
         * (dictionary_simple_meta.txt: node type, meta) filed as the engine's ds6w category does, in the meta "ds6w"
         * as PREDICATE/implicit/XSDTYPE/VALUE (predicate and field type from dictionary_types_per_field.txt); then the
         * aggregation processors stored in the host's ConsolidationConfigList.xml: those whose config holds
         * ProcessedDocumentTypes and AggregationRules (GraphMatchingExpression, CopyParts, MetaRules
         * SourceMeta/TargetMeta): a document of a processed type gets the parts and the SourceMeta values (as
         * TargetMeta) of the documents its expression reaches (an empty expression: the document itself), and the list
         * of fields processor (ListOfFieldsProcessor): the meta listofcfgfields names the fields of
         * dictionary_types_per_field.txt the document has. Steps of an expression are separated by '.': LABEL or
         * -LABEL (arc walked backwards), then [TYPE|TYPE] to keep the nodes of those types; the arcs and node types are
         * the consolidation directives stored with the documents (__sdc_arc, __sdc_type, __sdc_create_document). The
         * other keys of a meta rule, the other processors and files are not applied.
         */
        private void aggregate(List<StoredDocument> documents) throws SearchClientException {
            File config = new File(new File(StandinDir.get("cloudview"), host), "ConsolidationConfigList.xml");
            if (!config.isFile()) {
                return;
            }
            Map<String, StoredDocument> byUri = new HashMap<>();
            Map<String, java.util.Set<String>> types = new HashMap<>();
            List<String[]> arcs = new ArrayList<>();
            for (StoredDocument d : documents) {
                byUri.put(d.uri, d);
                types.computeIfAbsent(d.uri, k -> new java.util.HashSet<>()).addAll(d.values("__sdc_type"));
                for (String created : d.values("__sdc_create_document")) {
                    String[] c = created.split("\t", -1);
                    types.computeIfAbsent(c[0], k -> new java.util.HashSet<>()).add(c.length > 1 ? c[1] : "");
                }
                for (String arc : d.values("__sdc_arc")) {
                    String[] a = arc.split("\t", -1);
                    arcs.add(new String[] { a[0].isEmpty() ? d.uri : a[0], a[1], a[2].isEmpty() ? d.uri : a[2] });
                }
            }
            Map<String, String> deployed = new java.util.TreeMap<>();
            File[] zips = new File(config.getParentFile(), "resources").listFiles();
            for (File group : zips == null ? new File[0] : zips) {
                for (File zip : group.listFiles((dir, name) -> name.endsWith(".zip"))) {
                    try (java.util.zip.ZipFile z = new java.util.zip.ZipFile(zip)) {
                        for (java.util.zip.ZipEntry e : java.util.Collections.list(z.entries())) {
                            deployed.put(e.getName(), new String(z.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8));
                        }
                    } catch (IOException e) {
                        throw new SearchClientException("cannot read " + zip, e);
                    }
                }
            }
            Map<String, String> fieldTypes = new LinkedHashMap<>();
            dictionary(deployed.get("dictionary_types_per_field.txt")).forEach(e -> fieldTypes.putIfAbsent(e[0], e[1]));
            for (Map.Entry<String, String> file : deployed.entrySet()) {
                if (!file.getKey().matches("transformation_.*\\.json")) {
                    continue;
                }
                for (jakarta.json.JsonObject rule : jakarta.json.Json.createReader(new java.io.StringReader(file.getValue()))
                        .readObject().getJsonArray("rules").getValuesAs(jakarta.json.JsonObject.class)) {
                    for (StoredDocument d : documents) {
                        if (d.values("__sdc_type").stream().noneMatch(t -> rule.getJsonArray("processedDocumentTypes")
                                .getValuesAs(jakarta.json.JsonString.class).stream().anyMatch(p -> p.getString().equals(t)))) {
                            continue;
                        }
                        for (StoredDocument source : reached(d.uri, rule.getString("graphMatchingExpression", ""), byUri, arcs, types)) {
                            for (jakarta.json.JsonObject meta : rule.getJsonArray("metas").getValuesAs(jakarta.json.JsonObject.class)) {
                                List<String> values = source.values(meta.getString("source"));
                                values.removeAll(d.values(meta.getString("target")));
                                if (!values.isEmpty()) {
                                    d.metas.computeIfAbsent(meta.getString("target"), k -> new ArrayList<>()).addAll(values);
                                }
                            }
                        }
                        for (jakarta.json.JsonObject meta : rule.getJsonArray("constantMetas").getValuesAs(jakarta.json.JsonObject.class)) {
                            d.metas.computeIfAbsent(meta.getString("target"), k -> new ArrayList<>()).add(meta.getString("value"));
                            if (meta.getString("target").equals("sdctype")) { // the type it is indexed as: the rules that follow process it as that type too
                                d.metas.computeIfAbsent("__sdc_type", k -> new ArrayList<>()).add(meta.getString("value"));
                                types.get(d.uri).add(meta.getString("value"));
                            }
                        }
                    }
                }
            }
            for (String[] sixw : dictionary(deployed.get("dictionary_simple_meta.txt"))) {
                String field = fieldTypes.keySet().stream().filter(sixw[1]::equalsIgnoreCase).findFirst().orElse(sixw[1]);
                String tag = unescape(field) + "/implicit/" + dataType(fieldTypes.getOrDefault(field, "0")) + "/";
                for (StoredDocument d : documents) {
                    if (d.values("__sdc_type").contains(sixw[0])) {
                        d.values(sixw[1]).forEach(v -> d.metas.computeIfAbsent("ds6w", k -> new ArrayList<>()).add(tag + v.replace("/", "_SLASH_")));
                    }
                }
            }
            org.w3c.dom.NodeList processors;
            try {
                processors = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(config)
                        .getElementsByTagName("commonProcessorConfig");
            } catch (Exception e) {
                throw new SearchClientException("cannot read " + config, e);
            }
            for (int i = 0; i < processors.getLength(); i++) {
                if (String.valueOf(QueryParser.childText((org.w3c.dom.Element) processors.item(i), "classId")).endsWith(".ListOfFieldsProcessor")) {
                    for (StoredDocument d : documents) {
                        List<String> fields = new ArrayList<>(fieldTypes.keySet());
                        fields.removeIf(f -> d.values(f).isEmpty());
                        if (!fields.isEmpty()) {
                            d.metas.computeIfAbsent("listofcfgfields", k -> new ArrayList<>()).addAll(fields);
                        }
                    }
                }
                org.w3c.dom.Element settings = child((org.w3c.dom.Element) processors.item(i), "config", null);
                List<org.w3c.dom.Element> rules = entries(child(settings, "keyValue", "AggregationRules"));
                List<String> processed = new ArrayList<>();
                entries(child(settings, "keyValue", "ProcessedDocumentTypes")).forEach(t -> processed.add(QueryParser.childText(t, "value")));
                for (StoredDocument d : rules.isEmpty() ? List.<StoredDocument>of() : documents) {
                    if (d.values("__sdc_type").stream().noneMatch(processed::contains)) {
                        continue;
                    }
                    for (org.w3c.dom.Element rule : rules) {
                        for (StoredDocument source : reached(d.uri, value(rule, "GraphMatchingExpression"), byUri, arcs, types)) {
                            if ("true".equals(value(rule, "CopyParts")) && source != d) {
                                d.partTexts.addAll(source.partTexts);
                            }
                            for (org.w3c.dom.Element meta : entries(child(rule, "keyValue", "MetaRules"))) {
                                List<String> values = source.values(value(meta, "SourceMeta"));
                                if (!values.isEmpty()) {
                                    d.metas.computeIfAbsent(value(meta, "TargetMeta"), k -> new ArrayList<>()).addAll(values);
                                }
                            }
                        }
                    }
                }
            }
        }

        /** The stored documents a graph matching expression reaches from a document (see aggregate). */
        private static List<StoredDocument> reached(String from, String expression, Map<String, StoredDocument> byUri,
                List<String[]> arcs, Map<String, java.util.Set<String>> types) {
            java.util.Set<String> at = java.util.Set.of(from);
            for (String step : expression.isEmpty() ? new String[0] : expression.split("\\.(?![^\\[]*\\])")) {
                boolean back = step.startsWith("-");
                String label = step.replaceFirst("^-", "").replaceFirst("\\[.*", "");
                List<String> kept = step.contains("[")
                        ? Arrays.asList(step.substring(step.indexOf('[') + 1, step.lastIndexOf(']')).split("\\|")) : null;
                java.util.Set<String> next = new java.util.LinkedHashSet<>();
                for (String[] arc : arcs) {
                    String reached = back ? arc[0] : arc[2];
                    if (arc[1].equals(label) && at.contains(back ? arc[2] : arc[0]) && (kept == null
                            || types.getOrDefault(reached, java.util.Set.of()).stream().anyMatch(kept::contains))) {
                        next.add(reached);
                    }
                }
                at = next;
            }
            return at.stream().map(byUri::get).filter(java.util.Objects::nonNull).collect(java.util.stream.Collectors.toList());
        }

        /** The KEY TAB VALUE lines of a deployed dictionary, none for null. */
        private static List<String[]> dictionary(String text) {
            List<String[]> lines = new ArrayList<>();
            for (String line : text == null ? new String[0] : text.split("\\R")) {
                if (line.contains("\t")) {
                    lines.add(line.split("\t", 2));
                }
            }
            return lines;
        }

        /** A meta name with its _CODE_ escapes turned back into characters (ds6wg_58_partNumber: ds6wg:partNumber). */
        private static String unescape(String name) {
            return java.util.regex.Pattern.compile("_(\\d+)_").matcher(name)
                    .replaceAll(m -> java.util.regex.Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(m.group(1)))));
        }

        /** The tag data type of a field type number, as the project's rule generator gives it (SDCRuleGeneratorHelper). */
        private static String dataType(String fieldType) throws SearchClientException {
            try {
                return (String) Class.forName("com.lanvebex.search.index.rule.generator.SDCRuleGeneratorHelper")
                        .getMethod("getDataType", int.class).invoke(null, Integer.parseInt(fieldType));
            } catch (ReflectiveOperationException | NumberFormatException e) {
                throw new SearchClientException("no data type for field type " + fieldType, e);
            }
        }

        /** The first child element NAME (with the key KEY when not null) of a config element, null if none. */
        private static org.w3c.dom.Element child(org.w3c.dom.Element parent, String name, String key) {
            for (org.w3c.dom.Node c = parent == null ? null : parent.getFirstChild(); c != null; c = c.getNextSibling()) {
                if (c instanceof org.w3c.dom.Element && c.getNodeName().equals(name)
                        && (key == null || key.equals(QueryParser.childText((org.w3c.dom.Element) c, "key")))) {
                    return (org.w3c.dom.Element) c;
                }
            }
            return null;
        }

        /** The keyValue children of a keyValue (the items of a list), none for null. */
        private static List<org.w3c.dom.Element> entries(org.w3c.dom.Element keyValue) {
            List<org.w3c.dom.Element> entries = new ArrayList<>();
            for (org.w3c.dom.Node c = keyValue == null ? null : keyValue.getFirstChild(); c != null; c = c.getNextSibling()) {
                if (c instanceof org.w3c.dom.Element && c.getNodeName().equals("keyValue")) {
                    entries.add((org.w3c.dom.Element) c);
                }
            }
            return entries;
        }

        /** The value of the keyValue KEY of a config item, "" if none. */
        private static String value(org.w3c.dom.Element item, String key) {
            org.w3c.dom.Element entry = child(item, "keyValue", key);
            String v = entry == null ? null : QueryParser.childText(entry, "value");
            return v == null ? "" : v;
        }
    }

    /** A document as the push API stand-in stored it. */
    static final class StoredDocument {

        final String uri;
        final String source;
        final Map<String, List<String>> metas = new LinkedHashMap<>();
        final List<String> partTexts = new ArrayList<>();

        StoredDocument(Properties props) {
            uri = props.getProperty("uri");
            source = props.getProperty("connector");
            for (int i = 0; props.getProperty("meta." + i + ".name") != null; i++) {
                metas.computeIfAbsent(props.getProperty("meta." + i + ".name"), k -> new ArrayList<>())
                        .add(props.getProperty("meta." + i + ".value", ""));
            }
        }

        String firstValue(String meta) {
            List<String> values = metas.get(meta);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        /** Values of the meta (name compared without case), or of all metas if {@code field} is null. */
        List<String> values(String field) {
            List<String> values = new ArrayList<>();
            for (Map.Entry<String, List<String>> meta : metas.entrySet()) {
                if (field == null || field.equalsIgnoreCase("text") || meta.getKey().equalsIgnoreCase(field)) {
                    values.addAll(meta.getValue());
                }
            }
            if (field == null || field.equalsIgnoreCase("text")) {
                values.addAll(partTexts);
            }
            return values;
        }

        Hit toHit() {
            List<Meta> hitMetas = new ArrayList<>();
            for (Map.Entry<String, List<String>> meta : metas.entrySet()) {
                List<MetaValue> values = new ArrayList<>();
                for (String value : meta.getValue()) {
                    values.add(new MetaValue(value));
                }
                // Every meta is given the type STRING and built from its stored text values, so a
                // hit from this stub never holds a BINARY meta.
                hitMetas.add(new Meta(meta.getKey(), Meta.MetaType.STRING, values));
            }
            Map<String, String> infos = new HashMap<>();
            infos.put("url", uri);
            if (source != null) {
                infos.put("source", source);
            }
            return new Hit(uri, hitMetas, infos, null);
        }
    }

    /** Parses a query into a test on stored documents. */
    static final class QueryParser {

        private static final String CUSTOM_PREFIX_SUFFIX = "withcustomqph";

        private final String text;
        private int pos;
        private String host;
        private List<StoredDocument> documents = new ArrayList<>();

        QueryParser(String text) {
            this.text = text == null ? "" : text;
        }

        /** A parser for #innerjoin (over the documents) and the custom prefix handlers (from the host's config). */
        QueryParser(String text, String host, List<StoredDocument> documents) {
            this(text);
            this.host = host;
            this.documents = documents;
        }

        Predicate<StoredDocument> parse() {
            skipSpaces();
            if (pos >= text.length()) {
                return d -> true;
            }
            Predicate<StoredDocument> result = or(null);
            skipSpaces();
            if (pos < text.length()) {
                throw unsupported("unbalanced ')' at " + pos);
            }
            return result;
        }

        private Predicate<StoredDocument> or(String field) {
            Predicate<StoredDocument> result = and(field);
            while (keyword("OR")) {
                result = result.or(and(field));
            }
            return result;
        }

        private Predicate<StoredDocument> and(String field) {
            Predicate<StoredDocument> result = unary(field);
            while (true) {
                skipSpaces();
                if (pos >= text.length() || text.charAt(pos) == ')' || text.charAt(pos) == ',' || lookingAtKeyword("OR")) {
                    return result;
                }
                keyword("AND");
                result = result.and(unary(field));
            }
        }

        private Predicate<StoredDocument> unary(String field) {
            skipSpaces();
            if (keyword("NOT")) {
                return unary(field).negate();
            }
            if (pos < text.length() && text.charAt(pos) == '-') {
                pos++;
                return unary(field).negate();
            }
            return primary(field);
        }

        private Predicate<StoredDocument> primary(String field) {
            Predicate<StoredDocument> result = primaryTerm(field);
            if (pos < text.length() && text.charAt(pos) == '{') {
                int end = text.indexOf('}', pos);
                if (end < 0) {
                    throw unsupported("unclosed '{' at " + pos);
                }
                pos = end + 1;
            }
            return result;
        }

        private Predicate<StoredDocument> primaryTerm(String field) {
            skipSpaces();
            if (pos >= text.length()) {
                throw unsupported("query ends where a term is expected");
            }
            char c = text.charAt(pos);
            if (c == '(') {
                pos++;
                skipSpaces();
                if (pos < text.length() && text.charAt(pos) == ')') { // an empty group matches nothing
                    pos++;
                    return d -> false;
                }
                Predicate<StoredDocument> inner = or(field);
                expect(')');
                return inner;
            }
            if (c == '"') {
                return term(field, quoted());
            }
            if (c == '#') {
                return operator(field);
            }
            String word = word();
            int colon = word.indexOf(':');
            if (colon > 0 && field == null && word.substring(0, colon).matches("[A-Za-z0-9_]+")) {
                String name = word.substring(0, colon);
                String rest = word.substring(colon + 1);
                if (rest.isEmpty()) {
                    if (name.endsWith(CUSTOM_PREFIX_SUFFIX) && pos < text.length() && text.charAt(pos) == '"') {
                        return customPrefix(name, quoted());
                    }
                    if (pos < text.length() && text.charAt(pos) == '"') {
                        return term(name, quoted());
                    }
                    if (pos < text.length() && text.charAt(pos) == '(') {
                        pos++;
                        Predicate<StoredDocument> inner = or(name);
                        expect(')');
                        return inner;
                    }
                    throw unsupported("empty value for " + name);
                }
                return term(name, rest);
            }
            java.util.regex.Matcher glued = java.util.regex.Pattern.compile("([A-Za-z0-9_]+)([<>]=?)(.*)").matcher(word);
            if (field == null && glued.matches()) { // meta<value, meta<="value"
                String bound = !glued.group(3).isEmpty() ? glued.group(3)
                        : pos < text.length() && text.charAt(pos) == '"' ? quoted() : word();
                return comparison(glued.group(1), glued.group(2), bound);
            }
            if (word.matches(".*[<>=].*")) {
                throw unsupported("comparison '" + word + "'");
            }
            int after = pos;
            skipSpaces();
            if (field == null && word.matches("[A-Za-z0-9_]+") && pos < text.length() && "<>".indexOf(text.charAt(pos)) >= 0) {
                // meta < value, meta <= value, meta > value, meta >= value
                String op = text.startsWith("=", pos + 1) ? text.substring(pos, pos + 2) : text.substring(pos, pos + 1);
                pos += op.length();
                skipSpaces();
                return comparison(word, op, pos < text.length() && text.charAt(pos) == '"' ? quoted() : word());
            }
            pos = after;
            return term(field, word);
        }

        private static Predicate<StoredDocument> comparison(String meta, String op, String bound) {
            return d -> d.values(meta).stream().anyMatch(v -> {
                int order = compareValues(v, bound);
                return op.startsWith("<") ? order < 0 || (op.endsWith("=") && order == 0)
                        : order > 0 || (op.endsWith("=") && order == 0);
            });
        }

        /** Numbers as numbers; else dates and the rest by their letters and digits (2026/01/20-14:00:00 = 2026-01-20 14:00:00). */
        private static int compareValues(String value, String bound) {
            try {
                return Double.compare(Double.parseDouble(value), Double.parseDouble(bound));
            } catch (NumberFormatException notNumbers) {
                return value.replaceAll("[^\\p{L}\\p{N}]", "").compareToIgnoreCase(bound.replaceAll("[^\\p{L}\\p{N}]", ""));
            }
        }

        private Predicate<StoredDocument> operator(String field) {
            String word = word();
            if (word.startsWith("#innerjoin")) {
                return innerJoin();
            }
            switch (word) {
            case "#all":
                return d -> true;
            case "#and":
            case "#or":
            case "#not":
                expect('(');
                List<Predicate<StoredDocument>> operands = new ArrayList<>();
                while (true) {
                    skipSpaces();
                    if (pos < text.length() && text.charAt(pos) == ')') {
                        pos++;
                        break;
                    }
                    operands.add(or(field));
                }
                Predicate<StoredDocument> result = word.equals("#or") ? d -> false : d -> true;
                for (Predicate<StoredDocument> operand : operands) {
                    result = word.equals("#or") ? result.or(operand) : result.and(operand);
                }
                return word.equals("#not") ? result.negate() : result;
            default:
                throw unsupported("operator '" + word + "'");
            }
        }

        /**
         * #innerjoin{...}(FIELD, A, B): the documents matching A that share a FIELD value with some document matching B
         * (B evaluated over all the documents, once).
         */
        private Predicate<StoredDocument> innerJoin() {
            expect('(');
            skipSpaces();
            String field = word();
            if (field.endsWith(",")) {
                field = field.substring(0, field.length() - 1);
            } else {
                expect(',');
            }
            Predicate<StoredDocument> left = or(null);
            expect(',');
            Predicate<StoredDocument> right = or(null);
            expect(')');
            String joinField = field;
            java.util.Set<String> joined = new java.util.HashSet<>();
            for (StoredDocument document : documents) {
                if (right.test(document)) {
                    joined.addAll(document.values(joinField));
                }
            }
            return d -> left.test(d) && d.values(joinField).stream().anyMatch(joined::contains);
        }

        /**
         * PREFIXwithcustomqph:"VALUE": the values the engine's custom prefix handler PREFIX expands VALUE into, each
         * "META#VALUE" matched (without case) against the values of META. The handler is built as the engine does from
         * the prefix handler of that name in the host's SearchLogicList.xml (classId, keyValue key/value set on the
         * class's configuration bean), else as DynamicPropertyManager registers it (IndexedSecurityCombinatorial,
         * Separator "|", Any "any", Property PREFIX without "withcustomqph").
         */
        private Predicate<StoredDocument> customPrefix(String prefix, String value) {
            String property = prefix.substring(0, prefix.length() - CUSTOM_PREFIX_SUFFIX.length());
            String classId = "com.calnera.search.qph.indexedsecurity.IndexedSecurityCombinatorial";
            Map<String, String> keyValues = new LinkedHashMap<>();
            keyValues.put("Separator", "|");
            keyValues.put("DynamicProperty", "sxiclass_" + property);
            keyValues.put("Any", "any");
            keyValues.put("Property", property);
            File config = new File(new File(StandinDir.get("cloudview"), host == null ? "localhost" : host), "SearchLogicList.xml");
            List<String> expanded = new ArrayList<>();
            try {
                if (config.isFile()) {
                    org.w3c.dom.NodeList handlers = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
                            .parse(config).getElementsByTagName("queryPrefixHandler");
                    for (int i = 0; i < handlers.getLength(); i++) {
                        org.w3c.dom.Element handler = (org.w3c.dom.Element) handlers.item(i);
                        if (!prefix.equals(childText(handler, "name"))) {
                            continue;
                        }
                        classId = childText(handler, "classId");
                        keyValues.clear();
                        org.w3c.dom.NodeList pairs = handler.getElementsByTagName("keyValue");
                        for (int j = 0; j < pairs.getLength(); j++) {
                            org.w3c.dom.Element pair = (org.w3c.dom.Element) pairs.item(j);
                            keyValues.put(childText(pair, "key"), childText(pair, "value"));
                        }
                    }
                }
                Class<?> handlerClass = Class.forName(classId);
                Class<?> configClass = handlerClass
                        .getAnnotation(com.exalead.mercury.component.config.CVComponentConfigClass.class).configClass();
                Object bean = configClass.getDeclaredConstructor().newInstance();
                for (Map.Entry<String, String> pair : keyValues.entrySet()) {
                    configClass.getMethod("set" + pair.getKey(), String.class).invoke(bean, pair.getValue());
                }
                com.exalead.search.query.prefix.PrefixHandler handler = (com.exalead.search.query.prefix.PrefixHandler)
                        handlerClass.getConstructor(configClass).newInstance(bean);
                com.exalead.search.query.node.Node node = handler.handlePrefix(
                        com.exalead.search.query.prefix.PrefixHandler.Phase.POST_PARSE,
                        new com.exalead.search.query.node.PrefixNode(prefix,
                                List.of(new com.exalead.search.query.node.AlphanumValue(null, value))), null, null);
                if (node instanceof com.exalead.search.query.node.BatchOr) {
                    ((com.exalead.search.query.node.BatchOr) node).getValues().forEach(v -> expanded.add(v.getValue()));
                } else if (node instanceof com.exalead.search.query.node.AlphanumValue) {
                    expanded.add(((com.exalead.search.query.node.AlphanumValue) node).getValue());
                }
            } catch (Exception e) {
                throw new IllegalStateException("CloudView search stand-in: prefix handler " + prefix + " (" + classId + ")", e);
            }
            return d -> expanded.stream().anyMatch(v -> {
                int hash = v.indexOf('#');
                String meta = hash < 0 ? property : v.substring(0, hash);
                String wanted = v.substring(hash + 1);
                return d.values(meta).stream().anyMatch(wanted::equalsIgnoreCase);
            });
        }

        private static String childText(org.w3c.dom.Element parent, String name) {
            for (org.w3c.dom.Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (child instanceof org.w3c.dom.Element && child.getNodeName().equals(name)) {
                    return child.getTextContent().trim();
                }
            }
            return null;
        }

        /** Matches a value (word, phrase, or prefix ending with '*') against a meta, or any meta if field is null. */
        private static Predicate<StoredDocument> term(String field, String value) {
            String wanted = value.toLowerCase(Locale.ROOT);
            if (wanted.equals("*")) {
                return d -> !d.values(field).isEmpty();
            }
            boolean suffix = wanted.startsWith("*");
            if (suffix) {
                wanted = wanted.substring(1);
            }
            boolean prefix = wanted.endsWith("*");
            String stem = prefix ? wanted.substring(0, wanted.length() - 1) : wanted;
            List<String> wantedTokens = tokens(stem);
            return d -> {
                for (String raw : d.values(field)) {
                    String v = raw.toLowerCase(Locale.ROOT);
                    if (suffix ? (prefix ? v.contains(stem) : v.endsWith(stem))
                            : prefix ? v.startsWith(stem) : v.equals(stem)) {
                        return true;
                    }
                    if (suffix && !wantedTokens.isEmpty() && containsInnerTokens(tokens(v), wantedTokens, prefix)) {
                        return true;
                    }
                    if (!wantedTokens.isEmpty() && containsTokens(tokens(v), wantedTokens, prefix)) {
                        return true;
                    }
                }
                return false;
            };
        }

        /** Like containsTokens, the first wanted token being a suffix of a token. */
        private static boolean containsInnerTokens(List<String> have, List<String> want, boolean prefixLast) {
            for (int i = 0; i + want.size() <= have.size(); i++) {
                boolean all = true;
                for (int j = 0; j < want.size() && all; j++) {
                    String h = have.get(i + j);
                    String w = want.get(j);
                    boolean last = j == want.size() - 1;
                    all = j == 0 ? (prefixLast && last ? h.contains(w) : h.endsWith(w))
                            : prefixLast && last ? h.startsWith(w) : h.equals(w);
                }
                if (all) {
                    return true;
                }
            }
            return false;
        }

        private static boolean containsTokens(List<String> have, List<String> want, boolean prefixLast) {
            for (int i = 0; i + want.size() <= have.size(); i++) {
                boolean all = true;
                for (int j = 0; j < want.size() && all; j++) {
                    String h = have.get(i + j);
                    String w = want.get(j);
                    all = prefixLast && j == want.size() - 1 ? h.startsWith(w) : h.equals(w);
                }
                if (all) {
                    return true;
                }
            }
            return false;
        }

        private static List<String> tokens(String value) {
            List<String> tokens = new ArrayList<>(Arrays.asList(value.split("[^\\p{L}\\p{N}]+")));
            tokens.removeIf(String::isEmpty);
            return tokens;
        }

        private boolean lookingAtKeyword(String keyword) {
            skipSpaces();
            int end = pos + keyword.length();
            return text.startsWith(keyword, pos)
                    && (end == text.length() || Character.isWhitespace(text.charAt(end)) || text.charAt(end) == '(');
        }

        private boolean keyword(String keyword) {
            if (lookingAtKeyword(keyword)) {
                pos += keyword.length();
                return true;
            }
            return false;
        }

        private String word() {
            int start = pos;
            while (pos < text.length() && !Character.isWhitespace(text.charAt(pos)) && "()\"".indexOf(text.charAt(pos)) < 0) {
                pos++;
            }
            return text.substring(start, pos);
        }

        private String quoted() {
            int end = text.indexOf('"', pos + 1);
            if (end < 0) {
                throw unsupported("unclosed quote at " + pos);
            }
            String value = text.substring(pos + 1, end);
            pos = end + 1;
            return value;
        }

        private void expect(char c) {
            skipSpaces();
            if (pos >= text.length() || text.charAt(pos) != c) {
                throw unsupported("'" + c + "' expected at " + pos);
            }
            pos++;
        }

        private void skipSpaces() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        private UnsupportedOperationException unsupported(String what) {
            return new UnsupportedOperationException("CloudView search stand-in: " + what + " in query [" + text
                    + "] is not stood in");
        }
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
