/*
 * Compares two search index configurations vault by vault and writes added, removed and changed
 * fields to a log file. Each configuration is loaded into a ConfigCheckerInternal and checked.
 * Then, for each vault pattern found in both, the business object and relationship fields of each
 * side are keyed by name and key and matched up.
 */
package com.calnera.search.index.config.checker;

import com.calnera.search.index.config.Field;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class CheckConsistency {
    public static void main(String[] args) throws Exception {
        // Exactly four arguments are required: first config, second config, ignored fields file
        // and output log file.
        if (args.length != 4) {
            throw new IOException("wrong usage! please provide \"first main config\", \"second main config\", \"ignored fields file\", \"output log file\"");
        }
        
        checkConsistency(args[0], args[1], args[2], args[3]);
    }
    
    public static void checkConsistency(String firstConfig, String secondConfig, String ignoredFieldsFile, String outputFile) throws Exception {
        // An empty output name falls back to configcheck_consistency_ followed by the current
        // epoch milliseconds, in the working directory.
        String filename = outputFile.isEmpty() ? ("configcheck_consistency_" + Long.toString(System.currentTimeMillis()) + ".log") : outputFile;
        File logFile = new File(filename);
        // An existing file is reused; the FileOutputStream below truncates it rather than
        // appending.
        if (!logFile.exists()) {
            if (!logFile.createNewFile()) {
                throw new IOException("failed to create file: " + logFile.getCanonicalPath());
            }
        }
        OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(logFile));
        
        out.write("*************Two config comparision result******************\n");
        out.write("1st Config: " + firstConfig + "\n");
        out.write("2nd Config: " + secondConfig + "\n");
        
        ConfigCheckerInternal checker1 = new ConfigCheckerInternal(firstConfig, ignoredFieldsFile);
        ConfigCheckerInternal checker2 = new ConfigCheckerInternal(secondConfig, ignoredFieldsFile);

        // Both checkers run their check with an empty output name and false before their vaults
        // and per-vault field lists are read below.
        checker1.check("", false);
        checker2.check("", false);

        // Only vault patterns present in both configurations produce a section; a vault in just
        // one of them is not reported.
        for (String vault1: checker1.getAllVaults()) {
            for (String vault2: checker2.getAllVaults()) {
                if (vault1.equals(vault2)) {
                    out.write("\nVAULT: pattern=\"" + vault1 + "\"\n");

                    List<Field> fieldAdded = new ArrayList<>();
                    List<Field> fieldRemoved = new ArrayList<>();
                    Map<String, Map<String, Field>> fieldChanged = new HashMap<>();
                    
                    // Business object fields are added first, so when a relationship field has the
                    // same name and key, putIfAbsent keeps the business object one.
                    List<Field> tempList = new ArrayList<>();
                    List<Field> fieldList1 = checker1.getBOFieldsPerVault().get(vault1);
                    if (fieldList1 != null) {
                        tempList.addAll(fieldList1);
                    }
                    fieldList1 = checker1.getRELFieldsPerVault().get(vault1);
                    if (fieldList1 != null) {
                        tempList.addAll(fieldList1);
                    }
                    Map<String, Field> fieldMap1 = new HashMap<>();
                    tempList.forEach(item -> {
                        // A field named price with a null key becomes price[key:null]; with key
                        // usd it becomes price[key:usd].
                        fieldMap1.putIfAbsent(item.getName() + "[key:" + item.getKey() + "]", item);
                    });

                    tempList = new ArrayList<>();
                    if (checker2.getBOFieldsPerVault().get(vault2) != null) {
                        tempList.addAll(checker2.getBOFieldsPerVault().get(vault2));
                    }
                    if (checker2.getRELFieldsPerVault().get(vault2) != null) {
                        tempList.addAll(checker2.getRELFieldsPerVault().get(vault2));
                    }
                    // The merge function keeps the first entry, matching putIfAbsent above so both
                    // sides resolve collisions alike.
                    Map<String, Field> fieldMap2 = tempList.stream().collect(Collectors.toMap(field -> {return field.getName() + "[key:" + field.getKey() + "]";}, field -> {return field;}, (existing, replacement)-> { return existing;}));

                    Iterator<Map.Entry<String, Field>> iterator1 = fieldMap1.entrySet().iterator();
                    while(iterator1.hasNext()) {
                        Map.Entry<String, Field> entry1 = iterator1.next();
                        String key = entry1.getKey();
                        Field field1 = entry1.getValue();
                        Field field2 = fieldMap2.get(key);
                        // Each first-side key lands in one bucket: missing on the second side
                        // means removed, unequal means changed, and equal is not reported.
                        if (field2 == null) {
                            fieldRemoved.add(field1);
                        } else {
                            if (!field1.equals(field2)) {
                                Map<String, Field> diff = new HashMap<>();
                                diff.put("old", field1);
                                diff.put("new", fieldMap2.remove(key));
                                fieldChanged.put(key, diff);
                            }
                        }
                        // Removing the key from both maps leaves fieldMap2 holding only keys the
                        // first config lacks, and these become the added fields.
                        iterator1.remove();
                        fieldMap2.remove(key);
                    }
                    if (fieldMap2 != null) {
                        fieldAdded.addAll(fieldMap2.values());
                    }

                    // Added, removed and changed fields are written in that order; within each
                    // group the order follows HashMap iteration, not the configuration.
                    for (Field field: fieldAdded) {
                        out.write("\n\nWARNING!Field added!<FIELD NAME=\"" + field.getName() + "\" key=\"" + field.getKey() + "\" select=\"" + field.getSelectable() + "\"/>");
                    }
                    for (Field field: fieldRemoved) {
                        out.write("\n\nWARNING!Field removed!<FIELD NAME=\"" + field.getName() + "\" key=\"" + field.getKey() + "\" select=\"" + field.getSelectable() + "\"/>");
                    }
                    for (String key: fieldChanged.keySet()) {
                        Field field1 = fieldChanged.get(key).get("old");
                        Field field2 = fieldChanged.get(key).get("new");
                        // getDifference supplies the old and new text under those two keys;
                        // changes are logged as ERROR, while additions and removals are only
                        // WARNING.
                        Map<String, String> diffs = field1.getDifference(field2);
                        out.write("\n\nERROR!Field changed!FIELD NAME=\"" + field1.getName() + "\" key=\"" + field1.getKey() + "\"\nold: " + diffs.get("old") + "\n"
                                + "new: " + diffs.get("new"));
                    }
                    
                    out.write("\n");
                }
            }
        }

        // The writer buffers its text, so the file is complete only after this flush and close.
        out.flush();
        out.close();
    }
}
