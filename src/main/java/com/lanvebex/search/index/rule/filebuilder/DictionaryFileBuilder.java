package com.lanvebex.search.index.rule.filebuilder;

import com.calnera.search.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Writes a dictionary read by the consolidation server processors: one line per entry value,
 * <tt>key&lt;TAB&gt;value</tt>, keys and values sorted.
 */
public class DictionaryFileBuilder {

    /**
     * Kept by reference, so changes made to the map before building show up in the file.
     */
    private final Map<String, Set<String>> entries;
    private final String fileName;
    private final String directory;

    /**
     * @param entries values per key
     * @param fileName name of the dictionary file
     * @param directory directory where the file is written
     */
    public DictionaryFileBuilder(Map<String, Set<String>> entries, String fileName, String directory) {
        this.entries = entries;
        this.fileName = fileName;
        this.directory = directory;
    }

    /**
     * @return true when the file was written
     */
    public boolean buildDictionaryFile() {
        // The directory must already exist, or opening fails and the method returns false. An
        // existing file is overwritten.
        final File file = new File(directory, fileName);
        try (BufferedWriter writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            // Sorted copies make the output independent of the caller's map order. For instance
            // {b=[y,x], a=[z]} gives a z, b x, b y. A key with no values writes no line.
            for (Map.Entry<String, Set<String>> entry : new TreeMap<>(entries).entrySet()) {
                for (String value : new TreeSet<>(entry.getValue())) {
                    writer.write(entry.getKey());
                    writer.write('\t');
                    writer.write(value);
                    writer.newLine();
                }
            }
            // Returning inside the try still closes the writer first. A failure while flushing on
            // close is caught below and gives false.
            return true;
        } catch (IOException e) {
            Log.OLOGGER.error(Log.getTenantMarker(), "Could not write dictionary file '{}'", file.getAbsolutePath(), e);
            return false;
        }
    }
}
