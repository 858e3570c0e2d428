/*
 * Reads one aggregation rule's bean and turns it into the entry document type, the entry type name
 * and an ordered list of path elements. The entry side comes from the botype and reltype
 * attributes, with botype taking precedence in both getters so that the document type and type
 * name always describe the same attribute. The path is built by walking every child element of the
 * rule in document order and mapping each CONNECTION or PATHSR tag to its PathElementMQL subclass.
 * Any missing mandatory value or unknown tag stops parsing with a MatrixException.
 */
package com.calnera.search.index.flattening.parser;

import com.calnera.search.index.config.parser.bean.Aggregationrule;
import com.calnera.search.index.flattening.AggregationRuleParser;
import com.calnera.search.index.flattening.PathElementMQL;
import com.calnera.search.index.flattening.PathElementMQL.PathElementMQLConnection;
import com.calnera.search.index.flattening.PathElementMQL.PathElementMQLPathSR;
import com.calnera.search.index.helper.StructureGraph.ConnectionType;
import com.calnera.search.index.helper.StructureGraph.Direction;
import com.calnera.search.index.helper.StructureGraph.DocumentType;

import java.util.ArrayList;
import java.util.List;

import matrix.util.MatrixException;

import org.w3c.dom.Element;

public class StandardAggregationRuleParser extends AggregationRuleParser {

    /**
     * Default constructor
     *
     * @param ar
     */
    public StandardAggregationRuleParser(Aggregationrule ar) {
        // Keeps the rule bean in _aggregationRule, which all three getters read on each call;
        // nothing is cached between calls.
        super(ar);
    }

    /*
     * (non-Javadoc)
     * @see com.calnera.search.index.flattening.parser.IAggregationRuleParser#getDocumentType()
     */
    @Override
    public DocumentType getDocumentType() throws MatrixException {
        DocumentType entryDT = null;
        String botype = _aggregationRule.getBotype();
        // A non-empty botype decides the result even when reltype is also set, so a rule carrying
        // both is treated as a BO entry.
        if (botype != null && !botype.isEmpty()) {
            entryDT = DocumentType.BO;
        } else {
            String reltype = _aggregationRule.getReltype();
            if (reltype != null && !reltype.isEmpty()) {
                entryDT = DocumentType.REL;
            } else {
                // Neither attribute usable: null and empty string are both rejected here.
                throw new MatrixException("botype or reltype is mandatory !");
            }
        }
        return entryDT;
    }

    /*
     * (non-Javadoc)
     * @see com.calnera.search.index.flattening.parser.IAggregationRuleParser#getType()
     */
    @Override
    public String getType() throws MatrixException {
        String type = null;
        String botype = _aggregationRule.getBotype();
        // Same precedence as getDocumentType; if the two checks diverged, the entry type name
        // would not match its document type.
        if (botype != null && !botype.isEmpty()) {
            type = botype;
        } else {
            String reltype = _aggregationRule.getReltype();
            if (reltype != null && !reltype.isEmpty()) {
                type = reltype;
            } else {
                throw new MatrixException("botype or reltype is mandatory !");
            }
        }
        return type;
    }

    /*
     * (non-Javadoc)
     * @see com.calnera.search.index.flattening.parser.IAggregationRuleParser#getPath()
     */
    @Override
    public List<PathElementMQL> getPath() throws MatrixException {
        List<PathElementMQL> pathElements = new ArrayList<>();
        // continue on first entry tag to extract inner elements
        List<Element> childElements = _aggregationRule.getAny();
        // The static parser factory performs the same check, but this guard keeps the method
        // correct when called on its own.
        if (childElements == null || childElements.isEmpty()) {
            throw new MatrixException("AGGREGATIONRULE must contain at least one CONNECTION or PATHSR");
        }
        PathElementMQL currentElement = null;
        // Element order is kept as is, so the returned list describes the walk step by step, e.g.
        // CONNECTION then PATHSR gives a two-step path.
        for (Element element : childElements) {
            String tagName = element.getNodeName();
            // Parse the element
            if (CONNECTION_TAG.equals(tagName)) {
                currentElement = parseConnectionElement(element);
            } else if (PATHSR_TAG.equals(tagName)) {
                currentElement = parsePathSRElement(element);
            } else {
                // One unknown tag anywhere in the list rejects the whole rule, not only the first
                // child that the factory inspected.
                throw new MatrixException("Unknown element under AGGREGATIONRULE : " + tagName);
            }
            // Checks
            if (currentElement == null) {
                throw new MatrixException("Failed to parse element");
            }
            pathElements.add(currentElement);
        }

        return pathElements;
    }

    /**
     * Parse a 'CONNECTION' element
     *
     * @param connectionElement : connection element
     * @return MQL connection element
     * @throws MatrixException
     */
    private PathElementMQL parseConnectionElement(Element connectionElement) throws MatrixException {
        PathElementMQLConnection elementToReturn;
        // Get kind
        String kindAttribute = connectionElement.getAttribute(CONNECTION_KIND);
        // DOM getAttribute returns an empty string for an absent attribute, so the empty check is
        // what catches a missing kind.
        if (kindAttribute == null || kindAttribute.isEmpty()) {
            throw new MatrixException("kind is mandatory in CONNECTION");
        }
        ConnectionType connectionType = null;
        // toType or fromType
        if (kindAttribute.equalsIgnoreCase("to")) {
            connectionType = ConnectionType.TO;
        } else if (kindAttribute.equalsIgnoreCase("from")) {
            connectionType = ConnectionType.FROM;
        } else {
            throw new MatrixException("kind not supported in CONNECTION : " + kindAttribute);
        }
        // Get target type
        String typeTarget = null;
        DocumentType fromDT = null;
        DocumentType targetDT = null;
        // Never assigned, so the single-type constructor leaves fromTypes as an empty list for
        // every parsed CONNECTION.
        String fromType = null;
        // First check boTypeTarget
        if (connectionElement.hasAttribute(CONNECTION_BO_TYPE_TARGET)) {
            typeTarget = connectionElement.getAttribute(CONNECTION_BO_TYPE_TARGET);
            // Walking to a BO target means the step starts from a relationship; the relTypeTarget
            // branch is the mirror case, BO to REL.
            fromDT = DocumentType.REL;
            targetDT = DocumentType.BO;
        } else if (connectionElement.hasAttribute(CONNECTION_REL_TYPE_TARGET)) {
            typeTarget = connectionElement.getAttribute(CONNECTION_REL_TYPE_TARGET);
            fromDT = DocumentType.BO;
            targetDT = DocumentType.REL;
        } else {
            throw new MatrixException("boTypeTarget or relTypeTarget is mandatory in CONNECTION tag");
        }
        // Generate the element
        elementToReturn =
            new PathElementMQLConnection(connectionType, fromDT, fromType, targetDT, typeTarget.split(","));
        // Return
        return elementToReturn;
    }

    /**
     * Parse a 'PATHSR' element
     *
     * @param pathSVElement : pathSV element from DOM
     * @return MQL pathSR element
     * @throws MatrixException
     */
    private PathElementMQL parsePathSRElement(Element pathSVElement) throws MatrixException {
        // Get parameters
        // Get direction
        Direction direction = Direction.NORMAL;

        String directionAttr = pathSVElement.getAttribute(PATHSR_DIRECTION);
        // Only the value "reversal", in any case, flips the direction; a missing or other value
        // leaves NORMAL.
        if (PATHSR_DIRECTION_REVERSAL.equalsIgnoreCase(directionAttr)) {
            direction = Direction.REVERSAL;
        }
        // Get target type
        String typeTarget = null;
        DocumentType targetDT = null;
        // First check boTypeTarget
        if (pathSVElement.hasAttribute(PATHSR_BO_TYPE_TARGET)) {
            typeTarget = pathSVElement.getAttribute(PATHSR_BO_TYPE_TARGET);
            targetDT = DocumentType.BO;
        } else if (pathSVElement.hasAttribute(PATHSR_REL_TYPE_TARGET)) {
            typeTarget = pathSVElement.getAttribute(PATHSR_REL_TYPE_TARGET);
            targetDT = DocumentType.REL;
        }

        // Absent role or semantics arrive as empty strings from the DOM, never as null.
        String role = pathSVElement.getAttribute(PATHSR_ROLE);
        String semantics = pathSVElement.getAttribute(PATHSR_SEMANTICS);

        // Generate the element
        return new PathElementMQLPathSR(direction, role, semantics, targetDT, typeTarget);
    }
}
