package com.calnera.search.index.flattening.parser;

import com.calnera.search.index.config.parser.bean.Aggregationrule;
import com.calnera.search.index.flattening.AggregationRuleParser;
import com.calnera.search.index.flattening.PathElementMQL;
import com.calnera.search.index.helper.StructureGraph;
import com.calnera.search.index.helper.threedbom.StructureThreedbom;

import java.util.ArrayList;
import java.util.List;

import matrix.util.MatrixException;

import org.w3c.dom.Element;

/**
 * Parser for AGGREGATIONRULE in the context of 3DBOM where paths are not CONNECTION and PATHSR but THREEDBOMARC,
 * whose arcLabel attribute names a 3DBOM arc (ex. "versionToEffectiveObj").
 *
 * @example
 * <pre>
 * {@code
    <AGGREGATIONRULE>
        <THREEDBOMARC
            arcLabel="instFacetsToInstance"
            direction="normal"
        />
    </AGGREGATIONRULE>
 * }
 * </pre>
 */
public class ThreeDBOMAggregationRuleParser extends AggregationRuleParser
{
    public ThreeDBOMAggregationRuleParser(final Aggregationrule aggregationrule)
    {
        super(aggregationrule);
    }

    @Override
    public StructureGraph.DocumentType getDocumentType() throws MatrixException
    {
        return StructureGraph.DocumentType.BO;
    }

    @Override
    public String getType() throws MatrixException
    {
        @SuppressWarnings("unchecked")
        final List<Element> diggings = _aggregationRule.getAny();

        if (diggings == null || diggings.isEmpty()) {
            throw new MatrixException("AGGREGATIONRULE must contain at least one CONNECTION or PATHSR or THREEDBOMARC");
        }

        final Element eParent = diggings.get(0);

        // Only the first element is read here. Because lookingForType flips the side, a normal
        // instFacetsToInstance gives M3BFacetStateForUsage, its from-type, and any boTypeTarget is
        // ignored.
        final PathElementMQL.PathElementMQLCustom last = parseThreedbomArc(eParent, true);
        if ( last == null ) {
            throw new MatrixException("Failed to parse 3DBOM path element (type)");
        }
        return last.getTargetType();
    }

    @Override
    public List<PathElementMQL> getPath() throws MatrixException
    {
        @SuppressWarnings("unchecked")
        final List<Element> diggings = _aggregationRule.getAny();

        if (diggings == null || diggings.isEmpty()) {
            throw new MatrixException("AGGREGATIONRULE must contain at least one CONNECTION or PATHSR or THREEDBOMARC");
        }

        final List<PathElementMQL> arrPathElements = new ArrayList<>();

        // dig deep in AGGREGATIONRULE and found all the defined paths till the end of connection graph.
        for (final Element eConn : diggings) {

            // Every child must be a THREEDBOMARC and the arcs keep document order. Any other
            // element aborts the whole path, so no partial list is returned.
            final String nameConn = eConn.getNodeName();

            if ("THREEDBOMARC".equals(nameConn)) {
                final PathElementMQL.PathElementMQLCustom pathElementMQL = parseThreedbomArc(eConn, false);
                if ( pathElementMQL == null ) {
                    throw new MatrixException("Failed to parse element");
                }
                arrPathElements.add(pathElementMQL);
            } else if ("CONNECTION".equals(nameConn)) {
                /* Connections are not part of 3DBOM universe */
                throw new MatrixException("THREEDBOMARC cannot be mixed with non 3DBom connections.");
            } else if ("PATHSR".equals(nameConn)) {
                /* Connections are not part of 3DBOM universe */
                throw new MatrixException("THREEDBOMARC cannot be mixed with non 3DBom connections.");
            } else {
                throw new MatrixException("Unknown element under AGGREGATIONRULE : " + nameConn);
            }

        }
        return arrPathElements;
    }


    /**
     * Extract the PathElementMQL from a 3dbom value.
     *
     * @param ref XML reference 'THREEDBOMARC' of scope
     * @param lookingForType return the "type" of 3DBOM model that is the tail of the Path
     *
     * @return the PathElementMQL
     */
    private static PathElementMQL.PathElementMQLCustom parseThreedbomArc(final Element ref, final boolean lookingForType)
    {
        // This is matched against the enum constant name, such as versionToEffectiveObj, not the
        // namespaced arc name stored in _name.
        final String from = ref.getAttribute("arcLabel");

        final StructureThreedbom.Arcs arc;
        final String name;
        try {
            arc = StructureThreedbom.Arcs.valueOf(from);
            name = arc._name;

        } catch (final IllegalArgumentException e) {
            // A missing arcLabel gives an empty string, which also lands here. This throws an
            // unchecked exception rather than a MatrixException.
            throw new IllegalArgumentException("Unknown arc name for 3DBOM model in element arcLabel");
        }

        StructureGraph.Direction direction = StructureGraph.Direction.NORMAL;
        boolean isReversal = false;
        // Only "reversal", in any case, reverses the arc. Anything else, including a missing
        // attribute, stays NORMAL.
        if ("reversal".equalsIgnoreCase(ref.getAttribute("direction"))) {
            direction = StructureGraph.Direction.REVERSAL;
            isReversal = true;
        }

        if (lookingForType) {
            isReversal = !isReversal; // if a reversal is considered we gather the 'from' type instead of 'to' type (or the opposite)
        }


        final StructureGraph.DocumentType dt = StructureGraph.DocumentType.BO;
        String tt = ref.getAttribute("boTypeTarget");
        if ( lookingForType || tt == null || tt.isEmpty() ) {    // an explicit boTypeTarget is only used for path elements, otherwise the arc's type applies
            final String from_type = isReversal ? arc._typefrom : arc._typeto;    // if reversal we traverse the arc from result to object
            tt = from_type;
        }

        // The direction always follows the attribute, while tt may come from the flipped side. For
        // a normal instFacetsToInstance path element with no boTypeTarget, tt is M3BInstanceState.
        return new PathElementMQL.PathElementMQLCustom(name, direction, dt, tt);
    }
}
