package com.calnera.search.index.flattening;

import com.calnera.search.index.config.Field;
import com.calnera.search.index.config.parser.ConfigParserUtil;
import com.calnera.search.index.helper.StructureGraph.DocumentType;

import java.util.List;

/**
 * One parsed aggregation rule, built by AggregationRuleParser.parseAggregationElement. Every field
 * except includeFile is final, and no setter is shown, so a definition does not change after
 * parsing.
 */
public class AggregationRuleDefinition {

    // rule name
    private final String name;

    // documentType of process DT
    private final DocumentType processDT;

    // process type
    private final String processType;

    // structure name containing the meta
    private final String metaNameSDC;

    // meta name
    private final String metaNameCV;

    // meta 6W applied if needed
    private final String sixw;

    // is the meta parametric ?
    private final boolean isParametric;

    // meta type
    private final int type;

    // MQL path defining the aggregation
    private final List<PathElementMQL> path;

    // should we include the file?
    private boolean includeFile;

    /**
     * Constructor
     *
     * @param ruleName
     * @param processDT
     * @param pType
     * @param metaNameSDC
     * @param metaNameCV
     * @param sixw
     * @param type
     * @param path
     * @param includeFile
     */
    public AggregationRuleDefinition(String ruleName, DocumentType processDT, String pType, String metaNameSDC, String metaNameCV, String sixw, int type, List<PathElementMQL> path, boolean includeFile) {
        this.name = ruleName;
        this.processDT = processDT;
        this.processType = pType;
        this.metaNameSDC = metaNameSDC;
        this.metaNameCV = metaNameCV;
        this.sixw = sixw;
        // The parametric flag is derived from type once, here. Since type is final, this stays
        // equal to what toField recomputes from getType().
        this.isParametric = ConfigParserUtil.isParametricType(type);
        this.type = type;
        // The caller's list is stored by reference, not copied, so getPath returns that same list.
        this.path = path;
        this.includeFile = includeFile;
    }

    public String getName() {
        return name;
    }

    public DocumentType getProcessDT() {
        return processDT;
    }

    public String getProcessType() {
        return processType;
    }

    public String getMetaNameSDC() {
        return metaNameSDC;
    }

    public String getMetaNameCV() {
        return metaNameCV;
    }

    public String getSixw() {
        return sixw;
    }

    public boolean isParametric() {
        return isParametric;
    }

    public int getType() {
        return type;
    }

    public List<PathElementMQL> getPath() {
        return path;
    }

    /**
     * Builds an index Field named by the CV meta name. The parametric flag and the multi-valued
     * default both come from the rule type, and the rule's 6W value is passed along.
     */
    public Field toField() {
        return new Field(getMetaNameCV(), "", null, getType(), ConfigParserUtil.isParametricType(getType()), null, false, "false", false, false, false,
            false, ConfigParserUtil.defaultMultiValuedSetting(getType()), false, true, false, null, true, sixw, null);
    }

    public boolean isIncludeFile() {
        return includeFile;
    }
}
