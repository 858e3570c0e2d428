/*
 * Command-line tool over index configuration files. With one path it asks ConfigChecker to report
 * conflicts between SXI and DS6W field types. With two paths it runs that report on both, then
 * writes a log. For each vault pattern present in both configs, the log lists the fields added,
 * removed and changed between the first and second config. Fields are matched by name across the
 * vault's business-object and relationship field lists.
 */
package com.calnera.search.index;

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
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A Convenience utility to compare field definitions of two config files or to check there are no conflict SXI fields and DS6W field with different type
 *
 */
public class ConfigAuthor {
    public static void main(String[] args) throws Exception {
        // No arguments does nothing, and more than two arguments also falls through both branches
        // and does nothing.
        if (args.length < 1) {
            return;
        }

        if(args.length == 1){     //only one config file will be checked for SXIField and DS6WField type conflicts
            checkSingleConfig(args[0]);
        }else if(args.length == 2){ //two config file will be compared
            checkTwoConfigs(args[0], args[1]);
        }
    }

    public static void checkSingleConfig(String singleConfigFile) throws Exception{
        ConfigChecker configChecker = new ConfigChecker(singleConfigFile);
        configChecker.reportSXIFieldDS6WFieldTypeConsistency();
    }

    public static void checkTwoConfigs(String oldConfigFile, String newConfigFile) throws Exception {
        // The name carries the current time in milliseconds, and createNewFile returns false if a
        // file of that name already exists, which is turned into an IOException.
        String fileName = "Compare_two_configs_" + Long.toString(System.currentTimeMillis()) + ".log";
        File file = new File(fileName);
        boolean isCreated = file.createNewFile();

        if (!isCreated) {
            throw new IOException("Failed to create file: " + file.getCanonicalPath());
        }

        OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(file));
        out.write("*************Two config comparision result******************\n");

        out.write("1st Config: " + oldConfigFile + "\n");
        out.write("2nd Config: " + newConfigFile + "\n");

        ConfigChecker oldConfigChecker = new ConfigChecker(oldConfigFile);
        ConfigChecker newConfigChecker = new ConfigChecker(newConfigFile);

        // Both configs also get the single-file type report before comparing; that report goes
        // wherever ConfigChecker writes it, not into this log.
        oldConfigChecker.reportSXIFieldDS6WFieldTypeConsistency();
        newConfigChecker.reportSXIFieldDS6WFieldTypeConsistency();

        List<String> allVaultsOldConf = oldConfigChecker.getAllVaults();
        List<String> allVaultsNewConf = newConfigChecker.getAllVaults();

        // The nested loop pairs each vault pattern of the first config with equal patterns of the
        // second, so patterns found in only one config produce no output.
        for(String pattern1: allVaultsOldConf){
            for(String pattern2: allVaultsNewConf){
                if(pattern1.equals(pattern2)){
                    out.write("\nVAULT: pattern=\"" + pattern1 + "\"\n");

                    List<Field> fieldsNotExisitingInNewConf = new ArrayList<>();
                    List<Field> fieldsIntroducedInNewConf = new ArrayList<>();
                    Map<String, Map<String, Field>> fieldsChangedProperties = new HashMap<>();

                    List<Field> allFieldForPatternInOldConf = new ArrayList<>();

                    // A pattern may lack business-object or relationship fields, hence the null
                    // checks; a missing list simply contributes nothing.
                    List<Field> boFieldsVault1 = oldConfigChecker.getBOFieldsPerVault().get(pattern1);
                    if(boFieldsVault1 != null) allFieldForPatternInOldConf.addAll(boFieldsVault1);

                    List<Field> relFieldsVault1 = oldConfigChecker.getRELFieldsPerVault().get(pattern1);
                    if(relFieldsVault1 != null) allFieldForPatternInOldConf.addAll(relFieldsVault1);

                    Map<String, Field> allFieldInOldConfVault1 = new HashMap<>();
                    // putIfAbsent keeps the first field seen with a given name, so a
                    // business-object field wins over a relationship field of the same name.
                    allFieldForPatternInOldConf.forEach(f->allFieldInOldConfVault1.putIfAbsent(f.getName(), f));

                    List<Field> allFieldForPatternInNewConf = new ArrayList<>();
                    List<Field> boFieldsVault2 = newConfigChecker.getBOFieldsPerVault().get(pattern2);
                    if(boFieldsVault2 != null) allFieldForPatternInNewConf.addAll(boFieldsVault2);

                    List<Field> relFieldsVault2 = newConfigChecker.getRELFieldsPerVault().get(pattern2);
                    if(relFieldsVault2 != null) allFieldForPatternInNewConf.addAll(relFieldsVault2);

                    // The merge function returns its first argument, the value already collected,
                    // so on a name clash the earlier field wins, the same rule used for the first
                    // config.
                    Map<String, Field> allFieldInNewConfVault2 = allFieldForPatternInNewConf.stream().collect(Collectors.toMap
                            (Field::getName, field -> field, (newField, oldField) -> newField));

                    // Consumes both maps: each name from the first config is removed from the
                    // second map once handled, so what remains there afterwards is only the fields
                    // the second config introduces.
                    Iterator<Map.Entry<String, Field>> it1 = allFieldInOldConfVault1.entrySet().iterator();

                    while(it1.hasNext()){
                        Map.Entry<String, Field> entry = it1.next();
                        String field1Name = entry.getKey();
                        Field field1Vault1 = entry.getValue();
                        Field field2Vault2 = allFieldInNewConfVault2.get(field1Name);

                        if(field2Vault2 == null){
                            fieldsNotExisitingInNewConf.add(field1Vault1);
                        }else if(!field1Vault1.equals(field2Vault2)){
                            Map<String, Field> changedProperties = new HashMap<String, Field>();
                            changedProperties.put("old", field1Vault1);
                            changedProperties.put("new", allFieldInNewConfVault2.remove(field1Name));
                            fieldsChangedProperties.put(field1Name, changedProperties);
                        }

                        // This removal also covers the equal case, so unchanged fields appear in
                        // none of the three lists.
                        allFieldInNewConfVault2.remove(field1Name);
                        it1.remove();
                    }

                    if(allFieldInNewConfVault2 != null){
                        fieldsIntroducedInNewConf.addAll(allFieldInNewConfVault2.values());
                    }

                    // Each section header is written even when its list is empty.
                    out.write("\n*******FIELDS INTRODUCED IN THE SECOND CONFIG***********\n\n");
                    Iterator<Field> iterator2 = fieldsIntroducedInNewConf.iterator();
                    while(iterator2.hasNext()){
                        out.write(iterator2.next().toString() + "\n\n");
                    }

                    out.write("\n*******FIELDS NOT EXIST IN THE SECOND CONFIG***********\n\n");
                    iterator2 = fieldsNotExisitingInNewConf.iterator();
                    while(iterator2.hasNext()){
                        out.write(iterator2.next().toString() + "\n\n");
                    }

                    out.write("\n*******FIELDS PROPERTIES(type,ramBased,fts) CHANGED IN THE SECOND CONFIG*******\n\n");
                    Set<String> changedPropertiesFieldSet = fieldsChangedProperties.keySet();
                    // HashMap iteration order is unspecified, so changed and introduced fields may
                    // be listed in a different order between runs.
                    for(String key: changedPropertiesFieldSet){
                        out.write("FIELD name=\"" + key + "\"\n\n");
                        out.write("old:  " + fieldsChangedProperties.get(key).get("old") + "\n");
                        out.write("new:  " + fieldsChangedProperties.get(key).get("new") + "\n\n");
                    }
                }
            }
        }

        // OutputStreamWriter buffers its output, so text reaches the file only as the buffer fills
        // or at this flush.
        out.flush();
        out.close();
    }
}
