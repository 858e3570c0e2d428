/*
 * Builds XPath selector strings for an indexer configuration document, all rooted at /INDEXER. The
 * public builders nest: vault selectors extend the indexer root, type and type-fields selectors
 * extend a vault selector, and field selectors extend a type-fields selector. Each value is placed
 * between single quotes exactly as passed. A non-null attribute argument turns the path into an
 * attribute selection ending in /@attribute.
 */
package com.calnera.search.index;

public final class XPathSelectorUtil {
    private XPathSelectorUtil() {
    }

    /**
     * Each constant's toString gives the element name written into selectors, so RELTYPE yields
     * the element RELATIONSHIPTYPE, not RELTYPE.
     */
    public enum CONFIG_LATTICETYPE {
        BOTYPE("BOTYPE"),
        RELTYPE("RELATIONSHIPTYPE");
        private String type;
        CONFIG_LATTICETYPE(String type) {
            this.type = type;
        }
        @Override
        public String toString() {
            return this.type;
        }
        /**
         * Checks against constant names, not element names: "RELTYPE" returns true while
         * "RELATIONSHIPTYPE" returns false. A null value makes valueOf throw NullPointerException,
         * which this catch does not handle.
         */
        public static boolean isValidLT(String value) {
            try {
                CONFIG_LATTICETYPE.valueOf(value);
                return true;
            } catch (IllegalArgumentException iae) {
                return false;
            }
        }
    }
    
    public enum CONFIG_LATTICETYPEFIELDS {
        BOTYPEFIELDS("BOTYPEFIELDS"),
        RELTYPEFIELDS("RELATIONSHIPTYPEFIELDS");
        private String type;
        CONFIG_LATTICETYPEFIELDS(String type) {
            this.type = type;
        }
        @Override
        public String toString() {
            return this.type;
        }
    }
    
    public static final String CONFIG_TYPE_INCLUDES = "includes";
    public static final String CONFIG_FIELD = "FIELD";
    public static final String excludeattributes = "excludeattributes";



    public static String getIndexerSelector() {
        return "/INDEXER";
    }

    public static String getContentSelector(final String attribute) {
        return appendAttributeSelection(getIndexerSelector()
                + "/CONTENT", attribute);
    }

    public static String getRootElementSelector(final String elementName, final String attrName,
            final String attrValue, final String attribute) {
        // The predicate is added only when both attrName and attrValue are non-null; with one
        // missing, ("APPLICATION", "id", null, null) gives "/INDEXER/APPLICATION".
        String rootElementSelector = getIndexerSelector() + "/" + elementName
                + (attrName != null && attrValue != null ? "[@" + attrName + "='" + attrValue + "']" :"");
        return attribute != null ? appendAttributeSelection(rootElementSelector, attribute) : rootElementSelector;
    }

    public static String getApplicationSelector(final String attrName, final String attrValue,
            final String attribute) {
        return getRootElementSelector("APPLICATION", attrName, attrValue,
                attribute);
    }

    public static String getIndexedVaultsSelector(final String vaultName) {
        return getIndexerSelector() + "/INDEXED-VAULTS[@names='" + vaultName
                + "']";
    }
    
    public static String getLatticeTypeFieldsSelector(final String vaultName, final Enum<CONFIG_LATTICETYPEFIELDS> fieldsType, final String elementName, final String attribute) {
        // Concatenation uses the enum's toString, so ("v", RELTYPEFIELDS, "Doc", null) gives
        // "/INDEXER/INDEXED-VAULTS[@names='v']/RELATIONSHIPTYPEFIELDS[@name='Doc']".
        return appendAttributeSelection(getIndexedVaultsSelector(vaultName) + '/' + fieldsType + "[@name='" + elementName + "']", attribute);
    }

    private static String appendAttributeSelection(final String selector, final String attribute) {
        return attribute == null ? selector : selector + "/@" + attribute; 
    }
    
    public static String getLatticeTypeSelector(final String vaultName, final Enum<CONFIG_LATTICETYPE> elementType, final String elementName, final String attribute) {
        return appendAttributeSelection(getIndexedVaultsSelector(vaultName) + '/' +elementType +
            "[@name='" + elementName + "']", attribute);
    }
    
    public static String getLatticeFieldSelector(final String vaultName, final Enum<CONFIG_LATTICETYPEFIELDS> latticeType, final String latticeTypeName, final String fieldName, final String attribute) {
        // The inner call passes a null attribute so no /@ step lands mid-path; ("v", BOTYPEFIELDS,
        // "Part", "title", "type") ends in
        // ".../BOTYPEFIELDS[@name='Part']/FIELD[@name='title']/@type".
        return appendAttributeSelection(getLatticeTypeFieldsSelector(vaultName, latticeType, latticeTypeName
                , null) + "/FIELD[@name='" + fieldName + "']" , attribute);
    }
}
