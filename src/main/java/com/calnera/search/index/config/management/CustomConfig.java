/*
 * Holds one tenant's indexing customisation: two XML strings and the list of indexed vaults. It
 * answers lookups of vaults by name and of the indexed business-object or relationship types
 * within a vault. The tenant is resolved once from the context in the constructor, and every later
 * call reads only the stored fields.
 */
package com.calnera.search.index.config.management;

import com.calnera.search.index.config.BOIndexedType;
import com.calnera.search.index.config.Config;
import com.calnera.search.index.config.IndexedVault;
import com.calnera.search.index.config.LatticeObjectIndexedType;
import com.calnera.search.index.config.LatticeType;
import com.calnera.search.index.config.RelIndexedType;
import com.calnera.search.index.impl.IndexingUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import matrix.db.Context;

public final class CustomConfig {
	
		private final String xpathCustoXML;
		private final String nonXpathCustoXML;
		
		/** holds the tenant id*/
		private final String  tenant;
		
		private final List<IndexedVault> indexedVaultsList;
		

		/**
		 * Config.getTenant is called here, so any exception it throws escapes the constructor and
		 * no instance is created.
		 */
		public CustomConfig(final Context context,final String xpathCustoXML
				,final List<IndexedVault> indexedVaultsList,final String nonXpathXML) throws Exception {

			this.xpathCustoXML = xpathCustoXML;
			tenant = Config.getTenant(context);
			this.indexedVaultsList = indexedVaultsList;
			nonXpathCustoXML = nonXpathXML;
		}
		
		public List<IndexedVault> indexedVaults(){			
			return indexedVaultsList;
		}
		
		/**
		 * Compares the vault pattern as a literal string, ignoring case, not as a wildcard. The
		 * scan returns the first matching vault in list order, or null if none matches.
		 */
		public IndexedVault getIndexedVault(String vaultName){
			
			for (IndexedVault iv : indexedVaults()){
				
				if(iv.getIndexedVaultsPattern().equalsIgnoreCase(vaultName)){
					return iv;
				}
			}
			return null;
		}
		
		/**
		 * Returns null when the vault is unknown, but an empty list when the vault exists and has
		 * no types of the requested kind. Callers must tell these two results apart.
		 */
		public List<LatticeObjectIndexedType> getIndexedLatticeTypesByVault(final LatticeType latticeType,String vaultName){
			 
			IndexedVault indexedVault = getIndexedVault(vaultName);
			
			if(Objects.isNull(indexedVault)){
				return null;
			}
			
			// Any other value, including null, falls through to the relationship branch. For
			// example, a null latticeType returns the vault's relationship types.
			final boolean isBO = LatticeType.BUSINESSOBJECT.equals(latticeType);
			
			// A new list is built on each call, so callers can change it without affecting the
			// vault's arrays.
			List <LatticeObjectIndexedType> indexedLatticeTypesList
		   = new ArrayList<LatticeObjectIndexedType> ();
			
			if(isBO){
				BOIndexedType[] indexedBOTypes = indexedVault.getIndexedBOTypes();
				if(!Objects.isNull(indexedBOTypes)&& indexedBOTypes.length > 0 ){
					indexedLatticeTypesList.addAll(Arrays.asList(indexedBOTypes));						 
				}
			}else{
				RelIndexedType[] relIndexedTypes = indexedVault.getIndexedRelTypes();
				if(!Objects.isNull(relIndexedTypes)&& relIndexedTypes.length > 0 ){
					indexedLatticeTypesList.addAll(Arrays.asList(relIndexedTypes));						 
				}
			}
			return indexedLatticeTypesList;
		}
		
		public String getNonXpathCustoXML() {
			return nonXpathCustoXML;
		}

		public String getXpathCustoXML() {
			return xpathCustoXML;
		}

		/**
		 * Only the xpath XML is hashed, so a change to the non-xpath XML alone leaves this value
		 * the same. The hash is recomputed on every call.
		 */
		public String getXmlHash() {
			return IndexingUtils.getHash(xpathCustoXML);
		}
		
		/**
		 * Declares Exception, but it only returns the tenant captured in the constructor.
		 */
		public String getMyTenant() throws Exception {
			return tenant;
		}
}
