package com.lanvebex.search.index.rule.generator;

import com.calnera.search.index.docbuilder.helper.graph.ISDCGraphDescriptor;
import com.calnera.search.index.flattening.PathElementMQL;
import com.calnera.search.index.helper.StructureGraph;
import com.calnera.search.index.helper.StructureGraph.DocumentType;

import java.util.List;

/**
 * Turns the MQL paths of the configuration into graph matching expressions of the consolidation server.
 * An expression is a chain of steps joined by '.', a step being an arc label, prefixed by '-' when
 * the arc is walked backwards, followed by the accepted node types between brackets, separated by '|'.
 * For instance the path from a business object through the relationships "Viewable" to their "to"
 * ends gives <tt>-eno:from[eno:co:Viewable].eno:to[eno:bo:CgrViewable]</tt>.
 */
public final class SDCRuleGeneratorHelper {

    private static final String STEP_SEPARATOR = ".";
    private static final String REVERSE = "-";

    /**
     * @param graphDescriptor the descriptor giving the node types
     * @param path the MQL path, from the processed document to the documents to read
     * @return the graph matching expression, empty for an empty path
     */
    public static String computeSDCPath(ISDCGraphDescriptor graphDescriptor, List<PathElementMQL> path) throws Exception {
        final StringBuilder sb = new StringBuilder();
        // A null path and an empty list both give "".
        if (path == null) {
            return "";
        }
        for (PathElementMQL element : path) {
            // The separator goes before every step but the first, so three steps give
            // step.step.step.
            if (sb.length() > 0) {
                sb.append(STEP_SEPARATOR);
            }
            switch (element.getLinkType()) {
                case CONNECTION: {
                    final PathElementMQL.PathElementMQLConnection connection = (PathElementMQL.PathElementMQLConnection) element;
                    // leaving a relationship follows its own arc, reaching a relationship walks its arc backwards
                    if (connection.getFromDT() != DocumentType.REL) {
                        sb.append(REVERSE);
                    }
                    sb.append(connection.getConnectionType().toString());
                    appendTypes(sb, graphDescriptor, connection.getToDT(), connection.getToTypes());
                    break;
                }
                case PATHSR: {
                    final PathElementMQL.PathElementMQLPathSR pathSR = (PathElementMQL.PathElementMQLPathSR) element;
                    if (pathSR.getDirection() == StructureGraph.Direction.REVERSAL) {
                        sb.append(REVERSE);
                    }
                    // Any role or semantics filter goes between the label and the type brackets.
                    sb.append(StructureGraph.ENO_PATHSR_ELEMENT);
                    appendPathSRFilter(sb, pathSR.getRole(), pathSR.getSemantics());
                    // A missing or empty target type falls back to the generic node type of the
                    // target document type.
                    appendTypes(sb, graphDescriptor, pathSR.getTargetDT(), singleType(pathSR.getTargetType()));
                    break;
                }
                case CUSTOM: {
                    final PathElementMQL.PathElementMQLCustom custom = (PathElementMQL.PathElementMQLCustom) element;
                    if (custom.getDirection() == StructureGraph.Direction.REVERSAL) {
                        sb.append(REVERSE);
                    }
                    sb.append(custom.getLabel());
                    appendTypes(sb, graphDescriptor, custom.getTargetDT(), singleType(custom.getTargetType()));
                    break;
                }
                default:
                    // Any other link type fails the whole expression, and no partial expression is
                    // returned.
                    throw new Exception("Unsupported path element " + element.getLinkType());
            }
        }
        return sb.toString();
    }

    /**
     * @return the XML schema data type of the values of a field type, as used in the tag categories
     */
    public static String getDataType(int fieldType) {
        // Codes not listed here, including unknown ones, map to xsd:string.
        switch (fieldType) {
            case 1:
            case 2:
            case 13:
            case 1002:
                return "xsd:integer";
            case 3:
            case 4:
            case 14:
            case 24:
            case 1004:
                return "xsd:date";
            case 6:
            case 7:
            case 1007:
                return "xsd:boolean";
            default:
                return "xsd:string";
        }
    }

    /**
     * Turns an optional single type into the list form that appendTypes takes. Null and "" both
     * give an empty list.
     */
    private static List<String> singleType(String type) {
        return type == null || type.isEmpty() ? List.of() : List.of(type);
    }

    private static void appendTypes(StringBuilder sb, ISDCGraphDescriptor graphDescriptor, DocumentType documentType, List<String> types) {
        // Without a document type no brackets are written at all, so the step constrains only the
        // arc label.
        if (documentType == null) {
            return;
        }
        sb.append('[');
        // No types gives one bracketed node type for the document type alone. Several types are
        // joined by '|', as in [t1|t2].
        if (types == null || types.isEmpty()) {
            sb.append(graphDescriptor.createNodeType(documentType));
        } else {
            boolean first = true;
            for (String type : types) {
                if (!first) {
                    sb.append('|');
                }
                first = false;
                sb.append(graphDescriptor.createNodeType(documentType, type));
            }
        }
        sb.append(']');
    }

    /**
     * Writes {ROLE='r',SEMANTICS='s'} using the StructureGraph names, with the values quoted as
     * given. With only one part the comma is dropped, and with neither nothing is written.
     */
    private static void appendPathSRFilter(StringBuilder sb, String role, String semantics) {
        final boolean hasRole = role != null && !role.isEmpty();
        final boolean hasSemantics = semantics != null && !semantics.isEmpty();
        if (!hasRole && !hasSemantics) {
            return;
        }
        sb.append('{');
        if (hasRole) {
            sb.append(StructureGraph.ENO_PATHSR_ROLE).append("='").append(role).append('\'');
        }
        if (hasSemantics) {
            if (hasRole) {
                sb.append(',');
            }
            sb.append(StructureGraph.ENO_PATHSR_SEMANTICS).append("='").append(semantics).append('\'');
        }
        sb.append('}');
    }

    /**
     * Holds static methods only.
     */
    private SDCRuleGeneratorHelper() {
    }
}
