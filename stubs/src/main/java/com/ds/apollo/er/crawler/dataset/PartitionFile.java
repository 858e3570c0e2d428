/* Stand-in for the crawl data-set library (com.ds.apollo.er.crawler.dataset): file format of one partition. */
package com.ds.apollo.er.crawler.dataset;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Function;

/**
 * A partition file is UTF-8 text. Line 1, the header, holds tab-separated fields:
 * {@code partition, <type id>, <creation millis>, <value count>} followed by {@code <key>, <count>} pairs.
 * Every further line is one value: {@code <key>, <field>...} (one field for a record id, two for a
 * {@link CrawlError}: record id and stack trace). Backslash, tab, CR and LF inside fields are escaped.
 */
final class PartitionFile {

    static final String SUFFIX = ".partition";
    private static final String MAGIC = "partition";

    private PartitionFile() {
    }

    /** Writes the file under a temporary name, then moves it in place so readers never see half a partition. */
    static <T> void write(Path file, PartitionHeader header, SortedMap<String, SortedSet<T>> data,
            Function<T, List<String>> encoder) throws IOException {
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        try (BufferedWriter out = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
            List<String> fields = new ArrayList<>();
            fields.add(MAGIC);
            fields.add(header.getType().getId());
            fields.add(Long.toString(header.getCreationTime()));
            fields.add(Integer.toString(header.getNbDataValues()));
            for (Map.Entry<String, Long> e : header.getNbDataValuesPerKey().entrySet()) {
                fields.add(e.getKey());
                fields.add(e.getValue().toString());
            }
            writeLine(out, fields);
            for (Map.Entry<String, SortedSet<T>> e : data.entrySet()) {
                for (T value : e.getValue()) {
                    List<String> line = new ArrayList<>();
                    line.add(e.getKey());
                    line.addAll(encoder.apply(value));
                    writeLine(out, line);
                }
            }
        }
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    static PartitionHeader readHeader(Path file, String partitionId) throws IOException {
        try (BufferedReader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            return parseHeader(in.readLine(), file, partitionId);
        }
    }

    static <T> SortedMap<String, SortedSet<T>> readData(Path file, int fieldCount, Function<List<String>, T> decoder)
            throws IOException {
        SortedMap<String, SortedSet<T>> data = new TreeMap<>();
        try (BufferedReader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            in.readLine();
            String line;
            while ((line = in.readLine()) != null) {
                if (line.isEmpty()) {
                    continue;
                }
                List<String> fields = split(line);
                if (fields.size() != fieldCount + 1) {
                    throw new IOException("Malformed record line in partition file " + file + ": " + line);
                }
                data.computeIfAbsent(fields.get(0), k -> new TreeSet<>()).add(decoder.apply(fields.subList(1, fields.size())));
            }
        }
        return data;
    }

    private static PartitionHeader parseHeader(String line, Path file, String partitionId) throws IOException {
        if (line == null) {
            throw new IOException("Empty partition file " + file);
        }
        List<String> fields = split(line);
        if (fields.size() < 4 || fields.size() % 2 != 0 || !MAGIC.equals(fields.get(0))) {
            throw new IOException("Malformed header in partition file " + file);
        }
        try {
            CrawlDataSet.PartitionType type = CrawlDataSet.PartitionType.fromId(fields.get(1));
            long creationTime = Long.parseLong(fields.get(2));
            int nbDataValues = Integer.parseInt(fields.get(3));
            SortedMap<String, Long> perKey = new TreeMap<>();
            for (int i = 4; i < fields.size(); i += 2) {
                perKey.put(fields.get(i), Long.valueOf(fields.get(i + 1)));
            }
            return new PartitionHeader(partitionId, type, creationTime, nbDataValues, perKey);
        } catch (IllegalArgumentException e) {
            throw new IOException("Malformed header in partition file " + file + ": " + e.getMessage(), e);
        }
    }

    private static void writeLine(BufferedWriter out, List<String> fields) throws IOException {
        for (int i = 0; i < fields.size(); i++) {
            if (i > 0) {
                out.write('\t');
            }
            out.write(escape(fields.get(i)));
        }
        out.write('\n');
    }

    private static List<String> split(String line) {
        List<String> fields = new ArrayList<>();
        int start = 0;
        int tab;
        while ((tab = line.indexOf('\t', start)) >= 0) {
            fields.add(unescape(line.substring(start, tab)));
            start = tab + 1;
        }
        fields.add(unescape(line.substring(start)));
        return fields;
    }

    private static String escape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\t': sb.append("\\t"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String unescape(String s) {
        if (s.indexOf('\\') < 0) {
            return s;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char n = s.charAt(++i);
                switch (n) {
                    case 't': sb.append('\t'); break;
                    case 'n': sb.append('\n'); break;
                    case 'r': sb.append('\r'); break;
                    default: sb.append(n);
                }
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
