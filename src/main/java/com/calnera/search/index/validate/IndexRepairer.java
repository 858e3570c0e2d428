/*
 * Generates an MQL Tcl script that repairs a search index and writes it to a file. Text passed to
 * write() goes into the file as is, and close() then adds three processor procs and a final eval
 * block. The eval block calls six list procs by name: boDeleteList, boRepairList, coDeleteList,
 * coRepairList, aclDeleteList and aclRepairList. Their definitions, framed by the ...Start methods
 * and buildBORelProcListEnd, must therefore be in the file before close(). When the script runs,
 * business-object and connection ids are either checked and then deleted from the index in batches
 * of 200, or re-logged as custom AdvancedSearch events in batches of up to 5000. Access-list names
 * go to ValidateIndexAclAddsDeletes in groups of 500.
 */
package com.calnera.search.index.validate;

import com.calnera.search.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class IndexRepairer
{
    /**
     * Name of the environment variable that buildTclEval reads for the value of the script's
     * tenant variable.
     */
    public static final String REPAIR_MQL_TENANT_NAME = "REPAIR_MQL_TENANT_NAME";

	/**
	 * Receives every string passed to write() and, at close(), the processor procs and the eval
	 * block. It is opened in the constructor using the platform default charset.
	 */
	private OutputStreamWriter outputStreamWriter;

	/**
	 * Proc and variable names used in the generated Tcl. Each bo/co pair names a list proc and the
	 * variable that holds its result, so the ...Start builders and the eval-block builders must
	 * use the same strings.
	 */
	private static final String CONST_BO_REPAIR_PROC_LIST = "boRepairList";
	private static final String CONST_BO_REPAIR_IDS_LIST = "boRepairIdsList";
	private static final String CONST_BO_REPAIR_IDS = "boRepairIds";
	private static final String CONST_BO_REPAIR_ID = "boRepairId";

	private static final String CONST_BO_DELETE_PROC_LIST = "boDeleteList";
	private static final String CONST_BO_DELETE_IDS_LIST = "boDeleteIdsList";

	private static final String CONST_BUSINESSOBJECT = "businessobject";

	private static final String CONST_CO_REPAIR_PROC_LIST = "coRepairList";
	private static final String CONST_CO_REPAIR_IDS_LIST = "coRepairIdsList";
	private static final String CONST_CO_REPAIR_IDS = "coRepairIds";
	private static final String CONST_CO_REPAIR_ID = "coRepairId";

	private static final String CONST_CO_DELETE_PROC_LIST = "coDeleteList";
	private static final String CONST_CO_DELETE_IDS_LIST = "coDeleteIdsList";

	/**
	 * Parameter and local names of the generated processor procs. Each string appears both in a
	 * proc signature and in every $reference inside that proc's body, so changing one changes
	 * both.
	 */
	private static final String CONST_DELETE_IDS_LIST = "deleteIdsList";
	private static final String CONST_ADDS_MODS_IDS_LIST = "addsModsIdsList";

	private static final String CONST_DELETE_IDS = "deleteIds";
	private static final String CONST_DELETE_ID = "deleteId";
	private static final String CONST_OBJECT_ID = "objId";

	private static final String CONST_DELETE_ID_JAVA_ARGS = "deleteIdsJavaArgs";
	private static final String CONST_CONNECTION = "connection";

	private static final String CONST_DELETES_PROCESSOR = "deletesProcessor";
	private static final String CONST_ADDS_MODS_PROCESSOR = "addsModsProcessor";

	private static final String CONST_TENANT = "tenant";
	private static final String CONST_RELATIONSHIP = "relationship";
	private static final String CONST_COUNTER = "counter";

	/**
	 * Set to the literal string true or false by the delete step and read by name in the repair
	 * step that follows it, as well as inside the processors.
	 */
	private static final String CONST_ISBO = "isBO";

	private static final String CONST_ACL_REPAIR_PROC_LIST = "aclRepairList";
	private static final String CONST_ACL_DELETE_PROC_LIST = "aclDeleteList";

	private static final String CONST_ACL_PROCESSOR = "aclProcessor";
	private static final String CONST_ACL_IDS_LIST = "aclIdsList";
	private static final String CONST_ACL_IDS_TMP_LIST = "tmpAclList";
	private static final String CONST_ACL_NAME = "aclName";
	private static final String CONST_ACL_IDS_JAVA_ARGS = "aclIdsJavaArgs";

	/**
	 * Parallel to isBO, but for the access-list steps; aclProcessor passes it straight through to
	 * the Java class.
	 */
	private static final String CONST_ISDELETE = "isDelete";

	private static final String CONST_BO_IDS = "boIds";
	private static final String CONST_RO_IDS = "roIds";
	private static final String CONST_OBJECT_IDS = "objIds";

	public IndexRepairer(File indexRepairScriptFile) throws FileNotFoundException
	{
		// FileOutputStream truncates an existing file and throws FileNotFoundException when the
		// file cannot be opened, so a constructed instance has an open writer.
		this.outputStreamWriter = new OutputStreamWriter(new FileOutputStream(indexRepairScriptFile));
	}

	/*
	 * Builds the main eval block: sets the tenant, then runs the delete and repair
	 * procedures for business objects, connections and access lists.
	 */
	private String buildTclEval()
	{
        StringBuilder tclBuilder = new StringBuilder();

        final String tenantValue = System.getenv(REPAIR_MQL_TENANT_NAME);
        // An unset or empty variable becomes a pair of double quotes, so that Tcl set still
        // receives a value. For example, tenant t1 yields set tenant t1, and an unset variable
        // yields set tenant "".
        final String tenantName = tenantValue == null || tenantValue.isEmpty() ? "\"\"" : tenantValue;

        tclBuilder.append("eval {\n");
		tclBuilder.append("\tset tenant " + tenantName + "\n");

        // The delete step for each kind runs before its repair step because only the delete step
        // sets isBO. The repair step and addsModsProcessor read that value without setting it.
        tclBuilder.append(this.buildLatticeTypeDeleteProcedure(true));
        tclBuilder.append(this.buildLatticeTypeRepairProcedure(true));

        tclBuilder.append(this.buildLatticeTypeDeleteProcedure( false));
        tclBuilder.append(this.buildLatticeTypeRepairProcedure( false));

		// The first argument names the list proc to call. The second becomes the isDelete flag
		// that is handed to aclProcessor.
		tclBuilder.append(this.buildACLProcedure(CONST_ACL_DELETE_PROC_LIST, true));
		tclBuilder.append(this.buildACLProcedure(CONST_ACL_REPAIR_PROC_LIST, false));
		tclBuilder.append(this.buildACLProcedure(CONST_ACL_DELETE_PROC_LIST, false));

		// The closing brace ends the eval block, so a proc called inside it must be defined
		// earlier in the file.
		tclBuilder.append("}");

		return tclBuilder.toString();
	}

	/*
            set boRepairIdsList [boRepairList]
            if {[llength $boRepairIdsList] != 0} {
                set boRepairIds [split $boRepairIdsList " "]
                set boIds [list]
                set counter 0
                foreach boRepairId $boRepairIds {
                    incr counter
                    lappend boIds $boRepairId
                    if {[expr $counter%5000] == 0} {
                        addsModsProcessor $tenant $isBO $boIds
                        set boIds [list]
                    }
                }
                addsModsProcessor $tenant $isBO $boIds
                set boIds [list]
            } else {
                puts "No businessobject to repair!"
            }
     */
	private String buildLatticeTypeRepairProcedure(boolean isBO)
	{
	    StringBuilder tclBuilder = new StringBuilder();
	    // Calls the list proc once and keeps its result. Only a non-empty result is split on
	    // single spaces and processed; an empty one prints the message at the end.
	    tclBuilder.append("\n\tset " + (isBO ? CONST_BO_REPAIR_IDS_LIST : CONST_CO_REPAIR_IDS_LIST) + " [" + (isBO ? CONST_BO_REPAIR_PROC_LIST : CONST_CO_REPAIR_PROC_LIST) + "]\n");
	    tclBuilder.append("\tif {[llength $" + (isBO ? CONST_BO_REPAIR_IDS_LIST : CONST_CO_REPAIR_IDS_LIST) + "] != 0} {\n");
	    tclBuilder.append("\t\tset " + (isBO ? CONST_BO_REPAIR_IDS : CONST_CO_REPAIR_IDS) + " [split $" + (isBO ? CONST_BO_REPAIR_IDS_LIST : CONST_CO_REPAIR_IDS_LIST) + " \" \"" + "]\n");
	    tclBuilder.append("\t\tset " + (isBO ? CONST_BO_IDS : CONST_RO_IDS) + " [list]\n");
	    // counter counts ids appended so far, so counter%5000 is zero right after every 5000th id.
	    // With 12000 ids, addsModsProcessor runs after ids 5000 and 10000 and once more below for
	    // the last 2000.
	    tclBuilder.append("\t\tset " + CONST_COUNTER + " 0\n");
	    tclBuilder.append("\t\tforeach " + (isBO ? CONST_BO_REPAIR_ID : CONST_CO_REPAIR_ID) + " $" + (isBO ? CONST_BO_REPAIR_IDS : CONST_CO_REPAIR_IDS) + " {\n");
	    tclBuilder.append("\t\t\tincr " + CONST_COUNTER + "\n");
	    tclBuilder.append("\t\t\tlappend " + (isBO ? CONST_BO_IDS : CONST_RO_IDS) + " $"  + (isBO ? CONST_BO_REPAIR_ID : CONST_CO_REPAIR_ID) + "\n");
	    tclBuilder.append("\t\t\tif {[expr $" + CONST_COUNTER + "%5000] == 0} {\n");
	    tclBuilder.append("\t\t\t\t" + CONST_ADDS_MODS_PROCESSOR + " $tenant $" + CONST_ISBO + " $" + (isBO ? CONST_BO_IDS : CONST_RO_IDS) + "\n");
        tclBuilder.append("\t\t\t\tset " + (isBO ? CONST_BO_IDS : CONST_RO_IDS) + " [list]\n");
	    tclBuilder.append("\t\t\t}\n");
	    tclBuilder.append("\t\t}\n");
	    // Sends the remaining ids. When the count is an exact multiple of 5000, this call gets an
	    // empty list and only opens and commits an empty transaction.
	    tclBuilder.append("\t\t" + CONST_ADDS_MODS_PROCESSOR + " $tenant $" + CONST_ISBO + " $" + (isBO ? CONST_BO_IDS : CONST_RO_IDS) + "\n");
        tclBuilder.append("\t\tset " + (isBO ? CONST_BO_IDS : CONST_RO_IDS) + " [list]\n");
	    tclBuilder.append("\t} else {\n");
		tclBuilder.append("\t\tputs \"No " + (isBO ? CONST_BUSINESSOBJECT : CONST_CONNECTION) + " to repair!\"\n");
		tclBuilder.append("\t}\n");

	    return tclBuilder.toString();
	}

	/*
        set boDeleteIdsList [boDeleteList]
        set isBO "true"
        if {[llength $boDeleteIdsList] != 0} {
            deletesProcessor $tenant $isBO $boDeleteIdsList
        } else {
            puts "No businessobject to delete from index!"
        }
	 */
	private String buildLatticeTypeDeleteProcedure(boolean isBO)
	{
	    StringBuilder tclBuilder = new StringBuilder();
		// Unlike the repair step, the whole id list goes to deletesProcessor in a single call; the
		// batching into groups of 200 happens inside that proc.
		tclBuilder.append("\n\tset " + (isBO ? CONST_BO_DELETE_IDS_LIST : CONST_CO_DELETE_IDS_LIST) + " [" + (isBO ? CONST_BO_DELETE_PROC_LIST : CONST_CO_DELETE_PROC_LIST) + "]\n");
		// The flag is quoted so the script holds the literal text true or false, which the
		// processors compare with string equal.
		tclBuilder.append("\tset " + CONST_ISBO + " \"" + Boolean.toString(isBO) + "\"\n");
		tclBuilder.append("\tif {[llength $" + ((isBO) ? CONST_BO_DELETE_IDS_LIST : CONST_CO_DELETE_IDS_LIST) + "] != 0} {\n");
		tclBuilder.append("\t\t " + CONST_DELETES_PROCESSOR + " $" + CONST_TENANT + " $" + CONST_ISBO + " $" + ((isBO) ? CONST_BO_DELETE_IDS_LIST : CONST_CO_DELETE_IDS_LIST) + "\n");
		tclBuilder.append("\t} else {\n");
		tclBuilder.append("\t\tputs \"No " + (isBO ? CONST_BUSINESSOBJECT : CONST_CONNECTION) + " to delete from index!\"\n");
		tclBuilder.append("\t}\n");

		return tclBuilder.toString();
	}

	/**
	 * Emits one access-list step: calls the proc named procName, sets isDelete, and passes a
	 * non-empty result to aclProcessor; an empty result prints whether delete or repair found
	 * nothing. Every step reuses the variable aclIdsList, so each step overwrites the previous
	 * result.
	 */
	private String buildACLProcedure(String procName, boolean isDelete)
	{
	    StringBuilder tclBuilder = new StringBuilder();
		tclBuilder.append("\n\tset " + CONST_ACL_IDS_LIST + " [" + procName + "]\n");
		tclBuilder.append("\tset " + CONST_ISDELETE + " \"" + Boolean.toString(isDelete) + "\"\n");
		tclBuilder.append("\tif {[llength $" + CONST_ACL_IDS_LIST + "] != 0} {\n");
		tclBuilder.append("\t\t " + CONST_ACL_PROCESSOR + " $" + CONST_TENANT + " $" + CONST_ISDELETE + " $" + CONST_ACL_IDS_LIST + "\n");
		tclBuilder.append("\t} else {\n");
		tclBuilder.append("\t\tputs \"No acls to delete:" + Boolean.toString(isDelete) + "; repair:" + Boolean.toString(!isDelete) + " from index!\"\n");
		tclBuilder.append("\t}\n");

		return tclBuilder.toString();
	}

    /*
    proc addsModsProcessor {tenant isBO addsModsIdsList} {
        mql start transaction;
        foreach objId $addsModsIdsList {
            if {[string equal $isBO "true"]} {
                set mqlResult [catch {eval "mql log businessobject $objId eventmonitor AdvancedSearch event businessobject custom"}]
            } else {
               set mqlResult [catch {eval "mql log connection $objId eventmonitor AdvancedSearch event relationship custom"}]
            }
        }
        set mqlResult [catch {eval "mql commit transaction"} cmdResult]
        if {[string equal $cmdResult ""] || [string equal $cmdResult "Transaction commited"]} {
            foreach objId $addsModsIdsList {
                if {[string equal $isBO "true"]} {
                    puts "logging event for businessobject: $objId"
                } else {
                    puts "logging event for connection: $objId"
                }
            }
        } else {
            set objIds [list]
            foreach objId $addsModsIdsList {
                if {[string equal $isBO "true"]} {
                    set mqlResult [catch {eval "mql pri businessobject $objId select physicalid dump"}]
                    if {$mqlResult==0} {
                        lappend objIds $objId
                    } else {
                        puts "businessobject not found in database: $objId"
                    }
                } else {
                    set mqlResult [catch {eval "mql pri connection $objId select physicalid dump"}]
                        if {$mqlResult==0} {
                            lappend objIds $objId
                        } else {
                            puts "connection not found in database: $objId"
                        }
                    }
                }
                addsModsProcessor $tenant $isBO $objIds
            }
    }
     */
	private String buildLatticeTypeAddsModsProcessor()
	{
	    StringBuilder tclBuilder = new StringBuilder();
		tclBuilder.append("proc " + CONST_ADDS_MODS_PROCESSOR + " {" + CONST_TENANT + " " + CONST_ISBO + " " + CONST_ADDS_MODS_IDS_LIST + "} {\n");
		// All event logs in one call share a single transaction. Each log command is wrapped in
		// catch, so a failing id does not stop the loop, and its result is not looked at.
		tclBuilder.append("\tmql start transaction;\n");
		tclBuilder.append("\tforeach " + CONST_OBJECT_ID + " $" + CONST_ADDS_MODS_IDS_LIST + " {\n");
		tclBuilder.append("\t\tif {[string equal $" + CONST_ISBO + " \"true\"]} {\n");
		tclBuilder.append("\t\t\tset mqlResult [catch {eval \"mql log businessobject $" + CONST_OBJECT_ID + " eventmonitor AdvancedSearch event " + CONST_BUSINESSOBJECT + " custom\"}]\n");
		tclBuilder.append("\t\t} else {\n");
		tclBuilder.append("\t\t\tset mqlResult [catch {eval \"mql log connection $" + CONST_OBJECT_ID + " eventmonitor AdvancedSearch event " + CONST_RELATIONSHIP + " custom\"}]\n");
		tclBuilder.append("\t\t}\n");
		tclBuilder.append("\t}\n");
		// catch stores the commit's output or error text in cmdResult. The batch counts as
		// committed only when that text is empty or equals the exact literal compared in the next
		// line.
		tclBuilder.append("\tset mqlResult [catch {eval \"mql commit transaction\"} cmdResult]\n");
		tclBuilder.append("\tif {[string equal $cmdResult \"\"] || [string equal $cmdResult \"Transaction commited\"]} {\n");
		tclBuilder.append("\t\tforeach " + CONST_OBJECT_ID + " $" + CONST_ADDS_MODS_IDS_LIST + " {\n");
		tclBuilder.append("\t\t\tif {[string equal $" + CONST_ISBO + " \"true\"]} {\n");
		// Confirmation messages are printed only after a successful commit, one per id in the
		// batch.
		tclBuilder.append("\t\t\t\tputs \"logging event for " + CONST_BUSINESSOBJECT + ": $" + CONST_OBJECT_ID + "\"\n");
		tclBuilder.append("\t\t\t} else {\n");
		tclBuilder.append("\t\t\t\tputs \"logging event for " + CONST_CONNECTION + ": $" + CONST_OBJECT_ID + "\"\n");
		tclBuilder.append("\t\t\t}\n");
		tclBuilder.append("\t\t}\n");
		tclBuilder.append("\t} else {\n");
		// For any other commit result, each id is probed by printing its physicalid. catch returns
		// 0 when the print succeeds, so only ids still in the database are kept and the rest are
		// reported. For example, a batch of 3 with one removed object is retried with the other 2.
		tclBuilder.append("\t\tset " + CONST_OBJECT_IDS + " [list]\n");
		tclBuilder.append("\t\tforeach " + CONST_OBJECT_ID + " $" + CONST_ADDS_MODS_IDS_LIST + " {\n");
		tclBuilder.append("\t\t\tif {[string equal $" + CONST_ISBO + " \"true\"]} {\n");
		tclBuilder.append("\t\t\t\tset mqlResult [catch {eval \"mql pri businessobject $" + CONST_OBJECT_ID + " select physicalid dump\"}]\n");
		tclBuilder.append("\t\t\t\t\tif {$mqlResult==0} {\n");
		tclBuilder.append("\t\t\t\t\t\tlappend " + CONST_OBJECT_IDS + " $" + CONST_OBJECT_ID + "\n");
		tclBuilder.append("\t\t\t\t\t} else {\n");
		tclBuilder.append("\t\t\t\t\t\tputs \"" + CONST_BUSINESSOBJECT + " not found in database: $" + CONST_OBJECT_ID + "\"\n");
		tclBuilder.append("\t\t\t\t\t}\n");
		tclBuilder.append("\t\t\t} else {\n");
		tclBuilder.append("\t\t\t\tset mqlResult [catch {eval \"mql pri connection $" + CONST_OBJECT_ID + " select physicalid dump\"}]\n");
		tclBuilder.append("\t\t\t\t\tif {$mqlResult==0} {\n");
		tclBuilder.append("\t\t\t\t\t\tlappend " + CONST_OBJECT_IDS + " $" + CONST_OBJECT_ID + "\n");
		tclBuilder.append("\t\t\t\t\t} else {\n");
		tclBuilder.append("\t\t\t\t\t\tputs \"" + CONST_CONNECTION + " not found in database: $" + CONST_OBJECT_ID + "\"\n");
		tclBuilder.append("\t\t\t\t\t}\n");
		// These braces close the connection branch and then the foreach loop. The recursive call
		// below therefore runs once, after all ids are probed, and only inside the failure branch.
		tclBuilder.append("\t\t\t\t}\n");
		tclBuilder.append("\t\t\t}\n");
		// Retries the whole batch, in a new transaction, with only the ids that were still found.
		tclBuilder.append("\t\t\t" + CONST_ADDS_MODS_PROCESSOR + " $" + CONST_TENANT + " $" + CONST_ISBO + " $" + CONST_OBJECT_IDS + "\n");
		tclBuilder.append("\t\t}\n");
		tclBuilder.append("}\n");

		return tclBuilder.toString();
	}

    /*
    proc deletesProcessor {tenant isBO deleteIdsList} {
        set deleteIds [split $deleteIdsList " "]
            set counter 0
            set deleteIdsJavaArgs ""
            foreach deleteId $deleteIds {
                 if {[string equal $isBO "true"]} {
                        set mqlResult [catch {eval "mql pri businessobject $deleteId select physicalid dump"}]
                            if {$mqlResult == 0} {
                                puts "BusinessObject $deleteId exists in database, skipping deletion from index"
                                continue
                            }
                 } elseif {[string equal $isBO "false"]} {
                        set mqlResult [catch {eval "mql pri connection $deleteId select physicalid dump"}]
                            if {$mqlResult == 0} {
                                puts "Connection $deleteId exists in database, skipping deletion from index"
                                continue
                            }
                 }
                 append deleteIdsJavaArgs " " $deleteId
                 incr counter
                 if {[expr $counter%200] == 0} {
                   puts "starting index deletes for physicalids: $deleteIdsJavaArgs"
                   mql java com.calnera.search.index.validate.ValidateIndexDeletes $isBO $deleteIdsJavaArgs
                   set deleteIdsJavaArgs ""
                 }
            }
            if {[llength $deleteIdsJavaArgs] != 0} {
                puts "starting index deletes for physicalids: $deleteIdsJavaArgs"
                mql java com.calnera.search.index.validate.ValidateIndexDeletes $isBO $deleteIdsJavaArgs
            }
    }
     */
	private String buildLatticeTypeDeletesProcessor()
	{
	    StringBuilder tclBuilder = new StringBuilder();
        tclBuilder.append("proc " + CONST_DELETES_PROCESSOR + " {" + CONST_TENANT + " " + CONST_ISBO + " " + CONST_DELETE_IDS_LIST + "} {\n");
        // The incoming list is split on single spaces, so ids are expected to contain no spaces.
        tclBuilder.append("\tset " + CONST_DELETE_IDS + " [split $" + CONST_DELETE_IDS_LIST + " \" \"]\n");
        tclBuilder.append("\tset " + CONST_COUNTER + " 0\n");
        // Built as a plain string: each queued id is appended with a leading space, so after ids a
        // and b it holds " a b".
        tclBuilder.append("\tset " + CONST_DELETE_ID_JAVA_ARGS + " \"\"\n");
        tclBuilder.append("\tforeach " + CONST_DELETE_ID + " $" + CONST_DELETE_IDS + " {\n");
        // An id that the print command still finds in the database is skipped with continue. Only
        // ids that are absent from the database reach ValidateIndexDeletes.
        tclBuilder.append("\t\tif {[string equal $" + CONST_ISBO + " \"true\"]} {\n");
        tclBuilder.append("\t\t\tset mqlResult [catch {eval \"mql pri businessobject $" + CONST_DELETE_ID + " select physicalid dump\"}]\n");
        tclBuilder.append("\t\t\t\tif {$mqlResult == 0} {\n");
        tclBuilder.append("\t\t\t\t\tputs \"BusinessObject $" + CONST_DELETE_ID + " exists in database, skipping deletion from index\"\n");
        tclBuilder.append("\t\t\t\t\tcontinue\n");
        tclBuilder.append("\t\t\t\t}\n");
        // An isBO value other than true or false skips both probes, and the id is queued for
        // deletion without a check.
        tclBuilder.append("\t\t} elseif {[string equal $" + CONST_ISBO + " \"false\"]} {\n");
        tclBuilder.append("\t\t\tset mqlResult [catch {eval \"mql pri connection $" + CONST_DELETE_ID + " select physicalid dump\"}]\n");
        tclBuilder.append("\t\t\t\tif {$mqlResult == 0} {\n");
        tclBuilder.append("\t\t\t\t\tputs \"Connection $" + CONST_DELETE_ID + " exists in database, skipping deletion from index\"\n");
        tclBuilder.append("\t\t\t\t\tcontinue\n");
        tclBuilder.append("\t\t\t\t}\n");
        tclBuilder.append("\t\t}\n");
        tclBuilder.append("\t\tappend " + CONST_DELETE_ID_JAVA_ARGS + " \" \" $" + CONST_DELETE_ID + "\n");
        // counter counts only queued ids. With 450 ids missing from the database,
        // ValidateIndexDeletes runs after the 200th and 400th and once more after the loop for the
        // last 50.
        tclBuilder.append("\t\tincr " + CONST_COUNTER + "\n");
        tclBuilder.append("\t\tif {[expr $" + CONST_COUNTER + "%200] == 0} {\n");
        tclBuilder.append("\t\t\tputs \"starting index deletes for physicalids: $" + CONST_DELETE_ID_JAVA_ARGS + "\"\n");
        // The class name comes from ValidateIndexDeletes.class, so the script follows a rename or
        // move of that class.
        tclBuilder.append("\t\t\tmql java " + ValidateIndexDeletes.class.getName() + " $" + CONST_ISBO + " $" + CONST_DELETE_ID_JAVA_ARGS + "\n");
        tclBuilder.append("\t\t\tset " + CONST_DELETE_ID_JAVA_ARGS + " \"\"\n");
        tclBuilder.append("\t\t}\n");
        tclBuilder.append("\t}\n");
        // llength counts the space-separated words in the string. The final call is skipped when
        // the last batch was exactly full and the string was reset to empty.
        tclBuilder.append("\tif {[llength $" + CONST_DELETE_ID_JAVA_ARGS + "] != 0} {\n");
        tclBuilder.append("\t\tputs \"starting index deletes for physicalids: $" + CONST_DELETE_ID_JAVA_ARGS + "\"\n");
        tclBuilder.append("\t\tmql java " + ValidateIndexDeletes.class.getName() + " $" + CONST_ISBO + " $" + CONST_DELETE_ID_JAVA_ARGS + "\n");
        tclBuilder.append("\t}\n");
        tclBuilder.append("}\n");

		return tclBuilder.toString();
	}

    /*
    proc aclProcessor {tenant isDelete aclIdsList} {
            set aclIdsJavaArgs [split $aclIdsList " "]
            if {[llength $aclIdsJavaArgs] != 0} {
                set tmpAclList [list]
                set counter 0
                foreach aclName $aclIdsJavaArgs {
                    incr counter
                    lappend tmpAclList $aclName
                    if {[expr $counter%500] == 0} {
                        mql java com.calnera.search.index.validate.ValidateIndexAclAddsDeletes $isDelete $tmpAclList
                        set tmpAclList [list]
                    }
                }
                puts "On tenant: $tenant, starting acl index deletes: $isDelete for accesslists: $aclIdsJavaArgs"
                mql java com.calnera.search.index.validate.ValidateIndexAclAddsDeletes $isDelete $tmpAclList
                set tmpAclList [list]
                }
        }
     */
	private String buildAclProcessor()
	{
	    StringBuilder tclBuilder = new StringBuilder();
        tclBuilder.append("proc " + CONST_ACL_PROCESSOR + " {" + CONST_TENANT + " " + CONST_ISDELETE + " " + CONST_ACL_IDS_LIST + "} {\n");
        // Names are split on single spaces. The empty check guards against a list that splits into
        // no names.
        tclBuilder.append("\tset " + CONST_ACL_IDS_JAVA_ARGS + " [split $" + CONST_ACL_IDS_LIST + " \" \"]\n");
        tclBuilder.append("\tif {[llength $" + CONST_ACL_IDS_JAVA_ARGS + "] != 0} {\n");
        tclBuilder.append("\t\tset " + CONST_ACL_IDS_TMP_LIST + " [list]\n");
        tclBuilder.append("\t\tset " + CONST_COUNTER + " 0\n");
        tclBuilder.append("\t\tforeach " + CONST_ACL_NAME + " $" + CONST_ACL_IDS_JAVA_ARGS + " {\n");
        tclBuilder.append("\t\t\tincr " + CONST_COUNTER + "\n");
        tclBuilder.append("\t\t\tlappend " + CONST_ACL_IDS_TMP_LIST + " $" + CONST_ACL_NAME + "\n");
        // With 1200 names, ValidateIndexAclAddsDeletes runs after names 500 and 1000, and then
        // below with the last 200.
        tclBuilder.append("\t\t\tif {[expr $" + CONST_COUNTER + "%500] == 0} {\n");
        tclBuilder.append("\t\t\t\tmql java " + ValidateIndexAclAddsDeletes.class.getName() + " $" + CONST_ISDELETE + " $" + CONST_ACL_IDS_TMP_LIST + "\n");
        tclBuilder.append("\t\t\t\tset " + CONST_ACL_IDS_TMP_LIST + " [list]\n");
        tclBuilder.append("\t\t\t}\n");
        tclBuilder.append("\t\t}\n");
        // The progress message lists every name in this call, not only the final group.
        tclBuilder.append("\t\tputs \"On tenant: $" + CONST_TENANT + ", starting acl index deletes: $" + CONST_ISDELETE + " for accesslists: $" + CONST_ACL_IDS_JAVA_ARGS + "\"\n");
        // When the count is an exact multiple of 500, this final call receives an empty list.
        tclBuilder.append("\t\tmql java " + ValidateIndexAclAddsDeletes.class.getName() + " $" + CONST_ISDELETE + " $" + CONST_ACL_IDS_TMP_LIST + "\n");
        tclBuilder.append("\t\tset " + CONST_ACL_IDS_TMP_LIST + " [list]\n");
        tclBuilder.append("\t}\n");
        tclBuilder.append("}\n");

		return tclBuilder.toString();
	}

	/**
	 * Header line written ahead of the generated procs, so the Tcl that follows is read in tcl
	 * mode.
	 */
	public String startTcl()
	{
		return "tcl;\n\n";
	}

    /**
     * Opens the definition of aclDeleteList or aclRepairList. The body begins with the Tcl list
     * command and no newline, so text written next, such as " n1 n2", becomes its arguments and
     * the proc returns those names as a list. buildBORelProcListEnd closes the body.
     */
    public String buildAclProcListStart(boolean isDelete)
    {
        StringBuilder tclBuilder = new StringBuilder();
        tclBuilder.append("proc " + (isDelete ? CONST_ACL_DELETE_PROC_LIST : CONST_ACL_REPAIR_PROC_LIST) + " {} {\n");
        tclBuilder.append("\tlist");

        return tclBuilder.toString();
    }

    /**
     * Same framing for the four id-list procs, chosen by isBO and isDelete. For example, isBO
     * false with isDelete true opens coDeleteList.
     */
    public String buildBORelProcListStart(boolean isBO, boolean isDelete)
	{
	    StringBuilder tclBuilder = new StringBuilder();
	    tclBuilder.append("proc " + (isBO ? (isDelete ? CONST_BO_DELETE_PROC_LIST : CONST_BO_REPAIR_PROC_LIST) : (isDelete ? CONST_CO_DELETE_PROC_LIST : CONST_CO_REPAIR_PROC_LIST)) + " {} {\n");
	    tclBuilder.append("\tlist");

	    return tclBuilder.toString();
	}

	/**
	 * Closes a proc opened by either ...Start method. The leading newline ends the list command
	 * line before the closing brace.
	 */
	public String buildBORelProcListEnd()
	{
	    StringBuilder tclBuilder = new StringBuilder();
	    tclBuilder.append("\n}\n");

	    return tclBuilder.toString();
	}

	/**
	 * Passes text to the script file unchanged. The writer may buffer it until close() flushes.
	 */
	public void write(String string) throws IOException
	{
		this.outputStreamWriter.write(string);
	}

	/**
	 * Writes the three processor procs first and the eval block last, so every proc is defined
	 * before the eval block calls it. A failure while building or writing them is logged and not
	 * rethrown, so the file can end partway. Flush and close are attempted in finally, and an
	 * IOException from either is only logged.
	 */
	public void close() throws Exception
	{
		if (this.outputStreamWriter != null) {
            try {
                this.outputStreamWriter.write(this.buildLatticeTypeDeletesProcessor().toString());
                this.outputStreamWriter.write(this.buildLatticeTypeAddsModsProcessor().toString());
                this.outputStreamWriter.write(this.buildAclProcessor().toString());
                this.outputStreamWriter.write(this.buildTclEval().toString());
            } catch (Exception e) {
                Log.OLOGGER.error(Log.getTenantMarker(), "Error while building repair script during validate searchindex!", e);
            } finally {
                try {
                    this.outputStreamWriter.flush();
                    this.outputStreamWriter.close();
                } catch (IOException e) {
                    Log.OLOGGER.error(Log.getTenantMarker(), "Error flushing/closing file handler for repair script during validate searchindex!", e);
                }
            }
		}
	}
}
