package com.calnera.search.index.iterator.filter;

import com.calnera.search.index.CrawlerCache;
import com.calnera.search.index.impl.TypeLineage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BOIDFilter implements IDFilter{

    private Context ctx = null;
    private List<String> excludedBOTypes = null;
    private List<String> customIndexIncludedTypes = null;
    private Map<String, Set<String>> derivedBOTypes = null;

    // Cache of all types considered for indexing/rejected for indexing
    private Map<String, Boolean> resolvedTypes = null;

    private static final Logger logger = LoggerFactory.getLogger(BOIDFilter.class);

    public BOIDFilter(Context ctx, List<String> excludedBOTypes, List<String> customIndexIncludedTypes) {

        this.ctx = ctx;
        this.resolvedTypes = new HashMap<>();
        this.excludedBOTypes = excludedBOTypes;
        this.customIndexIncludedTypes = customIndexIncludedTypes;

        try {
            this.derivedBOTypes = CrawlerCache.getDerivedBOTypes(ctx);
        } catch (MatrixException e) {
            logger.error("Unable to load derived businessobject types; child types of excluded types will not be resolved.", e);
            this.derivedBOTypes = new HashMap<>();
        }
    }

    @Override
    public synchronized boolean allowed(String typeName) {

        Boolean allowed = resolvedTypes.get(typeName);

        if (allowed == null) {

            // First check if its specifically called out in the custom index included types list
            allowed = Boolean.TRUE;

            if (customIndexIncludedTypes != null && !customIndexIncludedTypes.isEmpty()) {
                allowed = Boolean.FALSE;

                String lineage = null;

                try {
                    lineage = TypeLineage.getLineage(ctx, typeName);
                } catch (Exception e) {
                    logger.error("Unable to load type lineage for type:{}; Businessobjects of this type will not be indexed.",
                            typeName, e);
                }

                if (lineage != null) {
                    // Lineage entries are separated by the BEL character
                    String[] derivedTypesForCheck = lineage.split("\u0007");

                    for (int i = derivedTypesForCheck.length-1; i >= 0 ; i--) {

                        if (customIndexIncludedTypes.contains(derivedTypesForCheck[i])) {
                            allowed = Boolean.TRUE;
                            break;
                        }
                    }
                }
            }


            if (allowed) {
                if (excludedBOTypes.contains(typeName)) {
                    allowed = Boolean.FALSE;

                    Set<String> childTypes = derivedBOTypes.get(typeName);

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
