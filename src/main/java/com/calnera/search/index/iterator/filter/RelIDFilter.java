package com.calnera.search.index.iterator.filter;

import com.calnera.search.index.CrawlerCache;
import com.calnera.search.index.impl.RelationshipLineage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RelIDFilter implements IDFilter{

    private Context ctx = null;
    private List<String> excludedRelTypes = null;
    private List<String> customIndexIncludedRelTypes = null;
    private Map<String, Set<String>> derivedRelTypes = null;

    // Cache of all types considered for indexing/rejected for indexing
    private Map<String, Boolean> resolvedTypes = null;

    private static final Logger logger = LoggerFactory.getLogger(RelIDFilter.class);

    public RelIDFilter(Context ctx, List<String> excludedRelTypes, List<String> customIndexIncludedRelTypes) {

        this.ctx = ctx;
        this.resolvedTypes = new HashMap<>();
        this.excludedRelTypes = excludedRelTypes;
        this.customIndexIncludedRelTypes = customIndexIncludedRelTypes;

        try {
            this.derivedRelTypes = CrawlerCache.getDerivedRelTypes(ctx);
        } catch (MatrixException e) {
            logger.error("Unable to load derived relationship types; child types of excluded relationships will not be cached.", e);
            this.derivedRelTypes = null;
        }
    }

    @Override
    public synchronized boolean allowed(String typeName) {

        Boolean allowed = resolvedTypes.get(typeName);

        if (allowed == null) {

            // First check if its specifically called out in the custom index included relationship types list
            allowed = Boolean.TRUE;

            if (customIndexIncludedRelTypes != null && !customIndexIncludedRelTypes.isEmpty()) {
                allowed = Boolean.FALSE;

                String lineage = null;

                try {
                    lineage = RelationshipLineage.getLineage(ctx, typeName);
                } catch (Exception e) {
                    logger.error("Unable to load relationship lineage for type:{}; Connections of this type will not be indexed.",
                            typeName, e);
                }

                if (lineage != null) {
                    // Lineage entries are separated by the BEL character
                    String[] derivedTypesForCheck = lineage.split("\u0007");

                    for (int i = derivedTypesForCheck.length-1; i >= 0 ; i--) {

                        if (customIndexIncludedRelTypes.contains(derivedTypesForCheck[i])) {
                            allowed = Boolean.TRUE;
                            break;
                        }
                    }
                }
            }


            if (allowed) {
                if (excludedRelTypes.contains(typeName)) {
                    allowed = Boolean.FALSE;

                    Set<String> childTypes = derivedRelTypes != null ? derivedRelTypes.get(typeName) : null;

                    if (childTypes != null) {
                        for(String childType: childTypes) {
                            resolvedTypes.put(childType, allowed);
                        }
                    }
                }
            }

            resolvedTypes.put(typeName, allowed);
        }

        return allowed;
    }
}
