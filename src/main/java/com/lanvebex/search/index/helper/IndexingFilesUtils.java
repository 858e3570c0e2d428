package com.lanvebex.search.index.helper;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import matrix.util.StringList;

public class IndexingFilesUtils {

	/**
	 * @param doctype doctype pour trouver le type de la partie.
	 */
	public static final String computePartFile(String target, String doctype) {
		// Example: target "a/b/part.x.y" and doctype "foo.bar" give "part.bar". Only text before
		// the first dot is kept.
		int slashPos = target.lastIndexOf('/');
		if (slashPos == -1) {
			slashPos = 0;
		}
		String partName = target.substring(slashPos);
		if (partName.indexOf('.') != -1) {

			// A doctype with no dot makes lastIndexOf return -1, and substring then throws.
			String doctypeSuffix = doctype.substring(doctype.lastIndexOf('.'));
			String namePrefix = partName.substring(0, partName.indexOf('.'));
			partName = namePrefix + doctypeSuffix;
		}

		if( partName.startsWith("/")){
			partName = partName.substring(1);
		}

		return partName;
	}

	/**
	 * Gets the first location not in inactiveVaults that matches the vault instance mapped to currentVaultId,
	 * else the first one not in inactiveVaults that equals currentVaultId, else the last location of the list.
	 */
	public static final String getPreferredLocation(StringList allVaults, Set<String> inactiveVaults, String currentVaultId, Map<String, String> vaultInstances ) {
		String retLoc = "";
		for( Iterator<String> iterator = allVaults.iterator(); iterator.hasNext();) {
			String loc = iterator.next();
			if (inactiveVaults.contains(loc)) {
				continue;
			}
			String imVaultInstName = vaultInstances.get(currentVaultId);
			if (loc.equals(imVaultInstName)) {
				return loc;
			}
		}
		for (Iterator<String> iterator = allVaults.iterator(); iterator.hasNext();) {
			String loc = iterator.next();
			if (!inactiveVaults.contains(loc) && loc.equals(currentVaultId)) {
				return currentVaultId;
			}
			// Inactive entries also update retLoc, so the fallback is the list's last entry,
			// active or not. An empty list yields "".
			retLoc = loc;
		}
		return retLoc;
	}

}
