package com.calnera.search.index.flattening;

import com.calnera.search.index.config.parser.ConfigParserUtil;
import com.calnera.search.index.config.parser.bean.Aggregationrule;
import com.calnera.search.index.flattening.parser.IAggregationRuleParser;
import com.calnera.search.index.flattening.parser.StandardAggregationRuleParser;
import com.calnera.search.index.helper.StructureGraph.DocumentType;

import java.util.List;

import matrix.util.MatrixException;

import org.w3c.dom.Element;

/**
 * Base for rule parsers. The static entry point checks the attributes common to every rule, then
 * delegates entry type and path to the parser chosen by createParserForRule.
 */
public abstract class AggregationRuleParser implements IAggregationRuleParser {

    // TAGS AND ATTRIBUTES
    protected static final String AGGREGATION_RULE_TAG = "AGGREGATIONRULE";

    protected static final String CONNECTION_TAG = "CONNECTION";
    protected static final String PATHSR_TAG = "PATHSR";

    protected static final String RULE_NAME = "ruleName";

    protected static final String RULE_BOTYPE = "botype";
    protected static final String RULE_RELTYPE = "reltype";
    protected static final String RULE_SIXW = "sixw";
    protected static final String RULE_META_SDC = "aggr";
    protected static final String RULE_META_CV = "name";
    protected static final String RULE_TYPE = "type";

    protected static final String CUSTOM_ARC_LABEL = "arcLabel";
    protected static final String CUSTOM_DIRECTION = "direction";
    protected static final String CUSTOM_DIRECTION_REVERSAL = "reversal";
    protected static final String CUSTOM_BO_TYPE_TARGET = "boTypeTarget";

    protected static final String CONNECTION_KIND = "kind";
    /**
     * CONNECTION and PATHSR share these attribute values, so each tag reads the same XML attribute
     * names.
     */
    protected static final String CONNECTION_BO_TYPE_TARGET = "boTypeTarget";
    protected static final String CONNECTION_REL_TYPE_TARGET = "relTypeTarget";

    protected static final String PATHSR_DIRECTION = "direction";
    protected static final String PATHSR_DIRECTION_REVERSAL = "reversal";
    protected static final String PATHSR_BO_TYPE_TARGET = "boTypeTarget";
    protected static final String PATHSR_REL_TYPE_TARGET = "relTypeTarget";
    protected static final String PATHSR_ROLE = "role";
    protected static final String PATHSR_SEMANTICS = "semantics";

    protected final Aggregationrule _aggregationRule;

    /**
     * Default Constructor
     *
     * @param ar
     */
    protected AggregationRuleParser(Aggregationrule ar) {
        _aggregationRule = ar;
    }

    /**
     * @param aggregationRule : aggregation rule to parse
     * @return
     * @throws MatrixException
     */
    public static AggregationRuleDefinition parseAggregationElement(Aggregationrule aggregationRule, int generatedRuleIndex) throws MatrixException {
        // Parse the aggregation rule
        IAggregationRuleParser parser = createParserForRule(aggregationRule);
        // Checks run in a fixed order: the parser (needs at least one child), then aggr, name,
        // type, and finally the path. Entry type checks inside the parser come before aggr. The
        // first failure stops parsing, and its message is the one reported.
        if (parser == null) {
            throw new MatrixException("Failed to get a parser for aggregationrule");
        }

        // Get the rule name or generate one if necessary
        String ruleName = aggregationRule.getRuleName();
        // Unnamed rules get a name from the caller's index, for example index 3 gives "ruleGen_3".
        // Names are unique only if the caller passes distinct indexes.
        if (ruleName == null || ruleName.isEmpty()) {
            ruleName = "ruleGen_" + generatedRuleIndex;
        }

        // Get the entry DT and BO or REL type
        DocumentType entryDT = parser.getDocumentType();
        String entryType = parser.getType();

        // Get the structure name if available
        String metaSDC = aggregationRule.getAggr();

        if (metaSDC == null || metaSDC.isEmpty()) {
            throw new MatrixException("aggr is mandatory");
        }

        // Get the CV name if available
        String metaCV = aggregationRule.getName();

        if (metaCV == null || metaCV.isEmpty()) {
            throw new MatrixException("name is mandatory");
        }

        // Get the 6W if available
        String sixw = aggregationRule.getSixw();
        // An empty 6W becomes null, so later code sees either null or a non-empty value, never an
        // empty string.
        if (sixw != null && sixw.isEmpty()) {
            sixw = null;
        }

        // Type is mandatory
        String typewithString = aggregationRule.getType();

        if (typewithString == null || typewithString.isEmpty()) {
            throw new MatrixException("type is mandatory");
        }

        // The resulting int code drives both isParametric and the Field built by toField.
        int metaType = ConfigParserUtil.parseType(typewithString);

        boolean includeFile = false;
        String includefile = aggregationRule.getIncludefile();

        // Only "true", in any letter case, enables the file. A missing attribute or any other
        // value leaves it false.
        if (includefile != null && "true".equalsIgnoreCase(includefile)) {
            includeFile = true;
        }

        // Parse the elements
        List<PathElementMQL> pathElements = parser.getPath();
        // Generate the parsed rule
        return new AggregationRuleDefinition(ruleName, entryDT, entryType, metaSDC, metaCV, sixw, metaType, pathElements, includeFile);
    }

    /**
     * This method should analyze aggregation rule element to return the dedicated parser
     *
     * @param aggregationRule : the element of the rule XML file
     * @return aggregation rule parser
     * @throws MatrixException
     */
    private static IAggregationRuleParser createParserForRule(Aggregationrule aggregationRule) throws MatrixException {
        // Only the first child selects the parser. Later children are checked in getPath. Both
        // known tags currently map to the same StandardAggregationRuleParser.
        if (aggregationRule == null) {
            throw new MatrixException("aggregationRule null");
        }
        // Get the first inner element
        List<Element> childElements = aggregationRule.getAny();
        if (childElements == null || childElements.isEmpty()) {
            throw new MatrixException("AGGREGATIONRULE must contain at least one CONNECTION or PATHSR");
        }
        Element element = childElements.get(0);
        // Check if there is a dedicated parser for this element. For now, only one default parser
        String nodeName = element.getNodeName();
        if (CONNECTION_TAG.equals(nodeName)) {
            return new StandardAggregationRuleParser(aggregationRule);
        }
        if (PATHSR_TAG.equals(nodeName)) {
            return new StandardAggregationRuleParser(aggregationRule);
        }
        throw new MatrixException("Unknown element under AGGREGATIONRULE : " + nodeName);
    }
}
