package com.calnera.search.index.docbuilder.helper.graph;

import com.calnera.search.index.helper.StructureGraph.DocumentType;

/**
 * Graph descriptor whose node types can be written as is in the graph matching expressions of the
 * consolidation rules: the characters of an admin type name that have a meaning in these expressions
 * are escaped as <tt>_code_</tt> (decimal character code).
 */
public class SDCGraphDescriptorEscaped extends SDCGraphDescriptorV1 {

    /**
     * "_" is in the set too, so a literal "_" becomes "_95_" and an escaped name cannot be
     * mistaken for an unescaped one.
     */
    private static final String EXPRESSION_CHARACTERS = ".:[](){}'\"*|,-_";

    public SDCGraphDescriptorEscaped() {
        super();
    }

    @Override
    public String createNodeType(DocumentType documentType, String typeName) {
        // Only the admin type name is escaped, e.g. "a.b" becomes "a_46_b"; URIs and type-less
        // node types are left as they are.
        return super.createNodeType(documentType, escapeTypeName(typeName));
    }

    private static String escapeTypeName(String typeName) {
        final StringBuilder sb = new StringBuilder(typeName.length() + 8);
        for (int i = 0; i < typeName.length(); i++) {
            final char c = typeName.charAt(i);
            if (EXPRESSION_CHARACTERS.indexOf(c) >= 0) {
                sb.append('_').append((int) c).append('_');
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
