/*
 * Runs a command-line upgrade flow for a search index. An event monitor records business object,
 * relationship and, optionally, admin changes. Its events are read back in several passes and
 * reduced to sets of ids and ACL names, which are written to a file as one JSON record per line.
 * That file is then replayed against the index through batched deletes, indexing calls and ACL
 * add/delete calls. mxMain maps the first argument to a Command and dispatches to static helpers;
 * other commands list, or remove from the index, ACLs whose names carry the upgrade prefix.
 */
package com.calnera.search.index;

import com.calnera.search.index.config.Config;
import com.calnera.search.index.config.LatticeType;
import com.calnera.search.index.impl.IndexerImpl;
import com.calnera.search.index.impl.IndexingActionXL;
import com.calnera.search.index.impl.IndexingResult;
import com.calnera.search.index.impl.IndexingUtils;
import com.calnera.search.index.impl.LatticeTypeProcessor;
import com.calnera.search.index.validate.ValidateIndexAclAddsDeletes;
import com.calnera.search.index.validate.ValidateIndexDeletes;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.db.ObjectEvent;
import matrix.db.ObjectEventList;
import matrix.db.ObjectEventMonitor;
import matrix.db.ObjectEventTypes;
import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The nested Event, SxiEventMonitor, DataRecord and BackupHandler classes are inner (non-static)
 * classes, so creating them needs an enclosing UpgradeUtils instance; that is why mxMain creates
 * one before dispatching the instance-method commands.
 */
public class UpgradeUtils {
    /**
     * Default monitor name; createEventMonitor, stopEventMonitor and deleteEventMonitor always use
     * it, and backupEvents uses it when no name argument is given.
     */
    public static final String UPGRADE_EVENT_MONITOR_NAME = "upgradeSearchEventMonitor";
    /**
     * Name prefix for upgrade ACLs; extractPrefixedAclNames appends a single * to it when listing,
     * and deletePrefixedAcls passes it as its only entry.
     */
    public static final String UPGRADE_PREFIX = "upg_";

    /**
     * Filled only by processDeleteEvents(Context, File), which replaces both sets with new empty
     * ones on every call, so ids never carry over between calls.
     */
    private Set<String> deleteBOIds = null;
    private Set<String> deleteROIds = null;

    public static final String DETAILED_LOGGER = "BaseDetailedLog";
    public static final String OVERVIEW_LOGGER = "OverviewLog";

    /**
     * BLOGGER records the full comma-joined id list of every batch sent to the index; OLOGGER
     * records parse failures and processing errors.
     */
    public static final Logger BLOGGER = LoggerFactory.getLogger(DETAILED_LOGGER);
    public static final Logger OLOGGER = LoggerFactory.getLogger(OVERVIEW_LOGGER);

    /**
     * Builds and connects its own Context as the user creator, then hands all arguments unchanged
     * to mxMain, so the commands can run outside an existing MQL session.
     */
    public static void main(String[] args) throws Exception{
        Context ctx = new Context("");
        ctx.setUser("creator");
        ctx.connect();
        System.out.println("inside the main class");
        mxMain(ctx, args);
    }
    /**
     * Runs the upgrade command given as the first argument.
     *
     * @param ctx MQL context
     * @param args command name followed by its arguments
     * @throws Exception
     */
    public static void mxMain(Context ctx, String[] args) throws Exception {

        // With no arguments the help text is printed and nothing else runs, rather than failing on
        // args[0].
        if(args.length == 0){
            System.out.println("No command provided. Please refer to the Help documentation for using the commands.");
            printDocumentation(ctx);
            return;
        }
        UpgradeUtils upgradeUtils;
        final Command cmd;
        // Command names are matched case-insensitively; an unknown name prints the exception
        // message and returns without running anything.
        try {
            cmd = Command.fromString(args[0]);
        } catch (IllegalArgumentException e) {
            System.out.println(e.getMessage());
            return;
        }

        upgradeUtils = new UpgradeUtils();
        String filePath;
        switch(cmd)
        {
            case CREATE_EVENT_MONITOR:
                // Config.getInstance(ctx) supplies the exclude lists and the security flags that
                // decide which events the new monitor records.
                createUpgradeSearchEventMonitor(ctx, Config.getInstance(ctx), UPGRADE_EVENT_MONITOR_NAME);
                break;
            case STOP_EVENT_MONITOR:
                // Like deleteEventMonitor, this always acts on the default upgrade monitor; any
                // extra arguments are ignored.
                stopUpgradeSearchEventMonitor(ctx, UPGRADE_EVENT_MONITOR_NAME);
                break;
            case BACKUP_EVENTS:
                final String eventMonitorName;
                // One argument backs up the default upgrade monitor; with two, the name must equal
                // the configured monitor name, so only these two monitors can be backed up; any
                // other count throws.
                if(args.length == 1) {
                    eventMonitorName = UPGRADE_EVENT_MONITOR_NAME;
                }
                else if(args.length == 2)
                {
                    eventMonitorName = args[1];
                    if(!eventMonitorName.equals(Config.getEventMonitorName(ctx))){
                        throw new IllegalArgumentException("Invalid event monitor name. Please pass " + Config.getEventMonitorName(ctx) + " as the argument for the command.");
                    }
                }
                else {
                    throw new IllegalArgumentException("Incorrect/Invalid arguments passed. Please refer to the Help documentation for using the commands.");
                }
                System.out.println("Backing Events from event monitor " + eventMonitorName);
                try {
                    // The millisecond timestamp keeps each run's file name distinct, e.g.
                    // upgradeSearchEventMonitor_EventsRaw_<millis>.txt, so an earlier backup is
                    // not overwritten.
                    String rawFileName = eventMonitorName + "_EventsRaw_" + System.currentTimeMillis() + ".txt";
                    File rawFile = IndexingUtils.createFile(ctx, "sxi", "upgrade", rawFileName);
                    // The backup runs before the stop check, so a still-running monitor is backed
                    // up anyway and the check only prints a reminder afterwards.
                    upgradeUtils.backUpDataForRepair(ctx, eventMonitorName, rawFile.getCanonicalPath());
                    boolean eEventMonitorStopped = isEventMonitorStopped(ctx, eventMonitorName);
                    if(!eEventMonitorStopped){
                        System.out.println(eventMonitorName + " eventMonitor might still be running. Please consider running stopEventMonitor command.");
                    }
                } catch (IOException e) {
                    // Only file creation or path resolution reaches this catch; a MatrixException
                    // from the backup propagates out of mxMain, and write errors inside it arrive
                    // as RuntimeException.
                    System.err.println("Error creating raw file: " + e.getMessage());
                }
                break;
            case PROCESS_EVENTS:
                // Exactly one path argument is required: the JSON-lines file written by
                // backupEvents, read by crawlBackedEventsFromFile.
                if(args.length == 2) {
                    filePath = args[1];
                    File dumpFile2 = new File(filePath);
                    System.out.println("Raw Event Data file path is: " + dumpFile2.getCanonicalPath());
                    upgradeUtils.crawlBackedEventsFromFile(ctx, Config.getEventMonitorName(ctx), dumpFile2);
                }
                else{
                    System.out.println("Invalid number of arguments. File location not passed into command.");
                }
                break;
            case DELETE_EVENT_MONITOR:
                deleteUpgradeSearchEventMonitor(ctx, UPGRADE_EVENT_MONITOR_NAME);
                break;
            case GATHER_PREFIXED_ACL_NAMES:
                try {
                    String aclFileName = "aclNames" + "_" + System.currentTimeMillis() + ".txt";
                    String prefix = UPGRADE_PREFIX;
                    File aclFile = IndexingUtils.createFile(ctx, "sxi", "upgrade", aclFileName);
                    // Writes one trimmed access-list name per line, the same layout deleteAcls
                    // reads back.
                    extractPrefixedAclNames(ctx, prefix, aclFile.getCanonicalPath());
                } catch (IOException e) {
                    System.err.println("Error creating raw file: " + e.getMessage());
                }
                break;
            case DELETE_ACLS:
                // Requires exactly one path argument naming a file with one ACL name per line.
                if(args.length == 2){
                    filePath = args[1];
                    File aclsFile = new File(filePath);
                    System.out.println("Raw Event Data file path is: " + aclsFile.getCanonicalPath());
                    deleteAcls(ctx,aclsFile);
                }
                else{
                    System.out.println("Invalid number of arguments. File location not passed into command.");
                }
                break;
            case DELETE_ALL_PREFIXED_ACLS:
                // Unlike deleteAcls, this sends the prefix itself as the single entry, with an
                // empty tenant string and the delete flag set.
                deletePrefixedAcls(ctx);
                break;
            // HELP shares the default branch; default itself is not reached from mxMain, because
            // fromString throws for any unrecognised name.
            case HELP:
            default:
                printDocumentation(ctx);
                break;
        }
    }



    /**
     * Rebuilds the monitor from scratch: an existing monitor with the same name is deleted first,
     * so the new one holds only the event list and filters set here. It returns true only when the
     * initial add command printed output; the later mod and filter commands do not affect the
     * result.
     */
    private static boolean createUpgradeSearchEventMonitor(Context ctx, Config config, String monName) throws MatrixException{

        boolean ret = false;
        int nCt = 0;
        if(upgradeSearchEventMonitorExist(ctx, monName))
            deleteUpgradeSearchEventMonitor(ctx,monName);

        // The monitor is created with only bus delete and rel delete events; every other event is
        // appended by the single mod command built below.
        String cmd = IndexingUtils.runCommand(ctx, "add eventmonitor $1 event bus delete event rel delete;", new String[] {monName});
        if(cmd.length() > 0)
            ret = true;

        // types excluded from indexing
        List<String> businessObjectTypes = config.indexedVaults()[0].excludeBOTypes;
        List<String> relationshipTypes  = config.indexedVaults()[0].excludeRelTypes;

        StringBuilder s = new StringBuilder();
        s.append("mod eventmonitor '$1'");
        s.append(" add event businessobject add");
        s.append(" add event businessobject modify");
        s.append(" add event businessobject bestsofar");
        s.append(" add event businessobject custom");

        s.append(" add event relationship add");
        s.append(" add event relationship modify");
        s.append(" add event relationship bestsofar");
        s.append(" add event relationship modifyfrom");
        s.append(" add event relationship modifyto");
        s.append(" add event relationship custom");

        // The obsoleteov events and the admin add/modify/delete events are recorded only when
        // indexed security and event-based ACL crawling are both enabled.
        if(config.isUseIndexedSecurity() && Config.useEventBasedAclCrawling())
        {
            s.append(" add event businessobject obsoleteov");
            s.append(" add event relationship obsoleteov");

            s.append(" add event admin add");
            s.append(" add event admin modify");
            s.append(" add event admin delete");
        }

        // All event additions go in one MQL call with the monitor name bound to $1.
        IndexingUtils.runCommand(ctx, s.toString(), new String[] {monName});

        for(String businessObjectType: businessObjectTypes) {
            IndexingUtils.runCommand(ctx, "mod eventmonitor '$1' filter businesstype exclude $2", new String[] {monName,businessObjectType.trim()});
        }

        for(String relType: relationshipTypes ) {
            IndexingUtils.runCommand(ctx, "mod eventmonitor '$1' filter relationshiptype exclude $2", new String[] {monName, relType.trim()});
        }

        // Success is only printed when a follow-up list finds the monitor; if it is missing,
        // nothing is printed and the return value still reflects the add command.
        if(upgradeSearchEventMonitorExist(ctx, monName)) {
            System.out.println("creation of eventMonitor " + monName + " successful");
        }

        return ret;
    }

    @Deprecated
    public static void dumpEventsFromEventMonitorToFile(Context ctx, String eventMonitorName, String dumpFileFullPath) throws MatrixException{
        IndexingUtils.runCommand(ctx,"pri eventmonitor $1 select $2 dump output $3", new String[]{eventMonitorName,"events", dumpFileFullPath});
    }

    /**
     * Removes all business object and relationship events but leaves any admin events in place;
     * isEventMonitorStopped checks for exactly these two event kinds.
     */
    public static void stopUpgradeSearchEventMonitor(Context ctx, String monName) throws MatrixException{

        // stop the event monitor by removing all of its business object and relationship events
        IndexingUtils.runCommand(ctx, "mod eventmonitor $1 remove event businessobject $2", new String[] {monName, "all"});
        IndexingUtils.runCommand(ctx, "mod eventmonitor $1 remove event relationship $2", new String[] {monName, "all"});
    }
    public static void deleteUpgradeSearchEventMonitor(Context ctx, String monName) throws MatrixException{

        // The existence check afterwards only controls the success message; a failed delete
        // surfaces as a MatrixException from the command.
        IndexingUtils.runCommand(ctx, "delete eventmonitor $1", new String[] {monName});

        if(!upgradeSearchEventMonitorExist(ctx, monName)) {
            System.out.println("deletion of eventMonitor " + monName + " successful");
        }
    }

    // check if the event monitor exists
    public static boolean upgradeSearchEventMonitorExist(Context ctx, String monName) throws MatrixException{
        boolean v = false;
        String s = IndexingUtils.runCommand(ctx, "list eventmonitor $1 select $2 dump $3", new String[] {monName, "name", "|"});
        if(s.length() > 0)
            v = true;
        return v;
    }

    /**
     * Collects the deleted business object and relationship ids from an event dump file.
     *
     * @param ctx MQL context
     * @param eventsDumpFile event dump file
     */
    @Deprecated
    public void processDeleteEvents(Context ctx, File eventsDumpFile) {

        Boolean deleteOnly = true;
        deleteBOIds = new HashSet<String>();
        IndexingResult deleteBOResult = null;
        deleteROIds = new HashSet<String>();
        IndexingResult deleteROResult = null;
        String rec = "";
        try (BufferedReader reader = new BufferedReader(new FileReader(eventsDumpFile))) {
            String line;
            while ((line = reader.readLine()) != null) {
                Event e = new Event(line);
                if(e.getEvent().equals(Event.BO_DELETE) && !e.getVault().equals(Event.ADMIN_VAULT)){
                    deleteBOIds.add(e.getPhysicalId().trim());
                }
                else if(e.getEvent().equals(Event.RO_DELETE) && !e.getVault().equals(Event.ADMIN_VAULT)){ // This is for ROs
                    deleteROIds.add(e.getPhysicalId());
                }
            }
        } catch (IOException e) {
            System.out.println("Error occurred while reading the file: " + e.getMessage());
        }

        if(!deleteOnly) {
            try {
                IndexingActionXL indexingActionXL = new IndexingActionXL(ctx, Config.getInstance(ctx));
                deleteBOResult = indexingActionXL.processDeletesWithPhids(new LatticeTypeProcessor(true), deleteBOIds.toArray(new String[deleteBOIds.size()]));
                deleteROResult = indexingActionXL.processDeletesWithPhids(new LatticeTypeProcessor(false), deleteROIds.toArray(new String[deleteROIds.size()]));
            } catch (MatrixException ex) {
                throw new RuntimeException(ex);
            }
            finally {
                if (deleteBOResult.isErrorsFound())
                    System.out.println("Errors found while processing BO deletes");
                if (deleteROResult.isErrorsFound())
                    System.out.println("Errors found while processing RO deletes");
            }
        }
    }
    @Deprecated
    public Boolean processEvents(Context ctx, File eventsDumpFile) {
        IndexerImpl indexerImpl = new IndexerImpl();
        Set<String> delBOIds = new HashSet<String>();
        Set<String> delROIds = new HashSet<String>();
        Set<String> addModBOIds = new HashSet<String>();
        Set<String> addModROIds = new HashSet<String>();
        Set<String> aclIds = new HashSet<String>();

        try (BufferedReader reader = new BufferedReader(new FileReader(eventsDumpFile))) {
            String line;
            int processBatchCount = 0;
            String output = "";
            while ((line = reader.readLine()) != null) {
                // Create Event object from each line and add it to the set matching its event type
                if(line.isEmpty())
                    continue;
                Event e = new Event(line);
                if(!e.getVault().equals(Event.ADMIN_VAULT)) {
                    // Any event name containing businessobject other than the exact bus delete is
                    // treated as an add or modify.
                    if (e.getEvent().contains("businessobject")) {
                        if (e.getEvent().equals(Event.BO_DELETE)) {
                            delBOIds.add(e.getPhysicalId());
                        } else {
                            addModBOIds.add(e.getPhysicalId());
                            try {
                                // this may fail if the obj is gone
                                output = IndexingUtils.runCommand(ctx, "pri bus $1 select $2 $3 dump $4", new String[]{e.getPhysicalId(), "iov", "dov", "|"});
                            }catch (Exception ex)
                            {
                                System.out.println(ex.getMessage());
                            }
                            // The dump uses | as separator, so iov and dov arrive joined in one
                            // string; e.g. "a|b" adds a and b as separate entries.
                            String[] s = output.split("\\|");
                            for (String st : s)
                                aclIds.add(st);
                        }
                    } else if (e.getEvent().equals(Event.RO_DELETE)) {
                        delROIds.add(e.getPhysicalId());
                    } else { // This is for ROs
                        addModROIds.add(e.getPhysicalId());
                        try {
                            // this may fail if the obj is gone
                            output = IndexingUtils.runCommand(ctx, "pri connection $1 select $2 $3 dump $4", new String[]{e.getPhysicalId(), "iov", "dov", "|"});
                        }catch (Exception ex)
                        {
                            System.out.println(ex.getMessage());
                        }
                        String[] s = output.split("\\|");
                        for (String st : s)
                            aclIds.add(st);
                    }
                }
                // Process current batch and clear out hashsets for next batch.
                if (processBatchCount == 50000) {
                    if (delBOIds.size() > 0) {
                        // process deletes first
                        ValidateIndexDeletes.deleteObjects(ctx, Config.getTenant(ctx), new ArrayList<String>(delBOIds), true);
                        delBOIds.clear();
                    }
                    if (delROIds.size() > 0) {
                        ValidateIndexDeletes.deleteObjects(ctx, Config.getTenant(ctx), new ArrayList<String>(delROIds), false);
                        delROIds.clear();
                    }
                    if (addModBOIds.size() > 0) {
                        indexerImpl.index(ctx, addModBOIds.toArray(new String[0]), null, true);
                        addModBOIds.clear();
                    }
                    if (addModROIds.size() > 0) {
                        indexerImpl.index(ctx, null, addModROIds.toArray(new String[0]), false);
                        addModROIds.clear();
                    }
                }
                processBatchCount++;
            }

            //final output of remaining records
            if (delBOIds.size() > 0) {
                // process deletes first
                ValidateIndexDeletes.deleteObjects(ctx, Config.getTenant(ctx), new ArrayList<String>(delBOIds), true);
            }
            if (delROIds.size() > 0) {
                ValidateIndexDeletes.deleteObjects(ctx, Config.getTenant(ctx), new ArrayList<String>(delROIds), false);
            }
            if (addModBOIds.size() > 0) {
                indexerImpl.index(ctx, addModBOIds.toArray(new String[0]), null, true);
            }
            if (addModROIds.size() > 0) {
                indexerImpl.index(ctx, null, addModROIds.toArray(new String[0]), false);
            }
        } catch (IOException e) {
            System.out.println("Error occurred while reading the file: " + e.getMessage());
        } catch (MatrixException e) {
            throw new RuntimeException(e);
        }
        // The ACL names go through addDeleteAcls with the delete flag false, and only after all
        // objects are written to the index.
        if(aclIds.size() > 0){
            ValidateIndexAclAddsDeletes val = new ValidateIndexAclAddsDeletes();
            try {
                val.addDeleteAcls(ctx,Config.getTenant(ctx),new ArrayList<String>(aclIds),false);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return true;
    }

    /**
     * Treats the monitor as running only when its printed event list is non-empty and mentions
     * both businessobject and relationship; any other output, including a list with only admin
     * events, counts as stopped. An MQL failure is printed and rethrown as a RuntimeException.
     */
    public static boolean isEventMonitorStopped(Context ctx, String eventMonitorName) {
        boolean ret = true;
        try {
            String output = IndexingUtils.runCommand(ctx, "print eventmonitor $1 select $2 dump", new String[]{eventMonitorName, "event"});
            if((output.length() > 0) && (output.indexOf("businessobject") >= 0) && (output.indexOf("relationship") >= 0))
                ret = false;
        } catch (MatrixException e) {
            System.out.println("Error Printing eventmonitor: " + eventMonitorName);
            throw new RuntimeException(e);
        }
        return ret;
    }

    public static void indexBOs(Context ctx, File dumpFile){
        // not implemented
    }

    public static void indexROs(Context ctx, File dumpFile){
        // not implemented
    }

    /**
     * Reads one ACL name per line, trimming each and skipping empty lines, and sends them all in a
     * single addDeleteAcls call with the configured tenant and the delete flag set. An empty file
     * sends nothing. Open and read errors are rethrown as RuntimeException.
     */
    public static void deleteAcls(Context ctx, File allDumpFile ){
        try (BufferedReader reader = new BufferedReader(new FileReader(allDumpFile))) {
            String line;
            List<String> acls = new ArrayList<String>();
            while ((line = reader.readLine()) != null) {
                if(line.length() > 0)
                    acls.add(line.trim());
            }
            if(acls.size() > 0)
                new ValidateIndexAclAddsDeletes().addDeleteAcls(ctx, Config.getTenant(ctx), new ArrayList<String>(acls),true);
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static void deletePrefixedAcls(Context ctx){
        List<String> aclList = new ArrayList<String>();
        aclList.add(UPGRADE_PREFIX);
        new ValidateIndexAclAddsDeletes().addDeleteAcls(ctx,"",aclList, true);
    }

    /**
     * Lists access lists whose names start with prefix by passing the wildcard pattern as the MQL
     * argument, e.g. upg_ becomes upg_*. Each returned line is written trimmed on its own line,
     * and the output file is replaced if it exists. IO and MQL errors are rethrown as
     * RuntimeException.
     */
    public static void extractPrefixedAclNames(Context ctx, String prefix, String aclFile) {
        try (BufferedWriter bwr = new BufferedWriter(new FileWriter(aclFile))) {

            // Execute MQL command to list all access list objects with the given prefix
            String command = "list accesslist $1";
            Reader result = MQLCommand.runCommandStream(ctx, command, prefix + "*");

            // Read the result and write each name to the file
            BufferedReader reader = new BufferedReader(result);
            String line;
            while ((line = reader.readLine()) != null) {
                bwr.write(line.trim());
                bwr.newLine();
            }
            // Close the reader
            reader.close();
            result.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (MatrixException e) {
            throw new RuntimeException(e);
        }
    }

    @Deprecated
    class Event {
        public static final String BO_DELETE = "businessobject delete";
        public static final String RO_DELETE = "relationship delete";
        public static final String ADMIN_VAULT = "eService Administration";
        private String date;
        private String event;
        private String vault;
        private String oid;

        private String physicalId;
        private String majorid;
        private String sequence;

        Event(String rec)
        {
            String[] fields = rec.split("\\|");
            // Any count other than eight fields throws, so an empty or malformed line stops the
            // caller's read loop; the eighth field is accepted but not stored.
            if(fields.length != 8)
                throw new RuntimeException("Invalid event line: " + rec + "\n Expected 7 columns, found " + fields.length);

            this.date = fields[0].trim();
            this.event = fields[1].trim();
            this.vault = fields[2].trim();
            this.oid = fields[3].trim();
            this.physicalId = fields[4].trim();
            this.majorid = fields[5].trim();
            this.sequence = fields[6].trim();
        }
        /**
         * Takes values already split out and stores them without trimming, unlike the line-parsing
         * constructor.
         */
        Event(String date, String event, String vault, String oid, String physicalId, String majorId, String sequence)
        {
            this.date = date;
            this.event = event;
            this.vault = vault;
            this.oid = oid;
            this.physicalId = physicalId;
            this.majorid = majorId;
            this.sequence = sequence;
        }
        public String getEvent(){return event;}

        public String getVault(){return vault;}

        public String getPhysicalId(){return physicalId;}
    }

    /**
     * Reads the data records backed up from the event monitor and pushes them to the index.
     *
     * @param ctx MQL context
     * @param eventMonitorName eventmonitor name
     * @param eventsDumpFile file with the backed up data records
     * @return always true
     */
    public Boolean crawlBackedEventsFromFile(Context ctx, String eventMonitorName, File eventsDumpFile) {
        IndexerImpl indexerImpl = new IndexerImpl();
        Set<String> delBOIds = new HashSet<>();
        Set<String> delCOIds = new HashSet<>();
        Set<String> addModBOIds = new HashSet<>();
        Set<String> addModCOIds = new HashSet<>();
        Set<String> addModAclIds = new HashSet<>();
        Set<String> delAclIds = new HashSet<>();

        try (BufferedReader reader = new BufferedReader(new FileReader(eventsDumpFile))) {
            String line;
            int processBatchCount = 0;
            String output = "";
            while ((line = reader.readLine()) != null) {
                // Create a data record from each line and add it to the set matching its type and event
                if(line.isEmpty())
                    continue;
                // parseDataRecord returns null for invalid JSON, a missing field or an unknown
                // enum name, and such lines are skipped rather than stopping the read.
                DataRecord dataRecord = parseDataRecord(line);
                if (dataRecord == null)
                    continue;

                if (dataRecord.isBO()) {
                    if (dataRecord.isDeleteEvent()) {
                        delBOIds.add(dataRecord.getId());
                    } else {
                        try {
                            // this may fail if the obj is gone - if so we need to delete it from the index
                            output = IndexingUtils.runCommand(ctx, "pri bus $1 select $2 $3 dump $4", new String[]{dataRecord.getId(), "iov", "dov", "|"});
                            // the object still exists, so treat it as an add/mod
                            addModBOIds.add(dataRecord.getId());
                        }catch (Exception ex)
                        {
                            // A failed print means the object could not be read, so its id moves
                            // to the delete set; it was never added to addModBOIds, because that
                            // add comes after the print.
                            delBOIds.add(dataRecord.getId());
                            System.out.println(ex.getMessage());
                        }
                        // Splitting on | gives one entry per printed value; e.g. "x|y" adds x and
                        // y to the ACL add set.
                        String[] s = output.split("\\|");
                        for (String st : s)
                            addModAclIds.add(st);
                    }
                } else if (dataRecord.isCO()) {
                    if (dataRecord.isDeleteEvent()) {
                        delCOIds.add(dataRecord.getId());
                    } else {
                        try {
                            // this may fail if the obj is gone - if so we need to delete it from the index
                            output = IndexingUtils.runCommand(ctx, "pri connection $1 select $2 $3 dump $4", new String[]{dataRecord.getId(), "iov", "dov", "|"});
                            addModCOIds.add(dataRecord.getId());
                        }catch (Exception ex)
                        {
                            // As for business objects, an unreadable connection is routed to
                            // deletion instead of indexing.
                            delCOIds.add(dataRecord.getId());
                            System.out.println(ex.getMessage());
                        }

                        // Same splitting as the business object branch, done in one addAll call.
                        addModAclIds.addAll(Arrays.asList(output.split("\\|")));
                    }
                } else if (dataRecord.isAcl()) {
                    // ACL records carry the ACL name as their id, so they are filed directly
                    // without any MQL lookup.
                    if (dataRecord.isDeleteEvent()) {
                        delAclIds.add(dataRecord.getId());
                    } else
                        addModAclIds.add(dataRecord.getId());
                }
                processBatchCount++;
            }
            // One fixed batch size for all downstream calls; e.g. 12000 ids are sent as batches of
            // 5000, 5000 and 2000.
            int batchSize = 5000;
            // remove deletes from adds
            addModBOIds.removeAll(delBOIds);
            // With the line above, this ensures that an id marked for deletion, whether from a
            // delete record or a failed print, is never also indexed; ACL names with a delete
            // record are likewise dropped from the add set.
            addModCOIds.removeAll(delCOIds);
            addModAclIds.removeAll(delAclIds);

            // process deletes first
            processDeleteEvents(ctx, delBOIds, batchSize, true);
            // Deletes run before indexing, so the index never briefly holds an object that is
            // about to be removed; the false flag marks relationship ids.
            processDeleteEvents(ctx, delCOIds, batchSize, false);

            // process adds/mods
            processAddModsEvents(ctx, addModBOIds, batchSize, true);
            // Indexing runs only after both delete passes have finished.
            processAddModsEvents(ctx, addModCOIds, batchSize, false);

            // process acls
            processAddModAcls(ctx, addModAclIds, batchSize, false);
            // ACL adds are sent first, then ACL deletes with the delete flag set.
            processAddModAcls(ctx, delAclIds, batchSize, true);

        } catch (IOException e) {
            // A read error is only printed and the method still returns true; a RuntimeException
            // from any batch call propagates instead.
            System.out.println("Error occurred while reading the file: " + e.getMessage());
        }
        return true;
    }

    /**
     * Reads one JSON object whose string fields dataType, event and id must all be present and
     * non-empty, otherwise null is returned. Values must match enum names exactly, and because
     * each enum's toString equals its name, lines written by DataRecord.toString parse back.
     * Malformed JSON or an unknown name such as acl is logged and also yields null.
     */
    public DataRecord parseDataRecord(String line){
        try (JsonReader reader = Json.createReader(new StringReader(line))) {
            JsonObject jsonObject = reader.readObject();

            // Extract values from the JSON object
            String dataType = jsonObject.getString("dataType", null);
            String event = jsonObject.getString("event", null);
            String id = jsonObject.getString("id", null);
            if (dataType == null || dataType.isEmpty() || event == null || event.isEmpty() || id == null || id.isEmpty()) {
                return null;
            }

            // Create and return a DataRecord object
            return new DataRecord(DataType.valueOf(dataType), EventCategory.valueOf(event), id);
        }
        catch (Exception e){
            OLOGGER.error("Error Parsing data record", e);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Copies the set into a list in iteration order and cuts it into consecutive slices of at most
     * batchSize ids, logging and deleting each slice in its own call. An empty set returns before
     * any work. batchSize must be positive, otherwise the loop index never moves past the end.
     */
    public void processDeleteEvents(Context ctx, Set<String> objIds, int batchSize, boolean isBusinessObject) {
            List<List<String>> batches = new ArrayList<>();
            List<String> objIdList = new ArrayList<>(objIds);
            int totalSize = objIdList.size();

            if (totalSize == 0)
                return;

            for (int i = 0; i < totalSize; i += batchSize) {
                int batchEnd = Math.min(i + batchSize, totalSize);
                // subList is only a view of objIdList, so each slice is copied into its own list.
                List<String> batch = new ArrayList<>(objIdList.subList(i, batchEnd));
                batches.add(batch);
            }

            // process each batch separately
            for (List<String> batch : batches) {
                BLOGGER.info("Deleting {} Records: {}",isBusinessObject? "BUSINESSOBJECT":"RELATIONSHIP", String.join(",", batch));
                ValidateIndexDeletes.deleteObjects(ctx, Config.getTenant(ctx), batch, isBusinessObject);
            }
    }

    /**
     * Slices the ids the same way as processDeleteEvents. Each batch goes to a new IndexerImpl
     * either as the business object array or as the relationship array, depending on the flag,
     * with the other array null. A MatrixException is logged and rethrown unchecked, so later
     * batches are not attempted.
     */
    public void processAddModsEvents(Context ctx, Set<String> objIds, int batchSize, boolean isBusinessObject) {
            // Create a list of lists (batches)
            List<List<String>> batches = new ArrayList<>();
            List<String> objIdList = new ArrayList<>(objIds);
            int totalSize = objIdList.size();

            if (totalSize == 0)
                return;

            for (int i = 0; i < totalSize; i += batchSize) {
                int batchEnd = Math.min(i + batchSize, totalSize);
                List<String> batch = new ArrayList<>(objIdList.subList(i, batchEnd));
                batches.add(batch);
            }

            // process each batch separately
            for (List<String> batch : batches) {
                IndexerImpl indexingAction = new IndexerImpl();
                String[] itemsArray = batch.toArray(new String[0]);
                try {
                    BLOGGER.info("Add/Updating {} Records: {}",isBusinessObject? "BUSINESSOBJECT":"RELATIONSHIP", String.join(",", batch));
                    indexingAction.index(ctx, isBusinessObject ? itemsArray : null, isBusinessObject ? null : itemsArray, isBusinessObject); // process the batch
                } catch (MatrixException e) {
                    OLOGGER.error("Error Processing {} Data", isBusinessObject? "BUSINESSOBJECT":"RELATIONSHIP", e);
                    throw new RuntimeException(e);
                }
            }
    }


    /**
     * Slices the ACL names like the other batch methods and passes each batch to addDeleteAcls
     * with the configured tenant and the isDelete flag. Any exception is logged and rethrown as
     * RuntimeException, which stops the remaining batches.
     */
    public void processAddModAcls(Context ctx, Set<String> objIds, int batchSize, Boolean isDelete) {
        List<List<String>> batches = new ArrayList<>();
        List<String> objIdList = new ArrayList<>(objIds);
        int totalSize = objIdList.size();

        if (totalSize == 0)
            return;

        for (int i = 0; i < totalSize; i += batchSize) {
            int batchEnd = Math.min(i + batchSize, totalSize);
            List<String> batch = new ArrayList<>(objIdList.subList(i, batchEnd));
            batches.add(batch);
        }

        for (List<String> batch : batches) {
            ValidateIndexAclAddsDeletes validateIndexAclAddsDeletes = new ValidateIndexAclAddsDeletes();
            try {
                BLOGGER.info("Add/Updating {} Records: {}","ACL", String.join(",", batch));
                validateIndexAclAddsDeletes.addDeleteAcls(ctx,Config.getTenant(ctx), batch,isDelete); // process the batch
            } catch (Exception e) {
                OLOGGER.error("Error Processing Acl Data", e);
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Event codes given to ObjectEventTypes.get; each array selects the events read in one
     * processObjectEvents pass of backUpDataForRepair.
     */
    public static final int[] BO_EVENTS = {6, 7, 3, 4, 34}; // add mod

    public static final int[] REL_EVENTS = {8, 10, 9, 12, 11, 5, 35}; // add mod

    /**
     * Read in the only unfiltered pass, whose handler takes ACL names from event details instead
     * of physical ids.
     */
    private static final int[] ACL_EVENTS = {15, 16};
    // events indicating the object was deleted
    private static final int[] BO_DELETE_EVENTS = {1};
    private static final int[] REL_DELETE_EVENTS = {2};

    /**
     * Collects the ids of the objects touched by the events of the event monitor and writes them as data records to a file.
     *
     * @param ctx MQL context
     * @param eventMonitorName eventmonitor name
     * @param toFileName file the data records are written to
     */
    public void backUpDataForRepair(Context ctx, String eventMonitorName, String toFileName) throws MatrixException {

        HashSet<String> objectIdBODeletes = new HashSet<String>();
        HashSet<String> objectIdRODeletes = new HashSet<String>();
        Set<String> objectIdBOAddModDel = new HashSet<String>();
        Set<String> objectIdROAddModDel = new HashSet<String>();
        HashSet<String> aclIds = new HashSet<String>();


        // Five separate passes over the same monitor, each with its own handler and target set;
        // deletes are gathered before adds and modifications.
        processObjectEvents(ctx, eventMonitorName, new BackupHandler(LatticeType.BUSINESSOBJECT.toString(), EventCategory.DELETE, objectIdBODeletes), BO_DELETE_EVENTS, true);
        // collect rel delete ids - Note: event monitor should ignore rels on excluded obj or rel types
        processObjectEvents(ctx, eventMonitorName, new BackupHandler(LatticeType.RELATIONSHIP.toString(), EventCategory.DELETE, objectIdRODeletes), REL_DELETE_EVENTS, true);
        processObjectEvents(ctx, eventMonitorName, new BackupHandler(LatticeType.BUSINESSOBJECT.toString(), EventCategory.ADD_MOD, objectIdBOAddModDel), BO_EVENTS, true);
        // collect rel add/mod ids
        processObjectEvents(ctx, eventMonitorName, new BackupHandler(LatticeType.RELATIONSHIP.toString(), EventCategory.ADD_MOD, objectIdROAddModDel), REL_EVENTS, true);
        // collect acl names
        processObjectEvents(ctx, eventMonitorName, new BackupHandler("acl", EventCategory.ADD_MOD, aclIds), ACL_EVENTS, false);

        // Remove deletes from adds
        objectIdBOAddModDel.removeAll(objectIdBODeletes);
        // An id that was both changed and deleted is written only as a delete; ACL names are not
        // reduced this way, so only add/modify ACL records are written.
        objectIdROAddModDel.removeAll(objectIdRODeletes);

        // Relationship ids are written with the CONNECTION data type, which
        // crawlBackedEventsFromFile reads back through isCO. The writer uses the platform default
        // charset, as does the FileReader that reads the file back.
        try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(Objects.requireNonNull(toFileName)));) {
            writeIdsToFile(writer, objectIdBODeletes, DataType.BUSINESSOBJECT, EventCategory.DELETE);
            writeIdsToFile(writer, objectIdRODeletes, DataType.CONNECTION, EventCategory.DELETE);
            writeIdsToFile(writer, objectIdBOAddModDel, DataType.BUSINESSOBJECT, EventCategory.ADD_MOD);
            writeIdsToFile(writer, objectIdROAddModDel, DataType.CONNECTION, EventCategory.ADD_MOD);
            writeIdsToFile(writer, aclIds, DataType.ACL,EventCategory.ADD_MOD);
        } catch (FileNotFoundException e) {
            OLOGGER.error("error backing event data ", e);
            throw new RuntimeException(e);
        } catch (IOException e) {
            OLOGGER.error("error backing event data ", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Runs one pass over the monitor's events on a separate frame context started in a
     * transaction. The library hands event chunks to an SxiEventMonitor wrapping the given
     * handler, and the transaction is committed if it is still active. Any failure aborts the
     * transaction, is logged and is rethrown as MatrixException, and the frame context is closed
     * in every case.
     */
    private void processObjectEvents(Context ctx, String eventMonitorName, Handler eventHandler, int[] events, boolean filtered)
            throws MatrixException {
        // The frame context name is the monitor name with EVENTMONITOR appended, e.g.
        // upgradeSearchEventMonitorEVENTMONITOR.
        Context eventContext = ctx.getFrameContext(eventMonitorName + "" + "EVENTMONITOR");
        try{
            eventContext.start(true);
            String[] indexedBusinessTypes = {};
            String[] indexedRelationshipTypes = {};
            SxiEventMonitor monitor = new SxiEventMonitor(eventContext, eventHandler);

            ObjectEventTypes eventTypes = ObjectEventTypes.get(events);

            boolean fFiltered = true;
            fFiltered = filtered;

            // The filtered flag from the caller is the only argument that changes between passes,
            // apart from the event types and the handler.
            ObjectEventMonitor.processObjectEvents(eventContext, eventMonitorName, "*", eventTypes.getObjects(), eventTypes.getEvents(),
                    indexedBusinessTypes, indexedRelationshipTypes, true, fFiltered, false, 50000, monitor,
                    false);
            if(eventContext.isTransactionActive())
                eventContext.commitWithCheck();
        }catch (Exception e){
            OLOGGER.error("Error Processing object events ", e);
            eventContext.abort();
            throw new MatrixException(e);
        }finally {
            eventContext.close();
        }
    }

    /**
     * Collects non-empty physical ids in list order, skipping null events; a null list gives an
     * empty list. Duplicates are kept here and collapse in the handler's set.
     */
    private List<String> retrievePhysicalIdsFromObjectEvents(ObjectEventList objectEventList) {
        List<String> physicalIds = new ArrayList<>();
        if (objectEventList != null) {
            for (int i = 0; i < objectEventList.size(); i++) {
                ObjectEvent event = (ObjectEvent) objectEventList.getElement(i);
                if (event != null) {
                    String physicalId = event.getPhysicalId();
                    if (physicalId != null && !physicalId.isEmpty()) {
                        physicalIds.add(physicalId);
                    }
                }
            }
        }
        return physicalIds;
    }
    /**
     * Takes one ACL name from each event's details text through parseMonitorDetails and drops
     * events without a match; duplicate names collapse in the returned set.
     */
    private Set<String> retrieveAclNamesFromObjectEvents(ObjectEventList objectEventList) {
        Set<String> aclNames = new HashSet<>();
        if (objectEventList != null) {
            for (int i = 0; i < objectEventList.size(); i++) {
                ObjectEvent event = (ObjectEvent) objectEventList.getElement(i);
                if (event != null) {
                    String aclName = parseMonitorDetails(event.getDetails());
                    if (aclName != null && !aclName.isEmpty()) {
                        aclNames.add(aclName);
                    }
                }
            }
        }
        return aclNames;
    }

    /**
     * Returns the first angle-bracketed hex token in the text with the brackets kept, e.g. "x
     * <0x1aF> y" gives <0x1aF>; text without such a token gives null. The pattern is compiled
     * again on each call.
     */
    public static String parseMonitorDetails(String monitorDetails) {
        // Regular expression pattern to match ACL name
        String aclPattern = "<(0x[0-9a-fA-F]+)>";
        Pattern pattern = Pattern.compile(aclPattern);
        Matcher matcher = pattern.matcher(monitorDetails);

        // Find the matched ACL name
        if (matcher.find()) {
            return matcher.group(0); // Return the whole match, including the angle brackets
        }
        return null; // Return null if ACL is not found
    }

    /**
     * Each DataRecord.toString already ends with a newline, so the records land one per line; ids
     * are trimmed as they are written.
     */
    private void writeIdsToFile(OutputStreamWriter writer, Set<String> ids, DataType dataType, EventCategory eventCategoryType) throws IOException {
        for (String id : ids) {
            DataRecord dataRecord = new DataRecord(dataType, eventCategoryType, id);
            writer.write(dataRecord.toString());
        }
    }

    /**
     * Adapter that passes each event chunk from ObjectEventMonitor.processObjectEvents to the
     * handler and reports back to the library whether the chunk succeeded.
     */
    class SxiEventMonitor implements ObjectEventMonitor.objectEventProcessor {
        private final Context _context;
        private final Handler  _handler;

        SxiEventMonitor(Context context, Handler handler) {
            _context  = context;
            _handler  = handler;
        }

        /**
         * A chunk counts as failed when the handler throws or returns null; the failure is logged
         * and false is returned. BackupHandler always returns the chunk size as text, so with it
         * only an exception marks a chunk as failed.
         */
        public boolean processChunk(Context ctx, ObjectEventList objectEvents) {
            boolean hasErrors = false;
            try {
                String errorMessage = _handler.doIt(objectEvents);
                if (Objects.isNull(errorMessage)) {
                    hasErrors = true;
                }
            } catch (Exception e) {
                hasErrors = true;
            }
            if (hasErrors) {
                OLOGGER.error("An error happened while processing a chunk");
            }
            return !hasErrors;
        }

        /**
         * Prints the handler's type and category once the pass ends, e.g. "Backing up events of
         * acls ADD_MOD done!".
         */
        public void done(Context ctx) {
            System.out.println("Backing up events of " + _handler.getLatticeType() + "s " + _handler.getEventCategoryType() + " done!");
        }

        /**
         * Delegates to the handler; BackupHandler always returns true.
         */
        public boolean purgeAll() {
            return _handler.purge();
        }
    }

    /**
     * toString returns the same text as the constant name, so records written with it parse back
     * with valueOf.
     */
    public enum EventCategory{
        ADD_MOD("ADD_MOD"),
        DELETE("DELETE");

        private String event;
        EventCategory(String event) {
            this.event = event;
        }

        @Override
        public String toString() {
            return this.event;
        }
    }

    /**
     * As with EventCategory, toString matches the constant name, which parseDataRecord relies on
     * when calling valueOf.
     */
    public enum DataType{
        BUSINESSOBJECT("BUSINESSOBJECT"),
        CONNECTION("CONNECTION"),
        ACL("ACL");

        private String dataType;
        DataType(String dataType) {
            this.dataType = dataType;
        }

        @Override
        public String toString() {
            return this.dataType;
        }
    }

    /**
     * Inner class, so it can only be created from an UpgradeUtils instance; parseDataRecord and
     * writeIdsToFile are instance methods for that reason.
     */
    public class DataRecord {
        private final DataType dataType;
        private final EventCategory event;
        private final String id;

        // Constructor
        public DataRecord(DataType dataType, EventCategory event, String id) {
            this.dataType = dataType;
            this.event = event;
            this.id = id;
        }

        // Getters
        public boolean isBO() {
            return dataType.equals(DataType.BUSINESSOBJECT);
        }

        public boolean isCO() {
            return dataType.equals(DataType.CONNECTION);
        }

        public boolean isAcl() {
            return dataType.equals(DataType.ACL);
        }

        public boolean isAddModEvent() {
            return event.equals(EventCategory.ADD_MOD);
        }

        public boolean isDeleteEvent() {
            return event.equals(EventCategory.DELETE);
        }

        public String getId() {
            return id;
        }

        // One JSON object per line
        @Override
        public String toString() {
            // Example: ACL, ADD_MOD and id " x " give {"dataType": "ACL","event": "ADD_MOD","id":
            // "x"} followed by a newline, which is the shape parseDataRecord reads.
            return "{" +
                    "\"dataType\": \"" + dataType.toString() + "\"" +
                    ",\"event\": \"" + event.toString() + "\"" +
                    ",\"id\": \"" + id.trim() + "\"" +
                    "}\n";
        }
    }

    /**
     * Contract between SxiEventMonitor and a chunk consumer: doIt returns null to signal a failed
     * chunk, and the two getters only feed the completion message.
     */
    interface Handler {
        public String doIt(ObjectEventList objectEvents);
        boolean purge();
        String getLatticeType();
        String getEventCategoryType();
    }

    /**
     * Accumulates ids into a set owned by the caller across all chunks of one pass, and
     * backUpDataForRepair reads that set after the pass. The lattice type acl switches from
     * physical ids to names parsed from event details.
     */
    final class BackupHandler implements Handler {
        private Set<String> objIds;
        private String latticeType;
        private EventCategory eventCategoryType;

        BackupHandler(String latticeType, EventCategory eventCategoryType, Set<String> objIds) {
            this.objIds = objIds;
            this.latticeType = latticeType;
            this.eventCategoryType = eventCategoryType;
        }

        @Override
        public String doIt(ObjectEventList objectEvents) {
            int oeiListSize = 0;
            // oeiListSize stays 0 for a null or empty chunk, so the returned text is "0" and never
            // null.
            if(objectEvents != null && !objectEvents.isEmpty())
                oeiListSize = objectEvents.size();
            if(latticeType.equals("acl"))
                objIds.addAll(retrieveAclNamesFromObjectEvents(objectEvents));
            else
                objIds.addAll(retrievePhysicalIdsFromObjectEvents(objectEvents));
            System.out.println("Backing events batch count:" + objectEvents.size());
            return String.valueOf(oeiListSize);
        }

        @Override
        public boolean purge() {
            return true;
        }

        @Override
        public String getLatticeType() {
            return latticeType;
        }

        @Override
        public String getEventCategoryType() {
            return eventCategoryType.toString();
        }
    }

    /**
     * The constant names are not what users type; fromString maps the lowercased camel-case
     * command words onto them.
     */
    public enum Command {
        CREATE_EVENT_MONITOR,
        STOP_EVENT_MONITOR,
        BACKUP_EVENTS,
        PROCESS_EVENTS,
        DELETE_EVENT_MONITOR,
        GATHER_PREFIXED_ACL_NAMES,
        DELETE_ACLS,
        DELETE_ALL_PREFIXED_ACLS,
        HELP;

        public static Command fromString(String command) {
            // Input is lowercased first, e.g. BackupEvents maps to BACKUP_EVENTS; help, -help and
            // -h all map to HELP.
            switch (command.toLowerCase()) {
                case "createeventmonitor":
                    return CREATE_EVENT_MONITOR;
                case "stopeventmonitor":
                    return STOP_EVENT_MONITOR;
                case "backupevents":
                    return BACKUP_EVENTS;
                case "processevents":
                    return PROCESS_EVENTS;
                case "deleteeventmonitor":
                    return DELETE_EVENT_MONITOR;
                case "gatherprefixedaclnames":
                    return GATHER_PREFIXED_ACL_NAMES;
                case "deleteacls":
                    return DELETE_ACLS;
                case "deleteallprefixedacls":
                    return DELETE_ALL_PREFIXED_ACLS;
                case "help":
                case "-help":
                case "-h":
                    return HELP;
                default:
                    throw new IllegalArgumentException("Invalid command: " + command);
            }
        }
    }

    /**
     * ctx is needed only to show the configured monitor name in entry 4, so printing the help can
     * itself throw a MatrixException.
     */
    public static void printDocumentation(Context ctx) throws MatrixException {
        System.out.println("Help documentation for using the commands:");
        System.out.println("\nExample Command Execution:");
        System.out.println("MQL> java com.calnera.search.index.UpgradeUtils createEventMonitor");
        System.out.println("\t- In this example, 'createEventMonitor' is the command. All commands should be executed with similar syntax, passing any applicable additional arguments as needed.");
        System.out.println("\nCommands:");

        System.out.println("\t1. createEventMonitor");
        System.out.println("\t\t- Creates a new event monitor in production with the name: " + UPGRADE_EVENT_MONITOR_NAME);

        System.out.println("\n\t2. stopEventMonitor");
        System.out.println("\t\t- Stops the upgrade event monitor in production with the name: " + UPGRADE_EVENT_MONITOR_NAME);

        System.out.println("\n\t3. backupEvents");
        System.out.println("\t\t- Dumps events from the event monitor: " + UPGRADE_EVENT_MONITOR_NAME);
        System.out.println("\t\t- Dumped events are written to the file: <3DSpace Installation Dir>/logs/sxi/upgrade/<eventMonitorName>_EventsRaw_<timestamp>.txt");

        System.out.println("\n\t4. backupEvents " + Config.getEventMonitorName(ctx) + ";");
        System.out.println("\t\t- Dumps events from the event monitor: " + Config.getEventMonitorName(ctx));
        System.out.println("\t\t- Dumped events are written to the file: <3DSpace Installation Dir>/logs/sxi/upgrade/EventsRaw.txt");

        System.out.println("\n\t5. processEvents <filePath>;");
        System.out.println("\t\t- Parses events from the dump file and pushes data to the index. Includes add/mod/del of ROs and BOs and adds of ACLs for these objects.");

        System.out.println("\n\t6. deleteEventMonitor");
        System.out.println("\t\t- Deletes the event monitor in production with the name: " + UPGRADE_EVENT_MONITOR_NAME);

        System.out.println("\n\t7. gatherPrefixedACLNames");
        System.out.println("\t\t- Dumps ACLs whose names start with the prefix: " + UPGRADE_PREFIX);
        System.out.println("\t\t- Dumped list of ACL names is written to the file: <3DSpace Installation Dir>/logs/sxi/upgrade/aclNames.txt");
        System.out.println("\t\t- To be run on the staging environment after the baseline index is created.");

        System.out.println("\n\t8. deleteAllPrefixedAcls");
        System.out.println("\t\t- Deletes ACLs whose names start with the prefix: " + UPGRADE_PREFIX + " from the index.");
        System.out.println("\t\t- To be run on the production environment after the production security is in sync with the production database.");

        System.out.println("\n\t9. deleteAcls <filePath>;");
        System.out.println("\t\t- Deletes ACLs listed in the specified file from the index.");
        System.out.println("\t\t- To be run on the production environment after the production security is in sync with the production database, possibly in batches if the size is too large.");
    }

}
