/*
 * Writes, for every path vault, the semantic-relation path ids to a text file, one line per owning
 * object. mxMain parses the options, checks the output path and the JDBC driver, then uses MQL to
 * get the SemanticRelation pathtype oid and a tenant-id-to-name map. For each vault whose
 * path-vault suffix differs from its own, it runs a SQL join of that vault's lxPath table with
 * mxIdent. Because rows come sorted by owner, consecutive rows with the same owner are joined into
 * one line: the owner reference, then pipe-separated dotted path ids. getHexValue turns the
 * owner's physical id bytes into hex text.
 */
package com.calnera.search.indexing.update;

import com.lanvebex.platform.VaultInfo;
import com.calnera.search.Log;
import com.calnera.search.util.StringUtils;

import java.io.BufferedOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.db.JPOJDBCConnection;
import matrix.db.MQLCommand;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class DumpSemanticRelationsPathId_mxJPO {

    private static final String CMD_LINE_SYNTAX = "com.calnera.search.indexing.update.DumpSemanticRelationsPathId";

    private static final Options OPTIONS = new Options();

    static {
	// Because -o is required, parsing fails without it, and mxMain prints the help and returns.
	OPTIONS.addOption(Option.builder("o").longOpt("outputFile").hasArg().required().argName("FILENAME").desc("output file name").build());
	// When -p is absent the prefix becomes the empty string; it goes before each path id, never
	// before the owner reference.
	OPTIONS.addOption(Option.builder("p").longOpt("prefix").hasArg().argName("PREFIX").desc("prefix to be applied on each path id for debug purpose").build());
	OPTIONS.addOption(Option.builder("h").longOpt("help").desc("print this message").build());
    }

    enum DB {
	ORACLE, SQLSERVER, NUO, NUOEMBEDDED, UNKNOWN
    }

    public void mxMain(Context context, @JPOJDBCConnection Connection connection, String... args) throws Exception {

	// parse the command line
	final HelpFormatter formatter = new HelpFormatter();
	final CommandLineParser parser = new DefaultParser();
	final CommandLine line;

	try {
	    line = parser.parse(DumpSemanticRelationsPathId_mxJPO.OPTIONS, args);
	} catch (final ParseException e) {
	    System.err.println(e.getMessage());
	    formatter.printHelp(CMD_LINE_SYNTAX, DumpSemanticRelationsPathId_mxJPO.OPTIONS);
	    return;
	}

	// print help
	if (line.hasOption("h")) {
	    formatter.printHelp(CMD_LINE_SYNTAX, DumpSemanticRelationsPathId_mxJPO.OPTIONS);
	    return;
	}

	final Path path = Paths.get(line.getOptionValue("o"));
	// A path that does not exist yet is accepted, since Files.newOutputStream below creates it or
	// truncates an existing file.
	if (Files.exists(path) && Files.isDirectory(path)) {
	    System.err.println("Invalid output file: can't be a directory");
	    formatter.printHelp(CMD_LINE_SYNTAX, DumpSemanticRelationsPathId_mxJPO.OPTIONS);
	    return;
	}

	if (connection == null) {
	    throw new RuntimeException("Connection is not configured properly: JDBC URL is missing!");
	}

	String prefix = line.getOptionValue("p");
	if (prefix == null) {
	    prefix = "";
	}

	DB db = DB.UNKNOWN;

	String driverName = null;
	if (connection.getMetaData() != null) {
	    driverName = connection.getMetaData().getDriverName();
	}

	// The trimmed driver name is compared, ignoring case, with three exact names; any other driver
	// leaves UNKNOWN and throws before the output file is opened.
	if ((driverName != null) && (driverName.trim().equalsIgnoreCase("NuoDB JDBC Driver"))) {
	    db = DB.NUO;
	}
	if ((driverName != null) && (driverName.trim().equalsIgnoreCase("Oracle JDBC driver"))) {
	    db = DB.ORACLE;
	}
	if ((driverName != null) && (driverName.trim().equalsIgnoreCase("Microsoft JDBC driver for SQL Server"))) {
	    db = DB.SQLSERVER;
	}

	if (db == DB.UNKNOWN) {
	    final String unsupportedMessage = "Unsupported Database - " + driverName;
	    throw new Exception(unsupportedMessage);
	}
	Log.BLOGGER.info(Log.getTenantMarker(context), "DB OK");
	System.out.println("DB OK");

	String semanticRelationType = "";
	Map<String, String> tenantLookup = new HashMap<>();
	try {
	    MQLCommand mqlCmd = new MQLCommand();
	    // map SemanticRelation pathtype
	    if (mqlCmd.executeCommand(context, "print pathtype $1 select $2 dump", new String[] { "SemanticRelation", "oid" })) {
		// The oid text is placed unchanged into the SQL as the lxType value; if the command fails,
		// the empty string stays.
		semanticRelationType = mqlCmd.getResult();
	    }

	    // map tenants
	    if (mqlCmd.executeCommand(context, "list tenant $1 select $2 $3 dump", new String[] { "*", "oid", "name" })) {
		// Each dump line is expected as "oid,name", so "5,acme" maps "5" to "acme"; lines with
		// fewer than two fields are skipped.
		final String records[] = mqlCmd.getResult().split("\n");
		for (String record : records) {
		    final String[] fields = record.split(",");
		    // multi-tenant only
		    if (fields.length >= 2) {
			final String tempName = fields[1];
			tenantLookup.put(fields[0], tempName);
		    }
		}
	    }

	    // tenant id "1" is the global tenant
	    String globalTenantName = "__global__";
	    // Put the default value
	    tenantLookup.put("1", globalTenantName);

	} catch (Exception e) {
	    Log.OLOGGER.error(Log.getTenantMarker(context), e.getMessage(), e);
	    throw new Exception(e);
	}
	Log.BLOGGER.info(Log.getTenantMarker(context), "MQL OK");
	System.out.println("MQL OK");

	int cnt = 0;
	final long startTime = System.nanoTime();
	// One stream serves all vaults and is closed by try-with-resources even when a vault fails.
	try (BufferedOutputStream bos = new BufferedOutputStream(Files.newOutputStream(path))) {

	    String query = "";

	    List<VaultInfo> vaults = VaultInfo.getAllVaults(context, Arrays.asList(new String[] { "*" }));

	    for (VaultInfo vault : vaults) {
		int vaultTimeStamp = 0;
		int vaultPathTimeStamp = 0;
		try {

		    String vaultPathSuffix = "";
		    MQLCommand mqlCmd = new MQLCommand();
		    if (mqlCmd.executeCommand(context, "print vault $1 select $2 dump", new String[] { vault.getName(), "pathvault.suffix" })) {
			vaultPathSuffix = mqlCmd.getResult().trim();
		    }

		    // Both suffixes are read as hex with BigInteger, and intValue keeps only the low 32
		    // bits; for example "1A" gives 26.
		    System.out.println("vault:" + vault.getName() + " suffix:" + vault.getSuffix() + " pathvault.suffix:" + vaultPathSuffix);

		    // vault suffix related information
		    vaultTimeStamp = new BigInteger(vault.getSuffix(), 16).intValue();

		    // not a path vault
		    if (vaultPathSuffix.isEmpty()) {
			continue;
		    }

		    // path vault suffix related information
		    vaultPathTimeStamp = new BigInteger(vaultPathSuffix, 16).intValue();

		    // not a path vault or path vault is the same as vault.
		    if ((vaultPathTimeStamp == 0) || (vaultTimeStamp == vaultPathTimeStamp)) {
			// A path suffix that parses to zero, or equals the vault's own suffix, means there is
			// no separate path table, so the vault is skipped.
			continue;
		    }

		    // The four known kinds share one query: it takes the SemanticRelation rows whose
		    // owner's mxLattice equals this vault's suffix value, and orders them by owner so each
		    // owner's rows come together.
		    switch (db) {

		    // MSSQL
		    case SQLSERVER:

		    case ORACLE:

		    case NUO:

		    case NUOEMBEDDED:

			// build semRel pathId
			// join with mxIdent to keep only owners of this vault
			query = String.format(
				"select j.lxOid,j.lxTenant,j.lxKind,t1.mxLattice,t1.mxPhysicalId from lxPath_%s j, mxIdent t1 where j.lxType=%s and j.lxOwner = t1.lxOid and t1.mxLattice = %d order by j.lxOwner desc",
				vaultPathSuffix, semanticRelationType, vaultTimeStamp);
			break;

		    // UNKNOWN DATABASE
		    default:
			throw new Exception("Unsupported Database.");

		    }

		} catch (Exception e) {
		    e.printStackTrace();
		    Log.OLOGGER.error(Log.getTenantMarker(context), e.getMessage(), e);
		    // A failure while preparing one vault is logged and the vault is skipped, without
		    // running any query.
		    continue;
		}

		// Resetting prevFrom means each vault's rows begin a new line.
		String prevFrom = null;
		try (PreparedStatement prepareStatement = connection.prepareStatement(query)) {
		    ResultSet rs = prepareStatement.executeQuery();
		    StringBuilder builder = new StringBuilder();

		    // read the data from result set
		    while (rs.next()) {
			// lxOid
			int lxOid = Integer.valueOf(rs.getString("lxOid"));
			final String lxTenant = rs.getString("lxTenant");
			final String lxKind = rs.getString("lxKind");
			final byte[] physicalId = rs.getBytes("mxPhysicalId");
			final String tenantName = tenantLookup.get(lxTenant);
			// Kind "30" gives eno:bo and any other kind gives eno:co; the tenant name follows the
			// hex id with no separator.
			final String from = (lxKind.equals("30") ? "eno:bo" : "eno:co") + ":" + getHexValue(physicalId) + tenantName;
			// Each int is split into two unsigned 16-bit halves: a path timestamp of 0x00020003
			// and lxOid 70000 (0x00011170) give "2.3.1.4464".
			final String to = ((vaultPathTimeStamp >> 16) & 0xFFFF) + "." + (vaultPathTimeStamp & 0xFFFF) + "." + ((lxOid >> 16) & 0xFFFF) + "."
				+ (lxOid & 0xFFFF);

			// start a new line whenever the owner changes
			if (!from.equals(prevFrom)) {
			    // The previous owner's finished line is written before the builder is cleared for
			    // the new owner.
			    if (builder.length() > 0) {
				builder.append(System.lineSeparator());
				bos.write(builder.toString().getBytes(StandardCharsets.UTF_8));
			    }
			    builder.setLength(0);
			    // eno:bo:PHYSID<tenantname>|<prefix>MMMM.NNNN.UUUU.VVVV|...
			    builder.append(from);
			    prevFrom = from;
			}
			builder.append("|").append(prefix + to);
			cnt++;
			// cnt is never reset between vaults, so this progress message appears once per million
			// records overall.
			if (cnt % 1000000 == 0) {
			    System.out.println("Processed '" + cnt + "' records...");
			}

		    }
		    // The last owner's line has no owner change after it, so it is written here.
		    if (builder.length() > 0) {
			builder.append(System.lineSeparator());
			bos.write(builder.toString().getBytes(StandardCharsets.UTF_8));
		    }
		    builder.setLength(0);
		    bos.flush();

		} catch (Exception e) {
		    e.printStackTrace();
		    // An SQL failure is only logged; lines already written for this vault stay in the
		    // file, and the loop moves on to the next vault.
		    Log.OLOGGER.error(Log.getTenantMarker(context), e.getMessage(), e);
		}
	    }
	}

	Log.BLOGGER.info(Log.getTenantMarker(context), "Total records processed: '{}'", cnt);
	System.out.println("Total records processed: '" + cnt + "'");
	final String totalTime = StringUtils.nanosecondsToString(System.nanoTime() - startTime);
	// The total time reaches BLOGGER only when debug is enabled on OLOGGER, but it is always
	// printed to standard output.
	if (Log.OLOGGER.isDebugEnabled()) {
	    Log.BLOGGER.info(Log.getTenantMarker(context), "Total time: '{}'", totalTime);
	}

	System.out.println("Total time: '" + totalTime + "'");

    }

    /**
     * Each byte becomes two uppercase hex characters, high nibble first, so {0x0A, (byte) 0xFF}
     * gives "0AFF" and an empty array gives "".
     */
    private static String getHexValue(final byte[] bytes) {
	final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();
	char[] hexChars = new char[bytes.length * 2];
	for (int indx = 0; indx < bytes.length; indx++) {
	    // Masking with 0xFF turns a negative byte into 0..255, so the nibble shift below stays
	    // within the 16-entry table.
	    int val = bytes[indx] & 0xFF;
	    hexChars[indx * 2 + 1] = HEX_CHARS[val & 0x0F];
	    hexChars[indx * 2] = HEX_CHARS[val >> 4];
	}
	return String.valueOf(hexChars);
    }

}
