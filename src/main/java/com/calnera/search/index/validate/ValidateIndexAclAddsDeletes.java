/*
 * Removes or rebuilds a tenant's access-list documents in the search index as a repair run. mxMain
 * reads a boolean flag and a whitespace-separated list of access-list names, and addDeleteAcls
 * sends them to deleteAcl or addAcl. deleteAcl removes documents under two prefixes per name and
 * syncs only if no delete failed. addAcl opens a push session and loads the lists through
 * fetchAccessList. It deletes their old documents, builds one document per pass with entries
 * formatted by addMetasForAccess, posts them in chunks through postAccessDocs, then waits, commits
 * a checkpoint and stops the session.
 */
package com.calnera.search.index.validate;

import com.lanvebex.search.index.processor.clazz.RuleProcessorUtil;
import com.exalead.cloudview.consolidationapi.PushAPITransformationHelpers;
import com.exalead.papi.helper.Document;
import com.exalead.papi.helper.PushAPI;
import com.exalead.papi.helper.PushAPIException;
import com.calnera.search.Log;
import com.calnera.search.index.IndexTimeStamp;
import com.calnera.search.index.config.Config;
import com.calnera.search.index.config.CrawlerConfig;
import com.calnera.search.index.helper.StampHelper;
import com.calnera.search.index.helper.StructureGraph;
import com.calnera.search.index.impl.IndexingServiceXL;
import com.calnera.search.index.impl.IndexingUtils;
import com.calnera.search.index.impl.XLSynchronizer;
import com.calnera.search.indexing.AvailableService;
import com.calnera.search.indexing.IndexingHelper;

import java.io.BufferedReader;
import java.io.StringReader;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.stream.Collectors;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.slf4j.Marker;

/**
 * Has no fields, so instances keep no state between calls and each method works only on its
 * arguments.
 */
public class ValidateIndexAclAddsDeletes {


    /**
     * This class is used to delete or add accesslists from the
     * index by running a repair script
     *
     * @param context
     * @param args&lt;0&gt; designates deletion or addition of the acls. True for deletions and false for update
     * @param args&lt;1&gt; IDs for which actions are to be performed on acls in index
     */
    public void mxMain(Context context, String...args) {
        // Starting from an empty string keeps tenant definitely assigned, so the catch message
        // below and the later messages can use it even when Config.getTenant throws.
        String tenant = "";
        try {
            tenant = Config.getTenant(context);
            // With fewer than two arguments no names were given, so the method logs and returns
            // before args[1] would be read.
            if (args == null || args.length == 0 || args.length == 1) {
                String msg = "Validate searchindex repair script was executed on tenant: " + tenant + ". There are no objects to be deleted from the index.";
                printInfo(Log.getTenantMarker(context), msg);
                return;
            }
        } catch (Exception e) {
            String msg = "On tenant: " + tenant + ", processing deletes from index failed during validate searchindex repair script execution!";
            printError(Log.getTenantMarker(context), msg, e);
        }
        // Boolean.parseBoolean gives true only for "true" in any letter case. Any other text
        // selects addition, so "TRUE" deletes while "1" or "yes" adds.
        boolean isDelete = Boolean.parseBoolean(args[0]);
        // Splits on runs of whitespace, trims and drops empty tokens. For example "  A   B "
        // becomes [A, B], while a blank args[1] splits to a single empty string that the filter
        // removes, leaving an empty list.
        List<String> aclNames = new ArrayList<>(Arrays.asList(args[1].trim().split("\\s+")))
                .stream()
                .map(String :: trim)
                .filter(s -> !s.isEmpty())
                .collect(Collectors.toList());
        // The list is empty only when args[1] held nothing but whitespace, so neither branch
        // touches the index in that case.
        if (aclNames.isEmpty()) {
            String msg = "Validate searchindex acl repair script was executed on tenant: " + tenant + ". There are no acls to be deleted/added to the index.";
            printInfo(Log.getTenantMarker(context), msg);
        } else {
            addDeleteAcls(context, tenant, aclNames, isDelete);
        }
    }

    /**
     * This method is used to add or delete accesslists from search index depending on what user wants out of
     * accesslist
     *
     * @param context
     * @param tenant
     * @param aclNames
     * @param isDelete
     */
    public void addDeleteAcls(Context context, String tenant, List<String> aclNames, boolean isDelete) {
        try {
            // Builds the service from the tenant and the context's Config. getService(context)
            // then supplies the PushAPI handle that both branches work on.
            IndexingServiceXL sis = IndexingServiceXL.makeIndexingService(tenant, Config.getInstance(context));
            if (isDelete) {
                // Performing deletion of acls
                deleteAcl(tenant, sis.getService(context), aclNames);
                String msg = "During validate searchindex repair script execution, processing of acl deletes completed successfully!";
                printInfo(Log.getTenantMarker(context), msg);
            } else {
                // Performing addition of acls
                addAcl(context, tenant, sis.getService(context), aclNames);
                String msg = "During validate searchindex repair script execution, processing of acl additions completed successfully!";
                printInfo(Log.getTenantMarker(context), msg);
            }           
        } catch (MatrixException e) {
            // On a MatrixException the requested names are joined with commas for the error line,
            // so [A, B] is logged as "A,B".
            String aclErr = aclNames.stream()
                    .map(String :: trim)
                    .collect(Collectors.joining(","));
            String msg = "On tenant: " + tenant + ", processing deletes from index failed during validate searchindex repair script execution! Error acls: {}" + aclErr;
            printError(Log.getTenantMarker(context), msg, e);
        }
    }

    /**
     * Deletes the given accesslists from the index and syncs the index
     * when all deletions succeeded
     *
     * @param tenant
     * @param ds
     * @param aclNames
     */
    public void deleteAcl(String tenant, PushAPI ds, List<String> aclNames) {
        // Records whether any name failed while the loop still goes on through the remaining
        // names, so one bad name does not stop the others.
        boolean hasErrorInDeletion = false;
        for (String uri : aclNames) {
            try {
                // Each name is removed under two prefixes, the bare name and "eno:acl:" plus the
                // name, and both calls pass true. Here the name is used exactly as given, whereas
                // addAcl appends the tenant before building its prefixes.
                ds.deleteDocumentsWithPrefix(uri, true);
                ds.deleteDocumentsWithPrefix("eno:acl:" + uri, true);
            } catch (Exception pex) {
                Log.OLOGGER.error(Log.getTenantMarker(tenant), "PAPI delete document root path exception on uri {}; tenant: {}",
                        uri, tenant, pex);
                hasErrorInDeletion = true;
            }
        }
        // A sync is issued only when every delete call returned without an exception. Otherwise
        // the summary error is printed and no sync happens.
        if (hasErrorInDeletion) {
            printError(Log.getTenantMarker(tenant),
                    "For tenant: " + tenant + ", validate searchindex acl deletes(using repair script) completed with errors." +
                            " Please review logs for specific details.");
        } else {
            printInfo(Log.getTenantMarker(tenant),
                    "For tenant: " + tenant + ", validate searchindex acl deletes(using repair script) completed successfully.");
            try {
                // A failed sync is reported, but it does not stop the completion message that
                // follows.
                ds.sync();
            } catch (PushAPIException e) {
                printError(Log.getTenantMarker(tenant),
                        "For tenant: " + tenant + ", searchindex acl delete script failed to sync after deletions of acl.", e);
            }
            printInfo(Log.getTenantMarker(tenant),
                    "For tenant: " + tenant + ", completed deletion of accesslists for tenant: " + tenant + " using repair script.");
        }
    }

    /**
     * This method adds accesslist data to searchindex CV by internally calling
     * CV push API
     *
     * @param context     Context
     * @param ds          push API of the tenant
     * @param aclNames    names of the accesslists to add
     */
    public void addAcl(Context context, String tenant, PushAPI ds, List<String> aclNames) {
        // allAcls is filled by fetchAccessList. docs is a buffer shared with postAccessDocs, which
        // clears it after each post, so it holds at most one chunk at a time.
        final List<XLSynchronizer.AccessList> allAcls = new ArrayList<>();
        final ArrayList<Document> docs = new ArrayList<Document>();
        // Counts every document built across all lists. The count drives chunked posting and
        // decides whether the final wait and checkpoint commit happen.
        int docCount = 0;
        // Declared outside the loops so the catch inside the pass loop can put the current URI in
        // its log line.
        StringBuilder docUri = null;
        // Captured before any work, so the checkpoint committed at the end carries the time this
        // run began.
        String scanStartDate = IndexTimeStamp.getCurrentIndexingTime();
        try {
            Config config = Config.getInstance(context);
            CrawlerConfig crawlerConfig = config.getCrawlerConfig();

            crawlerConfig.getNBSlices();
            // This overload takes ds as well, so the session, wait and commit calls go through the
            // same service that the deletes and posts below share.
            IndexingServiceXL sis = IndexingServiceXL.makeIndexingService(tenant, config, ds);

            // Start a new session for crawl
            sis.startPushSession(context);

            // Do deletion of accesslists from search index
            fetchAccessList(context, tenant, aclNames, allAcls);
            // Old documents are deleted first, with the tenant appended to the name. For name
            // "Foo" and tenant "t1" the prefixes are "Foot1" and "eno:acl:Foot1". A failure is
            // logged and the loop moves on.
            for (XLSynchronizer.AccessList accessList : allAcls) {
                String acluri = "eno:acl:" + accessList.getName() + tenant;
                try {
                    ds.deleteDocumentsWithPrefix(accessList.getName() + tenant, true);
                    ds.deleteDocumentsWithPrefix(acluri, true);
                } catch (Exception pex) {
                    Log.OLOGGER.error(Log.getTenantMarker(tenant), "PAPI delete document root path exception on uri {}; tenant: {}", acluri,
                            tenant, pex);
                }
            }
            // The wait happens only when some list was fetched. If waitForAllPostsToBeDone returns
            // false, the failure check and sync are skipped and the rebuild still proceeds.
            if (!allAcls.isEmpty()) {
                boolean syncResult = sis.waitForAllPostsToBeDone(context);
                if (syncResult) {
                    if (sis.isPostFailed(context)) {
                        Log.OLOGGER.error(Log.getTenantMarker(tenant), "Deletion of accesslists has failed for tenant: {}", tenant);
                        // The outer catch receives this exception, so the rebuild, the final wait
                        // and stopPushSession are all skipped. Only the closing info message still
                        // prints.
                        throw new Exception("Deletion of accesslist has failed for tenant: " + tenant);
                    }
                    ds.sync();
                    Log.OLOGGER.error(Log.getTenantMarker(tenant), "Completed validate searchindex deletion of accesslists for tenant: {}", tenant);
                }
            }
            // Use the accessList data to build the documents that go into
            // search index
            for (XLSynchronizer.AccessList accessList : allAcls) {
                int passDocCount = 0;
                String acluri = "eno:acl:" + accessList.getName() + tenant;

                // Groups entries by pass value. Read entries get an "mxreadentry" prefix so both
                // kinds share one list per pass. A show entry E1 and a read entry E2 with pass P
                // give {P: [E1, mxreadentryE2]}.
                Map<String, List<String>> passCache = new HashMap<>();
                for (XLSynchronizer.AccessInfo accessInfo : accessList.getShowAccessList()) {
                    List<String> entries = passCache.get(accessInfo.getPass());
                    if (entries == null) {
                        entries = new ArrayList<>();
                    }
                    entries.add(accessInfo.getEntry());
                    passCache.put(accessInfo.getPass(), entries);
                }
                for (XLSynchronizer.AccessInfo accessInfo : accessList.getReadAccessList()) {
                    List<String> entries = passCache.get(accessInfo.getPass());
                    if (entries == null) {
                        entries = new ArrayList<>();
                    }
                    entries.add("mxreadentry" + accessInfo.getEntry());
                    passCache.put(accessInfo.getPass(), entries);
                }
                // One document is built per distinct pass, with URI acluri + "/" + pass, such as
                // "eno:acl:Foot1/P". Because HashMap key order is not fixed, the documents are
                // built in no set order.
                Set<String> passCacheKeys = passCache.keySet();
                for (String pass : passCacheKeys) {
                    docUri = new StringBuilder(acluri).append("/").append(pass);
                    Document doc = new Document(docUri.toString(), null);
                    doc.setStamp(StampHelper.generateDocumentStamp());

                    for (String entry : passCache.get(pass)) {
                        boolean readAccesslist = false;
                        // Strips the marker added at 213 before formatting, and readAccesslist
                        // makes addMetasForAccess write mxreadentry instead of mxentry.
                        if (entry.indexOf("mxreadentry") != -1) {
                            entry = entry.substring("mxreadentry".length());
                            readAccesslist = true;
                        }
                        addMetasForAccess(doc, entry, readAccesslist);
                    }
                    // mxov holds the name or the oid. This matches fetchAccessList, which selects
                    // name under the new indexed security and oid otherwise.
                    if (Config.useNewIndexedSecurity()) {
                        doc.addMeta("mxov", accessList.getName());
                    } else {
                        doc.addMeta("mxov", accessList.getOid());
                    }

                    String originated = accessList.getOriginated();
                    // Reformats the raw date through IndexingUtils.convertDate, using the CV
                    // formatter and a formatter built from the context's normal date pattern. The
                    // same call is repeated for modified below.
                    originated = IndexingUtils.convertDate(RuleProcessorUtil.DATE_TIME_FORMATTER_CV,
                            DateTimeFormatter.ofPattern(IndexingUtils.initMxNormalDateFormat(context).toPattern()), originated,
                            RuleProcessorUtil.escapeFieldName("originated"), false);
                    doc.addMeta("originated", originated);
                    String modified = accessList.getModified();
                    modified = IndexingUtils.convertDate(RuleProcessorUtil.DATE_TIME_FORMATTER_CV,
                            DateTimeFormatter.ofPattern(IndexingUtils.initMxNormalDateFormat(context).toPattern()), modified,
                            RuleProcessorUtil.escapeFieldName("modified"), false);
                    doc.addMeta("modified", modified);
                    IndexingHelper.addEverybodySecurityToDocument(doc);

                    doc.addMeta("tenant", tenant);
                    doc.addMeta("acl", Boolean.TRUE.toString());
                    try {
                        AvailableService.makeDocumentAvailable(AvailableService.Service.ALL_ACL, doc);
                        // A pass containing "Local" is stored cut before its first "Local" and is
                        // not made available to ACL_FTS. For example "ReaderLocal" gives mxpass
                        // "Reader", while "Reader" gives mxpass "Reader" plus ACL_FTS. Any
                        // exception is logged and the document is still added.
                        if (pass.indexOf("Local") != -1) {
                            String localPass = pass.substring(0, pass.indexOf("Local"));
                            doc.addMeta("mxpass", localPass);
                        } else {
                            doc.addMeta("mxpass", pass);
                            AvailableService.makeDocumentAvailable(AvailableService.Service.ACL_FTS, doc);
                        }
                    } catch (Exception e) {
                        Log.OLOGGER.error(Log.getTenantMarker(tenant), "Failed to build acl uri (" + docUri + ") ; pass (" + pass + ")");
                    }
                    PushAPITransformationHelpers.setType(doc, StructureGraph.DocumentType.ACCESSLIST.toString());
                    docs.add(doc);
                    passDocCount++;
                    docCount++;
                    // Post Access List docs to crawler at regular intervals
                    if (docCount % crawlerConfig.getCvChunkSize() == 0) {
                        postAccessDocs(tenant, crawlerConfig, ds, docs);
                    }
                }
            }
            allAcls.clear();

            // Post remaining accesslist docs to the index
            if (!docs.isEmpty()) {
                postAccessDocs(tenant, crawlerConfig, ds, docs);
            }

            // syncResult stays false when no documents were built, which skips the checkpoint.
            // stopPushSession still runs whenever sis is not null.
            boolean syncResult = false;
            try {
                if (sis != null) {
                    if (docCount > 0) {
                        syncResult = sis.waitForAllPostsToBeDone(context);
                        if (syncResult) {
                            if (sis.isPostFailed(context)) {
                                String msg = "At least one CV post has failed while processing accesslists of tenant: " + tenant + "; Please refer to crawler logs for specific details!";
                                printError(Log.getTenantMarker(tenant), msg);
                                // This plain Exception matches neither inner catch, so it bypasses
                                // stopPushSession and reaches the outer catch.
                                throw new Exception(msg);
                            }
                            //Update checkpoints. Data can be query now.
                            sis.confirmCVDocsCommit(context, IndexingUtils.computeCheckpointPrefix(context), "accesschk_", "acl", scanStartDate);
                        }
                    }
                    sis.stopPushSession(context);
                }
            } catch (MatrixException ex) {
                Log.OLOGGER.error(Log.getTenantMarker(tenant), "For tenant: {}, unable to push internalDate document for accesslist!", tenant, ex);
            } catch (PushAPIException pex) {
                Log.OLOGGER.error(Log.getTenantMarker(tenant), "For tenant: {}, unable to stop CV session and push internalDate document for accesslist!", tenant, pex);
            }
            Log.BLOGGER.info(Log.getTenantMarker(tenant), "Completed addition of accesslists for tenant: {}", tenant);
        } catch (Exception ex) {
            printError(Log.getTenantMarker(tenant),
                    "For tenant: " + tenant + ", validate searchindex acl addition completed with errors." +
                            " Please review logs for specific details.", ex);
        }
        // Printed on every path, including after errors reported by the outer catch.
        printInfo(Log.getTenantMarker(tenant),
                "For tenant: " + tenant + ", validate searchindex acl addition has completed");
    }

    /**
     * Method collects the given accessLists using mql command, does system specific parsing and adds
     * them to allAcls as AccessList objects
     *
     * @param ctx         matrix context
     * @param tenant
     * @param allAcls     List of AccessList with complete data
     */
    public void fetchAccessList(Context ctx, String tenant, List<String> aclNames, List<XLSynchronizer.AccessList> allAcls) {
        try {
            // A null or empty list returns at once and leaves allAcls unchanged.
            if (aclNames == null || aclNames.isEmpty()) {
                return;
            }
            String mqlreturnedvalue = null;
            // The names are joined with commas into the single '$1' argument, so [A, B] becomes
            // "A,B" and one command lists them all.
            String joinedRepairscriptAccessNames = aclNames.stream().collect(Collectors.joining(","));
            // Four command variants exist. Read-access support adds access.readpass to the
            // selection, and the indexed-security setting picks name or oid as the first field.
            if (Config.isBevalreadaccess()) {
                if (Config.useNewIndexedSecurity()) {
                    mqlreturnedvalue = IndexingUtils.runCommand(ctx, "list accesslist '$1' select $2 $3 $4 $5 $6", new String[] {
                            joinedRepairscriptAccessNames, "name", "originated", "modified", "access.pass", "access.readpass" });
                } else {
                    mqlreturnedvalue = IndexingUtils.runCommand(ctx, "list accesslist '$1' select $2 $3 $4 $5 $6", new String[] {
                            joinedRepairscriptAccessNames, "oid", "originated", "modified", "access.pass", "access.readpass" });
                }
            } else {
                if (Config.useNewIndexedSecurity()) {
                    mqlreturnedvalue = IndexingUtils.runCommand(ctx, "list accesslist '$1' select $2 $3 $4 $5", new String[] {
                            joinedRepairscriptAccessNames, "name", "originated", "modified", "access.pass" });
                } else {
                    mqlreturnedvalue = IndexingUtils.runCommand(ctx, "list accesslist '$1' select $2 $3 $4 $5", new String[] {
                            joinedRepairscriptAccessNames, "oid", "originated", "modified", "access.pass" });
                }
            }
            final BufferedReader reader = new BufferedReader(new StringReader(mqlreturnedvalue));
            String readstring;
            XLSynchronizer.AccessList accessListdata = new XLSynchronizer.AccessList();

            // A line matching none of the field keys starts a new AccessList, named from the text
            // after the "accesslist" prefix, and that list is added to allAcls at once. Later
            // field lines then fill this current object.
            while ((readstring = reader.readLine()) != null) {
                // The branch order matters, since each line takes the first key it contains. For a
                // line key[E] = P, the entry is the text between the first '[' and the first ']',
                // the pass is the text after the first '=', and a pass containing "None" is
                // skipped.
                if (readstring.indexOf("access.pass") >= 0) {
                    int equalindex = readstring.indexOf("=");
                    int startindex = readstring.indexOf("[");
                    int endindex = readstring.indexOf("]");
                    String open = readstring.substring(equalindex + 1).trim();
                    if (open.indexOf("None") != -1) {
                        continue;
                    }
                    String entry = readstring.substring(startindex + 1, endindex).trim();
                    XLSynchronizer.AccessInfo accInfo = new XLSynchronizer.AccessInfo(open, entry);
                    accessListdata.getShowAccessList().add(accInfo);
                } else if (readstring.indexOf("access.readpass") >= 0) {
                    int equalindex = readstring.indexOf("=");
                    int startindex = readstring.indexOf("[");
                    int endindex = readstring.indexOf("]");
                    String open = readstring.substring(equalindex + 1).trim();
                    if (open.indexOf("None") != -1) {
                        continue;
                    }
                    String entry = readstring.substring(startindex + 1, endindex).trim();
                    XLSynchronizer.AccessInfo readInfo = new XLSynchronizer.AccessInfo(open, entry);
                    accessListdata.getReadAccessList().add(readInfo);
                } else if (readstring.indexOf("oid") >= 0) {
                    accessListdata.setOid(readstring.substring(readstring.indexOf("=") + 1).trim());
                } else if (readstring.indexOf("name") >= 0) {
                    accessListdata.setName(readstring.substring(readstring.indexOf("=") + 1).trim());
                } else if (readstring.indexOf("originated") >= 0) {
                    accessListdata.setOriginated(readstring.substring(readstring.indexOf("=") + 1).trim());
                } else if (readstring.indexOf("modified") >= 0) {
                    accessListdata.setModified(readstring.substring(readstring.indexOf("=") + 1).trim());
                } else {
                    accessListdata = new XLSynchronizer.AccessList();
                    accessListdata.setName(readstring.substring("accesslist".length()).trim());
                    allAcls.add(accessListdata);
                }
            }

            // An extra fixed list is appended after the parsed ones when the names include "1" or
            // "<0x1>". The same AccessInfo object is shared by its show and read lists.
            if (aclNames.contains("1") || aclNames.contains("<0x1>")) {
                XLSynchronizer.AccessList specialAccessList = new XLSynchronizer.AccessList();
                specialAccessList.setName("<0x1>");
                specialAccessList.setOid("1");
                XLSynchronizer.AccessInfo accInfo = new XLSynchronizer.AccessInfo("maybeYes", "*|*|*|???|*");
                specialAccessList.getShowAccessList().add(accInfo);
                specialAccessList.getReadAccessList().add(accInfo);
                allAcls.add(specialAccessList);
            }
            reader.close();
        } catch (Exception ex) {
            Log.OLOGGER.error(Log.getTenantMarker(tenant), "Exception in accesslist retrieval for tenant:{}", tenant, ex);
        }
    }

    /**
     * This method adds required pass and entry metadata to the
     * accesslist document
     *
     * @param doc
     * @param entry
     */
    public void addMetasForAccess(Document doc, String entry, boolean isMxReadEntry) {
        // count tracks the token position. StringTokenizer skips empty tokens between consecutive
        // '|' characters, so later fields shift left.
        StringTokenizer st = new StringTokenizer(entry, "|");
        int count = 0;
        StringBuilder entries = new StringBuilder();
        while (st.hasMoreElements()) {
            count++;
            switch (count) {
                // A fourth token of exactly three characters is split into three '|'-separated
                // parts. A fourth token of any other length is dropped entirely.
                case 4:
                    String perms = (String) st.nextElement();
                    if (perms.length() == 3) {
                        char approve = perms.charAt(0);
                        entries.append(approve).append("|");

                        char obsolete = perms.charAt(1);
                        entries.append(obsolete).append("|");

                        char promote = perms.charAt(2);
                        entries.append(promote).append("|");
                    }
                    break;
                case 5:
                    // The fifth token is appended with no trailing separator, while tokens at the
                    // other positions keep one.
                    entries.append(st.nextElement());
                    break;
                default:
                    entries.append(st.nextElement()).append("|");
                    break;
            }
        }
        // Replaces each '*' or '?' with "any" and lowercases the result. For example
        // "*|Bob|x|a?c|z" becomes "*|Bob|x|a|?|c|z" and then "any|bob|x|a|any|c|z".
        String metaValue = entries.toString().replaceAll("(\\*|\\?)", "any");
        doc.addMeta(isMxReadEntry ? "mxreadentry" : "mxentry", metaValue.toLowerCase());
    }

    /** Post accessDocs to crawler in a single addDocumentList() call.
     *
     * @param docs list of accessdocs that are ready to be posted.
     */
    private void postAccessDocs(String tenant, CrawlerConfig crawlerConfig, PushAPI ds, List<Document> docs) {
        try {
            // When doPost is false nothing is sent, yet the buffer is still cleared, so those
            // documents are never posted.
            if (crawlerConfig.doPost()) {
                Log.BLOGGER.info(Log.getTenantMarker(tenant), "For tenant:{}, accessDocs count:{}; posting access list docs: {}", tenant, docs.size(), docs.stream().map(Document::getUri).collect(Collectors.joining(",")));
                ds.addDocumentList(docs.toArray(new Document[0]));
            }
            docs.clear();
        } catch (Exception pex) {
            Log.OLOGGER.error(Log.getTenantMarker(tenant), "PAPI add document list exception!", pex);
            // The failure is rethrown unchecked, which ends addAcl's work through its outer catch.
            throw new RuntimeException(pex);
        }
    }

    /**
     * This method prints and logs message provided as parameter
     *
     * @param marker marker of tenant whose crawler is running
     * @param message message to be printed and logged
     */
    private void printInfo(Marker marker, String message) {
        // Every message goes to both the tenant-marked log and standard output.
        Log.BLOGGER.info(marker, message);
        System.out.println(message);
    }

    /**
     * This method prints and logs error messages provided as parameter
     *
     * @param marker marker of tenant whose crawler is running
     * @param message message to be printed and logged
     */
    private void printError(Marker marker, String message) {
        Log.OLOGGER.error(marker, message);
        System.err.println(message);
    }

    /**
     * This method prints and logs the exception
     *
     * @param marker marker of tenant whose crawler is running
     * @param message message to be printed and logged
     */
    private void printError(Marker marker, String message, Exception e) {
        // The logger receives the full exception, while the console line only appends the
        // exception's toString.
        Log.OLOGGER.error(marker, message, e);
        System.err.println(message + "; Exception: " + e);
    }
}
