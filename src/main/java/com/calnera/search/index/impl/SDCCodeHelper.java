package com.calnera.search.index.impl;

import com.calnera.search.index.config.DataModelConfig;
import com.calnera.search.index.config.Field;
import com.calnera.search.index.config.IndexedVault;
import com.calnera.search.index.config.LatticeObjectIndexedType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Groups the indexed types by the SDC codes they declare. An SDC code is declared on an indexed type by a
 * field named "sdccode" whose key is the code; the code applies to the indexed type and to the sub types it
 * covers.
 */
public final class SDCCodeHelper {

    private static final String SDC_CODE_FIELD = "sdccode";

    private SDCCodeHelper() {
    }

    /**
     * @return the business object type names per SDC code
     */
    public static Map<String, Set<String>> getBOTypesPerSDCCode(Context context, DataModelConfig dataModelConfig) throws MatrixException {
        // Codes are merged across all indexed vaults, so a code declared in two vaults maps to the
        // union of their types.
        final Map<String, Set<String>> typesPerSDCCode = new HashMap<>();
        for (IndexedVault indexedVault : dataModelConfig.indexedVaults()) {
            addTypesPerSDCCode(context, indexedVault.indexedBusinessObjectTypes(), typesPerSDCCode);
        }
        return typesPerSDCCode;
    }

    /**
     * @return the relationship type names per SDC code
     */
    public static Map<String, Set<String>> getRELTypesPerSDCCode(Context context, DataModelConfig dataModelConfig) throws MatrixException {
        final Map<String, Set<String>> typesPerSDCCode = new HashMap<>();
        for (IndexedVault indexedVault : dataModelConfig.indexedVaults()) {
            addTypesPerSDCCode(context, indexedVault.indexedRelationshipTypes(), typesPerSDCCode);
        }
        return typesPerSDCCode;
    }

    private static void addTypesPerSDCCode(Context context, LatticeObjectIndexedType[] indexedTypes,
            Map<String, Set<String>> typesPerSDCCode) throws MatrixException {
        // A vault without indexed types of this kind adds nothing, so the type computation is
        // skipped.
        if (indexedTypes.length == 0) {
            return;
        }
        final Map<LatticeObjectIndexedType, Set<String>> typesPerIndexedType = DataModelConfig.computeMapOfIndexedTypes(context, indexedTypes);
        for (Map.Entry<LatticeObjectIndexedType, Set<String>> entry : typesPerIndexedType.entrySet()) {
            for (Field field : entry.getKey().indexedFields()) {
                // Fields with a null or empty key are ignored. An indexed type with several
                // sdccode fields is listed under each of its codes.
                if (SDC_CODE_FIELD.equals(field.name) && field.getKey() != null && !field.getKey().isEmpty()) {
                    // The sets drop duplicates. If A covers {A, A1} and B covers {B, A1}, both
                    // with code X, then X maps to {A, A1, B}.
                    typesPerSDCCode.computeIfAbsent(field.getKey(), code -> new HashSet<>()).addAll(entry.getValue());
                }
            }
        }
    }
}
