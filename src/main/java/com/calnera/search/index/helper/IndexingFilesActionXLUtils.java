/*
 * Helpers for file indexing: parsing a comma-separated extension filter and matching file names
 * against it, turning the derived-object config into the set of convert actions to request, and
 * building the packed constructor arguments for the remote FCS class. That last helper looks up
 * port, host and optional proxy URLs for a location, then uses either the proxies or the
 * configured connections as the connection groups.
 */
package com.calnera.search.index.helper;

import com.lanvebex.thbbuilderclient.status.ConvertActions;
import com.calnera.search.index.config.Connection;
import com.calnera.search.index.config.CrawlerConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import matrix.db.JPO;
import matrix.util.MatrixException;

public class IndexingFilesActionXLUtils {
    public static final Pattern COMMA_PATTERN  = Pattern.compile(",");
    
    /**
     * Lowercases before splitting and does not trim, so "PDF, Txt" gives ["pdf", " txt"]; a null
     * filter throws.
     */
    public static List<String> extFilterToList(final String extFilter) {
        return Collections.unmodifiableList(COMMA_PATTERN.splitAsStream(extFilter.toLowerCase()).collect(Collectors.toList()));
    }
    
    /**
     * Case-insensitive suffix match against "." plus each extension, e.g. "Part.CATPart" matches
     * ["catpart"]; a null name or an empty list gives false.
     */
    public static boolean isValidXCVFile(final String fileName, final List<String> extensions){
        boolean isValid = false;
        if (fileName != null) {
            final String lowerCaseName = fileName.toLowerCase();
            for(final String extension: extensions){
                if(lowerCaseName.endsWith("." + extension)){
                    isValid = true;
                    break;
                }
            }
        }
        return isValid;
    }

    /**
     * OCTREE needs both doOctrees and useNewOctrees, and NAVREP is left out whenever doSendToVisu
     * is set, in which case SEND_TO_VISU is added.
     */
    public static Set<ConvertActions> getEnabledConvertActionsForRepsForSXI(final CrawlerConfig.SXIDerivedObjectsConfig derObjConfig) {
        final Set<ConvertActions> res = new HashSet<>();
        if (derObjConfig.doOctrees&&derObjConfig.useNewOctrees) {
            res.add(ConvertActions.OCTREE);
        }
        if (derObjConfig.doNavreps && ! derObjConfig.doSendToVisu) {
            res.add(ConvertActions.NAVREP);
        }
        if (derObjConfig.doThumbnails) {
            res.add(ConvertActions.TWODTHB);
        }
        if (derObjConfig.doSendToVisu) {
            res.add(ConvertActions.SEND_TO_VISU);
        }
        return res;
    }

    public static String[] getConstructorArgsForRemoteExec(final matrix.db.Context ctx, final String location, final String relFileName, final CrawlerConfig config) throws MatrixException {
        //extract port and host of the location to pass as parameter to constructor later
        Map<String, String> lplportMap = FCSHelper.getLocationPortLookup(ctx);
        Map<String, String> lplhostMap = FCSHelper.getLocationHostLookup(ctx);
        // An empty relFileName means the lookups are keyed by location; otherwise relFileName is
        // the key, and a missing key yields null.
        String port = (String) ("".equals(relFileName) ? lplportMap.get(location) : lplportMap.get(relFileName));
        String host = (String) ("".equals(relFileName) ? lplhostMap.get(location) : lplhostMap.get(relFileName));

        Map<String, List<List<Connection>>> convertServerGroupMap = new HashMap<>();

        // Checking first if there is some proxy configuration on the corresponding fcs
        Map<String, String> lplProxyMap = FCSHelper.getLocationProxyLookup(ctx);
        String proxyurls = (String) ("".equals(relFileName) ? lplProxyMap.get(location) : lplProxyMap.get(relFileName));
        if (proxyurls != null && proxyurls.isEmpty() == false) {
            // Constructing the list of proxy Connections and putting this like to set convertServerGroupMap to fake a unique fcsserver working as a proxy
            final String[] proxyurlList = proxyurls.split(",");
            for (String url : proxyurlList) {
                boolean https = "https".equalsIgnoreCase(url.substring(0, url.indexOf("://")));
                String partialurl = url.substring(url.indexOf("://") + 3);
                String[] hostport = partialurl.split(":");
                String prhost = hostport[0];
                String prport = hostport[1];
                int prportV = Integer.valueOf(prport.replaceAll("/", ""));
                // Only host, port and https come from the URL; the other constructor arguments are
                // fixed values.
                final Connection cn = new Connection(prhost, null, null, -1, -1, -1, prportV, -1, https, -1, "", "defaultcollabspacegroup");
                final List<List<Connection>> fake_connections = new ArrayList<>();
                fake_connections.add(Arrays.asList(cn));
                convertServerGroupMap.put("defaultcollabspacegroup", fake_connections);
            }
        } else {
            // regular case
            convertServerGroupMap.putAll(config.getConnections());
        }
        // Packed in this order: port, host, connection group map, BO/rel types of all build
        // groups, FCS thread pool size.
        Object[] args = new Object[] { (Object) port, (Object) host, convertServerGroupMap, config.getAllBuildGroupsBORelTypes(), config.getFcsThreadpoolSize() };

        // Pack constructor arguments for remote execution on FCS
        String[] constructorArgsForRemoteExec = null;
        try {
            // Any failure while packing is reported as a MatrixException.
            constructorArgsForRemoteExec = JPO.packArgsRemote(args);
        } catch (Exception e) {
            throw new MatrixException("Unable to pack args for remoteExec.");
        }
        return constructorArgsForRemoteExec;
    }
}
