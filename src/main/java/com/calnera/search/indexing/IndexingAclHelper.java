/*
 * Indexes access lists through a push API client. A crawl first fetches access-list names from the
 * database with MQL, either all of them or only those modified after a date, and deletes their
 * existing index documents. It then works through the names in chunks: each chunk is queried again
 * for name or oid, dates and access passes, parsed into AccessList and AccessInfo holders, and
 * turned into one document per distinct pass, and the documents are pushed as one batch. The
 * instance keeps running counts and a sticky errorsFound flag that the fetch, delete and chunk
 * steps set on failure and nothing resets.
 */
package com.calnera.search.indexing;

import static com.lanvebex.search.index.processor.clazz.RuleProcessorUtil.DATE_TIME_FORMATTER_CV;
import static com.lanvebex.search.index.processor.clazz.RuleProcessorUtil.escapeFieldName;
import static com.exalead.cloudview.consolidationapi.PushAPITransformationHelpers.setType;
import static com.calnera.search.Log.BLOGGER;
import static com.calnera.search.Log.OLOGGER;
import static com.calnera.search.index.impl.IndexingUtils.convertDate;
import static com.calnera.search.indexing.IndexingHelper.addEverybodySecurityToDocument;

import com.exalead.papi.helper.Document;
import com.exalead.papi.helper.PushAPI;
import com.exalead.papi.helper.PushAPIException;
import com.calnera.search.Log;
import com.calnera.search.index.config.Config;
import com.calnera.search.index.helper.StampHelper;
import com.calnera.search.index.helper.StructureGraph;
import com.calnera.search.index.impl.IndexingResult;
import com.calnera.search.index.impl.IndexingServiceXL;
import com.calnera.search.index.impl.IndexingUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.text.ParseException;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.DateFormatUtil;
import matrix.util.MatrixException;

/**
 * Handles the index operations for creating and deleting Access Lists
 */
public class IndexingAclHelper {
    /**
     * Every access-list document URI starts with this prefix. deleteAclsFromIndex rebuilds the
     * same prefix plus name plus tenant, so the two must match or old documents are not removed.
     */
    public static final String ACL_URI_PREFIX = "eno:acl:";
    /**
     * Name given to the built-in default list. latestModified skips lists with this name, so the
     * fixed default dates never become the last-indexed date.
     */
    public static final String DEFAULT_ACL_NAME = "<0x1>";
    public static final String PATH_SEPARATOR = "/";
    /**
     * The literal "true", stored as the value of the acl meta.
     */
    private static final String TRUE = Boolean.TRUE.toString();

    /**
     * Reports whether any fetch, delete or chunk step on this instance has failed so far; once
     * set, the flag is never cleared.
     */
    public Boolean errorsFound() {
        return errorsFound;
    }

    private Boolean errorsFound = false;

    private final Context ctx;
    private final String tenant;

    private final PushAPI papi;
    private final IndexingServiceXL indexingService;
    private final Config config;
    /**
     * Total access-list names handed to chunk crawls on this instance. The date-based crawl
     * returns it as its count, and it is not reset between calls.
     */
    private int ovCount;
    /**
     * Total documents built across chunks; one list can yield several documents, one per distinct
     * pass.
     */
    private int aclCount;

    /**
     * Constructor
     */
    public IndexingAclHelper(Context c,
                             String t,
                             Config config,
                             IndexingServiceXL idxSvc,
                             PushAPI papi) {
        // Uses the given push API client as it is; nothing is obtained from the context here.
        this.ctx = c;
        this.tenant = t;
        this.config = config;
        this.indexingService = idxSvc;
        this.papi = papi;
        this.ovCount = 0;
        this.aclCount = 0;
    }

    /**
     * Constructor : This will handle service creation from context
     */
    public IndexingAclHelper(Context c,
                             String t,
                             Config config,
                             IndexingServiceXL idxSvc) throws MatrixException {
        this.ctx = c;
        this.tenant = t;
        this.config = config;
        this.indexingService = idxSvc;
        // The push client comes from the indexing service for this context, and a MatrixException
        // from that call escapes the constructor.
        this.papi = idxSvc.getService(ctx);
        this.ovCount = 0;
        this.aclCount = 0;
    }

    /**
     * Constructor
     *
     * @param c the context
     */
    public IndexingAclHelper(Context c) {
        this.ctx = c;
        // Tenant and config both come from the context. A MatrixException from building the
        // service or the client is rethrown unchecked, so this constructor declares no checked
        // exception.
        this.tenant = Config.getTenant(c);
        try {
            this.config = Config.getInstance(ctx);
            this.indexingService = IndexingServiceXL.makeIndexingService(this.tenant, this.config);
            this.papi = indexingService.getService(ctx);
        } catch (MatrixException e) {
            throw new RuntimeException(e);
        }
        this.ovCount = 0;
        this.aclCount = 0;
    }


    /**
     * Fetches the accesslists modified after the start date, deletes them from the index
     * and crawls them in chunks of indexingChunkSize.
     *
     * @param startDate The date by which crawl needs to be started
     * @return result holding the last indexed date and the errors found flag
     */
    public IndexingResult CrawlAndPushAcls(final String startDate) {

        // The names come back in a mutable ArrayList, which the loop below shrinks in place by
        // clearing subLists.
        final List<String> acclNames = fetchAccessListNames(startDate);
        if (acclNames.isEmpty()) {
            // With nothing to crawl, the result has no last-indexed date and a count of zero.
            return new IndexingResult(null, acclNames.size(), false);
        }
        // All names are removed from the index once, here, which is why every chunk below is
        // crawled with deleteAcls set to false.
        deleteAclsFromIndex(acclNames);

        final List<IndexingResult> indexingResultList = new ArrayList<>();
        // Chunk the accesslists
        int indexingChunkSize = 5000;
        List<String> chunkList = new ArrayList<>();
        // The chunk count is rounded up: 12000 names with a size of 5000 give ceil(2.4) = 3 chunks
        // of 5000, 5000 and 2000.
        int chunkCount = (int) Math.ceil((double) acclNames.size() / indexingChunkSize);
        for (int index = 0; index < chunkCount; ++index) {
            // Indexed names are removed below, so the next chunk always starts at the head
            int start = 0;
            int end = Math.min(indexingChunkSize, acclNames.size());
            // One buffer is reused for every chunk. It is filled from the head of the list before
            // that head is cleared, so the chunk crawl works on a separate copy.
            chunkList.clear();
            chunkList.addAll(acclNames.subList(start, end));

            indexingResultList.add(CrawlAndPushAcls(chunkList, false));

            // Remove from memory the accesslist that has been already indexed
            acclNames.subList(start, end).clear();
        }
        // One failing chunk marks the whole crawl as failed. The last-indexed date still comes
        // from the final chunk's result, and the count is the cumulative ovCount rather than this
        // call's number of names.
        if(indexingResultList.stream().anyMatch(result -> result.isErrorsFound())) {
            OLOGGER.error(Log.getTenantMarker(tenant), "Processing index updates start");
            this.errorsFound = true; return new IndexingResult(indexingResultList.get(indexingResultList.size() - 1).getLastIndexed(), this.ovCount, true);
        }
        // latest last indexed date and errors found flag
        return new IndexingResult(indexingResultList.get(indexingResultList.size() - 1).getLastIndexed(), this.ovCount, false);
    }


    /**
     * Crawls a chunk of accesslists and pushes them to PAPI
     *
     * @param acclNames The accesslist names to crawl
     * @param deleteAcls whether to delete the accesslists from the index first
     * @return result holding the last indexed date and the errors found flag
     */
    public IndexingResult CrawlAndPushAcls(final List<String> acclNames,
                                           final Boolean deleteAcls) {

        if (acclNames.isEmpty()) {
            return new IndexingResult(null, acclNames.size(), false);
        }

        // The result count is this chunk's size, and lastIndexed stays null unless the database
        // query and the date scan both succeed.
        IndexingResult indexingResult = new IndexingResult(null, acclNames.size(), false);

        BLOGGER.info(Log.getTenantMarker(tenant), "Processing index updates start");

        try {
            // deleteAcls is a Boolean that gets unboxed here, so it must not be null.
            if(deleteAcls)
                deleteAclsFromIndex(acclNames);
            // The chunk is counted before the query runs, so names from a failing chunk still add
            // to ovCount.
            this.ovCount = this.ovCount + acclNames.size();
            List<AccessList> acclData = buildListOfAClsByQueryingDB(acclNames);
            // The last-indexed date is set before documents are built, so it is kept even if
            // building or pushing later fails.
            indexingResult.setLastIndexed(latestModified(acclData));
            ArrayList<Document> aDocuments = buildIndexDocsForAcls(acclData);
            aclCount += aDocuments.size();
            // All of the chunk's documents go out in one batch call.
            papi.addDocumentList(aDocuments.toArray(new Document[0]));
        } catch (MatrixException | PushAPIException e) {
            indexingResult.setErrorsFound(true);
            OLOGGER.error(Log.getTenantMarker(tenant),"Error processing acl chunk {}", String.join(",", acclNames), e);
        }

        if (!indexingResult.isErrorsFound()) {
            BLOGGER.info(Log.getTenantMarker(tenant),"Completed processing acls {}", String.join(",", acclNames));
        } else {
            this.errorsFound = true;
        }
        return indexingResult;
    }

    /**
     * Queries the database for the given accesslists.
     *
     * @param acclist the accesslist names
     * @return the parsed accesslists
     * @throws MatrixException
     */
    private List<AccessList> buildListOfAClsByQueryingDB(List<String> acclist) throws MatrixException {
       List<AccessList> acclistdata = new ArrayList<AccessList>();
       String cmdResult  = "";
       // Null or empty input returns an empty list without running a query.
       if (acclist == null || acclist.isEmpty()) {
           return acclistdata;
       }
        // All names are joined with commas into one argument, so a single MQL call covers the
        // whole chunk.
        String listOfOids = String.join(",", acclist);
        try {
            // The second selectable is name under the new indexed security setting and oid
            // otherwise. buildIndexDocsForAcls reads the same setting to choose which of the two
            // becomes the mxov meta.
            if(Config.useNewIndexedSecurity()){
                 cmdResult = IndexingUtils.runCommand(this.ctx, "list accesslist '$1' select $2 $3 $4 $5", new String[] {listOfOids, "name", "originated", "modified", "access.pass"});
            }
            else{
                 cmdResult = IndexingUtils.runCommand(this.ctx, "list accesslist '$1' select $2 $3 $4 $5", new String[] {listOfOids, "oid", "originated", "modified", "access.pass"});
            }
        } catch (MatrixException e) {
            OLOGGER.error(Log.getTenantMarker(tenant), "Exception in accesslist retrieval for tenant:{}", tenant, e);
            throw e;
        }

        // The parsed lists follow the command output. When the name "1", the same string as
        // MQL_EXPANDABLE, was requested, a built default list is appended instead of being read
        // from the query.
        acclistdata = parseAccessListDataFromDB(cmdResult);

        // Handle acl 1 separately
        if(acclist.contains(AvailableService.MQL_EXPANDABLE))
            acclistdata.add(addDefaultAccessList());

        return acclistdata;
    }

    /**
     * Returns the modified string of the newest list, comparing times parsed with the context's
     * date format. The default list, null dates and unparsable dates (which are logged) are
     * skipped, and the method returns null when no list qualifies.
     */
    private String latestModified(List<AccessList> accessLists) throws MatrixException {
        var dateFormat = DateFormatUtil.initDateFormat(ctx);
        String latest = null;
        long latestTime = Long.MIN_VALUE;
        for (AccessList accessList : accessLists) {
            if (DEFAULT_ACL_NAME.equals(accessList.getName()) || accessList.getModified() == null) continue;
            try {
                long time = dateFormat.parse(accessList.getModified()).getTime();
                // The comparison is strictly greater, so among equal timestamps the first one seen
                // is kept.
                if (latest == null || time > latestTime) {
                    latest = accessList.getModified();
                    latestTime = time;
                }
            } catch (ParseException e) {
                OLOGGER.error(Log.getTenantMarker(tenant), "Unparsable modified date for accesslist {}", accessList.getName(), e);
            }
        }
        return latest;
    }

    /**
     * Reads the select output line by line. Any line that matches none of the field patterns is
     * treated as a header: it starts a new AccessList named by the text after the "accesslist"
     * keyword. The field lines that follow fill in that current list.
     */
    private List<AccessList> parseAccessListDataFromDB(String cmdResult) {
        List<AccessList> acclistdata = new ArrayList<AccessList>();
        try (BufferedReader reader = new BufferedReader(new StringReader(cmdResult))) {

            String line;
            // This holder only receives field lines that come before the first header, and it is
            // never added to the result.
            AccessList acl = new AccessList();

            //Read Access List data from datastream
            while ((line = reader.readLine()) != null ) {

                // Pass lines are tested first, with contains rather than a prefix check. The pass
                // is the text after the first "=" and the entry is the text between the first "["
                // and the first "]", e.g. "access.pass[e] = p" gives pass "p" and entry "e".
                if (line.contains("access.pass")) {
                    int firstIndex = line.indexOf("=");
                    int firstBracketIndex = line.indexOf("[");
                    int secondBracketIndex = line.indexOf("]");
                    // A pass containing "None" is skipped before its entry is read, so such
                    // entries never reach a document.
                    String pass = line.substring(firstIndex + 1).trim();
                    // Ignore None passes
                    if (pass.contains("None")) continue;
                    String entry = line.substring(firstBracketIndex + 1, secondBracketIndex).trim();
                    AccessInfo accInfo = new AccessInfo(pass, entry);
                    acl.getShowAccessList().add(accInfo);
                }
                else if (line.trim().startsWith("oid")) {
                    int firstIndex = line.indexOf("=");
                    String oid = line.substring(firstIndex + 1).trim();
                    acl.setOid(oid);
                }
                else if (line.trim().startsWith("name")) {
                    int firstIndex = line.indexOf("=");
                    String name = line.substring(firstIndex + 1).trim();
                    acl.setName(name);
                }
                else if (line.trim().startsWith("originated")) {
                    int firstIndex = line.indexOf("=");
                    String originated = line.substring(firstIndex + 1).trim();
                    acl.setOriginated(originated);
                }
                else if (line.trim().startsWith("modified")) {
                    int firstIndex = line.indexOf("=");
                    String modified = line.substring(firstIndex + 1).trim();
                    acl.setModified(modified);
                }
                else {
                    // On a header line, a fresh list is created and added to the result at once,
                    // so the field lines that follow change an object already in the result.
                    acl = new AccessList();
                    // The name is whatever follows the length of "accesslist" on the line,
                    // trimmed.
                    String name = line.substring("accesslist".length()).trim();
                    acl.setName(name);
                    acclistdata.add(acl);
                }
            }

        } catch (IOException e) {
            OLOGGER.error(Log.getTenantMarker(tenant), "Exception in accesslist retrieval for tenant:{}", tenant, e);
            // readLine and close declare IOException; here it is logged and rethrown unchecked.
            throw new RuntimeException(e);
        }

        return acclistdata;
    }

    /**
     * Builds one index document per accesslist and pass.
     *
     * @param accessLists the accesslists
     * @return the index documents
     * @throws MatrixException
     */
    private ArrayList<Document> buildIndexDocsForAcls(List<AccessList> accessLists) throws MatrixException {
        ArrayList<Document> documents = new ArrayList<>();
        for (AccessList accessList : accessLists){

            // The URI base is prefix + name + tenant with no separator, e.g. name "A" and tenant
            // "T" give "eno:acl:AT", the same base deleteAclsFromIndex removes.
            String uriPrefix = ACL_URI_PREFIX + accessList.getName() + tenant;
            // Entries are grouped by pass so that each distinct pass yields one document. HashMap
            // iteration leaves the order of the documents unspecified.
            Map<String, List<String>> groupedByPass = new HashMap<>();

            for(var access : accessList.getShowAccessList()) {
                groupedByPass.computeIfAbsent(access.getPass(), k -> new ArrayList<>()).add(access.getEntry());
            }
            for (String pass : groupedByPass.keySet()) {
                // Continuing the example, pass "read" gives "eno:acl:AT/read".
                final String uri = uriPrefix + PATH_SEPARATOR +  pass;

                Document document = new Document(uri, null);
                document.setStamp(StampHelper.generateDocumentStamp());
                // Each entry under this pass adds its own mxentry meta, so one document can carry
                // several.
                groupedByPass.get(pass).forEach(item  -> addMetasForAccess(document, item));

                // mxov holds either the name or the oid, depending on the same setting that chose
                // the selectable in the database query.
                if(Config.useNewIndexedSecurity())
                document.addMeta("mxov", accessList.getName());
                else
                document.addMeta("mxov", accessList.getOid());

                // The source formatter is rebuilt from the context's date pattern for each date of
                // each document.
                document.addMeta("originated", convertDate(DATE_TIME_FORMATTER_CV, DateTimeFormatter.ofPattern(DateFormatUtil.initDateFormat(ctx).toPattern()),
                        accessList.getOriginated(), escapeFieldName("originated"), false));

                document.addMeta("modified", convertDate(DATE_TIME_FORMATTER_CV, DateTimeFormatter.ofPattern(DateFormatUtil.initDateFormat(ctx).toPattern()),
                        accessList.getModified(), escapeFieldName("modified"), false));

                addEverybodySecurityToDocument(document);

                document.addMeta("tenant", this.tenant);

                document.addMeta("acl", TRUE);

                try {
                    // Every document is made available to ALL_ACL. Only passes without "Local" are
                    // also made available to ACL_FTS; for a "Local" pass, mxpass drops the text
                    // from the first "Local" on, e.g. "readLocal" gives "read".
                    AvailableService.makeDocumentAvailable(AvailableService.Service.ALL_ACL, document);
                    if(pass.contains("Local")){
                       document.addMeta("mxpass", pass.substring(0, pass.indexOf("Local")));
                    } else {
                        document.addMeta("mxpass", pass);
                        AvailableService.makeDocumentAvailable(AvailableService.Service.ACL_FTS, document);
                    }
                }catch (Exception e) {
                    // Failures here are only logged; the document is still typed and added to the
                    // result.
                    OLOGGER.error(Log.getTenantMarker(ctx), "Failed to build acl uri ("+uri+") ; pass ("+pass+")");
                }
                setType(document, StructureGraph.DocumentType.ACCESSLIST.toString());
                documents.add(document);
            }
        }
        return documents;
    }

    /**
     * Rebuilds one "|"-separated entry as an mxentry meta. Tokens are joined again with "|", a
     * fourth token of exactly three characters is split into three one-character fields, and the
     * fifth token is appended with no separator after it. Then every "*" or "?" becomes "any" and
     * the result is lowercased, e.g. "A|b|c|xyz|D*" gives "a|b|c|x|y|z|dany".
     */
    private void addMetasForAccess(final Document document, final String showMCL) {
        // StringTokenizer treats consecutive separators as one, so empty fields are dropped and
        // the tokens after them move to earlier positions.
        StringTokenizer st = new StringTokenizer(showMCL, "|");
        int index = 0;
        StringBuilder sbOmv = new StringBuilder();
        while (st.hasMoreElements()) {
            index++;
            switch (index) {
                case 4:
                    String access = (String) st.nextElement();
                    // A fourth token of any other length is left out entirely.
                    if (access.length() == 3) {
                        sbOmv.append(access.charAt(0));
                        sbOmv.append("|");
                        sbOmv.append(access.charAt(1));
                        sbOmv.append("|");
                        sbOmv.append(access.charAt(2));
                        sbOmv.append("|");
                    }
                    break;
                case 5:
                    String restOfMCL = (String) st.nextElement();
                    sbOmv.append(restOfMCL);
                    break;
                // Tokens after the fifth also take this path, each followed by a separator.
                default:
                    String showMCL_token = (String) st.nextElement();
                    sbOmv.append(showMCL_token);
                    sbOmv.append("|");
                    break;
            }
        }
        String omv = sbOmv.toString().replaceAll("(\\*|\\?)", "any");
        document.addMeta("mxentry", omv.toLowerCase());
    }


    /**
     * Delete list of accesslist
     *
     * @throws RuntimeException if the deletion fails
     */
    public void deleteAclsFromIndex(List<String> identifiers) {
        // For each identifier, removes documents under the acl-prefixed URI base and under the
        // bare identifier-plus-tenant base. A single failed delete sets errorsFound and the loop
        // goes on to the next identifier.
        BLOGGER.info(Log.getTenantMarker(tenant), "For tenant: {}, deleting accesslists: {}", tenant, String.join(",", identifiers));

        for (String identifier : identifiers) {
            String uri = ACL_URI_PREFIX + identifier + tenant;
            try {
                this.papi.deleteDocumentsWithPrefix(uri, true);
            } catch (Exception e) {
                this.errorsFound = true;
                OLOGGER.error(Log.getTenantMarker(tenant),"PAPI delete document root path exception on uri {}; tenant: {}", uri, tenant, e);
            }
        }

        // Also delete documents whose uri lacks the acl prefix.
        for (String identifier : identifiers) {
            String uri = identifier + tenant;
            try {
                this.papi.deleteDocumentsWithPrefix(uri, true);
            } catch (Exception e) {
                this.errorsFound = true;
                OLOGGER.error(Log.getTenantMarker(tenant),"PAPI delete document root path exception on uri {}; tenant: {}", uri, tenant, e);
            }
        }

        try {
            // This step is skipped for an empty list. Otherwise it waits for pending posts and,
            // only when the wait returns true, checks for a failed post before syncing. A failed
            // post, or any exception from these calls, sets errorsFound and is rethrown unchecked.
            if (!identifiers.isEmpty() && indexingService.waitForAllPostsToBeDone(this.ctx)) {
                if (indexingService.isPostFailed(ctx)) {
                    OLOGGER.error(Log.getTenantMarker(tenant),"Deletion of accesslists has failed for tenant: {}", tenant);
                    throw new Exception("Deletion of accesslist has failed for tenant: " + tenant);
                }
                this.papi.sync();
                BLOGGER.debug(Log.getTenantMarker(tenant),"Completed deletion of accesslists for tenant: {}", tenant);
            }
        }
        catch(Exception e) {
            this.errorsFound = true;
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds the default access list for acl 1.
     */
    private static AccessList addDefaultAccessList() {
        // Builds the list appended when the name "1" is requested: a fixed oid, fixed dates and
        // one entry under pass "maybeYes". That pass has no "Local" in it, so the document built
        // from it is also made available to ACL_FTS.
        AccessList acl = new AccessList();
        acl.setName(DEFAULT_ACL_NAME);
        acl.setOid("1");
        acl.setModified("01/01/1971 00:00:00 AM");
        acl.setOriginated("01/01/1971 00:00:00 AM");

        AccessInfo accInfo = new AccessInfo("maybeYes", "*|*|*|???|*");
        acl.getShowAccessList().add(accInfo );
        return acl;
    }


    /**
     * A mutable holder that the parser fills one field at a time. The entry list is created once
     * and filled through its getter, so callers add to the live list.
     */
    public static final class AccessList {
        private String oid;
        private String name;
        private String originated;
        private String modified;
        private final List<AccessInfo> showAccessList = new ArrayList<>();

        @Override
        public String toString() {
            return "AccessList [oid=" + oid + ", name=" + name + "]";
        }

        public String getOid() {
            return oid;
        }

        public void setOid(String oid) {
            this.oid = oid;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public List<AccessInfo> getShowAccessList() {
            return showAccessList;
        }

        public String getOriginated() {
            return originated;
        }

        public void setOriginated(String originated) {
            this.originated = originated;
        }

        public String getModified() {
            return modified;
        }

        public void setModified(String modified) {
            this.modified = modified;
        }
    }

    /**
     * An immutable pair of a pass value and its raw "|"-separated entry, read from one pass line.
     */
    public static final class AccessInfo {
        private final String pass;
        private final String entry;

        public AccessInfo(String number, String entryList) {
            this.pass = number;
            this.entry = entryList;
        }

        public String getPass() {
            return pass;
        }

        public String getEntry() {
            return entry;
        }
    }

    /**
     * Fetches the accesslist names, all of them when no start date is given
     * @param startDate The date by which crawl for accesslist needs to be started
     * @return the access list names which has been modified after startDate
     */
    public List<String> fetchAccessListNames(String startDate) {
        // A null or empty start date lists every access list with no filter; otherwise only lists
        // modified after that date are returned.
        if(startDate == null || startDate.isEmpty()) return fetchAccessListNames("","","");
        else return fetchAccessListNames("modified", startDate, "");

    }
    /**
     * Builds a parameterised MQL list command: an optional date keyword, then before, after or
     * between with $1 and $2 placeholders bound from cmdVar. For example, ("modified", d, "")
     * gives "list accesslist modified after '$1' " with d bound to $1. Each line of output is
     * taken as one name.
     */
    private List<String> fetchAccessListNames(String dateCmp, String beginRange, String endRange) {
        List<String> modifiedAccList = new ArrayList<>();

        if(BLOGGER.isDebugEnabled()) {
            BLOGGER.debug(Log.getTenantMarker(tenant),"Fetching accesslist names from date(Local): {}", beginRange);
        }

        try {

            int varCount = 0;
            StringBuilder modifiedAcl = new StringBuilder();
            List<String> cmdVar = new ArrayList<>();

            modifiedAcl.append("list accesslist ");

            if (dateCmp.equalsIgnoreCase("modified")) {
                modifiedAcl.append("modified ");
            } else if (dateCmp.equalsIgnoreCase("originated")) {
                modifiedAcl.append("originated ");
            }

            // No range clause is added when dateCmp is empty or when both bounds are empty.
            if (!dateCmp.isEmpty()) {
                if (!endRange.isEmpty() && beginRange.isEmpty()) {
                    modifiedAcl.append("before '");
                    modifiedAcl.append("$").append(++varCount).append("' ");
                    cmdVar.add(endRange);
                } else if (!beginRange.isEmpty() && endRange.isEmpty()){
                    modifiedAcl.append("after '");
                    modifiedAcl.append("$").append(++varCount).append("' ");
                    cmdVar.add(beginRange);
                } else if (!beginRange.isEmpty() && !endRange.isEmpty()){
                    modifiedAcl.append("between '");
                    modifiedAcl.append("$").append(++varCount).append("' ");
                    modifiedAcl.append("'$").append(++varCount).append("' ");

                    cmdVar.add(beginRange);
                    cmdVar.add(endRange);
                }
            }

            Reader reader = MQLCommand.runCommandStream(ctx, modifiedAcl.toString(), cmdVar);
            BufferedReader br = new BufferedReader(reader);
            String accessListName;
            while ((accessListName = br.readLine()) != null) {
                modifiedAccList.add(accessListName);
            }

        } catch (Exception e) {
            // A failure sets errorsFound and is rethrown unchecked, so callers never get a partial
            // list.
            OLOGGER.error(Log.getTenantMarker(tenant), "Exception in accesslist retrieval.", e);
            this.errorsFound = true;
            throw new RuntimeException(e);
        }

        OLOGGER.info(Log.getTenantMarker(tenant), "Total Number of OVs fetched from DB with {} start date {} is {}",
                dateCmp, beginRange, modifiedAccList.size());
        return modifiedAccList;
    }
}
